/*
 * Creates the app's local SQLite database through the platform's SQLiteOpenHelper, which calls
 * onCreate the first time the file is opened and onUpgrade when DATABASE_VERSION is higher than
 * the stored version. onCreate builds eight tables: filedownlog, which holds a length per download
 * path and thread id, and seven ls_ tables that each give a local autoincrement ls_id to a name,
 * and in most of them a real_id. onUpgrade drops all eight tables and calls onCreate, so stored
 * rows do not survive a version change.
 */
package com.hi.fish.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper{
			
	private static final String DATABASE_NAME = "linshangD.db";
	/**
	 * Raising this number makes the next open run onUpgrade, which drops every table together with
	 * its rows.
	 */
	private static final int DATABASE_VERSION =1;
	
	public DBOpenHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only this statement has IF NOT EXISTS; the other creates fail if their table already
		// exists, so onUpgrade must drop all tables before it calls onCreate.
		db.execSQL("CREATE TABLE IF NOT EXISTS filedownlog (id integer primary key autoincrement, downpath varchar(100), threadid INTEGER, downlength INTEGER)");
		db.execSQL("create table ls_category(ls_id integer primary key autoincrement, name varchar(255))");
		db.execSQL("create table ls_user_friend_category(ls_id integer primary key autoincrement, real_id integer,  name varchar(255))");
		db.execSQL("create table ls_user_friend(ls_id integer primary key autoincrement, name varchar(255), real_id integer, category_id integer, path varchar(100), remark varchar(255), site varchar(100))");
		db.execSQL("create table ls_company(ls_id integer primary key autoincrement, name varchar(255), real_id integer, category_id integer)");
		db.execSQL("create table ls_company_detail(ls_id integer primary key autoincrement, name varchar(255), real_id integer, category_id integer,mainproduct varchar(255), linkman varchar(255), phone varchar(100),  mobile varchar(100), fax varchar(100), address varchar(100), info varchar(255), distance varchar(20), division varchar(50), website varchar(100), latitude varchar(50), longtitude varchar(50),approve1 varchar(50),approve2 varchar(50),approve3 varchar(50))");
		db.execSQL("create table ls_exhibition(ls_id integer primary key autoincrement, name varchar(255), real_id integer, category_id integer)");
		db.execSQL("create table ls_product(ls_id integer primary key autoincrement, name varchar(255), real_id integer, category_id integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS filedownlog");
		db.execSQL("DROP TABLE IF EXISTS ls_category");
		db.execSQL("DROP TABLE IF EXISTS ls_user_friend_category");
		db.execSQL("DROP TABLE IF EXISTS ls_user_friend");
		db.execSQL("DROP TABLE IF EXISTS ls_company");
		db.execSQL("DROP TABLE IF EXISTS ls_company_detail");
		db.execSQL("DROP TABLE IF EXISTS ls_exhibition");
		db.execSQL("DROP TABLE IF EXISTS ls_product");
		onCreate(db);
	}
}
