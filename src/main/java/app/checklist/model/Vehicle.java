/*
 * Holds one vehicle: plate, model, VIN, uid and an optional nested VehicleType. fromJson requires
 * license_plate and uid and returns null without them or on any JSON error. toJson writes the same
 * fields, nesting VehicleType.toJson under "vehicle_type".
 */
package app.checklist.model;

import android.util.Log;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonHelper;

/**
 *
 * Represents information of a vehicle.
 *
 */
public class Vehicle
{
    public String licensePlate;
    public String model;
    public String vin;
    public String uid;

    public VehicleType vehicleType;

    public static Vehicle fromJson(@NonNull JSONObject json)
    {
        Vehicle obj = null;

        try
        {
            if (!json.has("license_plate") ||
                json.isNull("license_plate") ||
                !json.has("uid") ||
                json.isNull("uid"))
            {
                // Invalid data
            }
            else
            {
                obj = new Vehicle();

                obj.licensePlate = json.getString("license_plate");
                // Unlike vin, model is read with getString. A missing model throws, so the whole
                // vehicle becomes null.
                obj.model = json.getString("model");
                obj.vin = JsonHelper.getOptionalString(json, "vin");
                obj.uid = json.getString("uid");

                // VehicleType.fromJson returns null when the nested object has no uid. A
                // non-object value makes getJSONObject throw, which discards the vehicle.
                if (json.has("vehicle_type") && !json.isNull("vehicle_type"))
                {
                    obj.vehicleType = VehicleType.fromJson(json.getJSONObject("vehicle_type"));
                }
            }
        }
        catch (JSONException ex)
        {
            Log.e(Vehicle.class.getName(), "Unable to parse data: " + ex, ex);

            obj = null;
        }

        return obj;
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put("license_plate", this.licensePlate);
            
            json.put("model", this.model);

            json.put("uid", this.uid);

            // A null type removes the key. Note that VehicleType.toJson can itself return null.
            json.put("vehicle_type", (this.vehicleType == null) ? null : this.vehicleType.toJson());

            json.put("vin", this.vin);
        }
        catch (JSONException ex)
        {
            Log.e(Vehicle.class.getName(), "Unable to encode data: " + ex, ex);

            // Returns null on failure rather than a partial object.
            json = null;
        }

        return json;
    }
}
