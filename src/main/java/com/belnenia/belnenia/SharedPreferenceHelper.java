/*
 * Static helpers over one private SharedPreferences file, used for app settings and the stored
 * login credentials. Every write uses commit, which saves synchronously on the calling thread, and
 * its result is ignored. A user counts as logged in only when both credential keys hold non-empty
 * strings, so logout writes empty strings instead of removing the keys. ServiceActivity reads the
 * credentials from here for authentication and for the VPN profile.
 */
package com.belnenia.belnenia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceHelper {
    public static final String USERNAME = "app_username";
    public static final String PASSWORD = "app_password";
    /**
     * Every method opens the same file name, so renaming it would hide all previously stored
     * values.
     */
    private static final String PREF_FILE = "PREF";

    /**
     * commit blocks until the value is written; its boolean result is dropped.
     */
    public static void setSharedPreferenceString(Context context, String key, String value) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Any exception while removing the key is swallowed, so a failed removal goes unnoticed.
     */
    public static void delSharedPreferenceKey(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        try {

            sharedPref.edit().remove(key).commit();
        } catch (Exception e) {

        }
    }

    public static void setSharedPreferenceInt(Context context, String key, int value) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void setSharedPreferenceBoolean(Context context, String key, boolean value) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static String getSharedPreferenceString(Context context, String key, String defValue) {
        // Activity.MODE_PRIVATE is the same constant inherited from Context, so reads and writes
        // open the same private file.
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE, Activity.MODE_PRIVATE);
        return sharedPref.getString(key, defValue);
    }

    public static int getSharedPreferenceInt(Context context, String key, int defValue) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE, Activity.MODE_PRIVATE);
        return sharedPref.getInt(key, defValue);
    }

    public static boolean getSharedPreferenceBoolean(Context context, String key, boolean defValue) {
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE, Activity.MODE_PRIVATE);
        return sharedPref.getBoolean(key, defValue);
    }

    /**
     * Both values must be non-empty; e.g. a stored username with an empty password returns false.
     */
    public static boolean isLoggedIn(Context context) {
        String username = SharedPreferenceHelper.getSharedPreferenceString(context, SharedPreferenceHelper.USERNAME, "");
        String password = SharedPreferenceHelper.getSharedPreferenceString(context, SharedPreferenceHelper.PASSWORD, "");
        return !(username.isEmpty() || password.isEmpty());
    }

    /**
     * Writes the two keys in two separate commits.
     */
    public static void setLoggedIn(Context context, String username, String password) {
        setSharedPreferenceString(context, SharedPreferenceHelper.USERNAME, username);
        setSharedPreferenceString(context, SharedPreferenceHelper.PASSWORD, password);
    }

    /**
     * Returns an empty string when no username is stored.
     */
    public static String getUsername(Context context) {
        return SharedPreferenceHelper.getSharedPreferenceString(context, SharedPreferenceHelper.USERNAME, "");
    }

    public static String getPassword(Context context) {
        return SharedPreferenceHelper.getSharedPreferenceString(context, SharedPreferenceHelper.PASSWORD, "");
    }

    /**
     * Empty strings make isLoggedIn return false while the keys themselves remain in the file.
     */
    public static void setLogout(Context context) {
        SharedPreferenceHelper.setSharedPreferenceString(context, SharedPreferenceHelper.USERNAME, "");
        SharedPreferenceHelper.setSharedPreferenceString(context, SharedPreferenceHelper.PASSWORD, "");
    }
}
