/*
 * Holds the data of one generated document, read from a JSON record with many optional fields.
 * fromJson reads most strings through JsonHelper, plus an optional nested "data" object and Base64
 * "content" that it decodes into bytes. toJson writes only the client, reservation, contract,
 * data, driver, phone, record and uid fields. The contract reference goes out under "contract_no",
 * while fromJson reads it from "ref_id_contract". extraFields is neither read nor written by these
 * methods.
 */
package app.checklist.model;

import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonHelper;

/**
 *
 * Represents information of a generated document, like an invoice or a contract.
 *
 */
public class DocumentRecord
{
    public String baseName;
    public String certChain;
    public String clientName;
    public String clientReservationId;
    public String refIdContract;
    /**
     * Nested JSON object kept as it is. It is null when the key is missing or null.
     */
    public JSONObject data;
    public HashMap<String, String> extraFields;
    public String docViewerSource;
    public String driverName;
    public String payment;
    public String phone;
    public String recordField;
    public String recordId;
    public String uid;
    public String vehiclePlate;
    public int subCount;

    // This value is **NOT** written by toJson().
    public byte[] content;

    public static DocumentRecord fromJson(@NonNull JSONObject json)
    {
        DocumentRecord obj = null;

        try
        {
            // The object is created before any read. A JSONException from any of them discards the
            // whole record, so the method returns null.
            obj = new DocumentRecord();

            obj.baseName = JsonHelper.getString(json, "base_name");
            obj.certChain = JsonHelper.getString(json, "cert_chain");
            obj.clientName = JsonHelper.getString(json, "client_name");
            obj.clientReservationId = JsonHelper.getString(json, "client_reservation_id");
            obj.refIdContract = JsonHelper.getString(json, "ref_id_contract");
            // A "data" value that is present but not an object makes getJSONObject throw, which
            // turns the whole record into null.
            obj.data = (json.has("data") && !json.isNull("data")) ? json.getJSONObject("data") : null;
            obj.docViewerSource = JsonHelper.getString(json, "doc_viewer_source");
            obj.driverName = JsonHelper.getString(json, "driver_name");
            obj.payment = JsonHelper.getString(json, "payment");
            obj.phone = JsonHelper.getString(json, "phone");
            obj.recordField = JsonHelper.getString(json, "record_field");
            obj.recordId = JsonHelper.getString(json, "record_id");
            obj.subCount = JsonHelper.getInt(json, "sub_count");
            obj.uid = JsonHelper.getString(json, "uid");
            obj.vehiclePlate = JsonHelper.getString(json, "vehicle_plate");

            // A missing, null or empty string leaves content null.
            String contentEncoded = JsonHelper.getOptionalString(json, "content");
            if (contentEncoded != null &&
                !contentEncoded.isEmpty())
            {
                // Invalid Base64 throws IllegalArgumentException, which
                // this catch does not handle.
                obj.content = Base64.decode(contentEncoded, Base64.DEFAULT);
            }
        }
        catch (JSONException ex)
        {
            Log.e(DocumentRecord.class.getName(), "Unable to parse information: " +
                ex.toString(), ex);

            obj = null;
        }

        return obj;
    }

    /**
     * Writes only a subset of the fields. baseName, certChain, docViewerSource, payment, subCount,
     * vehiclePlate and extraFields are not included.
     */
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put("client_name", this.clientName);
            json.put("client_reservation_id", this.clientReservationId);
            // Written under "contract_no", although fromJson reads this value from
            // "ref_id_contract".
            json.put("contract_no", this.refIdContract);

            // A null data removes the key instead of writing a JSON null.
            json.put("data", this.data);

            json.put("driver_name", this.driverName);

            json.put("phone", this.phone);

            json.put("record_field", this.recordField);
            json.put("record_id", this.recordId);

            json.put("uid", this.uid);
        }
        catch (JSONException ex)
        {
            Log.e(DocumentRecord.class.getName(), "Unable to encode information: " +
                ex.toString(), ex);

            // Returns null on failure, so callers must check before using the result.
            json = null;
        }

        return json;
    }
}
