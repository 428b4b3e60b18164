/*
 * Models one checklist item, which may be numeric between minValue and maxValue and may carry
 * comma-separated options, along with notes, pricing and translation text. fromJson fills in
 * defaults for missing keys, picks a starting value from the descending flag, and splits a
 * multi-line translation into a sorted key-to-text map. toJson writes most fields back and joins
 * options with commas again, but leaves out required and translationMap.
 */
package app.checklist.model;

import android.util.Log;

import java.util.TreeMap;

import app.json.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Item {
    public String checkinNotes;
    public String checkoutNotes;
    public int checkoutValue;
    public String damageReportClassId;
    public String hint;
    public String name;
    public String translation;
    /**
     * Sorted by key. It is null unless translation holds at least one "key: text" line with both
     * parts non-empty.
     */
    public TreeMap<String, String> translationMap;
    public String translationInline;
    public String uid;
    public int unitPrice;
    public String unitPriceTaxSystem;
    public String unitPriceTaxSystemLaw;
    /**
     * Not read by fromJson and not written by toJson.
     */
    public boolean required;
    public boolean numeric = false;
    public int value = 0;
    public int minValue = 0;
    public int maxValue;
    public String[] options = null;

    private Item() {
    }

    /**
     * Returns null unless is_numeric, name and uid are present and not null. descending is the
     * checklist's flag and only affects the default value.
     */
    public static Item fromJson(JSONObject json, boolean descending) {
        try {
            if (!json.has("is_numeric") || json.isNull("is_numeric") || !json.has("name") || json.isNull("name") || !json.has("uid") || json.isNull("uid")) {
                return null;
            }
            Item item = new Item();
            item.checkoutNotes = (!json.has("checkout_notes") || json.isNull("checkout_notes")) ? null : json.getString("checkout_notes");
            item.checkoutValue = (!json.has("checkout_value") || json.isNull("checkout_value")) ? 0 : json.getInt("checkout_value");
            item.checkinNotes = (!json.has("checkin_notes") || json.isNull("checkin_notes")) ? null : json.getString("checkin_notes");
            item.damageReportClassId = JsonHelper.getStringOrNull(json, "damage_report_class_id");
            item.hint = (!json.has("hint") || json.isNull("hint")) ? null : json.getString("hint");
            item.minValue = (!json.has("min_value") || json.isNull("min_value")) ? 0 : json.getInt("min_value");
            // Integer.MAX_VALUE marks "no maximum" when the default value is chosen: with min 0
            // and max 5, descending starts at 5 and ascending at 0, and with no max_value both
            // start at 0.
            item.maxValue = (!json.has("max_value") || json.isNull("max_value")) ? Integer.MAX_VALUE : json.getInt("max_value");
            item.name = (!json.has("name") || json.isNull("name")) ? null : json.getString("name");
            item.translation = (!json.has("translation") || json.isNull("translation")) ? null : json.getString("translation");
            item.translationInline = (!json.has("translation_inline") || json.isNull("translation_inline")) ? "" : json.getString("translation_inline");
            item.uid = json.getString("uid");
            item.unitPrice = (!json.has("unit_price") || json.isNull("unit_price")) ? 0 : json.getInt("unit_price");
            item.unitPriceTaxSystem = JsonHelper.getStringOrNull(json, "unit_price_tax_system");
            item.unitPriceTaxSystemLaw = JsonHelper.getStringOrNull(json, "unit_price_tax_system_law");
            // Without an explicit value, start at the maximum (if descending and bounded) or the minimum
            item.value = json.has("value") && !json.isNull("value") ? json.getInt("value") : descending ? item.maxValue == Integer.MAX_VALUE ? item.minValue : item.maxValue : item.minValue;
            // An empty options string counts as absent. split drops trailing empty strings, so
            // "a,b," gives two options while "a,,b" gives three, one of them empty.
            String optionsText = (!json.has("options") || json.isNull("options") || json.getString("options").length() <= 0) ? null : json.getString("options");
            if (optionsText != null) {
                item.options = optionsText.split(",");
            }
            // is_numeric may be a boolean or a number. getBoolean also accepts "true" and "false"
            // strings; otherwise any non-zero integer counts as true, and a value that is neither
            // throws and drops the item.
            try {
                item.numeric = json.getBoolean("is_numeric");
            } catch (JSONException unused) {
                item.numeric = json.getInt("is_numeric") != 0;
            }
            // With no colon anywhere, translationMap stays null and the text is kept only in
            // translation.
            if (item.translation == null || item.translation.length() <= 0 || item.translation.indexOf(":") == -1) {
                return item;
            }
            // Translation lines have the form "key: text"
            item.translationMap = new TreeMap<>();
            // Each line is split at its first colon, e.g. "de: Reifen: vorne" gives key "de" and
            // text "Reifen: vorne". Lines with no colon or an empty side are skipped.
            for (String line : item.translation.split("\n")) {
                int colon = line.indexOf(":");
                if (colon != -1) {
                    String key = line.substring(0, colon).trim();
                    String text = line.substring(colon + 1).trim();
                    if (!key.isEmpty() && !text.isEmpty()) {
                        item.translationMap.put(key, text);
                    }
                }
            }
            // If every colon line had an empty key or text, the map is reset to null, so callers
            // never get an empty map.
            if (item.translationMap.size() != 0) {
                return item;
            }
            item.translationMap = null;
            return item;
        } catch (JSONException e) {
            Log.e(Item.class.getName(), "Unable to parse item: " + e, e);
            return null;
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            String optionsText = null;
            // Options are joined back with commas, so an option that contains a comma splits into
            // more options on the next parse. Null or empty options remove the key.
            if (this.options != null && this.options.length > 0) {
                optionsText = "";
                for (int i = 0; i < this.options.length; i++) {
                    if (i > 0) {
                        optionsText = optionsText + ",";
                    }
                    optionsText = optionsText + this.options[i];
                }
            }
            json.put("checkout_notes", this.checkoutNotes);
            json.put("checkout_value", this.checkoutValue);
            json.put("checkin_notes", this.checkinNotes);
            json.put("damage_report_class_id", this.damageReportClassId);
            json.put("hint", this.hint);
            json.put("is_numeric", this.numeric);
            json.put("min_value", this.minValue);
            // A missing maximum is written as 2147483647 and read back as Integer.MAX_VALUE, so it
            // still means "no maximum".
            json.put("max_value", this.maxValue);
            json.put("name", this.name);
            json.put("options", optionsText);
            json.put("uid", this.uid);
            json.put("translation", this.translation);
            json.put("translation_inline", this.translationInline);
            json.put("unit_price", this.unitPrice);
            json.put("unit_price_tax_system", this.unitPriceTaxSystem);
            json.put("unit_price_tax_system_law", this.unitPriceTaxSystemLaw);
            json.put("value", this.value);
        } catch (JSONException e) {
            Log.e(Item.class.getName(), "Unable to encode item: " + e, e);
            json = null;
        }
        return json;
    }
}
