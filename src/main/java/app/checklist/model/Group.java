package app.checklist.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named set of items inside a category.
 */
public class Group {
    public ArrayList<Item> items = new ArrayList<>();
    public String name;
    public String translationInline;
    public String uid;

    private Group() {
    }

    /**
     * Returns null when uid is absent or null. A JSON error, such as an items entry that is not an
     * object, discards the whole group, while a single bad item is only skipped.
     */
    public static Group fromJson(JSONObject jSONObject, boolean descending) {
        Group group = null;
        try {
            if (jSONObject.has("uid") && !jSONObject.isNull("uid")) {
                Group parsed = new Group();
                parsed.name = (!jSONObject.has("name") || jSONObject.isNull("name")) ? null : jSONObject.getString("name");
                // A missing translation becomes an empty string, not null.
                parsed.translationInline = (!jSONObject.has("translation_inline") || jSONObject.isNull("translation_inline")) ? "" : jSONObject.getString("translation_inline");
                parsed.uid = jSONObject.getString("uid");
                // items stays empty when the key is absent.
                if (jSONObject.has("items") && !jSONObject.isNull("items")) {
                    JSONArray itemsJson = jSONObject.getJSONArray("items");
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
        JSONObject jSONObject = new JSONObject();
        try {
            JSONArray jSONArray = new JSONArray();
            Iterator<Item> it = this.items.iterator();
            while (it.hasNext()) {
                jSONArray.put(it.next().toJson());
            }
            jSONObject.put("items", jSONArray);
            jSONObject.put("name", this.name);
            jSONObject.put("translation_inline", this.translationInline);
            jSONObject.put("uid", this.uid);
        } catch (JSONException e) {
            Log.e(Group.class.getName(), "Unable to encode group: " + e, e);
            jSONObject = null;
        }
        return jSONObject;
    }
}
