/*
 * Describes one marker placed on a damage sheet: its item type id, position, scale, description
 * and uid. fromJson returns null unless uid, damage_sheet_item_type_id, pos_x and pos_y are all
 * present and non-null. It also returns null when any value fails to convert. toJson writes these
 * fields plus existedAlready. Neither method reads existedAlready or itemType from JSON, so after
 * parsing they keep their defaults until a caller sets them.
 */
package app.checklist.model;

import android.graphics.PointF;
import android.util.Log;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class DamageSheetItem
{
    public String damageSheetItemTypeId;

    public boolean existedAlready;

    /**
     * Size factor of the marker. fromJson never leaves it at 0.
     */
    public float scale;

    /**
     * Must be non-null before toJson, which reads its x and y directly.
     */
    public PointF position;

    public String description;

    public DamageSheetItemType itemType;

    public String uid;

    public static DamageSheetItem fromJson(@NonNull JSONObject json)
    {
        DamageSheetItem obj = null;

        try
        {
            if (!json.has("uid") ||
                json.isNull("uid") ||
                !json.has("damage_sheet_item_type_id") ||
                json.isNull("damage_sheet_item_type_id") ||
                !json.has("pos_x") ||
                json.isNull("pos_x") ||
                !json.has("pos_y") ||
                json.isNull("pos_y"))
            {
                // Invalid data
            }
            else
            {
                obj = new DamageSheetItem();

                // getDouble converts numbers and numeric strings. Any other value throws a
                // JSONException, and the item then becomes null.
                obj.position = new PointF(json.has("pos_x") && !json.isNull("pos_x") ? (float)json.getDouble("pos_x") : 0f,
                    json.has("pos_y") && !json.isNull("pos_y") ? (float)json.getDouble("pos_y") : 0f);

                // A missing or null scale defaults to 1.0, and an explicit 0 is also mapped to
                // 1.0. For example, "scale": 0 gives 1.0, while "scale": 0.5 stays 0.5.
                obj.scale = json.has("scale") && !json.isNull("scale") ? (float)json.getDouble("scale") : 1.0f;
                obj.scale = (obj.scale == 0.0f) ? 1.0f : obj.scale;

                // Defaults to an empty string, so a parsed item never has a null description.
                obj.description = json.has("description") && !json.isNull("description") ? json.getString("description") : "";

                obj.damageSheetItemTypeId = json.getString("damage_sheet_item_type_id");
                obj.uid = json.getString("uid");
            }
        }
        catch (JSONException ex)
        {
            Log.e(DamageItem.class.getName(), "Unable to parse damage sheet item: " + ex, ex);

            obj = null;
        }

        return obj;
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put("damage_sheet_item_type_id", this.damageSheetItemTypeId);

            json.put("existed_already", this.existedAlready);

            json.put("pos_x", this.position.x);
            json.put("pos_y", this.position.y);

            // A NaN scale or position would make put throw. The JSONObject built so far is still
            // returned.
            json.put("scale", this.scale);

            json.put("description", this.description);

            json.put("uid", this.uid);
        }
        catch (JSONException ex)
        {
            Log.e(DamageItem.class.getName(), "Unable to encode damage sheet item: " + ex, ex);
        }

        return json;
    }
}
