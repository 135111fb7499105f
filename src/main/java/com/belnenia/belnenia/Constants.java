/*
 * Holds the app-data and user JSON responses as static state shared by the activities.
 */
package com.belnenia.belnenia;

import org.json.JSONObject;

public class Constants {
    public static JSONObject ServerObject;
    public static JSONObject UserObject;
}
