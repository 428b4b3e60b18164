package app.checklist.model;

import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import app.net.WebClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named section of the checklist holding groups of items.
 */
public class Category {
    public String imageUrl;
    public Date lastModified;
    public String name;
    public String translationInline;
    public String uid;
    public ArrayList<Group> groups = new ArrayList<>();

    /**
     * Instances come from fromJson or the public constructor only.
     */
    private Category() {
    }

    /**
     * Starts with an empty group list so toJson can iterate it.
     */
    public Category(String name) {
        this.name = name;
        this.groups = new ArrayList<>();
    }

    /**
     * Returns null when uid is absent or null, or when any field fails to parse, including a
     * last_modified that does not match WebClient.dateFormat. descending is passed through
     * to every item.
     */
    public static Category fromJson(JSONObject jSONObject, boolean descending) {
        Category category = null;
        try {
            if (jSONObject.has("uid") && !jSONObject.isNull("uid")) {
                Category parsed = new Category();
                parsed.imageUrl = jSONObject.has("image_url") && !jSONObject.isNull("image_url") ? jSONObject.getString("image_url") : null;
                parsed.lastModified = (!jSONObject.has("last_modified") || jSONObject.isNull("last_modified")) ? null : WebClient.dateFormat.parse(jSONObject.getString("last_modified"));
                parsed.name = (!jSONObject.has("name") || jSONObject.isNull("name")) ? null : jSONObject.getString("name");
                // A missing translation becomes an empty string, not null.
                parsed.translationInline = (!jSONObject.has("translation_inline") || jSONObject.isNull("translation_inline")) ? "" : jSONObject.getString("translation_inline");
                parsed.uid = jSONObject.getString("uid");
                // groups stays empty when the key is absent. Groups that fail to parse are dropped.
                if (jSONObject.has("groups") && !jSONObject.isNull("groups")) {
                    JSONArray groupsJson = jSONObject.getJSONArray("groups");
                    parsed.groups = new ArrayList<>();
                    for (int i = 0; i < groupsJson.length(); i++) {
                        Group group = Group.fromJson(groupsJson.getJSONObject(i), descending);
                        if (group != null) {
                            parsed.groups.add(group);
                        }
                    }
                }
                category = parsed;
            }
        } catch (JSONException | ParseException e) {
            Log.e(Category.class.getName(), "Unable to parse category: " + e, e);
        }
        return category;
    }

    /**
     * lastModified is not written.
     */
    public JSONObject toJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            JSONArray jSONArray = new JSONArray();
            Iterator<Group> it = this.groups.iterator();
            while (it.hasNext()) {
                jSONArray.put(it.next().toJson());
            }
            jSONObject.put("groups", jSONArray);
            jSONObject.put("image_url", this.imageUrl);
            jSONObject.put("name", this.name);
            jSONObject.put("translation_inline", this.translationInline);
            jSONObject.put("uid", this.uid);
        } catch (JSONException e) {
            Log.e(Category.class.getName(), "Unable to encode category: " + e, e);
            jSONObject = null;
        }
        return jSONObject;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
