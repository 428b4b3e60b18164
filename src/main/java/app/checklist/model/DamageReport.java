/*
 * Holds a damage report's priced positions, discount, signature and tax and terms texts, and
 * encodes them for sending; nothing here parses a report. toJson encodes each PriceLine first, and
 * any JSONException is logged and yields null.
 */
package app.checklist.model;

import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DamageReport {
    /**
     * Written as a two-decimal string, e.g. 12.5 becomes "12.50" and 3.456 becomes "3.46".
     */
    public double discount = 0.0d;
    public ArrayList<PriceLine> positions = new ArrayList<>();
    public byte[] signature = null;
    public boolean otherDamages = false;
    public String taxSystem = null;
    public String taxSystemLaw = null;
    public String terms = null;
    public String termsTranslation = null;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONArray positionsJson = new JSONArray();
            Iterator<PriceLine> it = this.positions.iterator();
            while (it.hasNext()) {
                positionsJson.put(it.next().toJson());
            }
            json.put("discount", String.format(Locale.US, "%.02f", Double.valueOf(this.discount)));
            // The flag goes out as the number 1 or 0, not as a JSON boolean.
            json.put("other_damages", this.otherDamages ? 1 : 0);
            json.put("positions", positionsJson);
            // Base64.DEFAULT wraps lines. A null signature leaves the key out.
            json.put("signature", this.signature != null ? Base64.encodeToString(this.signature, Base64.DEFAULT) : null);
            // Null tax and terms fields drop their keys.
            json.put("tax_system", this.taxSystem);
            json.put("tax_system_law", this.taxSystemLaw);
            json.put("terms", this.terms);
            json.put("terms_translation", this.termsTranslation);
        } catch (JSONException e) {
            Log.e(DamageReport.class.getName(), "Unable to encode damage report: " + e, e);
            json = null;
        }
        return json;
    }
}
