package app.checklist.model;

import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import app.json.JsonHelper;
import app.net.WebClient;
import app.checklist.ChecklistSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable state of one checklist, read from the server payload by fromJson and written back by
 * toJson.
 */
public class Checklist {
    public BaseLocation base;
    public ArrayList<String> photos = new ArrayList<>();
    public ArrayList<Category> categories;
    public HashMap<String, String> textMap = new HashMap<>();
    public Date checkoutDate = null;
    public Date checkinDate = null;
    public Date date;
    public CheckMode checkMode;
    public CheckoutOperation checkoutOperation;
    public DamageReport damageReport = null;
    public ArrayList<DamageReportClass> damageReportClasses = null;
    public String damageReportTaxSystem = null;
    public String damageReportTaxSystemLaw = null;
    public String damageReportTerms = null;
    public String damageReportTermsTranslation = null;
    public ArrayList<Boolean> declarations = null;
    public HashMap<String, DamageSheetItemType> damageSheetItemTypes = null;
    public ArrayList<DamageSheetItem> backItems = null;
    public ArrayList<DamageSheetItem> frontItems = null;
    public ArrayList<DamageSheetItem> leftItems = null;
    public ArrayList<DamageSheetItem> rightItems = null;
    public ArrayList<DamageSheetItem> topItems = null;
    public int backCount = 0;
    public int frontCount = 0;
    public int leftCount = 0;
    public int rightCount = 0;
    public int topCount = 0;
    public String contractEmail = null;
    public String contractName = null;
    public String contractNo = null;
    public String driverName = null;
    public String email = null;
    public String notes = null;
    public String operationNo = null;
    public double imageQuality;
    public int maxImageNo;
    public double maxImageSize;
    public boolean numericValuesDescending = false;
    public boolean requestPinToClose = false;
    public byte[] signature = null;
    public byte[] signatureBaseManager = null;
    public byte[] signatureDriver = null;
    public String submissionId = null;
    public String textPrivacy = null;
    public String textPrivacyTranslation = null;
    public String textTerms = null;
    public String textTermsTranslation = null;
    public Vehicle vehicle = null;
    public boolean vatIncl = false;

    public enum CheckMode {
        NONE,
        CHECKIN,
        CHECKOUT
    }

    public enum CheckoutOperation {
        NONE,
        RENTAL,
        REPARATION,
        MAINTENANCE,
        REFUELLING,
        TRANSFER,
        CLEANING,
        CHECKIN,
        CRV,
        DISPOSAL
    }

