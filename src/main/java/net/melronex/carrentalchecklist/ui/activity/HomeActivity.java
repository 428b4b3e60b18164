/*
 * Drives two flows from one screen, each a chain of ChecklistSession calls whose callbacks are
 * posted to the UI thread with runOnUiThread before they touch views. A check-out or check-in
 * reads the plate, fetches the job for it, finds its base in the session's bases and creates the
 * checklist, then opens ChecklistActivity. Signing fetches the requests, lets the user pick one
 * and decrypts its document, asking for a one-time password if needed. It then loops between
 * signNextField and handleSignature, one SignatureActivity per field, before the signed document
 * is sent. progressBar is shown when each call starts, and hidden by showMessage or by the success
 * branch.
 */
package net.melronex.carrentalchecklist.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

import app.checklist.ChecklistSession;
import app.checklist.model.BaseLocation;
import app.checklist.model.DocumentRecord;
import app.checklist.model.JobInfo;
import app.net.WebClient;

import net.melronex.carrentalchecklist.R;

/**
 * Home screen after login. It loads the bases, takes the licence plate (typed, or picked in
 * VehiclesActivity) and starts a check-out or check-in. With app signing it also lists the
 * signature requests sent to this device, to sign or cancel them.
 */
public class HomeActivity extends BaseActivity {

    private EditText plateInput;
    private FrameLayout progressBar;
    private ActivityResultLauncher<Intent> vehicleLauncher;
    private ActivityResultLauncher<Intent> signatureLauncher;
    /**
     * The signature request being signed, its decrypted PDF and the index of the field to sign next.
     */
    private DocumentRecord documentRecord;
    private byte[] documentContent;
    private int fieldIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        initViews();

        plateInput = (EditText) findViewById(R.id.home_plate);
        progressBar = (FrameLayout) findViewById(R.id.home_progressBar);

        // Without plate insertion the plate only comes from the vehicle list.
        plateInput.setFocusable(ChecklistSession.getInstance().plateInsertion);
        // The signature requests button is shown only when the session allows app signing.
        findViewById(R.id.home_signatureRequests).setVisibility(ChecklistSession.getInstance().appSigning ? View.VISIBLE : View.GONE);

