/*
 * Keeps one shared session for a checklist and document-signing client and turns each user action
 * into a POST to gateway.php through WebClient. A private handler parses each JSON reply and
 * reports through a ResultCallback as (error, result). Later calls read state that earlier replies
 * set: authenticate stores the device id and signing flags, login stores the manager id and
 * password, and checkin or checkout store the checklist and session token. A checklist upload
 * writes a file, opens a submission, then sends chunks one reply at a time. Signing fetches
 * requests, decrypts them with the device key, stamps and signs the PDF, and submits it.
 */
package app.checklist;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.operator.OperatorCreationException;

import app.core.BaseService;

import app.net.WebClient;

import app.json.JsonHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.melronex.carrentalchecklist.R;

import app.checklist.model.BaseLocation;
import app.checklist.model.Checklist;
import app.checklist.model.ContactRequest;
import app.checklist.model.DamageSheetItemType;
import app.checklist.model.DocumentRecord;
import app.checklist.model.JobInfo;
import app.checklist.model.Vehicle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecklistSession extends BaseService {

    /**
     * Created on first use by getInstance; the constructor is private, so all callers share this
     * object and its fields.
     */
    private static ChecklistSession instance;

    /**
     * Creates the shared session lazily. The first call also sets WebClient.readTimeout to 60000
     * for every later request, so a timeout set before this call is replaced.
     */
    public static ChecklistSession getInstance() {
        if (instance == null) {
            instance = new ChecklistSession();
            WebClient.readTimeout = 60000;
        }

        return instance;
    }

    /**
     * Replies come back as (error, object). A non-null error holds a message to show; object is
     * the parsed result, or false or null on failure, and each request sets its type.
     */
    public interface ResultCallback<T> {
        void onResult(String error, T object);
    }

    /**
     * Set by authenticate by comparing the running package name with a fixed id; false until then.
     */
    public static boolean isCharterApp = false;

    private ChecklistSession() {
    }

    /**
     * Set by login on success and again by checkin and checkout when a checklist arrives; sent as
     * "password" with the signing, operation, CSR and cancel requests.
     */
    public String password;
    public String userUid;
    /**
     * Token from the checkin or checkout reply. submitChecklist, uploadChunk and emailChecklist
     * send it, so they need a loaded checklist first.
     */
    public String sessionToken;
    /**
     * Device id that authenticate reads from or creates in shared preferences; nearly every
     * request sends it, so authenticate must run before the others.
     */
    public String udid;
    /**
     * Filled by login. With appSigning it decides whether the key store is opened, and it forms
     * the key store alias, so a null or empty value makes the signing methods report "No
     * certificate".
     */
    public String baseManagerUid;
    public String baseManagerName;
    /**
     * Set together with the checklist by a successful checkin or checkout reply.
     */
    public Checklist.CheckoutOperation operationType;
    public String checklistId;
    
    public Checklist checklist;
    /**
     * Rebuilt by onCertificateStatus from the "bases" array; empty when the reply has none.
     */
    public ArrayList<BaseLocation> bases;
    /**
     * Set by login; null when the reply has no "vehicle" array. Entries that Vehicle.fromJson
     * rejects are left out.
     */
    public ArrayList<Vehicle> vehicles;

    public String appName;
    public String docImageUrl;
    /**
     * Manager permissions read from the login reply; false when absent.
     */
    public boolean checklistOverwrite;
    public boolean autoReset;
    /**
     * Flags from the "user" object of the auth reply, false when absent; appSigning turns on
     * key-store use for certificates and signing.
     */
    public boolean plateInsertion;
    public boolean appSigning;
    /**
     * Parsed with WebClient.dateFormat; a value that does not parse sends the whole auth reply
     * down the error path.
     */
    public Date lastModified;
    /**
     * Mirrors the "auth_error" flag of the last failed reply. authenticate resets it to false, and
     * most error paths overwrite it.
     */
    public boolean authError;

    /**
     * Returns the integer after the last underscore, or 0 when there is none or it does not parse.
     * For example, "item_12" gives 12, "x_-3" gives -3, "a_b" gives 0, and "plain" and null give
     * 0.
     */
    public int parseTrailingNumber(String text) {
        int uidx = text != null ? text.lastIndexOf("_") : -1;
        if (uidx != -1) {
            try {
                return Integer.parseInt(text.substring(uidx+1));
            } catch (NumberFormatException ex) {
                // ignored
            }
        }
        return 0;
    }

    /**
     * Handles the reply to authenticate. An error or a missing result reports false; success
     * stores the user id in the session and in WebClient, then reads the optional user settings.
     */
    private void onAuthResponse(Context context, ResultCallback<Boolean> callback, String error, JSONObject response) {
        if (error != null || response == null || !response.has("result") || response.isNull("result")) {
            // The reply's "auth_error" flag decides authError; a null reply counts as no auth
            // error.
            authError = response != null && JsonHelper.getBoolean(response, "auth_error", false);

            try {
                JSONObject result = null;
                if (response.has("result") && response.getJSONObject("result") != null)
                    result = response.getJSONObject("result");

                // A failed reply may still carry a result. Only when it is an auth error and a
                // result is present is the returned user id passed to WebClient before false is
                // reported.
                if (authError && result != null) {
                    if (result.has("user_uid"))
                        WebClient.getInstance().setUuid(JsonHelper.getString(result, "user_uid"));
                }
            } catch (JSONException | NullPointerException ex) {
                Log.e(ChecklistSession.class.getName(), "Unable to parse auth response: "+ex, ex);
            }

            callback.onResult(error, false);
            return;
        }

        try {
            JSONObject result = response.getJSONObject("result");
            userUid = result.getString("user_uid");
            WebClient.getInstance().setUuid(userUid);

            if (result.has("user")) {
                JSONObject userResult = result.getJSONObject("user");
                appSigning = JsonHelper.getBoolean(userResult, "app_signing", false);
                plateInsertion = JsonHelper.getBoolean(userResult, "app_plate_insertion", false);
                appName = !userResult.isNull("appname") ? userResult.getString("appname") : null;
                // The image url prefers doc_image_url, then app_image_url, else null; an empty
                // string becomes null below.
                docImageUrl = !userResult.isNull("doc_image_url") ? userResult.getString("doc_image_url") : !userResult.isNull("app_image_url") ? userResult.getString("app_image_url") : null;
                lastModified = !userResult.isNull("last_modified") ? WebClient.dateFormat.parse(userResult.getString("last_modified")) : null;
            }

            // Falls back to the app name resource, so later code gets a name even when the server
            // sends none.
            if (appName == null || appName.isEmpty())
                appName = context.getString(R.string.app_name);
            if (docImageUrl == null || docImageUrl.isEmpty())
                docImageUrl = null;

            callback.onResult(null, true);
        } catch (JSONException | ParseException ex) {
            Log.e(ChecklistSession.class.getName(), "Unable to parse auth response: "+ex, ex);

            callback.onResult(context.getString(R.string.connector_requestError), false);
        }
    }

    /**
     * Handles the login reply. On success it keeps the manager id, name, password and permissions
     * from "base_manager", plus the vehicle list. A missing "result" or "base_manager" lands in
     * the catch and reports the request error string.
     */
    private void onLoginResponse(String password, ResultCallback<Boolean> callback, Context context, String error, JSONObject response) {
        if (error != null || response == null) {
            authError = response != null && JsonHelper.getBoolean(response, "auth_error", false);

            callback.onResult(error, false);
            return;
        }

        try {
            JSONObject result = response.getJSONObject("result");
            baseManagerUid = JsonHelper.getString(result.getJSONObject("base_manager"), "uid");
            baseManagerName = JsonHelper.getString(result.getJSONObject("base_manager"), "name");
            // The password is kept only once the reply has parsed this far, so a rejected login
            // leaves the earlier value in place.
            this.password = password;
            autoReset = JsonHelper.getBoolean(result.getJSONObject("base_manager"), "perm_app_auto_reset", false);
            checklistOverwrite = JsonHelper.getBoolean(result.getJSONObject("base_manager"), "perm_app_checklist_overwrite", false);

            // Cleared first, so a reply without a vehicle array leaves null instead of the
            // previous list.
            vehicles = null;
            if (result.has("vehicle") && !result.isNull("vehicle") && result.get("vehicle") instanceof JSONArray) {
                vehicles = new ArrayList<Vehicle>();
                JSONArray vehicleList = result.getJSONArray("vehicle");
                for (int i = 0; i < vehicleList.length(); i++) {
                    Vehicle vehicle = Vehicle.fromJson(vehicleList.getJSONObject(i));
                    if (vehicle != null)
                        vehicles.add(vehicle);
                }
            }

            callback.onResult(null, true);
        } catch (JSONException ex) {
            Log.e(ChecklistSession.class.getName(), "Unable to parse auth response: "+ex, ex);

            callback.onResult(context.getString(R.string.connector_requestError), false);
        }
    }

    /**
     * Cancellation reports only the error and the object is always null, so callers test the error
     * to see success.
     */
    private void onCancelResponse(ResultCallback<Boolean> callback, String error, JSONObject response) {
        authError = response != null && JsonHelper.getBoolean(response, "auth_error", false);

        callback.onResult(error, null);
    }

    /**
     * Stores the certificate the server issued for the CSR. The PEM text in result.data is parsed
     * as X.509 and saved under the alias with the private key of the pair that made the request. A
     * reply without data reports "NO DATA", and the callback gets true only when error stayed
     * null.
     */
    private static void onCertificateResponse(KeyStore keyStore, String signatureAlias, KeyPair keyPair, ResultCallback<Boolean> callback, String error, JSONObject response) {
        try {
            JSONObject result = null;
            if (error == null && response != null) {
                if (response.has("result"))
                    result = response.getJSONObject("result");
            }

            if (result != null && result.has("data")) {
                byte[] certificateData = result.getString("data").getBytes(StandardCharsets.UTF_8);
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                Certificate certificate = factory.generateCertificate(new ByteArrayInputStream(certificateData));
                keyStore.setCertificateEntry(signatureAlias, certificate);

                KeyStore.PrivateKeyEntry entry = new KeyStore.PrivateKeyEntry(
                        keyPair.getPrivate(),
                        new Certificate[]{certificate});

                // Setting the key entry with the certificate as its chain binds the private key to
                // it; the signing paths later read both back with getKey and getCertificate.
                keyStore.setKeyEntry(signatureAlias, keyPair.getPrivate(), null, new Certificate[] {certificate});
            } else {
                error = "NO DATA";
            }
        } catch (JSONException | CertificateException | KeyStoreException ex) {
            Log.e(ChecklistSession.class.getName(), "Unable to parse certificate: "+ex, ex);
            error = ex.getLocalizedMessage();
        }

        callback.onResult(error, error == null);
    }

    /**
     * Handles the certificate-status reply. It refreshes the base list; then, when signing is on,
     * it keeps a certificate valid for more than seven more days, or deletes old entries and
     * starts a new CSR. The key store and alias are the ones fetchCertificateStatus opened.
     */
    private void onCertificateStatus(PrivateKey privKey, X509Certificate certificate, ResultCallback<Boolean> callback, KeyStore keyStore, String signatureAlias, Context context, String error, JSONObject response) {
        if (error != null || response == null) {
            callback.onResult(error, false);
            return;
        }

        try {
            JSONObject result = response.getJSONObject("result");
            if (result.has("bases")) {
                JSONArray bases = result.getJSONArray("bases");
                this.bases = new ArrayList<>();
                for (int i = 0; i < bases.length(); i++) {
                    BaseLocation baseLocation = BaseLocation.fromJson(bases.getJSONObject(i));
                    if (baseLocation != null)
                        this.bases.add(baseLocation);
                }
            } else {
                this.bases = new ArrayList<>();
            }

            // With signing off or no manager id, the base list is all the caller needs, so success
            // is reported here.
            if (!appSigning || baseManagerUid == null || baseManagerUid.isEmpty()) {
                callback.onResult(null, true);
                return;
            }

            if (privKey != null && certificate != null) {
                // Example: a certificate whose notAfter is ten days away is kept and true is
                // reported; one three days away is deleted and renewed below.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, 7);

                if (certificate.getNotAfter().compareTo(cal.getTime()) > 0) {
                    callback.onResult(null, true);
                    return;
                }

                try {
                    keyStore.deleteEntry(signatureAlias);
                    // deleteEntry removes the whole alias entry, key included. certificate is then
                    // cleared so the path below generates a new pair.
                    keyStore.store(null);
                    certificate = null;
                } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException ex) {
                    Log.e(ChecklistSession.class.getName(), "Unable to delete certificate: "+ex, ex);
                }
            }

            // A key without a certificate cannot sign, so it is removed too and a fresh pair
            // follows.
            if (privKey != null && certificate == null) {
                try {
                    keyStore.deleteEntry(signatureAlias);
                    keyStore.store(null);
                    privKey = null;
                } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException ex) {
                    Log.e(ChecklistSession.class.getName(), "Unable to delete private key: "+ex, ex);
                }
            }

            // Both values are still set here only if a deletion above threw; in that case the
            // existing entry is left as it is.
            if (privKey != null && certificate != null)
                return;

            // Clears any leftover entry under the alias so it does not collide with the new pair
            // and certificate.
            if (keyStore.containsAlias(signatureAlias))
                keyStore.deleteEntry(signatureAlias);

            // The 2048-bit RSA pair is generated in software; its private key is written to the
            // key store only when onCertificateResponse receives the signed certificate.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);

            KeyPair keyPair = kpg.genKeyPair();
            // CertificateGenerator builds the signing request from the new pair, the manager name
            // and the device id; getEncoded gives its binary form.
            byte[] csrData = CertificateGenerator.generateCertificate(keyPair, baseManagerName, udid).getEncoded();
            // Base64.DEFAULT wraps the text at 76 characters, which gives a PEM body; trim drops the
            // final newline before the end marker.
            String csr = "-----BEGIN CERTIFICATE REQUEST-----\n"+ Base64.encodeToString(csrData, Base64.DEFAULT).trim()+"\n-----END CERTIFICATE REQUEST-----";
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "csr");
            params.put("udid", udid);
            params.put("data", csr);
            params.put("password", password);
            // Sends the password that login stored; onCertificateResponse receives the reply and
            // reports to the same callback.
            WebClient.getInstance().requestJson(context, WebClient.HttpMethod.POST, "gateway.php", params, (e, o) -> onCertificateResponse(keyStore, signatureAlias, keyPair, callback, e, o));
        } catch (JSONException ex){
            // A malformed reply may still carry the auth_error flag, so it is read before the
            // request error is reported.
            authError = JsonHelper.getBoolean(response, "auth_error", false);

            Log.e(ChecklistSession.class.getName(), "Unable to parse auth response: "+ex, ex);

            callback.onResult(context.getString(R.string.connector_requestError), false);
            return;
        } catch (NoSuchAlgorithmException | IOException | KeyStoreException ex) {
            Log.e(ChecklistSession.class.getName(), "Unable to create key pair: "+ex, ex);
        }
    }

    /**
     * Handles the reply to requestSignatures. The result may be an array or a single object. For
     * each record that has a salt and an iv, those and an optional OTP are decrypted with the
     * device private key and stored in extraFields as Base64.
     */
    private void onSignatureRequestDetails(PrivateKey privKey, ResultCallback callback, Context context, String error, JSONObject response) {
        if (error != null || response == null) {
            authError = response != null && JsonHelper.getBoolean(response, "auth_error", false);

            callback.onResult(error, null);
            return;
        }

        try {
            JSONArray result = null;
            if (response.has("result") && response.get("result") instanceof JSONArray)
                result = response.getJSONArray("result");
            else
                result = new JSONArray();

            // A single-object result is wrapped into a one-element array so the loop below handles
            // both shapes.
            if (result.length() == 0 && response.has("result") && response.get("result") instanceof JSONObject)
                result.put(response.getJSONObject("result"));

            ArrayList<DocumentRecord> documentRecords = new ArrayList<>();

            for (int i = 0; i < result.length(); i++) {
                JSONObject signatureRequest = result.getJSONObject(i);
                DocumentRecord documentRecord = DocumentRecord.fromJson(signatureRequest);
                // Records without data_salt or data_iv are skipped instead of failing the whole
                // reply.
                if (documentRecord == null || !signatureRequest.has("data_salt") || signatureRequest.isNull("data_salt") || !signatureRequest.has("data_iv") || signatureRequest.isNull("data_iv")) {
                    continue;
                }

                HashMap<String, String> extraFields = new HashMap<>();
                extraFields.put("salt", signatureRequest.getString("data_salt"));
                extraFields.put("iv", signatureRequest.getString("data_iv"));
                extraFields.put("otp", signatureRequest.has("data_otp") && !signatureRequest.isNull("data_otp") ? signatureRequest.getString("data_otp") : null);

                // One RSA PKCS#1 cipher per record; doFinal resets it to its initialised state, so
                // it can decrypt each field in turn.
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, privKey);

                // A put on a key that already exists replaces the value without a structural
                // change to the HashMap, so the loop can overwrite entries while iterating. A null
                // OTP stays null.
                for (Map.Entry<String, String> entry : extraFields.entrySet()) {
                    if (entry.getValue() == null)
                        continue;

                    byte[] decryptedData = cipher.doFinal(Base64.decode(entry.getValue(), Base64.DEFAULT));
                    if (decryptedData != null) {
                        // The decrypted bytes are stored as Base64 again, with Base64.DEFAULT line
                        // wrapping; decryptSignature decodes them later.
                        extraFields.put(entry.getKey(), Base64.encodeToString(decryptedData, Base64.DEFAULT));
                    }
                }

                documentRecord.extraFields = extraFields;
                documentRecords.add(documentRecord);
            }

            callback.onResult(null, documentRecords);
        } catch (JSONException | NullPointerException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException ex){
            Log.e(ChecklistSession.class.getName(), "Unable to parse auth response: "+ex, ex);

            callback.onResult(context.getString(R.string.connector_requestError), null);
            return;
        }
    }

    /**
     * Handles the list of pending signature requests. Rejected records are dropped, and an empty
     * list is reported as the signatureRequest_noRequests message with a null list, not as an
     * empty success.
     */
    private void onSignatureRequestList(ResultCallback callback, Context context, String error, JSONObject response) {
        if (error != null || response == null) {
            authError = response != null && JsonHelper.getBoolean(response, "auth_error", false);

            callback.onResult(error, null);
            return;
        }

        try {
            JSONObject result = response.getJSONObject("result");
            JSONArray signatureRequests = null;
            if (result.has("signature_request") && result.get("signature_request") instanceof JSONArray)
                signatureRequests = result.getJSONArray("signature_request");
            else
                signatureRequests = new JSONArray();

            ArrayList<DocumentRecord> documentRecords = new ArrayList<>();

            for (int i = 0; i < signatureRequests.length(); i++) {
                DocumentRecord documentRecord = DocumentRecord.fromJson(signatureRequests.getJSONObject(i));
                if (documentRecord == null)
                    continue;

                documentRecords.add(documentRecord);
            }

            if (documentRecords.isEmpty())
                callback.onResult(context.getString(R.string.signatureRequest_noRequests), null);
            else
                callback.onResult(null, documentRecords);
        } catch (JSONException | NullPointerException ex){
            Log.e(ChecklistSession.class.getName(), "Unable to parse auth response: "+ex, ex);

            callback.onResult(context.getString(R.string.connector_requestError), null);
            return;
        }
    }

    /**
     * Turns the operation reply into a JobInfo; whatever JobInfo.fromJson returns, null included,
     * goes to the callback with no error.
     */
    private void onOperationResponse(ResultCallback callback, Context context, String error, JSONObject response) {
        if (error != null || response == null) {
            authError = response != null && JsonHelper.getBoolean(response, "auth_error", false);

            callback.onResult(error, null);
            return;
        }

        try {
            JSONObject result = response.getJSONObject("result");
            JobInfo jobInfo = JobInfo.fromJson(result);

            callback.onResult(null, jobInfo);
        } catch (JSONException | NullPointerException ex){
            Log.e(ChecklistSession.class.getName(), "Unable to parse auth response: "+ex, ex);

            callback.onResult(context.getString(R.string.connector_requestError), null);
            return;
        }
    }

    /**
     * Handles the register reply and retries it. Each failure sleeps two seconds and calls
     * registerDevice with count + 1 until count passes 10, so at most twelve attempts are made
     * (counts 0 to 11). On success the device uid goes to callback and polling of the registration
     * begins.
     */
    private void onRegisterResponse(ResultCallback<String> callback, Context context, ResultCallback<Boolean> registrationCallback, int count, String error, JSONObject response) {
        if (error != null || response == null || !response.has("result")) {
            if (count > 10)
                callback.onResult(error, null);
            else {
                try {
                    // The sleep blocks whatever thread delivers the reply until the next request
                    // goes out.
                    Thread.sleep(2000);
                    registerDevice(context, callback, registrationCallback, count + 1);
                } catch (InterruptedException ex) {
                    callback.onResult(context.getString(R.string.connector_requestError), null);
                }
            }

            return;
        }

        try {
            JSONObject result = response.getJSONObject("result");
            if (!result.has("user_device")) {
                callback.onResult(context.getString(R.string.connector_requestError), null);
                return;
            }

            JSONObject userDevice = result.getJSONObject("user_device");
            // The uid is parsed as an integer and zero-padded to four digits: "42" becomes "0042",
            // while 12345 stays 12345.
            String uid = String.format(Locale.getDefault(), "%04d", Integer.parseInt(JsonHelper.getString(userDevice, "uid")));
            callback.onResult(null, uid);

            // The uid is reported first so it can be shown; checkRegistration then polls until the
            // server confirms the device, and reports that on registrationCallback.
            checkRegistration(context, uid, 0, registrationCallback);
        } catch (JSONException ex){
            Log.e(ChecklistSession.class.getName(), "Unable to parse result: "+ex, ex);

            callback.onResult(context.getString(R.string.connector_requestError), null);
            return;
        }
    }

    /**
     * A failure, a missing result or a null user_device means the device is not confirmed yet, so
     * polling goes on with count + 1; checkRegistration ends it after 30 polls.
     */
    private void onRegisterCheckResponse(ResultCallback<Boolean> callback, Context context, String uid, int count, String error, JSONObject response) {
        if (error != null || response == null || !response.has("result")) {
            checkRegistration(context, uid, count + 1, callback);
            return;
        }

        try {
            JSONObject result = response.getJSONObject("result");
            if (!result.has("user_device") || result.isNull("user_device")) {
                checkRegistration(context, uid, count + 1, callback);
                return;
            }

            callback.onResult(null, true);
        } catch (JSONException ex){
            Log.e(ChecklistSession.class.getName(), "Unable to parse result: "+ex, ex);

            checkRegistration(context, uid, count + 1, callback);
        }
    }

    /**
     * Handles the checkin reply. The checklist and session token must both be present. The
     * checklist is parsed, its damage-item icons are loaded from the WebClient file cache, and the
     * session fields are set only after the parse succeeds.
     */
    private void onCheckinResponse(Context context, Checklist.CheckoutOperation ct, String checklistId, String password, ResultCallback<Boolean> callback, String error, JSONObject response) {
        if (error != null || response == null) {
            // On a transport error the previous checklist and token stay as they were.
            authError = response != null && JsonHelper.getBoolean(response, "auth_error", false);
        } else {
            // Cleared before parsing, so a reply that fails to parse leaves no stale checklist
            // behind.
            checklist = null;
            try {
                JSONObject result = response.getJSONObject("result");
                if (result.has("checklist") && result.has("session_token")) {
                    checklist = Checklist.fromJson(result.getJSONObject("checklist"));
                    if (checklist == null) {
                        error = context.getString(R.string.checklist_parseError);
                    } else {
                        // Icons are scaled to 30 density-independent units; at density 2.75 that
                        // is (int) 82.5 = 82 pixels.
                        float scale = context.getResources().getDisplayMetrics().density;
                        for (DamageSheetItemType dmst : checklist.damageSheetItemTypes.values()) {
                            // getFileContent yields the name of a cached file inside the app files
                            // directory, or null; with null, that icon stays unset.
                            String cacheFileName = WebClient.getInstance().getFileContent(context, dmst.imageUrl, dmst.lastModified);
                            if (cacheFileName != null) {
                                dmst.imageBitmap = ChecklistSession.getInstance().loadScaledBitmap(context, Uri.fromFile(new File(context.getFilesDir(), cacheFileName)), (int)(30 * scale));
                            }

                            cacheFileName = WebClient.getInstance().getFileContent(context, dmst.exImageUrl, dmst.lastModified);
                            if (cacheFileName != null) {
                                dmst.exImageBitmap = ChecklistSession.getInstance().loadScaledBitmap(context, Uri.fromFile(new File(context.getFilesDir(), cacheFileName)), (int)(30 * scale));
                            }
                        }

                        operationType = ct;
                        this.checklistId = checklistId;
                        sessionToken = JsonHelper.getString(result, "session_token");
                    }
                } else {
                    Log.e(ChecklistSession.class.getName(), "Unable to parse checklist.");
                    error = context.getString(R.string.checklist_parseError);
                }
            } catch (JSONException ex) {
                Log.e(ChecklistSession.class.getName(), "Unable to parse checklist: "+ex, ex);
                // The exception text is appended after a newline so its detail reaches the user.
                error = context.getString(R.string.checklist_parseError) + "\n" + ex.toString();
            }

            if (checklist != null) {
                // Marks the checklist as check-in; submitChecklist reads this to choose
                // checkin_submission.
                checklist.checkMode = Checklist.CheckMode.CHECKIN;
                this.password = password;
            }
        }

        // The callback gets true exactly when no path above set an error.
        callback.onResult(error, error == null);
    }

    /**
     * Same steps as onCheckinResponse, except that the checklist is marked CHECKOUT, which makes
     * submitChecklist send checkout_submission.
     */
    private void onCheckoutResponse(Context context, Checklist.CheckoutOperation ct, String checklistId, String password, ResultCallback<Boolean> callback, String error, JSONObject response) {
        if (error != null || response == null) {
            authError = response != null && JsonHelper.getBoolean(response, "auth_error", false);
        } else {
            checklist = null;
            try {
                JSONObject result = response.getJSONObject("result");
                if (result.has("checklist") && result.has("session_token")) {
                    checklist = Checklist.fromJson(result.getJSONObject("checklist"));
                    if (checklist == null) {
                        error = context.getString(R.string.checklist_parseError);
                    } else {
                        float scale = context.getResources().getDisplayMetrics().density;
                        for (DamageSheetItemType dmst : checklist.damageSheetItemTypes.values()) {
                            String cacheFileName = WebClient.getInstance().getFileContent(context, dmst.imageUrl, dmst.lastModified);
                            if (cacheFileName != null) {
                                dmst.imageBitmap = ChecklistSession.getInstance().loadScaledBitmap(context, Uri.fromFile(new File(context.getFilesDir(), cacheFileName)), (int)(30 * scale));
                            }

                            cacheFileName = WebClient.getInstance().getFileContent(context, dmst.exImageUrl, dmst.lastModified);
                            if (cacheFileName != null) {
                                dmst.exImageBitmap = ChecklistSession.getInstance().loadScaledBitmap(context, Uri.fromFile(new File(context.getFilesDir(), cacheFileName)), (int)(30 * scale));
                            }
                        }

                        operationType = ct;
                        this.checklistId = checklistId;
                        sessionToken = JsonHelper.getString(result, "session_token");
                    }
                } else {
                    Log.e(ChecklistSession.class.getName(), "Unable to parse checklist.");
                    error = context.getString(R.string.checklist_parseError);
                }
            } catch (JSONException ex) {
                Log.e(ChecklistSession.class.getName(), "Unable to parse checklist: "+ex, ex);
                error = context.getString(R.string.checklist_parseError) + "\n" + ex.toString();
            }

            if (checklist != null) {
                checklist.checkMode = Checklist.CheckMode.CHECKOUT;
                this.password = password;
            }
        }

        callback.onResult(error, error == null);
    }

    /**
     * Writes the checklist JSON to the private file checklist.json, replacing each photo
     * placeholder with photo data, and reports the file name or an error. Runs on the thread
     * started by writeChecklistAsync.
     */
    private void writeChecklistFile(Context context, Checklist checklist, ResultCallback<String> callback) {
        FileOutputStream outputStream;

        try {
            outputStream = context.openFileOutput("checklist.json", Context.MODE_PRIVATE);

            JSONObject checklistJson = checklist.toJson();
            if (checklistJson == null) {
                outputStream.close();
                Log.e(ChecklistSession.class.getName(), "Unable to store checklist");
                callback.onResult(context.getString(R.string.dialog_submissionError), null);
                return;
            }

            // photo placeholders in the JSON are replaced by the Base64 encoded image data
            String jsonStr = checklistJson.toString();
            // offset marks how far jsonStr has been copied; photoIdx counts the placeholders that
            // were filled with a photo.
            int offset = 0;
            int photoIdx = 0;

            for(int pos; offset < jsonStr.length();) {
                // Placeholders are matched to photos by order: the first "__$_PHOTO_$__" gets
                // photos[0], the next gets photos[1], and so on.
                pos = jsonStr.indexOf("__$_PHOTO_$__", offset);
                if (pos == -1) {
                    outputStream.write(jsonStr.substring(offset).getBytes());
                    offset = jsonStr.length();
                } else {
                    outputStream.write(jsonStr.substring(offset, pos).getBytes());
                    // 13 is the length of the placeholder text, so copying resumes right after it.
                    offset = pos + 13;

                    if (photoIdx < this.checklist.photos.size()) {
                        // Entries starting with "vehicle_photo:" are written as the text itself;
                        // any other entry is taken as a content URI and its bytes are streamed in.
                        if (this.checklist.photos.get(photoIdx).startsWith("vehicle_photo:")) {
                            outputStream.write(this.checklist.photos.get(photoIdx++).getBytes(StandardCharsets.UTF_8));
                        } else {
                            Uri selectedImage = Uri.parse(checklist.photos.get(photoIdx++));
                            InputStream inputStream = context.getContentResolver().openInputStream(selectedImage);
                            // The buffer holds 12288 bytes, a multiple of 3, so each full read
                            // encodes to Base64 without padding and consecutive pieces join into
                            // one continuous Base64 text.
                            byte[] b = new byte[6144 * 2];
                            int read;
                            while ((read = inputStream.read(b)) > 0) {
                                outputStream.write(Base64.encodeToString(b, 0, read, Base64.NO_WRAP).getBytes());
                            }
                            inputStream.close();
                        }
                    } else {
                        // Placeholders beyond the number of photos are written as the literal
                        // null.
                        outputStream.write("null".getBytes());
                    }
                }
            }

            outputStream.close();

            // submitChecklist later resolves this name with getFileStreamPath.
            callback.onResult(null, "checklist.json");
        } catch (IOException ex) {
            Log.e(ChecklistSession.class.getName(), "Unable to store checklist: "+ex, ex);
            callback.onResult(ex.getLocalizedMessage(), null);
        }
    }

    /**
     * Handles the reply that opens a submission. A result with submission_id starts the file
     * upload at offset 0, with tries 0 and no buffer. Otherwise it reports previousError, the
     * error handed on from the file-writing step.
     */
    private void onSubmissionResponse(Context context, String inputFileName, Checklist checklist, File inputFile, ResultCallback<Double> progressCallback, ResultCallback<Pair<String, Double>> callback, String previousError, String error, JSONObject response) {
        try {
            JSONObject result = null;
            if (error == null && response != null && response.has("result") && !response.isNull("result"))
                result = response.getJSONObject("result");

            if (result != null) {
                String submissionId = result.getString("submission_id");

                uploadChunk(context, context.openFileInput(inputFileName), checklist, inputFileName, submissionId, 0, inputFile.length(), 0, null, 0, progressCallback, callback);
            } else {
                callback.onResult(previousError, null);
            }
        } catch (JSONException | FileNotFoundException ex){
            Log.e(ChecklistSession.class.getName(), "Unable to parse submission response: "+ex, ex);

            callback.onResult(context.getString(R.string.connector_requestError), null);
            return;
        }
    }

    /**
     * Second step of uploadChecklist, run from the write callback: asks the server to open a
     * submission sized to the written file. A missing file name or checklist reports the write
     * error, or submission_notFound when there was none.
     */
    private void submitChecklist(Context context, Checklist checklist, ResultCallback<Double> progressCallback, ResultCallback<Pair<String, Double>> callback, String originalError, String inputFileName) {
        File inputFile;

        if (inputFileName == null || (inputFile = context.getFileStreamPath(inputFileName)) == null || checklist == null) {
            if (originalError != null)
                callback.onResult(originalError, null);
            else
                callback.onResult(context.getString(R.string.submission_notFound), null);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        // The check mode set by onCheckinResponse or onCheckoutResponse picks the submission
        // command.
        params.put("cmd", checklist.checkMode == Checklist.CheckMode.CHECKIN ? "checkin_submission" : "checkout_submission");
        // onSubmissionResponse passes the same file length to uploadChunk as chunkSize.
        params.put("checklist_size", String.valueOf(inputFile.length()));
        params.put("udid", udid);
        params.put("token", sessionToken);
        params.put("vehicle_id", checklist.vehicle.uid);
        WebClient.getInstance().requestJson(context, WebClient.HttpMethod.POST, "gateway.php", params, (e, o) -> onSubmissionResponse(context, inputFileName, checklist, inputFile, progressCallback, callback, originalError, e, o));
    }

    /**
     * Handles the reply to one uploaded chunk. A failed request that is not an auth error resends
     * the same chunk after one second, up to five retries. Success advances offset and uploads the
     * next chunk until the whole file is sent, then totals the penalties and cleans up.
     */
    private void onChunkResponse(long offset, int chunkLength, long chunkSize, ResultCallback<Double> progressCallback, Context context, InputStream inputStream, Checklist checklist,  String inputFileName, String submissionId, ResultCallback<Pair<String, Double>> callback, int tries, byte[] chunk, String error, JSONObject response) {
        if (error != null || response == null) {
            boolean isAuthError = response != null && JsonHelper.getBoolean(response, "auth_error", false);

            authError = isAuthError;

            // tries starts at 0 for each chunk and each retry passes tries + 1, so a chunk is sent
            // at most six times. The stored chunk and its length are reused because the stream has
            // already moved past them.
            if (!isAuthError && tries < 5) {
                try {
                    Thread.sleep(1000);
                    uploadChunk(context, inputStream, checklist, inputFileName, submissionId, offset, chunkSize, tries + 1, chunk, chunkLength, progressCallback, callback);
                } catch (InterruptedException ex) {
                    Log.e(ChecklistSession.class.getName(), "Unable to sleep: " + ex.toString(), ex);
                    uploadChunk(context, inputStream, checklist, inputFileName, submissionId, offset, chunkSize, tries + 1, chunk, chunkLength, progressCallback, callback);
                }

                return;
            }

            // Giving up closes the shared stream.
            try {
                inputStream.close();
            } catch (IOException ex) {
                Log.e(ChecklistSession.class.getName(), "Unable to close stream: " + ex, ex);
            }

            callback.onResult(error, null);
            return;
        }

        // Example with a 200000-byte file: replies move offset to 76800, then 153600, reporting
        // progress 0.384 and 0.768. The last chunk of 46400 bytes brings offset to 200000 and ends
        // the loop.
        offset += chunkLength;

        if (offset < chunkSize) {
            progressCallback.onResult(null, offset / (double) chunkSize);

            uploadChunk(context, inputStream, checklist, inputFileName, submissionId, offset, chunkSize, 0, null, 0, progressCallback, callback);
            return;
        }

        // After the final chunk, each object in result.client_reservation_penalty adds its amount.
        // Non-object entries are ignored, and with no array the total is 0.
        double totalDeposit = 0;
        try {
            JSONArray clientReservationPenalty = null;
            JSONObject result = null;
            if (response.has("result") && !response.isNull("result") && response.get("result") instanceof JSONObject)
                result = response.getJSONObject("result");
            if (result != null && result.has("client_reservation_penalty") && !result.isNull("client_reservation_penalty") && result.get("client_reservation_penalty") instanceof JSONArray)
                clientReservationPenalty = result.getJSONArray("client_reservation_penalty");
            if (clientReservationPenalty != null) {
                for (int i = 0; i < clientReservationPenalty.length(); i++) {
                    JSONObject penaltyObj = null;
                    if (!clientReservationPenalty.isNull(i) && clientReservationPenalty.get(i) instanceof JSONObject)
                        penaltyObj = clientReservationPenalty.getJSONObject(i);
                    if (penaltyObj != null)
                        totalDeposit += JsonHelper.getNumber(penaltyObj, "amount");
                }
            }

            // Each photo file is deleted by the last path segment of its entry, which
            // context.deleteFile looks up in the app files directory; the checklist file is
            // deleted too.
            for (String photoPath : checklist.photos) {
                String filename = photoPath.substring(photoPath.lastIndexOf("/") + 1);
                context.deleteFile(filename);
            }
            context.deleteFile(inputFileName);

            // The result pairs the submission id with the penalty total; the callback runs before
            // the stream is closed.
            callback.onResult(null, new Pair<>(submissionId, totalDeposit));
            inputStream.close();
        } catch (IOException | JSONException ex) {
            Log.e(ChecklistSession.class.getName(), "Unable to close stream: " + ex, ex);
        }
    }

    /**
     * Email result: true on success, false with the error otherwise.
     */
    private void onEmailResponse(ResultCallback<Boolean> callback, String error, JSONObject response) {
        if (error != null || response == null) {
            authError = response != null && JsonHelper.getBoolean(response, "auth_error", false);

            callback.onResult(error, false);
        } else {
            callback.onResult(null, true);
        }
    }

    /**
     * true exactly when no error came back; the reply body is not read.
     */
    private static void onContactResponse(ResultCallback<Boolean> callback, String error, JSONObject response) {
        callback.onResult(error, error == null);
    }

    /**
     * Handles the signed-document submission. On failure it puts each removed signature back into
     * its field in the same order, so the record again holds the images needed to sign it another
     * time. The Base64 document text is returned either way.
     */
    private void onSignedResponse(JSONArray fields, ArrayList signatures, ResultCallback<String> callback, String documentStr, String error, JSONObject response) {
        if (error != null) {
            try {
                authError = response != null && JsonHelper.getBoolean(response, "auth_error", false);

                for (int i = 0; i < fields.length(); i++) {
                    JSONObject field = fields.getJSONObject(i);
                    field.put("signature", signatures.get(i));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                error = ex.getLocalizedMessage();
            }
        }

        callback.onResult(error, documentStr);
    }

    /**
     * Builds and submits a signed PDF. Each page of the content is rasterised into a new PDF, and
     * the signature images, their labels and a vertical stamp are drawn on it. The result is
     * signed with the key-store key and certificate chain, and the document and record data go to
     * the server. Runs on the thread from signDocumentAsync.
     */
    private void signDocument(ResultCallback<String> callback, DocumentRecord documentRecord, byte[] content, Context context) {
        try {
            X509Certificate certificate = null;

            PrivateKey privKey = null;
            // The format inserts an empty string, so the alias is a fixed prefix, then
            // ".base_manager.", then the manager uid. decryptSignature, fetchCertificateStatus and
            // requestSignatures build the same alias, so all four address the same key entry.
            String signatureAlias  = String.format("net.melronex.carrentalchecklist%s.base_manager.%s", "", baseManagerUid);

            if (appSigning && baseManagerUid != null && !baseManagerUid.isEmpty()) {
                KeyStore keyStore = null;
                try {
                    keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    privKey = (PrivateKey) keyStore.getKey(signatureAlias, null);
                    certificate = (X509Certificate) keyStore.getCertificate(signatureAlias);
                } catch (Exception ex) {
                    Log.e(ChecklistSession.class.getName(), "Unable to access key store: " + ex.toString(), ex);

                    callback.onResult(ex.getLocalizedMessage(), null);
                    return;
                }
            }

            // certificate stays null, and nothing is drawn, when signing is off or the alias has
            // no entry.
            if (certificate == null) {
                callback.onResult("No certificate", null);
                return;
            }

            // Labels use UTC time in a compact ISO-like form.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss'Z'", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            // PdfRenderer needs a seekable file descriptor, so the content is written to a
            // temporary file first.
            File inputFile = File.createTempFile("sr-" + documentRecord.uid, ".pdf");
            FileOutputStream fileOutputStream = new FileOutputStream(inputFile);
            fileOutputStream.write(content);
            fileOutputStream.close();

            ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(inputFile, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(fileDescriptor);
            PdfDocument document = new PdfDocument();

            for (int pageIdx = 0; pageIdx < renderer.getPageCount(); pageIdx++) {
                PdfRenderer.Page page = renderer.openPage(pageIdx);
                // Each new page keeps the source page size, and the bitmap drawn on it is the
                // source page flattened to an image.
                PdfDocument.Page documentPage = document.startPage(new PdfDocument.PageInfo.Builder(page.getWidth(), page.getHeight(), pageIdx).create());
                Canvas canvas = documentPage.getCanvas();

                // the original page is rendered at four times its size and drawn scaled down
                Bitmap pageBitmap = Bitmap.createBitmap(page.getWidth() * 4, page.getHeight() * 4, Bitmap.Config.ARGB_8888);
                // The bitmap is filled white before rendering so transparent areas of the page
                // come out white.
                new Canvas(pageBitmap).drawColor(Color.WHITE);
                page.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                canvas.drawBitmap(pageBitmap, new Rect(0, 0, pageBitmap.getWidth(), pageBitmap.getHeight()), new Rect(0, 0, page.getWidth(), page.getHeight()), new Paint());
                page.close();

                // one scale for all signatures, so that each fits its field, at most 3x
                double scale = Float.MAX_VALUE;
                // Fields give x, y, width and height as fractions of the page size; the same
                // fields are drawn on every page.
                JSONArray fields = documentRecord.data.getJSONArray("fields");
                for (int i = 0; i < fields.length(); i++) {
                    JSONObject field = fields.getJSONObject(i);
                    byte[] signatureData = Base64.decode(field.getString("signature"), Base64.DEFAULT);
                    Bitmap signatureBitmap = BitmapFactory.decodeByteArray(signatureData, 0, signatureData.length);
                    double width = signatureBitmap.getWidth();
                    double height = signatureBitmap.getHeight();
                    // Here the bitmap is only needed for its size; it is decoded again for drawing
                    // below.
                    signatureBitmap.recycle();
                    // Example: a 300x100 signature in a field of width 0.3 and height 0.1 on a
                    // 600x800 page gives maxWidth 179 and maxHeight 74. Its ratio 3 beats 179/74 ≈
                    // 2.42, so width limits it and scale becomes 179/300 ≈ 0.597.
                    double maxWidth = field.getDouble("width") * canvas.getWidth() - 1.0;
                    // Five units at the bottom of each field are kept for the label line, and one
                    // more unit is margin.
                    double maxHeight = field.getDouble("height") * canvas.getHeight() - 5.0 - 1.0;
                    if (width / height > maxWidth / maxHeight)
                        scale = Math.min(Math.min(3.0, maxWidth / width), scale);
                    else
                        scale = Math.min(Math.min(3.0, maxHeight / height), scale);
                }

                Paint paint = new Paint();
                Paint bitmapPaint = new Paint();
                bitmapPaint.setColor(Color.BLACK);
                // Signature numbers in the labels start at 1 on each page and follow field order.
                int signatureIdx = 1;
                for (int i = 0; i < fields.length(); i++) {
                    JSONObject field = fields.getJSONObject(i);
                    byte[] signatureData = Base64.decode(field.getString("signature"), Base64.DEFAULT);
                    Bitmap signatureBitmap = BitmapFactory.decodeByteArray(signatureData, 0, signatureData.length);
                    double width = signatureBitmap.getWidth();
                    double height = signatureBitmap.getHeight();
                    double fieldWidth = field.getDouble("width") * canvas.getWidth();
                    double fieldHeight = field.getDouble("height") * canvas.getHeight() - 5.0;
                    double fieldX = field.getDouble("x") * canvas.getWidth();
                    double fieldY = field.getDouble("y") * canvas.getHeight();

                    paint.setStyle(Paint.Style.STROKE);
                    // A translucent dark-grey frame (alpha 0x4D, about 30% opacity) that encloses
                    // both the signature area and the label band.
                    paint.setColor(0x4D1A1A1A);
                    paint.setStrokeWidth(0.5f);
                    canvas.drawRect(new Rect((int) fieldX, (int) fieldY, (int) (fieldX + fieldWidth), (int) (fieldY + fieldHeight + 5.0)), paint);

                    double scaledWidth = width * scale;
                    double scaledHeight = height * scale;
                    // Centres the scaled signature in the field, shifted by the one-unit margin
                    // that the scale allowed for.
                    double left = fieldX + 1.0 + (fieldWidth - scaledWidth) / 2.0;
                    double top = fieldY + 1.0 + (fieldHeight - scaledHeight) / 2.0;
                    canvas.drawBitmap(signatureBitmap, new Rect(0, 0, signatureBitmap.getWidth(), signatureBitmap.getHeight()), new Rect((int) left, (int) top, (int) (left + scaledWidth), (int) (top + scaledHeight)), bitmapPaint);

                    Date signatureTime = WebClient.dateFormat.parse(field.getString("signature_time"));
                    // Label pattern: CRS/, the record uid, /X, the signature number, a dash, then
                    // the UTC time taken from signature_time.
                    String label = String.format(Locale.US, "CRS/%s/X%d-%s", documentRecord.uid, signatureIdx++, sdf.format(signatureTime));
                    paint.setTextSize(4.5f);
                    paint.setLetterSpacing(0.125f);
                    paint.setTypeface(Typeface.MONOSPACE);
                    paint.setAntiAlias(true);
                    paint.setStyle(Paint.Style.FILL);
                    // The label is centred under the field, inside the 5-unit band, 3.8 units
                    // below the signature area.
                    canvas.drawText(label, (float) (fieldX + fieldWidth / 2.0 - paint.measureText(label) / 2.0f), (float) (fieldY + fieldHeight + 3.8), paint);
                }

                Date now = new Date();
                // The stamp's date and time are the moment of signing, formatted for the Italian
                // locale.
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ITALIAN);
                DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.ITALIAN);
                // The stamp format with a phone number is chosen when the record has one.
                String stampFormat = context.getString(documentRecord.phone != null && !documentRecord.phone.isEmpty() ? R.string.signatureRequest_stampWPh : R.string.signatureRequest_stamp);
                // otp_hash, iv and salt are the values decryptSignature stores in data; trailing
                // '=' padding is removed from them, while pkey_hash_enc is kept whole. The phone
                // is the last argument.
                String stamp = String.format(Locale.US, stampFormat, dateFormat.format(now), timeFormat.format(now),
                        JsonHelper.optString(documentRecord.data, "otp_hash").trim().replace("=", ""),
                        JsonHelper.optString(documentRecord.data, "iv").trim().replace("=", ""),
                        JsonHelper.optString(documentRecord.data, "salt").trim().replace("=", ""),
                        JsonHelper.optString(documentRecord.data, "pkey_hash_enc").trim(),
                        documentRecord.phone);

                // vertical stamp along the page edge, drawn character by character
                canvas.save();
                // Rotating by −90° about a point 12 units from the bottom-left corner makes the
                // text run upward along the left edge, starting near the bottom.
                canvas.rotate(-90.0f, 12.0f, canvas.getHeight() - 12);
                paint.setTextSize(2.3f);
                paint.setLetterSpacing(0.0f);
                paint.setTypeface(Typeface.MONOSPACE);
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);
                String[] lines = stamp.split("\n");
                // The width of the stamp's first character sets the advance for every character:
                // character c is placed at c × (width + 0.25) + 12, regardless of the font's own
                // spacing.
                float charWidth = paint.measureText(stamp.substring(0, 1));
                float baseY = canvas.getHeight() - 12;
                for (int line = 0; line < lines.length; line++) {
                    for (int c = 0; c < lines[line].length(); c++) {
                        // Lines step by 2.3, the same as the text size; after the rotation each
                        // new line sits further from the page edge.
                        canvas.drawText(lines[line].substring(c, c + 1), c * (charWidth + 0.25f) + 12.0f, line * 2.3f + baseY, paint);
                    }
                }
                canvas.restore();

                document.finishPage(documentPage);
            }

            // The finished document is written to a second temp file and read back into memory;
            // both temp files are deleted.
            File signedFile = File.createTempFile("sr-" + documentRecord.uid + "_signed", ".pdf");
            FileOutputStream signedOutputStream = new FileOutputStream(signedFile);
            document.writeTo(signedOutputStream);
            signedOutputStream.close();
            document.close();
            renderer.close();
            inputFile.delete();

            FileInputStream signedInputStream = new FileInputStream(signedFile);
            byte[] pdfData = new byte[(int) signedFile.length()];
            signedInputStream.read(pdfData);
            signedInputStream.close();
            signedFile.delete();

            // Chain order: the device certificate first, then the certificates from the record's
            // certChain in their given order.
            ArrayList<Certificate> certificateChain = new ArrayList<>();
            certificateChain.add(certificate);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // Splitting on the begin marker leaves an empty first piece, which is skipped; each
            // other piece gets the marker back before parsing. For example, two concatenated PEM
            // blocks give "", block1 and block2.
            for (String pem : documentRecord.certChain.split("-----BEGIN CERTIFICATE-----\n")) {
                if (!pem.trim().isEmpty()) {
                    String certificateStr = "-----BEGIN CERTIFICATE-----\n" + pem;
                    certificateChain.add(factory.generateCertificate(new ByteArrayInputStream(certificateStr.getBytes(StandardCharsets.UTF_8))));
                }
            }

            byte[] signedDocument = new PdfSigner().signPdf(context, pdfData, baseManagerName, privKey, certificate, certificateChain);
            byte[] documentHash = MessageDigest.getInstance("SHA-256").digest(signedDocument);
            // doc_hash now holds the SHA-256 of the signed file, Base64 without the trailing
            // newline. It replaces the hash of the unsigned content that decryptSignature compared
            // against.
            documentRecord.data.put("doc_hash", Base64.encodeToString(documentHash, Base64.DEFAULT).trim());

            // signatures are left out of the request and put back if it fails
            ArrayList<String> signatures = new ArrayList<>();
            // getJSONArray returns the array held inside documentRecord.data, so removing
            // signature entries here changes the record's data itself.
            JSONArray fields = documentRecord.data.getJSONArray("fields");
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.getJSONObject(i);
                signatures.add(field.getString("signature"));
                field.remove("signature");
            }

            String documentStr = Base64.encodeToString(signedDocument, Base64.DEFAULT);
            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "signature_request_submit");
            params.put("udid", udid);
            params.put("password", password);
            params.put("uid", documentRecord.uid);
            params.put("data", documentRecord.toJson().toString());
            params.put("document", documentStr);
            // fields and signatures are captured so onSignedResponse can restore the images if the
            // request fails.
            WebClient.getInstance().requestJson(context, WebClient.HttpMethod.POST, "gateway.php", params, (e, o) -> onSignedResponse(fields, signatures, callback, documentStr, e, o));
        } catch (IOException | JSONException | ParseException | CertificateException | PdfSigner.PdfSignException | NoSuchAlgorithmException | OperatorCreationException | CMSException ex) {
            ex.printStackTrace();
            callback.onResult(ex.getLocalizedMessage(), null);
        }
    }

    /**
     * Sends one register request with the device model; onRegisterResponse repeats it on failure
     * with the count it receives.
     */
    private void registerDevice(Context context, ResultCallback<String> callback, ResultCallback<Boolean> registrationCallback, int count) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "register");
        params.put("model", Build.MODEL);
        params.put("udid", udid);
        WebClient.getInstance().requestJson(context, WebClient.HttpMethod.POST, "gateway.php", params, (e, o) -> onRegisterResponse(callback, context, registrationCallback, count, e, o));
    }

    /**
     * Polls register_check every two seconds, sleeping before each request, for up to 30 polls
     * (counts 0 to 29). At count 30 the callback gets dialog_deviceRegisterExpired and false.
     */
    private void checkRegistration(Context context, String uid, int count, ResultCallback<Boolean> registrationCallback) {
        if (count >= 30) {
            registrationCallback.onResult(context.getString(R.string.dialog_deviceRegisterExpired), false);
            return;
        }

        try {
            Thread.sleep(2000);

            HashMap<String, String> params = new HashMap<>();
            params.put("cmd", "register_check");
            params.put("udid", udid);
            params.put("uid", uid);
            WebClient.getInstance().requestJson(context, WebClient.HttpMethod.POST, "gateway.php", params, (e, o) -> onRegisterCheckResponse(registrationCallback, context, uid, count, e, o));
        } catch (InterruptedException ex) {
            // An interrupted sleep ends polling with the request error string and a null result.
            registrationCallback.onResult(context.getString(R.string.connector_requestError), null);
        }
    }

    /**
     * Uploads one chunk of at most 76800 bytes from the checklist file stream and hands the reply
     * to onChunkResponse. A null buffer means a new chunk is read from the stream; a non-null
     * buffer is a resend of the previous chunk with its length.
     */
    private void uploadChunk(Context context, InputStream inputStream, Checklist checklist, String inputFileName, String submissionId, long offset, long chunkSize, int tries, byte[] buffer, int length, ResultCallback<Double> progressCallback, ResultCallback<Pair<String, Double>> callback) {
        int sz = 76800;
        int done = 0;
        // done is 1 only when no more than a full chunk remains. sz is then cut to the remaining
        // byte count, so the read stops at the end of the file.
        if (offset + sz >= chunkSize) {
            sz = (int) (chunkSize - offset);
            done = 1;
        }

        if (buffer == null) {
            buffer = new byte[sz];

            try {
                // read may return fewer bytes than asked for; sz becomes the count actually read,
                // and offset later advances by that amount.
                sz = inputStream.read(buffer);
            } catch (IOException ex){
                // A failing read is retried after one second, with tries counting up to 4. After
                // that the stream is closed and the request error is reported.
                if (tries < 4) {
                    try {
                        Thread.sleep(1000);
                        uploadChunk(context, inputStream, checklist, inputFileName, submissionId, offset, chunkSize, tries + 1, null, 0, progressCallback, callback);
                    } catch (InterruptedException e) {
                        Log.e(ChecklistSession.class.getName(), "Unable to sleep: " + e.toString(), e);
                        uploadChunk(context, inputStream, checklist, inputFileName, submissionId, offset, chunkSize, tries + 1, null, 0, progressCallback, callback);
                    }

                    return;
                }

                try {
                    inputStream.close();
                } catch (IOException ex2) {
                    Log.e(ChecklistSession.class.getName(), "Unable to close stream: " + ex2, ex2);
                }

                Log.e(ChecklistSession.class.getName(), "Unable to submit checklist chunk "+sz+"@"+offset+"/"+chunkSize+": " + ex, ex);
                callback.onResult(context.getString(R.string.connector_requestError), null);
                return;
            }

        } else {
            sz = length;
        }

        // Effectively final copies for the lambda, because sz and buffer are reassigned above.
        final int size = sz;
        byte[] buffer2 = buffer;

        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "checklist_upload");
        params.put("udid", udid);
        params.put("submission_id", submissionId);
        params.put("token", sessionToken);
        params.put("data", Base64.encodeToString(buffer, 0, sz, Base64.NO_WRAP));
        // "1" marks the chunk that reaches the declared size as the final one.
        params.put("done", done != 0 ? "1" : "0");
        params.put("offset", String.valueOf(offset));
        // Each chunk sends no_email as 1; emailChecklist is the separate request that carries the
        // checklist_email command.
        params.put("no_email", "1");
        WebClient.getInstance().requestJson(context, WebClient.HttpMethod.POST, "gateway.php", params, (e, o) -> onChunkResponse(offset, size, chunkSize, progressCallback, context, inputStream, checklist, inputFileName, submissionId, callback, tries, buffer2, e, o));
    }

    /**
     * First call of a session. Takes the stored device id or creates one, resets authError and
     * sends the identifier with the auth command; onAuthResponse fills the user fields.
     */
    public void authenticate(Context context, String identifier, ResultCallback<Boolean> callback) {
        isCharterApp = context.getPackageName().compareTo("net.melronex.charterchecklist") == 0;

        SharedPreferences pref = context.getSharedPreferences("Model", Context.MODE_PRIVATE);
        authError = false;
        udid = pref.getString("UDID", null);
        // A random UUID is created once and saved under "UDID" in the "Model" preferences, so
        // later runs reuse the same device id.
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("UDID", udid);
            editor.apply();
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "auth");
        params.put("identifier", identifier);
        params.put("udid", udid);
        // The user id held by WebClient is cleared before authenticating; onAuthResponse sets it
        // again from the reply.
        WebClient.getInstance().setUuid(null);
        WebClient.getInstance().requestJson(context, WebClient.HttpMethod.POST, "gateway.php", params, (e, o) -> onAuthResponse(context, callback, e, o));
    }

    /**
     * Second auth step: the same command, with the password instead of the identifier; it relies
     * on the udid set by authenticate.
     */
    public void login(Context context, String password, ResultCallback<Boolean> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "auth");
        params.put("udid", udid);
        params.put("password", password);
        WebClient.getInstance().requestJson(context, WebClient.HttpMethod.POST, "gateway.php", params, (e, o) -> onLoginResponse(password, callback, context, e, o));
    }

    /**
     * Uses the password kept by login.
     */
    public void cancelSignatureRequest(Context context, String uid, ResultCallback<Boolean> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "signature_request_cancel");
        params.put("udid", udid);
        params.put("password", password);
        params.put("uid", uid);
        WebClient.getInstance().requestJson(context, WebClient.HttpMethod.POST, "gateway.php", params, (e, o) -> onCancelResponse(callback, e, o));
    }

    /**
     * Decrypts a signature request's document. An AES-128 key is derived from the OTP, with the
     * given password taking precedence, via PBKDF2-SHA256 over its SHA-256 hash and the record's
     * salt. The content is decrypted with the record's iv, and its SHA-256 must match
     * data.doc_hash. The callback gets the plaintext as Base64, or an error.
     */
    public void decryptSignature(Context context, DocumentRecord documentRecord, String password, ResultCallback<String> callback) {
        Certificate certificate = null;

        String signatureAlias  = String.format("net.melronex.carrentalchecklist%s.base_manager.%s", "", baseManagerUid);
        if (appSigning && baseManagerUid != null && !baseManagerUid.isEmpty()) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                PrivateKey privKey = (PrivateKey) keyStore.getKey(signatureAlias, null);
                certificate = (X509Certificate) keyStore.getCertificate(signatureAlias);
            } catch (Exception ex) {
                Log.e(ChecklistSession.class.getName(), "Unable to access key store: " + ex.toString(), ex);

                callback.onResult(ex.getLocalizedMessage(), null);
                return;
            }
        }

        if (certificate == null) {
            callback.onResult("No certificate", null);
            return;
        }

        byte[] data = documentRecord.content;
        byte[] iv = Base64.decode(documentRecord.extraFields.get("iv"), Base64.DEFAULT);
        byte[] salt = Base64.decode(documentRecord.extraFields.get("salt"), Base64.DEFAULT);
        // extraFields.otp holds Base64 of the RSA-decrypted OTP, so it is decoded back to text
        // here when no password is given.
        String otp = password != null && !password.isEmpty() ? password : new String(Base64.decode(documentRecord.extraFields.get("otp"), Base64.DEFAULT), StandardCharsets.UTF_8);

        try {
            byte[] otpBytes = otp.getBytes(StandardCharsets.UTF_8);
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = messageDigest.digest(otpBytes);
            char[] chars = new char[hashBytes.length];
            for (int i = 0; i < hashBytes.length; i++) {
                chars[i] = (char) hashBytes[i];
            }

            // Base64.DEFAULT ends the text with a newline. That newline is
            // trimmed before the value is stored.
            String passwordHash = Base64.encodeToString(hashBytes, Base64.DEFAULT);

            SHA256Digest digest = new SHA256Digest();
            PKCS5S2ParametersGenerator keyGenerator = new PKCS5S2ParametersGenerator(digest);
            // PBKDF2 with 128 iterations over the 32-byte hash and 128 bits of output gives a
            // 16-byte AES key.
            keyGenerator.init(hashBytes, salt, 128);
            byte[] derivedKey = ((KeyParameter) keyGenerator.generateDerivedParameters(128)).getKey();
            SecretKeySpec aesKey = new SecretKeySpec(derivedKey, "AES");
            String cryptoKey = Base64.encodeToString(derivedKey, Base64.DEFAULT);

            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aesCipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));
            data = aesCipher.doFinal(data);
            // digest resets the MessageDigest, so the same instance serves for each hash in this
            // method.
            String contentHash = Base64.encodeToString(messageDigest.digest(data), Base64.DEFAULT);

            // The certificate's public key is put in PEM form with all newlines removed, then
            // hashed. That hash, and its AES encryption with the same key and iv, become pkey_hash
            // and pkey_hash_enc.
            String keyStr = String.format("-----BEGIN PUBLIC KEY-----\n%s\n-----END PUBLIC KEY-----", Base64.encodeToString(certificate.getPublicKey().getEncoded(), Base64.DEFAULT).trim()).replaceAll("\n", "");
            byte[] keyData = messageDigest.digest(keyStr.getBytes());

            aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
            byte[] signedKeyData = aesCipher.doFinal(keyData);

            String error = null;
            if (signedKeyData == null || signedKeyData.length == 0) {
                error = context.getString(R.string.signatureRequest_decError);
                data = null;
            } else {
                documentRecord.data.put("pkey_hash", Base64.encodeToString(keyData, Base64.DEFAULT).trim());
                documentRecord.data.put("pkey_hash_enc", Base64.encodeToString(signedKeyData, Base64.DEFAULT).trim());

                // The Base64 SHA-256 of the decrypted content must equal doc_hash once both are
                // trimmed; a mismatch or a missing doc_hash clears data and reports
                // signatureRequest_decError.
                if (contentHash == null || !documentRecord.data.has("doc_hash") || documentRecord.data.isNull("doc_hash") || documentRecord.data.getString("doc_hash").trim().compareTo(contentHash.trim()) != 0) {
                    error = context.getString(R.string.signatureRequest_decError);
                    data = null;
                }
            }

            // Only a verified document records iv, otp_hash and salt in data; signDocument prints
            // them in its stamp.
            if (data != null) {
                documentRecord.data.put("iv", Base64.encodeToString(iv, Base64.DEFAULT).trim());
                documentRecord.data.put("otp_hash", passwordHash.trim());
                documentRecord.data.put("salt", Base64.encodeToString(salt, Base64.DEFAULT).trim());
            }
            String encContentStr = data == null ? null : Base64.encodeToString(data, Base64.DEFAULT);

            callback.onResult(error, encContentStr);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | JSONException ex) {
            ex.printStackTrace();
            callback.onResult(ex.getLocalizedMessage(), null);
        }
    }

    /**
     * When signing is on, reads the device key and certificate, and sends the certificate serial
     * number, if any, as "pk". onCertificateStatus then refreshes the bases and renews the
     * certificate as needed.
     */
    public void fetchCertificateStatus(Context context, ResultCallback<Boolean> callback) {
        PrivateKey privKey = null;
        X509Certificate certificate = null;

        KeyStore keyStore = null;
        String signatureAlias  = String.format("net.melronex.carrentalchecklist%s.base_manager.%s", "", baseManagerUid);

        if (appSigning && baseManagerUid != null && !baseManagerUid.isEmpty()) {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                privKey = (PrivateKey) keyStore.getKey(signatureAlias, null);
                certificate = (X509Certificate) keyStore.getCertificate(signatureAlias);
            } catch (Exception ex) {
                Log.e(ChecklistSession.class.getName(), "Unable to access key store: " + ex.toString(), ex);

                callback.onResult(ex.getLocalizedMessage(), false);
                return;
            }
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("udid", udid);
        if (certificate != null) {
            params.put("pk", certificate.getSerialNumber().toString());
        }
        // Copies so the lambda captures effectively final values.
        KeyStore finalKeyStore = keyStore;
        PrivateKey finalPrivKey = privKey;
        X509Certificate finalCertificate = certificate;
        WebClient.getInstance().requestJson(context, WebClient.HttpMethod.POST, "gateway.php", params, (e, o) -> onCertificateStatus(finalPrivKey, finalCertificate, callback, finalKeyStore, signatureAlias, context, e, o));
    }

    /**
     * Decodes an image scaled near a target width in two passes: the first reads only the size,
     * the second decodes with a power-of-two inSampleSize. A size of 0 means the display width.
     * Returns null when the size cannot be read or an IOException occurs.
     */
    public Bitmap loadScaledBitmap(Context context, Uri fileLoc, int size) {
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream boundsStream = context.getContentResolver().openInputStream(fileLoc);
            BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();
            if (options.outHeight <= 0 || options.outWidth <= 0) {
                Log.w(ChecklistSession.class.getName(), context.getString(R.string.connector_fileDownloadError, "No bitmap dimensions"));
                return null;
            }

            int imageSize = size;
            if (imageSize == 0) { // default to the display width
                WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Point pt = new Point();
                w.getDefaultDisplay();
                w.getDefaultDisplay().getSize(pt);
                imageSize = (int) pt.x;
            }

            int outWidth = options.outWidth;
            int outHeight = options.outHeight;

            // For portrait or square images the target is reduced by the width-to-height ratio, so
            // the height ends near the requested size. Example: 1000x2000 with size 82 gives a
            // target of 41.
            if (outWidth <= outHeight) {
                imageSize = (int) (outWidth / (float) outHeight * imageSize);
            }

            int factor = 1;
            // Halves until half the width no longer exceeds the target. For the 1000-wide example,
            // 500, 250, 125 and 62 are all above 41, so factor ends at 16 and the decode is about
            // 62x125.
            while (outWidth / 2 > imageSize) {
                outWidth /= 2;
                outHeight /= 2;
                factor *= 2;
            }

            options.inDither = false;
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = factor;
            options.inScaled = false;
            InputStream imageStream = context.getContentResolver().openInputStream(fileLoc);
            bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();
        } catch (IOException ex) {
            Log.w(ChecklistSession.class.getName(), "Unable to load image: " + ex);
        }

        return bitmap;
    }

    /**
     * Asks for the details of one signature request, sending the device certificate's serial
     * number as public_key. onSignatureRequestDetails decrypts the returned secrets with the
     * private key read here. Without a certificate it reports "No certificate".
     */
    public void requestSignatures(Context context, String uid, ResultCallback<ArrayList<DocumentRecord>> callback) {
        PrivateKey privKey = null;
        X509Certificate certificate = null;

        String signatureAlias  = String.format("net.melronex.carrentalchecklist%s.base_manager.%s", "", baseManagerUid);

        if (appSigning && baseManagerUid != null && !baseManagerUid.isEmpty()) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                privKey = (PrivateKey) keyStore.getKey(signatureAlias, null);
                certificate = (X509Certificate) keyStore.getCertificate(signatureAlias);
            } catch (Exception ex) {
                Log.e(ChecklistSession.class.getName(), "Unable to access key store: " + ex.toString(), ex);

                callback.onResult(ex.getLocalizedMessage(), null);
                return;
            }
        }

        if (certificate == null) {
            callback.onResult("No certificate", null);
            return;
        }

        String keyStr = String.format("-----BEGIN PUBLIC KEY-----\n%s\n-----END PUBLIC KEY-----", Base64.encodeToString(certificate.getPublicKey().getEncoded(), Base64.DEFAULT));

        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "signature_request");
        params.put("udid", udid);
        params.put("password", password);
        params.put("public_key", certificate.getSerialNumber().toString());
        params.put("uid", uid);
        params.put("os", "android");

        PrivateKey finalPrivKey = privKey;
        WebClient.getInstance().requestJson(context, WebClient.HttpMethod.POST, "gateway.php", params, (e, o) -> onSignatureRequestDetails(finalPrivKey, callback, context, e, o));
    }

    /**
     * Lists the pending signature requests, using the password kept by login.
     */
    public void fetchSignatureRequests(Context context, ResultCallback<ArrayList<DocumentRecord>> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "signature_requests");
        params.put("udid", udid);
        params.put("password", password);
        WebClient.getInstance().requestJson(context, WebClient.HttpMethod.POST, "gateway.php", params, (e, o) -> onSignatureRequestList(callback, context, e, o));
    }

    /**
     * Looks up the job for a licence plate; onOperationResponse turns the reply into a JobInfo.
     */
    public void fetchOperation(Context context, String licencePlate, ResultCallback<JobInfo> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "operation");
        params.put("udid", udid);
        params.put("license_plate", licencePlate);
        params.put("password", password);
        WebClient.getInstance().requestJson(context, WebClient.HttpMethod.POST, "gateway.php", params, (e, o) -> onOperationResponse(callback, context, e, o));
    }

    /**
     * Starts registration with attempt count 0; callback gets the device uid, and
     * registrationCallback gets the later confirmation.
     */
    public void startRegistration(Context context, ResultCallback<String> callback, ResultCallback<Boolean> registrationCallback) {
        registerDevice(context, callback, registrationCallback, 0);
    }

    /**
     * Opens a check-in for a vehicle. photo sets vehicle_present, the date is the current time in
     * WebClient.dateFormat, and the reply goes to onCheckinResponse with the password that is
     * stored if a checklist arrives.
     */
    public void checkin(Context context, String baseManagerPassword, String licencePlate, Checklist.CheckoutOperation ct, String checklistId, boolean photo, BaseLocation baseLocation, String clientReservationId, boolean overwrite, ResultCallback<Boolean> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "checkin");
        params.put("udid", udid);
        params.put("password", baseManagerPassword);
        params.put("license_plate", licencePlate);
        params.put("operation", ct.toString().toLowerCase());
        params.put("base_id", baseLocation.uid);
        params.put("date", WebClient.dateFormat.format(new Date()));
        params.put("overwrite", overwrite ? "1" : "0");
        params.put("vehicle_present", photo ? "1" : "0");
        if (clientReservationId != null)
            params.put("client_reservation_id", clientReservationId);
        WebClient.getInstance().requestJson(context, WebClient.HttpMethod.POST, "gateway.php", params, (e, o) -> onCheckinResponse(context, ct, checklistId, baseManagerPassword, callback, e, o));
    }

    /**
     * Opens a check-out. vehicle_present is always "1", and the contract number, name and email
     * are sent only for RENTAL and CRV operations.
     */
    public void checkout(Context context, String baseManagerPassword, String licencePlate, Checklist.CheckoutOperation ct, String checklistId, BaseLocation baseLocation, String contractNo, String contractName, String contractEmail, String clientReservationId, boolean overwrite, ResultCallback<Boolean> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "checkout");
        params.put("udid", udid);
        params.put("password", baseManagerPassword);
        params.put("license_plate", licencePlate);
        params.put("operation", ct.toString().toLowerCase());
        params.put("base_id", baseLocation.uid);
        params.put("date", WebClient.dateFormat.format(new Date()));
        params.put("overwrite", overwrite ? "1" : "0");
        params.put("vehicle_present", "1");
        if (clientReservationId != null)
            params.put("client_reservation_id", clientReservationId);
        if (ct == Checklist.CheckoutOperation.RENTAL || ct == Checklist.CheckoutOperation.CRV) {
            params.put("contract_no", contractNo);
            params.put("contract_name", contractName);
            params.put("contract_email", contractEmail);
        }
        WebClient.getInstance().requestJson(context, WebClient.HttpMethod.POST, "gateway.php", params, (e, o) -> onCheckoutResponse(context, ct, checklistId, baseManagerPassword, callback, e, o));
    }

    /**
     * Writes on a new thread, so callback runs on that thread, not the caller's.
     */
    public void writeChecklistAsync(Context context, Checklist checklist, ResultCallback<String> callback) {
        (new Thread(() -> writeChecklistFile(context, checklist, callback))).start();
    }

    /**
     * Starts the upload chain: progress 0, then write the file, open a submission and upload in
     * chunks. Progress and the final (submission id, penalty total) arrive through the two
     * callbacks.
     */
    public void uploadChecklist(Context context, Checklist checklist, ResultCallback<Double> progressCallback, ResultCallback<Pair<String, Double>> callback) {
        progressCallback.onResult(null, 0.0);

        writeChecklistAsync(context, checklist, (error, fileName) -> submitChecklist(context, checklist, progressCallback, callback, error, fileName));
    }

    public void emailChecklist(Context context, String submissionId, ResultCallback<Boolean> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "checklist_email");
        params.put("udid", udid);
        params.put("submission_id", submissionId);
        params.put("token", sessionToken);
        WebClient.getInstance().requestJson(context, WebClient.HttpMethod.POST, "gateway.php", params, (e, o) -> onEmailResponse(callback, e, o));
    }

    /**
     * Sends a contact request with app and device details. The app version is the versionName
     * followed by the versionCode in brackets, for example "2.1 (34)", and is null when the
     * package lookup fails.
     */
    public void sendContactRequest(Context context, ContactRequest contactRequest, ResultCallback<Boolean> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "contact_request");
        params.put("request", contactRequest.toJson().toString());

        String versionStr = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionStr = pInfo.versionName + " (" + pInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
        }

        params.put("app", context.getString(R.string.app_name));
        params.put("app_version", versionStr);
        params.put("device", Build.DEVICE);
        params.put("model", Build.MODEL);
        params.put("manufacturer", Build.MANUFACTURER);
        params.put("version", Build.VERSION.RELEASE);

        WebClient.getInstance().requestJson(context, WebClient.HttpMethod.POST, "gateway.php", params, (e, o) -> onContactResponse(callback, e, o));
    }

    /**
     * Runs signDocument on a new thread, so callback is invoked from that thread or from the later
     * reply handler, not from the caller's thread.
     */
    public void signDocumentAsync(Context context, DocumentRecord documentRecord, byte[] originalContent, ResultCallback<String> callback) {
        (new Thread(() -> signDocument(callback, documentRecord, originalContent, context))).start();
    }
}
