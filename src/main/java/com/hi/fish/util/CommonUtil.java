/*
 * Loads value.properties from the classpath once, when the class is first used, and copies its
 * keys into public constants: cache and server paths, news category ids, text size and line
 * spacing, a poster id, a directory keyword, an application id, a package name and the app keyword
 * that ConnectUtil sends. A key missing from the file leaves its String constant null. getString
 * reads any other key of the same file directly.
 */
package com.hi.fish.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CommonUtil {
	/**
	 * Must stay declared above the static block: static initializers run in text order, so moving
	 * it below would leave properties null when load is called.
	 */
	private static Properties properties = new Properties();
	public final static String News_Cache_File_Path;
	public final static String News_Server_File_Path;
	public final static String Head_Cache_File_Path;
	
	public final static String Vip_Cache_File_Path;
	
	public final static String Event_Cache_File_Path;
	public final static String Event_Server_File_Path;
	
	public final static String Poster_Cache_File_Path;
	public final static String Poster_Server_File_Path;
	
	public final static String News_Category_Id_YuXun;
	public final static String News_Category_Id_ZhuangBei;
	public final static String News_Category_Id_JiaoXue;
	
	public final static String News_CategoryF_Id_YuXun;
	public final static String News_CategoryF_Id_ZhuangBei;
	public final static String News_CategoryF_Id_JiaoXue;
	
	public final static float Text_Size;
	public final static float Text_Line_Spacing;
	
	public final static String Welcome_Poster_Id;
	
	public final static String Directory_Keyword;
	
	public final static String APPLICATION_DATA_ID;
	public final static String PACKAGE_NAME;		
	public final static String APP_KEY_WORD;
	
	static {
		// An IOException is only printed, and initialization then continues with whatever keys
		// were read before the failure.
		try {
			try (InputStream in = ConfigUtil.class.getClassLoader().getResourceAsStream("value.properties")) {
				properties.load(in);
			}
		}catch(IOException e) {
			e.printStackTrace();
		}
		
		News_Cache_File_Path = getString("News_Cache_File_Path");
		News_Server_File_Path = getString("News_Server_File_Path");
		Head_Cache_File_Path = getString("Head_Cache_File_Path");
		
		Vip_Cache_File_Path = getString("Vip_Cache_File_Path");
		
		Event_Cache_File_Path = getString("Event_Cache_File_Path");
		Event_Server_File_Path = getString("Event_Server_File_Path");
		
		Poster_Cache_File_Path = getString("Poster_Cache_File_Path");
	    Poster_Server_File_Path = getString("Poster_Server_File_Path");
		
		News_Category_Id_YuXun = getString("News_Category_Id_YuXun");
		News_Category_Id_ZhuangBei = getString("News_Category_Id_ZhuangBei");
		News_Category_Id_JiaoXue = getString("News_Category_Id_JiaoXue");
		
		News_CategoryF_Id_YuXun = getString("News_CategoryF_Id_YuXun");
		News_CategoryF_Id_ZhuangBei = getString("News_CategoryF_Id_ZhuangBei");
		News_CategoryF_Id_JiaoXue = getString("News_CategoryF_Id_JiaoXue");
		
		// Float.parseFloat throws on a missing key (null) or on non-numeric text, and that failure
		// aborts initialization of the whole class.
		Text_Size = Float.parseFloat(getString("Text_Size"));
		Text_Line_Spacing = Float.parseFloat(getString("Text_Line_Spacing"));
	
		Welcome_Poster_Id = getString("Welcome_Poster_Id");
		
		Directory_Keyword = getString("Directory_Keyword");
		
		APPLICATION_DATA_ID = getString("APPLICATION_DATA_ID");
		PACKAGE_NAME = getString("PACKAGE_NAME");
		APP_KEY_WORD = getString("APP_KEY_WORD");
	}
	
	public static String getString(String param) {
		return properties.getProperty(param);
	}
}
