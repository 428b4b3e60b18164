/*
 * Reads the details of one checklist job: uid, base, client, contract, driver, plate and
 * operation. An optional nested "overwrite" object is parsed the same way into another JobInfo.
 * There is no toJson, so instances are only built from JSON.
 */
package app.checklist.model;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonHelper;

public class JobInfo
{
    public Checklist.CheckoutOperation operation;

    /**
     * Another JobInfo built from the nested "overwrite" object. Its own overwrite is parsed too,
     * so the depth follows the input. It is null when absent.
     */
    public JobInfo overwrite;

    public String clientEmail;
    public String clientName;
    public String contractNo;
    public String driverName;
    public String licensePlate;
    public String operationNo;
    public String uid;
    public String baseId;

    public static JobInfo fromJson(@NonNull JSONObject json)
    {
        JobInfo obj = new JobInfo();

        obj.uid          = JsonHelper.getString(json, "uid");
        obj.baseId       = JsonHelper.getString(json, "base_id");
        obj.clientEmail  = JsonHelper.getString(json, "client_email");
        obj.clientName   = JsonHelper.getString(json, "client_name");
        obj.contractNo   = JsonHelper.getString(json, "contract_no");
        obj.driverName   = JsonHelper.getString(json, "driver_name");
        // The raw string is handed to Checklist.parseCheckoutOperation, which gives the operation
        // value.
        obj.operation    = Checklist.parseCheckoutOperation(JsonHelper.getString(json, "operation"));
        obj.operationNo  = JsonHelper.getString(json, "operation_no");
        obj.licensePlate = JsonHelper.getString(json, "license_plate");

        try
        {
            // A non-object value is ignored, and a JSONException is swallowed. Either way
            // overwrite stays null while the rest of the job is kept.
            if (!json.has("overwrite") ||
                json.isNull("overwrite") ||
                !(json.get("overwrite") instanceof JSONObject))
            {
                // No overwrite object
            }
            else
            {
                obj.overwrite = JobInfo.fromJson(json.getJSONObject("overwrite"));
            }
        }
        catch (JSONException ignored) {}

        return obj;
    }
}
