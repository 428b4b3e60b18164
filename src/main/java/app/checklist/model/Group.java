/*
 * Models one group within a category: a uid-keyed, named list of items parsed through
 * Item.fromJson, with the descending flag passed on unchanged. fromJson returns null when uid is
 * absent or null, or when any value fails to parse. toJson writes the same keys back, encoding the
 * items first.
 */
package app.checklist.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group {
    public ArrayList<Item> items = new ArrayList<>();
    public String name;
    public String translationInline;
    public String uid;

    /**
     * Private, so instances are only created by fromJson, which keeps items non-null.
     */
    private Group() {
    }

    public static Group fromJson(JSONObject json, boolean descending) {
        Group group = null;
        try {
            if (json.has("uid") && !json.isNull("uid")) {
                Group parsed = new Group();
                parsed.name = (!json.has("name") || json.isNull("name")) ? null : json.getString("name");
                // translation_inline falls back to an empty string rather than null.
                parsed.translationInline = (!json.has("translation_inline") || json.isNull("translation_inline")) ? "" : json.getString("translation_inline");
                parsed.uid = json.getString("uid");
                // items stays empty when the key is absent.
                if (json.has("items") && !json.isNull("items")) {
                    JSONArray itemsJson = json.getJSONArray("items");
                    // Items that fail to parse are dropped, so the list can be shorter than the
                    // JSON array. A non-object element throws instead and loses the whole group.
                    parsed.items = new ArrayList<>();
                    for (int i = 0; i < itemsJson.length(); i++) {
                        Item item = Item.fromJson(itemsJson.getJSONObject(i), descending);
                        if (item != null) {
                            parsed.items.add(item);
                        }
                    }
                }
                group = parsed;
            }
        } catch (JSONException e) {
            Log.e(Group.class.getName(), "Unable to parse group: " + e, e);
        }
        return group;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONArray itemsJson = new JSONArray();
            Iterator<Item> it = this.items.iterator();
            while (it.hasNext()) {
                itemsJson.put(it.next().toJson());
            }
            json.put("items", itemsJson);
            json.put("name", this.name);
            json.put("translation_inline", this.translationInline);
            json.put("uid", this.uid);
        } catch (JSONException e) {
            Log.e(Group.class.getName(), "Unable to encode group: " + e, e);
            json = null;
        }
        return json;
    }
}
