/*
 * Static JSON getters that return an empty JSONObject or JSONArray instead of null when the
 * container is null or the key or index holds no value of that type; the empty result is not
 * stored back into the container.
 */
package ro.garnerio.android.commonlibrary;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extensions to get functions in JSON objects that will always return something valid (possibly an empty object)
 **/
public class JsonEX {

    /**
     * optJSONObject yields null for a missing key or a non-object value, and both cases become a
     * new empty object.
     */
    public static JSONObject getObject(JSONObject json, String key) {
        JSONObject result = null;

        if(json != null)
            result = json.optJSONObject(key);

        if(result == null)
            result = new JSONObject();

        return result;
    }

    public static JSONArray getArray(JSONObject json, String key) {
        JSONArray result = null;

        if(json != null)
            result = json.optJSONArray(key);

        if(result == null)
            result = new JSONArray();

        return result;
    }

    /**
     * Same fallback for an array index, including one outside the array.
     */
    public static JSONObject getObject(JSONArray json, int index) {
        JSONObject result = null;

        if(json != null)
            result = json.optJSONObject(index);

        if(result == null)
            result = new JSONObject();

        return result;
    }

    /**
     * An entry that is not an array also gives a new empty array.
     */
    public static JSONArray getArray(JSONArray json, int index) {
        JSONArray result = null;

        if(json != null)
            result = json.optJSONArray(index);

        if(result == null)
            result = new JSONArray();

        return result;
    }



}
