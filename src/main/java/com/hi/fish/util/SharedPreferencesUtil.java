/*
 * Static helpers that persist small string records in named SharedPreferences files, all opened in
 * private mode through the passed Activity. Each save method writes through an Editor and ends
 * with commit(), which writes synchronously. Each get method builds a fresh HashMap or String from
 * the stored values, using null or a method-specific default for missing keys. Several pairs share
 * one file, and the user-record file also backs the login check and the logout clear.
 */
package com.hi.fish.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SharedPreferencesUtil {
    private static final String Tag = "SharedPreferencesUtil";

    /**
     * Always returns a map with the same 18 keys that saveUserInfo writes. Any key never stored
     * maps to null, so after deleteUserInfo every value is null.
     */
    public static Map<String, String> getUserInfo(Activity activity) {

        Map<String, String> userMap = new HashMap<String, String>();

        // The "user" file is shared by saveUserInfo, deleteUserInfo and judgeLoginPast, so the key
        // names here must stay in step with theirs.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
        Log.i(Tag, "getUserInfo() ---- username:" + sharedPreferences.getString("username", null));
        userMap.put("id", sharedPreferences.getString("id", null));
        userMap.put("username", sharedPreferences.getString("username", null));
        userMap.put("password", sharedPreferences.getString("password", null));
        userMap.put("name", sharedPreferences.getString("name", null));
        userMap.put("userHeadPath", sharedPreferences.getString("userHeadPath", null));
        userMap.put("sex", sharedPreferences.getString("sex", null));
        userMap.put("mood", sharedPreferences.getString("mood", null));
        userMap.put("number", sharedPreferences.getString("number", null));
        userMap.put("fishAge", sharedPreferences.getString("fishAge", null));
        userMap.put("age", sharedPreferences.getString("age", null));
        userMap.put("city", sharedPreferences.getString("city", null));
        userMap.put("job", sharedPreferences.getString("job", null));
        userMap.put("about", sharedPreferences.getString("about", null));
        userMap.put("sina", sharedPreferences.getString("sina", null));
        userMap.put("weixin", sharedPreferences.getString("weixin", null));
        userMap.put("vipStatus", sharedPreferences.getString("vipStatus", null));
        userMap.put("vipPath", sharedPreferences.getString("vipPath", null));
        userMap.put("createDate", sharedPreferences.getString("createDate", null));

        return userMap;
    }

    /**
     * JSONObject.getString throws when a key is absent. Because this happens before commit, one
     * missing field leaves the stored record unchanged. The exception is only logged, so the
     * caller cannot tell whether the save happened.
     */
    public static void saveUserInfo(JSONObject obj, Activity activity) {

        try {
            // The username is read for logging before the file is opened, so a record without
            // "username" fails at this point.
            Log.i(Tag, "saveUserInfo() ---- username:" + obj.getString("username"));

            SharedPreferences sharedPreferences = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString("id", obj.getString("id"));
            editor.putString("username", obj.getString("username"));
            editor.putString("password", obj.getString("password"));
            editor.putString("name", obj.getString("name"));
            editor.putString("userHeadPath", obj.getString("userHeadPath"));
            editor.putString("sex", obj.getString("sex"));
            editor.putString("mood", obj.getString("mood"));
            editor.putString("number", obj.getString("number"));
            editor.putString("fishAge", obj.getString("fishAge"));
            editor.putString("age", obj.getString("age"));
            editor.putString("city", obj.getString("city"));
            editor.putString("job", obj.getString("job"));
            editor.putString("about", obj.getString("about"));
            editor.putString("sina", obj.getString("sina"));
            editor.putString("weixin", obj.getString("weixin"));
            editor.putString("vipStatus", obj.getString("vipStatus"));
            editor.putString("vipPath", obj.getString("vipPath"));
            editor.putString("createDate", obj.getString("createDate"));

            // The boolean result of commit() is not checked, so a failed disk write goes
            // unreported.
            editor.commit();
        } catch (Exception e) {
            Log.e(Tag, "saveUserInfo(JSON)", e);
        }
    }

    /**
     * Clears every key in the "user" file, not just the ones saveUserInfo writes. Afterwards
     * judgeLoginPast returns false.
     */
    public static void deleteUserInfo(Activity activity) {

        Log.i(Tag, "deleteUserInfo() ---- ");
        SharedPreferences sharedPreferences = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * StringUtil.isNotEmpty rejects null, blank text and "null" in any letter case. A stored
     * username of " NULL " therefore counts as logged out.
     */
    public static boolean judgeLoginPast(Activity activity) {
        boolean isPast = false;
        SharedPreferences sharedPreferences = activity.getSharedPreferences("user", Context.MODE_PRIVATE);
        String username = sharedPreferences.getString("username", null);
        isPast = StringUtil.isNotEmpty(username);
        return isPast;
    }

    /**
     * Reading the flag also sets it. The first call on a fresh install returns true and stores
     * "true", and every later call returns false until app data is cleared.
     */
    public static boolean isFirstInstall(Activity activity) {
        boolean isFirstInstall = false;
        SharedPreferences sharedPreferences = activity.getSharedPreferences("FirstInstall", Context.MODE_PRIVATE);
        String is = sharedPreferences.getString("first_install", null);
        if (is == null) {
            isFirstInstall = true;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("first_install", "true");
            editor.commit();
        }

        return isFirstInstall;
    }

    /**
     * A key missing from the map gives putString a null value, which SharedPreferences treats as
     * removing that key.
     */
    public static void saveDefaultCategory(Activity activity, Map<String, String> category) {

        SharedPreferences sharedPreferences = activity.getSharedPreferences("BusinessDefaultCategory", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("categoryPId", category.get("categoryPId"));
        editor.putString("categoryCId", category.get("categoryCId"));
        editor.putString("categoryName", category.get("categoryName"));

        editor.commit();
    }

    public static Map<String, String> getDefaultCategory(Activity activity) {
        Map<String, String> categoryMap = new HashMap<String, String>();
        SharedPreferences sharedPreferences = activity.getSharedPreferences("BusinessDefaultCategory", Context.MODE_PRIVATE);
        categoryMap.put("categoryPId", sharedPreferences.getString("categoryPId", null));
        categoryMap.put("categoryCId", sharedPreferences.getString("categoryCId", null));
        categoryMap.put("categoryName", sharedPreferences.getString("categoryName", null));

        return categoryMap;
    }

    /**
     * Uses the same file and keys as saveDefaultDivisionByBusiness, so either save is visible
     * through both getters.
     */
    public static void saveDefaultDivision(Activity activity, Map<String, String> division) {

        SharedPreferences sharedPreferences = activity.getSharedPreferences("BusinessDefaultDivision", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("divisionPId", division.get("divisionPId"));
        editor.putString("divisionCId", division.get("divisionCId"));
        editor.putString("divisionName", division.get("divisionName"));

        editor.commit();
    }

    public static Map<String, String> getDefaultDivision(Activity activity) {

        Map<String, String> divisionMap = new HashMap<String, String>();
        SharedPreferences sharedPreferences = activity.getSharedPreferences("BusinessDefaultDivision", Context.MODE_PRIVATE);
        divisionMap.put("divisionPId", sharedPreferences.getString("divisionPId", null));
        divisionMap.put("divisionCId", sharedPreferences.getString("divisionCId", null));
        divisionMap.put("divisionName", sharedPreferences.getString("divisionName", null));

        return divisionMap;
    }

    /**
     * The timestamp uses the device's default locale and time zone, for example "2000-01-02
     * 03:04:05".
     */
    public static void saveRefreshDate(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("refresh_date", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        editor.putString("date", sFormat.format(date));
        editor.commit();
    }

    /**
     * When nothing has been saved, the current time is returned as the default. A never-refreshed
     * state therefore looks like a refresh that happened just now.
     */
    public static String getRefreshDate(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("refresh_date", Context.MODE_PRIVATE);
        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sharedPreferences.getString("date", sFormat.format(new Date()));
    }

    /**
     * Same format as saveRefreshDate, but kept in its own "liaison_refresh_date" file so the two
     * timestamps are independent.
     */
    public static void saveLiaisonRefreshDate(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("liaison_refresh_date", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        editor.putString("date", sFormat.format(date));
        editor.commit();
    }

    /**
     * Falls back to the current time when unset, as getRefreshDate does.
     */
    public static String getLiaisonRefreshDate(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("liaison_refresh_date", Context.MODE_PRIVATE);
        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sharedPreferences.getString("date", sFormat.format(new Date()));
    }

    /**
     * The caller names the file, and the value always goes under the key "result". That is the
     * same key saveData uses, so the same file name makes the two methods interchangeable.
     */
    public static void saveResultData(Activity activity, String result, String xmlName) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(xmlName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("result", result);
        editor.commit();
    }

    /**
     * Returns null when nothing is stored, whereas getData returns an empty string for the same
     * key.
     */
    public static String getResultData(Activity activity, String xmlName) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(xmlName, Context.MODE_PRIVATE);
        return sharedPreferences.getString("result", null);
    }

    /**
     * Reads and writes the "BusinessDefaultDivision" file, exactly like saveDefaultDivision.
     */
    public static void saveDefaultDivisionByBusiness(Activity activity, Map<String, String> division) {

        SharedPreferences sharedPreferences = activity.getSharedPreferences("BusinessDefaultDivision", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("divisionPId", division.get("divisionPId"));
        editor.putString("divisionCId", division.get("divisionCId"));
        editor.putString("divisionName", division.get("divisionName"));

        editor.commit();
    }

    /**
     * Returns the same three values as getDefaultDivision, because both read one file.
     */
    public static Map<String, String> getDefaultDivisionByBusiness(Activity activity) {

        Map<String, String> divisionMap = new HashMap<String, String>();
        SharedPreferences sharedPreferences = activity.getSharedPreferences("BusinessDefaultDivision", Context.MODE_PRIVATE);
        divisionMap.put("divisionPId", sharedPreferences.getString("divisionPId", null));
        divisionMap.put("divisionCId", sharedPreferences.getString("divisionCId", null));
        divisionMap.put("divisionName", sharedPreferences.getString("divisionName", null));

        return divisionMap;
    }

    /**
     * Stored separately from saveDefaultCategory in the "BusinessDefaultCategoryByPurchase" file,
     * so purchase and plain category defaults do not overwrite each other.
     */
    public static void saveDefaultCategoryByPurchase(Activity activity, Map<String, String> category) {

        SharedPreferences sharedPreferences = activity.getSharedPreferences("BusinessDefaultCategoryByPurchase", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("categoryPId", category.get("categoryPId"));
        editor.putString("categoryCId", category.get("categoryCId"));
        editor.putString("categoryName", category.get("categoryName"));

        editor.commit();
    }

    public static Map<String, String> getDefaultCategoryByPurchase(Activity activity) {
        Map<String, String> categoryMap = new HashMap<String, String>();
        SharedPreferences sharedPreferences = activity.getSharedPreferences("BusinessDefaultCategoryByPurchase", Context.MODE_PRIVATE);
        categoryMap.put("categoryPId", sharedPreferences.getString("categoryPId", null));
        categoryMap.put("categoryCId", sharedPreferences.getString("categoryCId", null));
        categoryMap.put("categoryName", sharedPreferences.getString("categoryName", null));

        return categoryMap;
    }

    /**
     * A third independent category slot, "BusinessDefaultCategoryBySupply", with the same three
     * keys.
     */
    public static void saveDefaultCategoryBySupply(Activity activity, Map<String, String> category) {

        SharedPreferences sharedPreferences = activity.getSharedPreferences("BusinessDefaultCategoryBySupply", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("categoryPId", category.get("categoryPId"));
        editor.putString("categoryCId", category.get("categoryCId"));
        editor.putString("categoryName", category.get("categoryName"));

        editor.commit();
    }

    public static Map<String, String> getDefaultCategoryBySupply(Activity activity) {
        Map<String, String> categoryMap = new HashMap<String, String>();
        SharedPreferences sharedPreferences = activity.getSharedPreferences("BusinessDefaultCategoryBySupply", Context.MODE_PRIVATE);
        categoryMap.put("categoryPId", sharedPreferences.getString("categoryPId", null));
        categoryMap.put("categoryCId", sharedPreferences.getString("categoryCId", null));
        categoryMap.put("categoryName", sharedPreferences.getString("categoryName", null));

        return categoryMap;
    }

    /**
     * The caller chooses the file through infoName. Saving again under the same name replaces all
     * three values.
     */
    public static void saveInfo(Activity activity, String infoName, String parentId, String childId, String name) {

        SharedPreferences sharedPreferences = activity.getSharedPreferences(infoName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("parentId", parentId);
        editor.putString("childId", childId);
        editor.putString("name", name);

        editor.commit();
    }

    /**
     * Unset keys come back as null, so a name that was never saved yields a map of three nulls.
     */
    public static Map<String, String> getInfo(Activity activity, String infoName) {
        Map<String, String> infoMap = new HashMap<String, String>();
        SharedPreferences sharedPreferences = activity.getSharedPreferences(infoName, Context.MODE_PRIVATE);
        infoMap.put("parentId", sharedPreferences.getString("parentId", null));
        infoMap.put("childId", sharedPreferences.getString("childId", null));
        infoMap.put("name", sharedPreferences.getString("name", null));

        return infoMap;
    }

    /**
     * Same timestamp pattern as saveRefreshDate, kept in the "lssj_refresh_date" file.
     */
    public static void saveLssjRefreshDate(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("lssj_refresh_date", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        editor.putString("date", sFormat.format(date));
        editor.commit();
    }

    /**
     * Defaults to the current time when no date has been stored.
     */
    public static String getLssjRefreshDate(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("lssj_refresh_date", Context.MODE_PRIVATE);
        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sharedPreferences.getString("date", sFormat.format(new Date()));
    }

    /**
     * The argument order puts the file name first, unlike saveResultData. The value is stored
     * under "result".
     */
    public static void saveData(String fileName, Activity activity, String content) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("result", content);
        editor.commit();
    }

    /**
     * Returns an empty string rather than null when nothing is stored.
     */
    public static String getData(String fileName, Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return sharedPreferences.getString("result", "");
    }
}
