package app.json;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

import app.net.WebClient;

/**
 * Lenient reads from a JSONObject: a missing key or JSON null gives the default instead of a
 * JSONException.
 */
public class JsonHelper {

    /** Gives "" for a missing or null key. */
    public static String getString(JSONObject json, String key) {
        return json.isNull(key) ? "" : json.optString(key);
    }

    /** Gives null for a missing or null key. */
    public static String getStringOrNull(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public static String getOptionalString(JSONObject json, String key) {
        return getStringOrNull(json, key);
    }

    public static String optString(JSONObject json, String key) {
        return getString(json, key);
    }

    /** Gives 0 for a missing, null or non-numeric value. */
    public static double getDouble(JSONObject json, String key) {
        return json.optDouble(key, 0.0);
    }

    public static double getNumber(JSONObject json, String key) {
        return getDouble(json, key);
    }

    public static int getInt(JSONObject json, String key) {
        return json.optInt(key, 0);
    }

    public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        return json.optBoolean(key, defaultValue);
    }

    /** Parsed with WebClient.dateFormat; null when missing, null or not in that format. */
    public static Date getDate(JSONObject json, String key) {
        try {
            return json.isNull(key) ? null : WebClient.dateFormat.parse(json.optString(key));
        } catch (ParseException ex) {
            return null;
        }
    }
}
