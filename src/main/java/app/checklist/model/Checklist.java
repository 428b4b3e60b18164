/*
 * Models a whole vehicle checklist and converts it from and to JSON. fromJson fills fields in a
 * fixed order: scalar settings, then vehicle, photos, damage sheet item types, the per-side damage
 * sheet items linked to those types by id, the base looked up in ChecklistSession's shared list,
 * the categories (which receive numericValuesDescending, so it must be read first), dates and
 * damage report data. Any JSONException discards the whole result, and a final check rejects
 * checklists that lack required parts. toJson writes the edited state back, including signatures,
 * declarations, notes and the damage report, none of which fromJson reads.
 */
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

public class Checklist {
    public BaseLocation base;
    /**
     * Photo strings from the photos array, with empty entries skipped. toJson writes only one
     * marker per entry, so only their count goes out.
     */
    public ArrayList<String> photos = new ArrayList<>();
    public ArrayList<Category> categories;
    /**
     * Every text_map entry copied as a string; stays empty when text_map is absent or not an
     * object.
     */
    public HashMap<String, String> textMap = new HashMap<>();
    public Date checkoutDate = null;
    public Date checkinDate = null;
    public Date date;
    public CheckMode checkMode;
    public CheckoutOperation checkoutOperation;
    public DamageReport damageReport = null;
    /**
     * Stays null unless damage_report_classes is a JSON array, and toJson then leaves the key out.
     */
    public ArrayList<DamageReportClass> damageReportClasses = null;
    public String damageReportTaxSystem = null;
    public String damageReportTaxSystemLaw = null;
    public String damageReportTerms = null;
    public String damageReportTermsTranslation = null;
    /**
     * Not set by fromJson; while null, toJson leaves declarations out.
     */
    public ArrayList<Boolean> declarations = null;
    /**
     * Keyed by each type's uid, so a later type with the same uid replaces an earlier one. Damage
     * sheet items look their type up here while they are parsed.
     */
    public HashMap<String, DamageSheetItemType> damageSheetItemTypes = null;
    public ArrayList<DamageSheetItem> backItems = null;
    public ArrayList<DamageSheetItem> frontItems = null;
    public ArrayList<DamageSheetItem> leftItems = null;
    public ArrayList<DamageSheetItem> rightItems = null;
    public ArrayList<DamageSheetItem> topItems = null;
    /**
     * Set once in fromJson from each side list's size after parsing; nothing in this class updates
     * them when the lists change.
     */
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
    /**
     * Image limits read from JSON but not written back by toJson.
     */
    public double imageQuality;
    public int maxImageNo;
    public double maxImageSize;
    /**
     * Passed to every Category.fromJson and on down to Item, where it picks the starting value of
     * items that have none.
     */
    public boolean numericValuesDescending = false;
    public boolean requestPinToClose = false;
    /**
     * Raw signature bytes; toJson writes them as Base64 text, and fromJson never reads them.
     */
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

    /**
     * Parsed from lower-case names by parseCheckoutOperation and written back as the lower-cased
     * constant name, so every value except NONE survives a round trip.
     */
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