    /**
     * Returns null on any JSONException, and also when the vehicle, a non-empty category list, a
     * matched base or a non-empty item type map is missing. The session's bases must be loaded
     * first, because the base is looked up there.
     */
    public static Checklist fromJson(JSONObject jSONObject) {
        Checklist checklist = new Checklist();
        try {
            checklist.checkoutOperation = parseCheckoutOperation(JsonHelper.getString(jSONObject, "checkout_operation"));
            checklist.contractEmail = JsonHelper.getStringOrNull(jSONObject, "contract_email");
            checklist.contractName = JsonHelper.getStringOrNull(jSONObject, "contract_name");
            checklist.contractNo = JsonHelper.getStringOrNull(jSONObject, "contract_no");
            checklist.driverName = JsonHelper.getStringOrNull(jSONObject, "driver_name");
            checklist.email = JsonHelper.getStringOrNull(jSONObject, "email");
            checklist.operationNo = JsonHelper.getStringOrNull(jSONObject, "operation_no");
            checklist.imageQuality = JsonHelper.getDouble(jSONObject, "image_quality");
            checklist.maxImageNo = JsonHelper.getInt(jSONObject, "max_image_no");
            checklist.maxImageSize = JsonHelper.getDouble(jSONObject, "max_image_size");
            checklist.numericValuesDescending = JsonHelper.getBoolean(jSONObject, "numeric_values_descending", false);
            checklist.requestPinToClose = JsonHelper.getBoolean(jSONObject, "request_pin_to_close", false);
            checklist.submissionId = JsonHelper.getStringOrNull(jSONObject, "submission_id");
            checklist.textPrivacy = JsonHelper.getString(jSONObject, "text_privacy");
            checklist.textPrivacyTranslation = JsonHelper.getString(jSONObject, "text_privacy_translation");
            checklist.textTerms = JsonHelper.getString(jSONObject, "text_terms");
            checklist.textTermsTranslation = JsonHelper.getString(jSONObject, "text_terms_translation");
            checklist.vatIncl = JsonHelper.getBoolean(jSONObject, "vat_incl", false);
            // Flag image URLs by language key, for the translation popup.
            JSONObject textMap = jSONObject.optJSONObject("text_map");
            for (Iterator<String> keys = textMap != null ? textMap.keys() : null; keys != null && keys.hasNext(); ) {
                String key = keys.next();
                checklist.textMap.put(key, textMap.getString(key));
            }
            // A missing or non-object vehicle throws here, which makes the whole parse return
            // null.
            checklist.vehicle = Vehicle.fromJson(jSONObject.getJSONObject("vehicle"));
            checklist.photos = new ArrayList<>();
            // Photos are optional. Empty entries are skipped, so the list can be shorter than the
            // array.
            if (jSONObject.has("photos") && !jSONObject.isNull("photos") && (jSONObject.get("photos") instanceof JSONArray)) {
                JSONArray jSONArray = jSONObject.getJSONArray("photos");
                for (int i = 0; i < jSONArray.length(); i++) {
                    String string = jSONArray.getString(i);
                    if (string != null && !string.isEmpty()) {
                        checklist.photos.add(string);
                    }
                }
            }
            // Required: getJSONArray throws when the key is absent. Types are keyed by uid, so a
            // later duplicate uid replaces the earlier one.
            JSONArray jSONArray2 = jSONObject.getJSONArray("damage_sheet_item_types");
            checklist.damageSheetItemTypes = new HashMap<>();
            for (int i2 = 0; i2 < jSONArray2.length(); i2++) {
                DamageSheetItemType fromJson = DamageSheetItemType.fromJson(jSONArray2.getJSONObject(i2));
                if (fromJson != null) {
                    checklist.damageSheetItemTypes.put(fromJson.uid, fromJson);
                }
            }
            // All five side lists are always created, even with no damage_sheet_items, so toJson
            // can iterate them.
            checklist.backItems = new ArrayList<>();
            checklist.frontItems = new ArrayList<>();
            checklist.leftItems = new ArrayList<>();
            checklist.rightItems = new ArrayList<>();
            checklist.topItems = new ArrayList<>();
            // Item types are parsed first because each item is linked to its type here. Keys other
            // than the five side names are ignored.
            if (jSONObject.has("damage_sheet_items") && !jSONObject.isNull("damage_sheet_items") && (jSONObject.get("damage_sheet_items") instanceof JSONObject)) {
                JSONObject jSONObject2 = jSONObject.getJSONObject("damage_sheet_items");
                Iterator<String> keys = jSONObject2.keys();
                while (keys.hasNext()) {
                    String next = keys.next();
                    ArrayList<DamageSheetItem> arrayList = next.compareTo("back") == 0 ? checklist.backItems : next.compareTo("front") == 0 ? checklist.frontItems : next.compareTo("left") == 0 ? checklist.leftItems : next.compareTo("right") == 0 ? checklist.rightItems : next.compareTo("top") == 0 ? checklist.topItems : null;
                    if (arrayList != null) {
                        JSONArray jSONArray3 = jSONObject2.getJSONArray(next);
                        for (int i3 = 0; i3 < jSONArray3.length(); i3++) {
                            DamageSheetItem fromJson2 = DamageSheetItem.fromJson(jSONArray3.getJSONObject(i3));
                            if (fromJson2 != null) {
                                // No matching type uid leaves itemType null.
                                fromJson2.itemType = checklist.damageSheetItemTypes.get(fromJson2.damageSheetItemTypeId);
                                fromJson2.existedAlready = true;
                                arrayList.add(fromJson2);
                            }
                        }
                        // Counts record how many items were loaded per side. For example, three
                        // valid entries under "back" give backCount 3. Sides absent from the
                        // payload stay at 0.
                        if (next.compareTo("back") == 0) {
                            checklist.backCount = arrayList.size();
                        } else if (next.compareTo("front") == 0) {
                            checklist.frontCount = arrayList.size();
                        } else if (next.compareTo("left") == 0) {
                            checklist.leftCount = arrayList.size();
                        } else if (next.compareTo("right") == 0) {
                            checklist.rightCount = arrayList.size();
                        } else if (next.compareTo("top") == 0) {
                            checklist.topCount = arrayList.size();
                        }
                    }
                }
            }
            // First base whose uid equals base_id wins. No match leaves base null, and the final
            // check then returns null.
            String string2 = JsonHelper.getString(jSONObject, "base_id");
            Iterator<BaseLocation> it = ChecklistSession.getInstance().bases.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                BaseLocation next2 = it.next();
                if (next2.uid.compareTo(string2) == 0) {
                    checklist.base = next2;
                    break;
                }
            }
            // Parsed after numericValuesDescending because that flag is passed down to every item
            // to choose its default value.
            JSONArray jSONArray4 = jSONObject.getJSONArray("categories");
            checklist.categories = new ArrayList<>();
            for (int i4 = 0; i4 < jSONArray4.length(); i4++) {
                Category fromJson3 = Category.fromJson(jSONArray4.getJSONObject(i4), checklist.numericValuesDescending);
                if (fromJson3 != null) {
                    checklist.categories.add(fromJson3);
                }
            }
            checklist.checkoutDate = JsonHelper.getDate(jSONObject, "checkout_date");
            checklist.checkinDate = JsonHelper.getDate(jSONObject, "checkin_date");
            // Stays null, not an empty list, when the key is absent or not an array. toJson then
            // omits the key.
            if (jSONObject.has("damage_report_classes") && !jSONObject.isNull("damage_report_classes") && (jSONObject.get("damage_report_classes") instanceof JSONArray)) {
                JSONArray jSONArray5 = jSONObject.getJSONArray("damage_report_classes");
                checklist.damageReportClasses = new ArrayList<>();
                for (int i5 = 0; i5 < jSONArray5.length(); i5++) {
                    DamageReportClass fromJson4 = DamageReportClass.fromJson(jSONArray5.getJSONObject(i5));
                    if (fromJson4 != null) {
                        checklist.damageReportClasses.add(fromJson4);
                    }
                }
            }
            checklist.damageReportTaxSystem = JsonHelper.getStringOrNull(jSONObject, "damage_report_tax_system");
            checklist.damageReportTaxSystemLaw = JsonHelper.getStringOrNull(jSONObject, "damage_report_tax_system_law");
            checklist.damageReportTerms = JsonHelper.getString(jSONObject, "damage_report_terms");
            checklist.damageReportTermsTranslation = JsonHelper.getString(jSONObject, "damage_report_terms_translation");
        } catch (JSONException e) {
            Log.e(Checklist.class.getName(), "Unable to parse checklist: " + e, e);
            checklist = null;
        }
        // A checklist is only usable with a vehicle, categories, a known base and damage sheet item types
        if (checklist != null && checklist.vehicle != null && checklist.categories != null && !checklist.categories.isEmpty()
                && checklist.base != null && checklist.damageSheetItemTypes != null && !checklist.damageSheetItemTypes.isEmpty()) {
            return checklist;
        }
        return null;
    }

    /**
     * Only these nine lower-case strings are recognised. Anything else, including other casing,
     * gives NONE.
     */
    public static CheckoutOperation parseCheckoutOperation(String str) {
        CheckoutOperation checkoutOperation = CheckoutOperation.NONE;
        return str.compareTo("checkin") == 0 ? CheckoutOperation.CHECKIN : str.compareTo("cleaning") == 0 ? CheckoutOperation.CLEANING : str.compareTo("crv") == 0 ? CheckoutOperation.CRV : str.compareTo("disposal") == 0 ? CheckoutOperation.DISPOSAL : str.compareTo("maintenance") == 0 ? CheckoutOperation.MAINTENANCE : str.compareTo("refuelling") == 0 ? CheckoutOperation.REFUELLING : str.compareTo("rental") == 0 ? CheckoutOperation.RENTAL : str.compareTo("reparation") == 0 ? CheckoutOperation.REPARATION : str.compareTo("transfer") == 0 ? CheckoutOperation.TRANSFER : checkoutOperation;
    }

    /**
     * Returns null if encoding fails. categories, damageSheetItemTypes and the five side lists
     * must not be null, since they are iterated without checks. Fields only read from input, such
     * as the image limits and numericValuesDescending, are not written.
     */
    public JSONObject toJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            JSONArray jSONArray = new JSONArray();
            Iterator<Category> it = this.categories.iterator();
            while (it.hasNext()) {
                jSONArray.put(it.next().toJson());
            }
            JSONArray jSONArray2 = new JSONArray();
            // Written in HashMap iteration order, which need not match the order they were read
            // in.
            Iterator<DamageSheetItemType> it2 = this.damageSheetItemTypes.values().iterator();
            while (it2.hasNext()) {
                jSONArray2.put(it2.next().toJson());
            }
            JSONObject jSONObject2 = new JSONObject();
            // The names and lists are paired by index, so both must keep the same order.
            String[] strArr = {"back", "front", "left", "right", "top"};
            ArrayList arrayList = new ArrayList(Arrays.asList(new ArrayList[]{this.backItems, this.frontItems, this.leftItems, this.rightItems, this.topItems}));
            for (int i = 0; i < 5; i++) {
                JSONArray jSONArray3 = new JSONArray();
                Iterator it3 = ((ArrayList) arrayList.get(i)).iterator();
                while (it3.hasNext()) {
                    jSONArray3.put(((DamageSheetItem) it3.next()).toJson());
                }
                jSONObject2.put(strArr[i], jSONArray3);
            }
            // Each photo is represented by a placeholder
            JSONArray jSONArray4 = new JSONArray();
            Iterator<String> it4 = this.photos.iterator();
            while (it4.hasNext()) {
                it4.next();
                // The stored photo strings are not written. Only their count survives as the
                // number of placeholders.
                jSONArray4.put("__$_PHOTO_$__");
            }
            JSONArray jSONArray5 = null;
            if (this.damageReportClasses != null) {
                jSONArray5 = new JSONArray();
                Iterator<DamageReportClass> it5 = this.damageReportClasses.iterator();
                while (it5.hasNext()) {
                    jSONArray5.put(it5.next().toJson());
                }
            }
            JSONArray jSONArray6 = null;
            if (this.declarations != null) {
                jSONArray6 = new JSONArray();
                Iterator<Boolean> it6 = this.declarations.iterator();
                while (it6.hasNext()) {
                    jSONArray6.put(it6.next());
                }
            }
            BaseLocation baseLocation = this.base;
            // put with a null value removes the key. So every optional field below that is null is
            // omitted rather than sent as JSON null.
            jSONObject.put("base", baseLocation != null ? baseLocation.toJson() : null);
            jSONObject.put("categories", jSONArray);
            Date date = this.checkinDate;
            jSONObject.put("checkin_date", date != null ? WebClient.dateFormat.format(date) : null);
            Date date2 = this.checkoutDate;
            jSONObject.put("checkout_date", date2 != null ? WebClient.dateFormat.format(date2) : null);
            CheckoutOperation checkoutOperation = this.checkoutOperation;
            // NONE and null are omitted. Otherwise the enum name is lower-cased with Locale.US so
            // the result does not depend on device locale, e.g. REFUELLING becomes "refuelling",
            // which parseCheckoutOperation reads back.
            jSONObject.put("checkout_operation", (checkoutOperation == null || checkoutOperation == CheckoutOperation.NONE) ? null : this.checkoutOperation.toString().toLowerCase(Locale.US));
            jSONObject.put("contract_email", this.contractEmail);
            jSONObject.put("contract_name", this.contractName);
            jSONObject.put("contract_no", this.contractNo);
            DamageReport damageReport = this.damageReport;
            jSONObject.put("damage_report", damageReport != null ? damageReport.toJson() : null);
            jSONObject.put("damage_report_classes", jSONArray5);
            jSONObject.put("damage_sheet_items", jSONObject2);
            jSONObject.put("damage_sheet_item_types", jSONArray2);
            jSONObject.put("declarations", jSONArray6);
            jSONObject.put("email", this.email);
            jSONObject.put("notes", this.notes);
            jSONObject.put("request_pin_to_close", this.requestPinToClose);
            byte[] bArr = this.signature;
            // Flag 0 is Base64.DEFAULT, which wraps the output with line breaks.
            jSONObject.put("signature", bArr != null ? Base64.encodeToString(bArr, 0) : null);
            byte[] bArr2 = this.signatureBaseManager;
            jSONObject.put("signature_base_manager", bArr2 != null ? Base64.encodeToString(bArr2, 0) : null);
            byte[] bArr3 = this.signatureDriver;
            jSONObject.put("signature_driver", bArr3 != null ? Base64.encodeToString(bArr3, 0) : null);
            jSONObject.put("submission_id", this.submissionId);
            jSONObject.put("text_privacy", this.textPrivacy);
            jSONObject.put("text_privacy_translation", this.textPrivacyTranslation);
            jSONObject.put("text_terms", this.textTerms);
            jSONObject.put("text_terms_translation", this.textTermsTranslation);
            jSONObject.put("vat_incl", this.vatIncl);
            Vehicle vehicle = this.vehicle;
            jSONObject.put("vehicle", vehicle != null ? vehicle.toJson() : null);
            jSONObject.put("photos", jSONArray4);
        } catch (JSONException e) {
            Log.e(Checklist.class.getName(), "Unable to encode checklist: " + e, e);
            jSONObject = null;
        }
        return jSONObject;
    }
}