        // Both launchers are registered here, before the activity starts, as AndroidX requires.
        vehicleLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleVehicle);
        signatureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleSignature);

        // Loads the bases that Checklist.fromJson looks up and, with app signing, the device certificate.
        progressBar.setVisibility(View.VISIBLE);
        // The result is ignored; with no error, showMessage only hides the progress.
        ChecklistSession.getInstance().fetchCertificateStatus(this, (error, result) -> runOnUiThread(() -> showMessage(error)));
    }

    /**
     * Hides the progress and shows a message, if there is one.
     */
    private void showMessage(String message) {
        progressBar.setVisibility(View.GONE);
        // Callers pass a null message to stop the progress without a dialog.
        if (message != null)
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(message)
                    .setPositiveButton(R.string.label_ok, null)
                    .show();
    }

    private void handleVehicle(ActivityResult result) {
        // A cancelled vehicle list leaves the typed plate unchanged.
        if (result.getResultCode() == RESULT_OK && result.getData() != null)
            plateInput.setText(result.getData().getStringExtra("vehicle"));
    }

    public void onVehiclesClick(View v) {
        vehicleLauncher.launch(new Intent(this, VehiclesActivity.class));
    }

    public void onCheckOutClick(View v) {
        fetchOperation(false);
    }

    public void onCheckInClick(View v) {
        fetchOperation(true);
    }

    private void fetchOperation(boolean checkin) {
        hideKeyboard();
        // Trimming makes a plate of only spaces count as empty.
        String plate = plateInput.getText().toString().trim();
        if (plate.isEmpty()) {
            showMessage(getString(R.string.home_noPlate));
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        ChecklistSession.getInstance().fetchOperation(this, plate, (error, jobInfo) -> runOnUiThread(() -> onOperation(checkin, plate, error, jobInfo)));
    }

    private void onOperation(boolean checkin, String plate, String error, JobInfo jobInfo) {
        // With no error and no job, the progress just disappears and no message is shown.
        if (error != null || jobInfo == null) {
            showMessage(error);
            return;
        }
        // With the overwrite permission an existing checklist is overwritten, and the overwrite
        // entry's fields are used.
        boolean overwrite = jobInfo.overwrite != null && ChecklistSession.getInstance().checklistOverwrite;
        JobInfo job = overwrite ? jobInfo.overwrite : jobInfo;
        BaseLocation base = null;
        // The loop does not stop at a match, so with duplicate uids the last base wins; with no
        // match, base stays null and is passed on as null.
        for (BaseLocation baseLocation : ChecklistSession.getInstance().bases)
            if (baseLocation.uid.equals(job.baseId))
                base = baseLocation;

        if (checkin) {
            // Copied into an effectively final variable because base is reassigned in the loop,
            // and lambdas can capture only effectively final locals.
            BaseLocation checkinBase = base;
            // The progress is hidden while the dialog asks whether the vehicle is present; checkin
            // shows it again.
            progressBar.setVisibility(View.GONE);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.home_vehiclePresent)
                    .setPositiveButton(R.string.label_yes, (d, w) -> checkin(plate, job, checkinBase, overwrite, true))
                    .setNegativeButton(R.string.label_no, (d, w) -> checkin(plate, job, checkinBase, overwrite, false))
                    .show();
        } else
            ChecklistSession.getInstance().checkout(this, ChecklistSession.getInstance().password, plate, job.operation, job.uid, base, job.contractNo, job.clientName, job.clientEmail, job.uid, overwrite, this::postChecklistResult);
    }

    private void checkin(String plate, JobInfo job, BaseLocation base, boolean overwrite, boolean vehiclePresent) {
        progressBar.setVisibility(View.VISIBLE);
        // Yes in the dialog passes true as vehiclePresent, No passes false.
        ChecklistSession.getInstance().checkin(this, ChecklistSession.getInstance().password, plate, job.operation, job.uid, vehiclePresent, base, job.uid, overwrite, this::postChecklistResult);
    }

    private void postChecklistResult(String error, Boolean result) {
        // This method is handed straight to the session as a callback, so it posts its own UI
        // work.
        runOnUiThread(() -> {
            // A false or null result without an error only hides the progress.
            if (error != null || result == null || !result)
                showMessage(error);
            else {
                progressBar.setVisibility(View.GONE);
                // HomeActivity is not finished here.
                startActivity(new Intent(this, ChecklistActivity.class));
            }
        });
    }

    public void onSignatureRequestsClick(View v) {
        progressBar.setVisibility(View.VISIBLE);
        ChecklistSession.getInstance().fetchSignatureRequests(this, (error, records) -> runOnUiThread(() -> showSignatureRequests(error, records)));
    }

    private void showSignatureRequests(String error, ArrayList<DocumentRecord> records) {
        if (error != null || records == null) {
            showMessage(error);
            return;
        }
        progressBar.setVisibility(View.GONE);
        // labels and records share indices, so the tapped position picks the matching record. An
        // empty list gives a dialog with only the cancel button.
        String[] labels = new String[records.size()];
        for (int i = 0; i < records.size(); i++)
            labels[i] = getString(R.string.home_signatureRequest, records.get(i).refIdContract, records.get(i).clientName, records.get(i).vehiclePlate);
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setItems(labels, (d, which) -> showSignatureRequest(records.get(which), labels[which]))
                .setNegativeButton(R.string.label_cancel, null)
                .show();
    }

    private void showSignatureRequest(DocumentRecord record, String label) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(label)
                .setPositiveButton(R.string.home_sign, (d, w) -> requestSignatures(record))
                .setNeutralButton(R.string.home_cancelRequest, (d, w) -> cancelSignatureRequest(record))
                .setNegativeButton(R.string.label_cancel, null)
                .show();
    }

    private void cancelSignatureRequest(DocumentRecord record) {
        progressBar.setVisibility(View.VISIBLE);
        // The cancel result is not read; with no error, the confirmation text is shown.
        ChecklistSession.getInstance().cancelSignatureRequest(this, record.uid, (error, result) -> runOnUiThread(() -> showMessage(error != null ? error : getString(R.string.home_requestCancelled))));
    }

    private void requestSignatures(DocumentRecord record) {
        progressBar.setVisibility(View.VISIBLE);
        ChecklistSession.getInstance().requestSignatures(this, record.uid, (error, records) -> runOnUiThread(() -> onSignatureRequest(error, records)));
    }

    private void onSignatureRequest(String error, ArrayList<DocumentRecord> records) {
        // Only the first returned record is used; an empty list with no error falls back to the
        // generic request error.
        if (error != null || records == null || records.isEmpty()) {
            showMessage(error != null ? error : getString(R.string.connector_requestError));
            return;
        }
        // Stored before the password dialog because decryptSignature and the field loop read
        // documentRecord rather than a parameter.
        documentRecord = records.get(0);
        // A request without a one-time password needs the one the client was given.
        if (documentRecord.extraFields.get("otp") == null) {
            progressBar.setVisibility(View.GONE);
            EditText otpInput = new EditText(this);
            // Cancelling this dialog ends the flow, with the progress already hidden.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.home_otp)
                    .setView(otpInput)
                    .setPositiveButton(R.string.label_ok, (d, w) -> decryptSignature(otpInput.getText().toString()))
                    .setNegativeButton(R.string.label_cancel, null)
                    .show();
        } else
            decryptSignature(null);
    }

    private void decryptSignature(String otp) {
        ChecklistSession.getInstance().decryptSignature(this, documentRecord, otp, (error, content) -> runOnUiThread(() -> {
            if (error != null || content == null)
                showMessage(error);
            else {
                // The decrypted content arrives Base64 encoded and is kept as bytes for
                // signDocumentAsync.
                documentContent = Base64.decode(content, Base64.DEFAULT);
                // Reset so that each new document starts from its first field, even after an
                // earlier one.
                fieldIndex = 0;
                signNextField();
            }
        }));
    }

    /**
     * Asks for the signature of the next field, and signs and submits the document after the last.
     */
    private void signNextField() {
        progressBar.setVisibility(View.GONE);
        // Example with two fields: indices 0 and 1 each open SignatureActivity, and index 2
        // reaches the else branch and submits.
        if (fieldIndex < documentRecord.data.optJSONArray("fields").length())
            signatureLauncher.launch(new Intent(this, SignatureActivity.class));
        else {
            progressBar.setVisibility(View.VISIBLE);
            // documentRecord now carries the signatures that handleSignature wrote into its
            // fields.
            ChecklistSession.getInstance().signDocumentAsync(this, documentRecord, documentContent, (error, document) -> runOnUiThread(() -> {
                if (error != null)
                    showMessage(error);
                else {
                    progressBar.setVisibility(View.GONE);
                    startActivity(new Intent(this, ConfirmationActivity.class).putExtra("signature_confirm", true));
                }
            }));
        }
    }

    private void handleSignature(ActivityResult result) {
        // A cancelled signature screen returns without advancing, so no further field is asked for
        // until signing is started again.
        if (result.getResultCode() != RESULT_OK || result.getData() == null)
            return;
        try {
            // The post-increment fills the current field and moves the index on before the next
            // signNextField check.
            JSONObject field = documentRecord.data.getJSONArray("fields").getJSONObject(fieldIndex++);
            // NO_WRAP keeps the Base64 text on one line inside the JSON.
            field.put("signature", Base64.encodeToString(result.getData().getByteArrayExtra("data"), Base64.NO_WRAP));
            // Each field gets its own time, taken when its signature comes back.
            field.put("signature_time", WebClient.dateFormat.format(new Date()));
        } catch (JSONException ex) {
            showMessage(ex.getLocalizedMessage());
            return;
        }
        signNextField();
    }
}
