package app.checklist.model;

import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PriceLine
{
    public DamageItem item;

    public double price;

    /**
     * Price goes out as a string with two decimals, e.g. 12.5 becomes "12.50" and 3.456 becomes
     * "3.46". It is not written as a JSON number.
     */
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();

        try
        {
            // A null item leaves the "item" key out.
            json.put("item", (this.item == null) ? null : this.item.toJson());

            // 'US' is needed to have the decimal point as it instead of the decimal comma
            json.put("price", String.format(Locale.US, "%.02f", this.price));
        }
        catch (JSONException ex)
        {
            Log.e(PriceLine.class.getName(), "Unable to encode information: " + ex.toString(), ex);

            json = null;
        }

        return json;
    }
}
