/*
 * Collects a contact form's eight text fields and writes them as one JSON object with snake_case
 * keys. Null fields are left out, because put with a null value removes the key, and an encoding
 * error is only logged, so toJson never returns null.
 */
package app.checklist.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactRequest {
    public String city;
    public String company;
    public String email;
    public String name;
    public String numberOfBoats;
    public String phone;
    public String text;
    public String website;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("city", this.city);
            json.put("company", this.company);
            json.put("email", this.email);
            json.put("name", this.name);
            json.put("number_of_boats", this.numberOfBoats);
            json.put("phone", this.phone);
            json.put("text", this.text);
            json.put("website", this.website);
        } catch (JSONException e) {
            Log.e(ContactRequest.class.getName(), "Unable to convert contact request to json: " + e, e);
        }
        return json;
    }
}
