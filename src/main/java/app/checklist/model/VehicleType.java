/*
 * Holds one vehicle type: a name, a uid, a last-modified date and five view image URLs. fromJson
 * returns null only when uid is missing or null. Every other field is optional and read through
 * JsonHelper. toJson writes all fields back, formatting the date with WebClient.dateFormat.
 */
package app.checklist.model;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonHelper;
import app.net.WebClient;

/**
 *
 * Represents information of a vehicle type.
 *
 */
public class VehicleType
{
    public Date lastModified;

    public String backImageUrl;
    public String frontImageUrl;
    public String leftImageUrl;
    public String name;
    public String rightImageUrl;
    public String topImageUrl;

    public String uid;

    /**
     * Private, so instances come only from fromJson.
     */
    private VehicleType()
    {

    }

    /**
     * There is no try block here. Every read goes through JsonHelper, and the only null result is
     * the uid check.
     */
    public static VehicleType fromJson(@NonNull JSONObject json)
    {
        VehicleType obj = null;

        if (!json.has("uid") ||
            json.isNull("uid"))
        {
            // Invalid data
        }
        else
        {
            obj = new VehicleType();

            obj.backImageUrl = JsonHelper.getOptionalString(json, "back_image_url");
            obj.frontImageUrl = JsonHelper.getOptionalString(json, "front_image_url");
            obj.leftImageUrl = JsonHelper.getOptionalString(json, "left_image_url");

            // JsonHelper.getDate reads this one. toJson writes it back with WebClient.dateFormat.
            obj.lastModified = JsonHelper.getDate(json, "last_modified");

            obj.name = JsonHelper.getOptionalString(json, "name");

            obj.rightImageUrl = JsonHelper.getOptionalString(json, "right_image_url");
            obj.topImageUrl = JsonHelper.getOptionalString(json, "top_image_url");

            // Read again with getOptionalString even though the check above already confirmed the
            // key is present.
            obj.uid = JsonHelper.getOptionalString(json, "uid");
        }

        return obj;
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put("back_image_url", this.backImageUrl);

            json.put("front_image_url", this.frontImageUrl);

            json.put("left_image_url", this.leftImageUrl);

            // A null date removes the key. Otherwise it is written as a string in
            // WebClient.dateFormat.
            json.put("last_modified", (this.lastModified == null) ? null
                                                       : WebClient.dateFormat.format(this.lastModified));

            json.put("name", this.name);

            json.put("right_image_url", this.rightImageUrl);

            json.put("top_image_url", this.topImageUrl);

            json.put("uid", this.uid);
        }
        catch (JSONException ex)
        {
            Log.e(VehicleType.class.getName(), "Unable to encode data: " + ex, ex);

            // Returns null on failure, which Vehicle.toJson then stores as an absent
            // "vehicle_type".
            json = null;
        }

        return json;
    }
}
