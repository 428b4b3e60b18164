/*
 * Holds one damage entry: a cost for each damage intensity, the ids of its category and class, a
 * name, optional tax fields, a uid and the intensity chosen for it. fromJson fills the costs, ids,
 * name, tax fields and uid from snake_case keys through JsonHelper. toJson writes those keys back
 * and adds the chosen intensity as a lower-case string. fromJson does not read "intensity", so a
 * parsed item has a null intensity until a caller sets it.
 */
package app.checklist.model;

import android.util.Log;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonHelper;

/**
 * One damage entry with a cost per intensity. It is also serialized inside PriceLine and
 * DamageReportClass.
 */
public class DamageItem
{
    /**
     * The intensities a damage can have. toJson maps each constant to its own snake_case string,
     * with NoDamage written as "none".
     */
    public enum DamageIntensity
    {
        NoDamage,
        LightScratch,
        HeavyScratch,
        LightDent,
        HeavyDent,
        Replacement,
        Custom
    }

    /**
     * The selected intensity. When it is null, toJson leaves the "intensity" key out.
     */
    public DamageIntensity intensity;

    /**
     * One cost per intensity. DamageReportClass.fromJson treats an item whose six costs are all
     * exactly 0.0 as empty and drops it.
     */
    public double costsCustom;
    public double costsHeavyDent;
    public double costsHeavyScratch;
    public double costsLightDent;
    public double costsLightScratch;
    public double costsReplacement;

    public double costsNoDamage;

    public String damageCategoryId;
    public String damageClassId;

    public String name;

    public String taxSystem;
    public String taxSystemLaw;

    public String uid;

    public static DamageItem fromJson(@NonNull JSONObject json)
    {
        DamageItem obj = new DamageItem();

        obj.costsCustom        = JsonHelper.getDouble(json, "costs_custom");
        obj.costsHeavyDent     = JsonHelper.getDouble(json, "costs_heavy_dent");
        obj.costsHeavyScratch  = JsonHelper.getDouble(json, "costs_heavy_scratch");
        obj.costsLightDent     = JsonHelper.getDouble(json, "costs_light_dent");
        obj.costsLightScratch  = JsonHelper.getDouble(json, "costs_light_scratch");
        obj.costsReplacement   = JsonHelper.getDouble(json, "costs_replacement");

        obj.damageCategoryId = JsonHelper.getString(json, "damage_report_category_id");
        obj.damageClassId    = JsonHelper.getString(json, "damage_report_class_id");
        obj.name             = JsonHelper.getString(json, "name");

        // Unlike the other strings these are read with getOptionalString, so the keys may be
        // absent from the input.
        obj.taxSystem = JsonHelper.getOptionalString(json, "tax_system");
        obj.taxSystemLaw = JsonHelper.getOptionalString(json, "tax_system_law");

        obj.uid              = JsonHelper.getString(json, "uid");

        return obj;
    }

    /**
     * Builds a new JSONObject on each call. All fields are written in one try block, so a put that
     * fails leaves every later key unwritten.
     */
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();

        String intensity = null;

        // Convert 'intensity' to JSON-enum string
        if (this.intensity != null)
        {
            // Every constant has a case, so after this switch the local string is null only when
            // the field itself is null.
            switch (this.intensity)
            {
                case Custom:
                    intensity = "custom";
                    break;

                case HeavyDent:
                    intensity = "heavy_dent";
                    break;

                case HeavyScratch:
                    intensity = "heavy_scratch";
                    break;

                case LightDent:
                    intensity = "light_dent";
                    break;

                case LightScratch:
                    intensity = "light_scratch";
                    break;

                case NoDamage:
                    intensity = "none";
                    break;

                case Replacement:
                    intensity = "replacement";
                    break;
            }
        }

        try
        {
            // org.json rejects NaN and infinite doubles with a JSONException, which skips all the
            // remaining puts.
            json.put("costs_custom", this.costsCustom);
            json.put("costs_heavy_dent", this.costsHeavyDent);
            json.put("costs_heavy_scratch", this.costsHeavyScratch);
            json.put("costs_light_dent", this.costsLightDent);
            json.put("costs_light_scratch", this.costsLightScratch);
            json.put("costs_replacement", this.costsReplacement);

            json.put("damage_report_category_id", this.damageCategoryId);
            json.put("damage_report_class_id", this.damageClassId);

            // In org.json, putting a null value removes the key, so a null intensity, tax field or
            // other null string is simply absent from the output.
            json.put("intensity", intensity);

            json.put("name", this.name);

            json.put("tax_system", this.taxSystem);
            json.put("tax_system_law", this.taxSystemLaw);

            json.put("uid", this.uid);
        }
        catch (JSONException ex)
        {
            // Unlike DamageReportClass, the partly filled object is still returned, not null.
            Log.e(DamageItem.class.getName(), "Unable to encode damage report item: " + ex, ex);
        }

        return json;
    }
}
