/*
 * Models a checklist category: a named, uid-keyed node holding an ordered list of groups, each
 * parsed through Group.fromJson with the descending flag passed down. toJson writes the same
 * snake_case keys back except last_modified, so a parse-then-encode round trip loses the
 * modification date. Both directions log and return null on failure instead of throwing.
 */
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

public class Category {
    public String imageUrl;
    public Date lastModified;
    public String name;
    public String translationInline;
    public String uid;
    /**
     * Starts empty so toJson can iterate it, both for the name-only constructor and for a category
     * parsed without a groups key.
     */
    public ArrayList<Group> groups = new ArrayList<>();

    /**
     * Private, so categories are only created by fromJson or the name constructor, and both leave
     * groups non-null.
     */
    private Category() {
    }

    public Category(String name) {
        this.name = name;
        this.groups = new ArrayList<>();
    }

    /**
     * Returns null when uid is absent or null, or when any field fails to parse, including a
     * last_modified that does not match WebClient.dateFormat. descending is passed through
     * to every item.
     */
    public static Category fromJson(JSONObject json, boolean descending) {
        Category category = null;
        try {
            if (json.has("uid") && !json.isNull("uid")) {
                Category parsed = new Category();
                parsed.imageUrl = json.has("image_url") && !json.isNull("image_url") ? json.getString("image_url") : null;
                parsed.lastModified = (!json.has("last_modified") || json.isNull("last_modified")) ? null : WebClient.dateFormat.parse(json.getString("last_modified"));
                parsed.name = (!json.has("name") || json.isNull("name")) ? null : json.getString("name");
                // translation_inline falls back to an empty string, unlike name and image_url
                // which fall back to null.
                parsed.translationInline = (!json.has("translation_inline") || json.isNull("translation_inline")) ? "" : json.getString("translation_inline");
                parsed.uid = json.getString("uid");
                // groups stays empty when the key is absent. Groups that fail to parse are dropped.
                if (json.has("groups") && !json.isNull("groups")) {
                    JSONArray groupsJson = json.getJSONArray("groups");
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
     * Groups are encoded first, and a null from Group.toJson is added to the array as is. A null
     * image_url or name removes its key, because put with a null value removes the mapping.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONArray groupsJson = new JSONArray();
            Iterator<Group> it = this.groups.iterator();
            while (it.hasNext()) {
                groupsJson.put(it.next().toJson());
            }
            json.put("groups", groupsJson);
            json.put("image_url", this.imageUrl);
            json.put("name", this.name);
            json.put("translation_inline", this.translationInline);
            json.put("uid", this.uid);
        } catch (JSONException e) {
            Log.e(Category.class.getName(), "Unable to encode category: " + e, e);
            json = null;
        }
        return json;
    }

    @Override
    public String toString() {
        // Returns the bare name, which is null for a category parsed without one.
        return this.name;
    }
}
