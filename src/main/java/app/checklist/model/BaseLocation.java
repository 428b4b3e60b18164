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
     * Returns null unless all four keys exist. A key holding JSON null still counts as present, so
     * its field then gets whatever JsonHelper.getString returns for it.
     */
    public static BaseLocation fromJson(JSONObject jSONObject) {
        if (jSONObject.has("address") && jSONObject.has("locality") && jSONObject.has("name") && jSONObject.has("uid")) {
            BaseLocation baseLocation = new BaseLocation();
            baseLocation.address = JsonHelper.getString(jSONObject, "address");
            baseLocation.locality = JsonHelper.getString(jSONObject, "locality");
            baseLocation.name = JsonHelper.getString(jSONObject, "name");
            baseLocation.uid = JsonHelper.getString(jSONObject, "uid");
            return baseLocation;
        }
        return null;
    }

    /**
     * Returns null if encoding fails. A null field makes put remove the key, so it is left out
     * rather than written as null.
     */
    public JSONObject toJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("address", this.address);
            jSONObject.put("locality", this.locality);
            jSONObject.put("name", this.name);
            jSONObject.put("uid", this.uid);
        } catch (JSONException e) {
            Log.e(BaseLocation.class.getName(), "Unable to encode data: " + e.toString(), e);
            jSONObject = null;
        }
        return jSONObject;
    }
}
