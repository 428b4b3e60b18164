/*
 * Parses and writes one damage report class: a name, a uid and its list of DamageItem entries.
 * fromJson reads the name and uid, then builds the list from the "items" array through
 * DamageItem.fromJson. Items whose six costs are all 0.0 are left out and only flagged by
 * hasEmptyItem. toJson writes the kept items back through DamageItem.toJson, so dropped items do
 * not come back after a round trip.
 */
package app.checklist.model;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonHelper;

/**
 * A damage report class (a category of the damage report) with its cost items. fromJson returns
 * null when parsing fails or when name or uid is empty.
 */
public class DamageReportClass
{
    public ArrayList<DamageItem> items;

    public String    name;
    public String    uid;

    /**
     * Set to true when at least one item with all costs at 0.0 was dropped. It stays false when
     * there is no array or when every item has a cost.
     */
    public boolean hasEmptyItem;

    public static DamageReportClass fromJson(@NonNull JSONObject json)
    {
        DamageReportClass obj = new DamageReportClass();

        obj.items = new ArrayList<>();

        obj.name = JsonHelper.getString(json, "name");
        obj.uid  = JsonHelper.getString(json, "uid");

        try
        {
            // A missing or null key, or a value that is not an array, gives an empty list rather
            // than a failure.
            if (!json.has("items") || json.isNull("items") || !(json.get("items") instanceof JSONArray))
            {
                // No items
            }
            else
            {
                JSONArray jItems = json.getJSONArray("items");

                for (int i=0; i<jItems.length(); i++ )
                {
                    // getJSONObject throws if an element is not an object. The catch below then
                    // discards the whole class, not just that element.
                    DamageItem item = DamageItem.fromJson(jItems.getJSONObject(i));

                    // Exact comparison: an item with only costsReplacement at 120.0 is kept, and
                    // so is one with a tiny non-zero cost.
                    if (item.costsCustom        == 0.0 &&
                            item.costsHeavyDent     == 0.0 &&
                            item.costsHeavyScratch  == 0.0 &&
                            item.costsLightDent     == 0.0 &&
                            item.costsLightScratch  == 0.0 &&
                            item.costsReplacement   == 0.0)
                    {
                        obj.hasEmptyItem = true;

                        // It is assumed, that if **all** costs fields are empty, the whole item is empty.
                        // So skip it in that case.
                        continue;
                    }

                    obj.items.add(item);
                }
            }
        }
        catch (JSONException ex)
        {
            Log.e(DamageReportClass.class.getName(), "Unable to parse information: " +
                    ex.toString(), ex);

            obj = null;
        }

        if (obj != null)
        {
            if (obj.name.isEmpty() ||
                    obj.uid.isEmpty())
            {
                // 'name' or 'uid' is empty
                obj = null;
            }
        }

        return obj;
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();

        try
        {
            JSONArray jItems = new JSONArray();

            // Reads items directly, so it must be set. fromJson always sets it, but an instance
            // built by hand needs it assigned first.
            for (DamageItem item : this.items)
            {
                jItems.put(item.toJson());
            }

            json.put("items", jItems);
            json.put("name", this.name);
            json.put("uid", this.uid);
        }
        catch (JSONException ex)
        {
            Log.e(DamageReportClass.class.getName(), "Unable to encode information: " + ex.toString(), ex);

            // Callers receive null instead of a partly filled object.
            json = null;
        }

        return json;
    }
}