    public static Checklist fromJson(JSONObject json) {
        Checklist checklist = new Checklist();
        try {
            // parseCheckoutOperation needs a non-null string here; a null would raise
            // NullPointerException, which the JSONException handler below does not catch.
            checklist.checkoutOperation = parseCheckoutOperation(JsonHelper.getString(json, "checkout_operation"));
            checklist.contractEmail = JsonHelper.getStringOrNull(json, "contract_email");
            checklist.contractName = JsonHelper.getStringOrNull(json, "contract_name");
            checklist.contractNo = JsonHelper.getStringOrNull(json, "contract_no");
            checklist.driverName = JsonHelper.getStringOrNull(json, "driver_name");
            checklist.email = JsonHelper.getStringOrNull(json, "email");
            checklist.operationNo = JsonHelper.getStringOrNull(json, "operation_no");
            checklist.imageQuality = JsonHelper.getDouble(json, "image_quality");
            checklist.maxImageNo = JsonHelper.getInt(json, "max_image_no");
            checklist.maxImageSize = JsonHelper.getDouble(json, "max_image_size");
            // Must be set before the categories are parsed further down, since they receive it.
            checklist.numericValuesDescending = JsonHelper.getBoolean(json, "numeric_values_descending", false);
            checklist.requestPinToClose = JsonHelper.getBoolean(json, "request_pin_to_close", false);
            checklist.submissionId = JsonHelper.getStringOrNull(json, "submission_id");
            checklist.textPrivacy = JsonHelper.getString(json, "text_privacy");
            checklist.textPrivacyTranslation = JsonHelper.getString(json, "text_privacy_translation");
            checklist.textTerms = JsonHelper.getString(json, "text_terms");
            checklist.textTermsTranslation = JsonHelper.getString(json, "text_terms_translation");
            checklist.vatIncl = JsonHelper.getBoolean(json, "vat_incl", false);
            // Flag image URLs by language key, for the translation popup.
            JSONObject textMap = json.optJSONObject("text_map");
            // The loop runs zero times when text_map is missing or not an object. getString turns
            // non-string values into text.
            for (Iterator<String> keys = textMap != null ? textMap.keys() : null; keys != null && keys.hasNext(); ) {
                String key = keys.next();
                checklist.textMap.put(key, textMap.getString(key));
            }
            // getJSONObject throws when vehicle is missing or not an object, which discards the
            // whole checklist. A null result from Vehicle.fromJson is rejected by the final check.
            checklist.vehicle = Vehicle.fromJson(json.getJSONObject("vehicle"));
            checklist.photos = new ArrayList<>();
            // photos is optional: anything but a JSON array leaves the list empty.
            if (json.has("photos") && !json.isNull("photos") && (json.get("photos") instanceof JSONArray)) {
                JSONArray photosJson = json.getJSONArray("photos");
                for (int i = 0; i < photosJson.length(); i++) {
                    String photo = photosJson.getString(i);
                    if (photo != null && !photo.isEmpty()) {
                        checklist.photos.add(photo);
                    }
                }
            }
            // Types are parsed before the sheet items because each item is linked to its type
            // through this map. damage_sheet_item_types is required, so a missing key throws.
            JSONArray typesJson = json.getJSONArray("damage_sheet_item_types");
            checklist.damageSheetItemTypes = new HashMap<>();
            for (int i = 0; i < typesJson.length(); i++) {
                DamageSheetItemType itemType = DamageSheetItemType.fromJson(typesJson.getJSONObject(i));
                if (itemType != null) {
                    checklist.damageSheetItemTypes.put(itemType.uid, itemType);
                }
            }
            checklist.backItems = new ArrayList<>();
            checklist.frontItems = new ArrayList<>();
            checklist.leftItems = new ArrayList<>();
            checklist.rightItems = new ArrayList<>();
            checklist.topItems = new ArrayList<>();
            if (json.has("damage_sheet_items") && !json.isNull("damage_sheet_items") && (json.get("damage_sheet_items") instanceof JSONObject)) {
                JSONObject sheetItemsJson = json.getJSONObject("damage_sheet_items");
                Iterator<String> keys = sheetItemsJson.keys();
                while (keys.hasNext()) {
                    String next = keys.next();
                    // Only back, front, left, right and top select a list. Any other key yields
                    // null and its value is never read.
                    ArrayList<DamageSheetItem> arrayList = next.compareTo("back") == 0 ? checklist.backItems : next.compareTo("front") == 0 ? checklist.frontItems : next.compareTo("left") == 0 ? checklist.leftItems : next.compareTo("right") == 0 ? checklist.rightItems : next.compareTo("top") == 0 ? checklist.topItems : null;
                    if (arrayList != null) {
                        // A side whose value is not an array throws here and discards the
                        // checklist.
                        JSONArray itemsJson = sheetItemsJson.getJSONArray(next);
                        for (int i = 0; i < itemsJson.length(); i++) {
                            DamageSheetItem item = DamageSheetItem.fromJson(itemsJson.getJSONObject(i));
                            if (item != null) {
                                // An unknown damageSheetItemTypeId leaves itemType null instead of
                                // dropping the item.
                                item.itemType = checklist.damageSheetItemTypes.get(item.damageSheetItemTypeId);
                                item.existedAlready = true;
                                arrayList.add(item);
                            }
                        }
                        // The count is the list size after this key, so items that failed to parse
                        // are not counted: four back entries with one failing give backCount 3.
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
            // The base is matched by uid against ChecklistSession's bases, so that list must be
            // loaded before parsing. The loop stops at the first match; with no match, base stays
            // null and the checklist is rejected at the end.
            String baseId = JsonHelper.getString(json, "base_id");
            Iterator<BaseLocation> it = ChecklistSession.getInstance().bases.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                BaseLocation base = it.next();
                if (base.uid.compareTo(baseId) == 0) {
                    checklist.base = base;
                    break;
                }
            }
            // categories is required. A category that fails to parse is dropped, but at least one
            // must remain to pass the final check.
            JSONArray categoriesJson = json.getJSONArray("categories");
            checklist.categories = new ArrayList<>();
            for (int i = 0; i < categoriesJson.length(); i++) {
                Category category = Category.fromJson(categoriesJson.getJSONObject(i), checklist.numericValuesDescending);
                if (category != null) {
                    checklist.categories.add(category);
                }
            }
            checklist.checkoutDate = JsonHelper.getDate(json, "checkout_date");
            checklist.checkinDate = JsonHelper.getDate(json, "checkin_date");
            // Optional: the list is created only when the value is an array, and it may end up
            // empty.
            if (json.has("damage_report_classes") && !json.isNull("damage_report_classes") && (json.get("damage_report_classes") instanceof JSONArray)) {
                JSONArray classesJson = json.getJSONArray("damage_report_classes");
                checklist.damageReportClasses = new ArrayList<>();
                for (int i = 0; i < classesJson.length(); i++) {
                    DamageReportClass reportClass = DamageReportClass.fromJson(classesJson.getJSONObject(i));
                    if (reportClass != null) {
                        checklist.damageReportClasses.add(reportClass);
                    }
                }
            }
            checklist.damageReportTaxSystem = JsonHelper.getStringOrNull(json, "damage_report_tax_system");
            checklist.damageReportTaxSystemLaw = JsonHelper.getStringOrNull(json, "damage_report_tax_system_law");
            checklist.damageReportTerms = JsonHelper.getString(json, "damage_report_terms");
            checklist.damageReportTermsTranslation = JsonHelper.getString(json, "damage_report_terms_translation");
        } catch (JSONException e) {
            // Any JSONException, from a required key or a malformed element, throws away
            // everything parsed so far.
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
    public static CheckoutOperation parseCheckoutOperation(String operation) {
        // Whitespace is not trimmed, so "rental " gives NONE. A null argument throws
        // NullPointerException from the first compareTo.
        return operation.compareTo("checkin") == 0 ? CheckoutOperation.CHECKIN : operation.compareTo("cleaning") == 0 ? CheckoutOperation.CLEANING : operation.compareTo("crv") == 0 ? CheckoutOperation.CRV : operation.compareTo("disposal") == 0 ? CheckoutOperation.DISPOSAL : operation.compareTo("maintenance") == 0 ? CheckoutOperation.MAINTENANCE : operation.compareTo("refuelling") == 0 ? CheckoutOperation.REFUELLING : operation.compareTo("rental") == 0 ? CheckoutOperation.RENTAL : operation.compareTo("reparation") == 0 ? CheckoutOperation.REPARATION : operation.compareTo("transfer") == 0 ? CheckoutOperation.TRANSFER : CheckoutOperation.NONE;
    }

    /**
     * Builds the nested arrays first and puts the fields last; any JSONException makes the whole
     * result null. categories, damageSheetItemTypes and all five side lists are iterated without
     * null checks, so they must be non-null, as they are after fromJson.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONArray categoriesJson = new JSONArray();
            Iterator<Category> it = this.categories.iterator();
            while (it.hasNext()) {
                categoriesJson.put(it.next().toJson());
            }
            JSONArray typesJson = new JSONArray();
            // Types are written in HashMap iteration order, not in the order they were received.
            Iterator<DamageSheetItemType> typeIt = this.damageSheetItemTypes.values().iterator();
            while (typeIt.hasNext()) {
                typesJson.put(typeIt.next().toJson());
            }
            JSONObject sheetItemsJson = new JSONObject();
            // sides and sideLists must stay in the same order, because index i pairs a key name
            // with its list.
            String[] sides = {"back", "front", "left", "right", "top"};
            ArrayList<ArrayList<DamageSheetItem>> sideLists = new ArrayList<>(Arrays.asList(this.backItems, this.frontItems, this.leftItems, this.rightItems, this.topItems));
            for (int i = 0; i < 5; i++) {
                JSONArray itemsJson = new JSONArray();
                Iterator<DamageSheetItem> itemIt = sideLists.get(i).iterator();
                while (itemIt.hasNext()) {
                    itemsJson.put(itemIt.next().toJson());
                }
                sheetItemsJson.put(sides[i], itemsJson);
            }
            // Each photo is represented by a placeholder
            JSONArray photosJson = new JSONArray();
            Iterator<String> photoIt = this.photos.iterator();
            while (photoIt.hasNext()) {
                photoIt.next();
                photosJson.put("__$_PHOTO_$__");
            }
            // classesJson and declarationsJson stay null when their lists are null, and putting
            // null removes the key, so those keys are absent rather than JSON null.
            JSONArray classesJson = null;
            if (this.damageReportClasses != null) {
                classesJson = new JSONArray();
                Iterator<DamageReportClass> classIt = this.damageReportClasses.iterator();
                while (classIt.hasNext()) {
                    classesJson.put(classIt.next().toJson());
                }
            }
            JSONArray declarationsJson = null;
            if (this.declarations != null) {
                declarationsJson = new JSONArray();
                Iterator<Boolean> declarationIt = this.declarations.iterator();
                while (declarationIt.hasNext()) {
                    declarationsJson.put(declarationIt.next());
                }
            }
            // Each put with a null value below removes that key, so unset optional fields are left
            // out of the output.
            json.put("base", this.base != null ? this.base.toJson() : null);
            json.put("categories", categoriesJson);
            json.put("checkin_date", this.checkinDate != null ? WebClient.dateFormat.format(this.checkinDate) : null);
            json.put("checkout_date", this.checkoutDate != null ? WebClient.dateFormat.format(this.checkoutDate) : null);
            json.put("checkout_operation", (this.checkoutOperation == null || this.checkoutOperation == CheckoutOperation.NONE) ? null : this.checkoutOperation.toString().toLowerCase(Locale.US));
            json.put("contract_email", this.contractEmail);
            json.put("contract_name", this.contractName);
            json.put("contract_no", this.contractNo);
            json.put("damage_report", this.damageReport != null ? this.damageReport.toJson() : null);
            json.put("damage_report_classes", classesJson);
            json.put("damage_sheet_items", sheetItemsJson);
            json.put("damage_sheet_item_types", typesJson);
            json.put("declarations", declarationsJson);
            json.put("email", this.email);
            json.put("notes", this.notes);
            json.put("request_pin_to_close", this.requestPinToClose);
            // Base64.DEFAULT wraps the output with line breaks.
            json.put("signature", this.signature != null ? Base64.encodeToString(this.signature, Base64.DEFAULT) : null);
            json.put("signature_base_manager", this.signatureBaseManager != null ? Base64.encodeToString(this.signatureBaseManager, Base64.DEFAULT) : null);
            json.put("signature_driver", this.signatureDriver != null ? Base64.encodeToString(this.signatureDriver, Base64.DEFAULT) : null);
            json.put("submission_id", this.submissionId);
            json.put("text_privacy", this.textPrivacy);
            json.put("text_privacy_translation", this.textPrivacyTranslation);
            json.put("text_terms", this.textTerms);
            json.put("text_terms_translation", this.textTermsTranslation);
            json.put("vat_incl", this.vatIncl);
            json.put("vehicle", this.vehicle != null ? this.vehicle.toJson() : null);
            json.put("photos", photosJson);
        } catch (JSONException e) {
            Log.e(Checklist.class.getName(), "Unable to encode checklist: " + e, e);
            json = null;
        }
        return json;
    }
}
