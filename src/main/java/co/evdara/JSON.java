/*
 * Thin wrappers over org.json that catch every exception, print it, and return a fallback: an
 * empty object or array, or the given default string. Callers can chain lookups without checks,
 * but a missing key, a wrong type and bad input all look the same as empty data.
 */
package co.evdara;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSON {

    /**
     * Null or malformed text gives an empty object, which cannot be told apart from "{}".
     */
    public static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * The default is returned when the key is missing or the object is null.
     */
    public static String getStringOr(JSONObject json, String name, String def) {
        try {
            return json.getString(name);
        } catch (Exception e) {
            e.printStackTrace();
            return def;
        }
    }

    public static JSONArray getArrayOr(JSONObject json, String name) {
        try {
            return json.getJSONArray(name);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    public static JSONObject getObjectOr(JSONObject json, String name) {
        try {
            return json.getJSONObject(name);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * An index out of range or a non-object element gives an empty object.
     */
    public static JSONObject getObjectAt(JSONArray json, int index) {
        try {
            return json.getJSONObject(index);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

}
