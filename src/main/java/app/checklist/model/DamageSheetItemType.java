/*
 * Describes one kind of damage-sheet marker: a name, a uid, two image URLs and a last-modified
 * date. fromJson returns null unless all five keys are present and non-null, or when a value
 * cannot be read. The date is parsed with WebClient.dateFormat. toJson writes the URLs, name and
 * uid but not last_modified, so the date is lost after a round trip. The two bitmaps are never
 * part of the JSON.
 */
package app.checklist.model;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.WebClient;

public class DamageSheetItemType
{
    public Date lastModified;

    public String imageUrl;
    public String exImageUrl;
    public String name;

    public String uid;

    /**
     * Decoded images kept in memory only. fromJson leaves them null, and toJson does not write
     * them.
     */
    public Bitmap imageBitmap;
    public Bitmap exImageBitmap;

    public static DamageSheetItemType fromJson(@NonNull JSONObject json)
    {
        DamageSheetItemType obj = null;

        try
        {
            if (!json.has("uid") ||
                json.isNull("uid") ||
                !json.has("image_url") ||
                json.isNull("image_url") ||
                !json.has("ex_image_url") ||
                json.isNull("ex_image_url") ||
                !json.has("last_modified") ||
                json.isNull("last_modified") ||
                !json.has("name") ||
                json.isNull("name"))
            {
                // Invalid data
            }
            else
            {
                obj = new DamageSheetItemType();

                obj.imageUrl = json.getString("image_url");
                obj.exImageUrl = json.getString("ex_image_url");
                // A date string that WebClient.dateFormat cannot parse raises ParseException. The
                // shared catch turns that into null, just like a JSON error.
                obj.lastModified = WebClient.dateFormat.parse(json.getString("last_modified"));
                obj.name = json.getString("name");
                obj.uid = json.getString("uid");
            }
        }
        catch (JSONException | ParseException ex)
        {
            Log.e(DamageItem.class.getName(), "Unable to parse damage sheet item type: " + ex, ex);

            obj = null;
        }

        return obj;
    }

    /**
     * Builds a new object on each call. On a failed put it logs and still returns the keys written
     * so far.
     */
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put("image_url", this.imageUrl);

            json.put("ex_image_url", this.exImageUrl);

            json.put("name", this.name);

            json.put("uid", this.uid);
        }
        catch (JSONException ex)
        {
            Log.e(DamageItem.class.getName(), "Unable to encode damage sheet item type: " + ex, ex);
        }

        return json;
    }
}
