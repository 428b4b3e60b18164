package app.checklist.model;

import android.util.Log;

import java.util.TreeMap;

import app.json.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One checklist entry, either numeric within minValue to maxValue or chosen from options.
 */
public class Item {
    public String checkinNotes;
    public String checkoutNotes;
    public int checkoutValue;
    public String damageReportClassId;
    public String hint;
    public String name;
    public String translation;
    public TreeMap<String, String> translationMap;
    public String translationInline;
    public String uid;
    public int unitPrice;
    public String unitPriceTaxSystem;
    public String unitPriceTaxSystemLaw;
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
    public static Item fromJson(JSONObject jSONObject, boolean descending) {
        try {
            if (!jSONObject.has("is_numeric") || jSONObject.isNull("is_numeric") || !jSONObject.has("name") || jSONObject.isNull("name") || !jSONObject.has("uid") || jSONObject.isNull("uid")) {
                return null;
            }
            Item item = new Item();
            item.checkoutNotes = (!jSONObject.has("checkout_notes") || jSONObject.isNull("checkout_notes")) ? null : jSONObject.getString("checkout_notes");
            item.checkoutValue = (!jSONObject.has("checkout_value") || jSONObject.isNull("checkout_value")) ? 0 : jSONObject.getInt("checkout_value");
            item.checkinNotes = (!jSONObject.has("checkin_notes") || jSONObject.isNull("checkin_notes")) ? null : jSONObject.getString("checkin_notes");
            item.damageReportClassId = JsonHelper.getStringOrNull(jSONObject, "damage_report_class_id");
            item.hint = (!jSONObject.has("hint") || jSONObject.isNull("hint")) ? null : jSONObject.getString("hint");
            item.minValue = (!jSONObject.has("min_value") || jSONObject.isNull("min_value")) ? 0 : jSONObject.getInt("min_value");
            // Integer.MAX_VALUE marks an item with no upper bound.
            item.maxValue = (!jSONObject.has("max_value") || jSONObject.isNull("max_value")) ? Integer.MAX_VALUE : jSONObject.getInt("max_value");
            item.name = (!jSONObject.has("name") || jSONObject.isNull("name")) ? null : jSONObject.getString("name");
            item.translation = (!jSONObject.has("translation") || jSONObject.isNull("translation")) ? null : jSONObject.getString("translation");
            item.translationInline = (!jSONObject.has("translation_inline") || jSONObject.isNull("translation_inline")) ? "" : jSONObject.getString("translation_inline");
            item.uid = jSONObject.getString("uid");
            item.unitPrice = (!jSONObject.has("unit_price") || jSONObject.isNull("unit_price")) ? 0 : jSONObject.getInt("unit_price");
            item.unitPriceTaxSystem = JsonHelper.getStringOrNull(jSONObject, "unit_price_tax_system");
            item.unitPriceTaxSystemLaw = JsonHelper.getStringOrNull(jSONObject, "unit_price_tax_system_law");
            // Without an explicit value, start at the maximum (if descending and bounded) or the minimum
            item.value = jSONObject.has("value") && !jSONObject.isNull("value") ? jSONObject.getInt("value") : descending ? item.maxValue == Integer.MAX_VALUE ? item.minValue : item.maxValue : item.minValue;
            // An empty options string counts as none. Split on commas without trimming, and Java
            // drops trailing empty parts, so "a,b," gives two options.
            String optionsText = (!jSONObject.has("options") || jSONObject.isNull("options") || jSONObject.getString("options").length() <= 0) ? null : jSONObject.getString("options");
            if (optionsText != null) {
                item.options = optionsText.split(",");
            }
            // is_numeric may arrive as a boolean or as a number, where non-zero means true. If it
            // is neither, the JSONException returns null for the item.
            try {
                item.numeric = jSONObject.getBoolean("is_numeric");
            } catch (JSONException unused) {
                item.numeric = jSONObject.getInt("is_numeric") != 0;
            }
            // A translation without any colon keeps translationMap null.
            if (item.translation == null || item.translation.length() <= 0 || item.translation.indexOf(":") == -1) {
                return item;
            }
            // Translation lines have the form "key: text"
            item.translationMap = new TreeMap<>();
            // Splits at the first colon only. For example, "de: Rad\nfr: a:b" gives de=Rad and
            // fr="a:b". Lines with an empty key or text are skipped, and a repeated key keeps its
            // last text.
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
            // An empty map is replaced by null, so callers only need a null check.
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

    /**
     * Returns null if encoding fails. translationMap is not written because it is rebuilt from
     * translation on parse.
     */
    public JSONObject toJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            String optionsText = null;
            // Options are rejoined with commas. A null or empty array leaves the key out.
            if (this.options != null && this.options.length > 0) {
                optionsText = "";
                for (int i = 0; i < this.options.length; i++) {
                    if (i > 0) {
                        optionsText = optionsText + ",";
                    }
                    optionsText = optionsText + this.options[i];
                }
            }
            jSONObject.put("checkout_notes", this.checkoutNotes);
            jSONObject.put("checkout_value", this.checkoutValue);
            jSONObject.put("checkin_notes", this.checkinNotes);
            jSONObject.put("damage_report_class_id", this.damageReportClassId);
            jSONObject.put("hint", this.hint);
            jSONObject.put("is_numeric", this.numeric);
            jSONObject.put("min_value", this.minValue);
            jSONObject.put("max_value", this.maxValue);
            jSONObject.put("name", this.name);
            jSONObject.put("options", optionsText);
            jSONObject.put("uid", this.uid);
            jSONObject.put("translation", this.translation);
            jSONObject.put("translation_inline", this.translationInline);
            jSONObject.put("unit_price", this.unitPrice);
            jSONObject.put("unit_price_tax_system", this.unitPriceTaxSystem);
            jSONObject.put("unit_price_tax_system_law", this.unitPriceTaxSystemLaw);
            jSONObject.put("value", this.value);
        } catch (JSONException e) {
            Log.e(Item.class.getName(), "Unable to encode item: " + e, e);
            jSONObject = null;
        }
        return jSONObject;
    }
}
