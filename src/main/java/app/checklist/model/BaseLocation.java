/*
 * Holds one base location as four strings and converts it to and from a flat JSON object whose
 * keys match the field names. fromJson needs all four keys, and toJson returns null rather than a
 * partial object if encoding throws.
 */
package app.checklist.model;

import android.util.Log;

import app.json.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseLocation {
    public String address;
    public String locality;
    public String name;
    public String uid;

    /**
     * Returns null unless all four keys exist. Only key presence is checked here; how each value
     * is turned into a string is left to JsonHelper.getString.
     */
    public static BaseLocation fromJson(JSONObject json) {
        if (json.has("address") && json.has("locality") && json.has("name") && json.has("uid")) {
            BaseLocation baseLocation = new BaseLocation();
            baseLocation.address = JsonHelper.getString(json, "address");
            baseLocation.locality = JsonHelper.getString(json, "locality");
            baseLocation.name = JsonHelper.getString(json, "name");
            baseLocation.uid = JsonHelper.getString(json, "uid");
            return baseLocation;
        }
        return null;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("address", this.address);
            json.put("locality", this.locality);
            json.put("name", this.name);
            json.put("uid", this.uid);
        } catch (JSONException e) {
            Log.e(BaseLocation.class.getName(), "Unable to encode data: " + e.toString(), e);
            json = null;
        }
        return json;
    }
}
