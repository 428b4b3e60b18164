/*
 * Tests the screens that follow a filled checklist: PIN check, signatures form, upload,
 * confirmation, terms and text. Each test calls open first, which logs in with identifier 1234,
 * fetches the certificate status and the plate's job, then runs check-in or check-out and returns
 * the checklist left on the session; the activities built afterwards read that checklist, so
 * changes a test makes to it show on screen. The static helpers drive shadows: started names the
 * next started activity, dialog waits for a dialog with a given message, sign and draw produce a
 * signature through SignatureActivity. Upload results are read back from the gateway's stored
 * submissions.
 */
package net.melronex.carrentalchecklist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.checklist.ChecklistSession;
import app.checklist.model.BaseLocation;
import app.checklist.model.Category;
import app.checklist.model.Checklist;
import app.checklist.model.DamageReport;
import app.checklist.model.JobInfo;
import app.checklist.model.PriceLine;
import gateway.GatewayServer;
import net.melronex.carrentalchecklist.ui.activity.AuthActivity;
import net.melronex.carrentalchecklist.ui.activity.ConfirmationActivity;
import net.melronex.carrentalchecklist.ui.activity.DamageReportActivity;
import net.melronex.carrentalchecklist.ui.activity.HomeActivity;
import net.melronex.carrentalchecklist.ui.activity.IntroAuthActivity;
import net.melronex.carrentalchecklist.ui.activity.SignatureActivity;
import net.melronex.carrentalchecklist.ui.activity.SignaturesActivity;
import net.melronex.carrentalchecklist.ui.activity.TermsActivity;
import net.melronex.carrentalchecklist.ui.activity.TextActivity;

/** The steps after the checklist: PIN, signatures, upload, confirmation, terms and text screens. */
@RunWith(RobolectricTestRunner.class)
public class SubmissionTest {

    /**
     * Application context shared by all tests for login, strings and files.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Logs a base manager of identifier 1234 in and opens the plate's job as HomeActivity does. */
    static Checklist open(Context context, String password, String plate, boolean checkin) throws Exception {
        // Called for its effect only; the returned gateway is not needed here.
        TestSupport.gateway();
        ChecklistSession session = TestSupport.login(context, "1234", "test-udid-1", password);
        AtomicReference<String> result = new AtomicReference<>();
        AtomicReference<JobInfo> job = new AtomicReference<>();
        // Callback errors are stored as strings, so a null error becomes "null" and still ends the
        // wait.
        session.fetchCertificateStatus(context, (error, ok) -> result.set("" + error));
        TestSupport.waitFor(() -> result.get() != null);
        session.fetchOperation(context, plate, (error, info) -> job.set(info));
        TestSupport.waitFor(() -> job.get() != null);
        JobInfo j = job.get();
        // The job's base must be among the session's bases; get() throws otherwise.
        BaseLocation base = session.bases.stream().filter(b -> b.uid.equals(j.baseId)).findFirst().get();
        // Reset so the wait below ends on the checkin or checkout callback, not on the earlier
        // one.
        result.set(null);
        if (checkin)
            session.checkin(context, password, plate, j.operation, j.uid, true, base, j.uid, false, (error, ok) -> result.set("" + error));
        else
            session.checkout(context, password, plate, j.operation, j.uid, base, j.contractNo, j.clientName, j.clientEmail, j.uid, false, (error, ok) -> result.set("" + error));
        TestSupport.waitFor(() -> result.get() != null);
        // "null" means the callback received no error.
        assertEquals("null", result.get());
        return session.checklist;
    }

    static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The short class name ".ui.activity.SignaturesActivity" becomes "SignaturesActivity";
        // null when nothing was started.
        return intent == null ? null : intent.getComponent().getShortClassName().replace(".ui.activity.", "");
    }

    static AlertDialog dialog(String message) throws InterruptedException {
        // The "" + concatenation keeps a null message comparable; the wait ends only when the
        // latest dialog shows this exact text.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message.equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work the click posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both the current uptime, so each event stands alone.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Signs through SignatureActivity for the clicked signature area and hands its result back. */
    static void sign(Activity activity, int holder) {
        // Clicking the holder makes the activity start SignatureActivity, taken on the next line.
        activity.findViewById(holder).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
        draw(signature);
        signature.findViewById(R.id.signature_submit).performClick();
        shadowOf(activity).receiveResult(intent, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
    }

    static void draw(SignatureActivity signature) {
        // Work pending on the main looper runs before the touches arrive.
        shadowOf(Looper.getMainLooper()).idle();
        View canvas = signature.findViewById(R.id.signature_paintingCanvas);
        // The stroke goes from (20, 20) through (60, 40) to (100, 30).
        touch(canvas, MotionEvent.ACTION_DOWN, 20, 20);
        touch(canvas, MotionEvent.ACTION_MOVE, 60, 40);
        touch(canvas, MotionEvent.ACTION_UP, 100, 30);
    }

    private static String shown(Activity activity) {
        StringBuilder parts = new StringBuilder();
        for (int id : new int[]{R.id.signatures_terms, R.id.signatures_ticksHolder, R.id.signatures_tick5, R.id.signatures_notesHolder,
                R.id.signatures_baseManagerHolder, R.id.signatures_clientHolder, R.id.signatures_driverHolder})
            if (activity.findViewById(id).isShown())
                parts.append(activity.getResources().getResourceEntryName(id).substring(11)).append(' ');
        return parts.toString().trim();
    }

    private static void answer(Activity activity, boolean... yes) {
        int[][] ticks = {{R.id.signatures_tick1_yes, R.id.signatures_tick1_no}, {R.id.signatures_tick2_yes, R.id.signatures_tick2_no},
                {R.id.signatures_tick3_yes, R.id.signatures_tick3_no}, {R.id.signatures_tick4_yes, R.id.signatures_tick4_no}, {R.id.signatures_tick5_yes, R.id.signatures_tick5_no}};
        // yes[i] presses the yes button, otherwise no, for tick i + 1; ticks past the given
        // answers stay untouched.
        for (int i = 0; i < yes.length; i++)
            activity.findViewById(ticks[i][yes[i] ? 0 : 1]).performClick();
    }

    @Test
    public void authRejectsAWrongPinAndOpensSignaturesWithTheRightOne() throws Exception {
        open(context, "1111", "AB123CD", false);
        AuthActivity auth = Robolectric.setupActivity(AuthActivity.class);
        ((EditText) auth.findViewById(R.id.auth_password)).setText("1112");
        // The wrong PIN must bring the invalid-password dialog and start nothing.
        auth.findViewById(R.id.auth_next).performClick();
        dialog(context.getString(R.string.dialog_invalidPassword));
        assertNull(started(auth));
        ((EditText) auth.findViewById(R.id.auth_password)).setText("1111");
        auth.findViewById(R.id.auth_next).performClick();
        // The matching PIN opens the signatures form.
        assertEquals("SignaturesActivity", started(auth));
    }

    @Test
    public void signaturesShowWhatEachCaseAsks() throws Exception {
        open(context, "1111", "AB123CD", false);
        SignaturesActivity rental = Robolectric.setupActivity(SignaturesActivity.class);
        // AB123CD opened for check-out asks for terms, notes and the client signature.
        assertEquals("terms notesHolder clientHolder", shown(rental));
        assertTrue(((TextView) rental.findViewById(R.id.signatures_terms)).getText().toString().startsWith("Terms: the client"));
        open(context, "1111", "EF456GH", true);
        // EF456GH opened for check-in adds the ticks and tick five.
        assertEquals("ticksHolder tick5 notesHolder clientHolder", shown(Robolectric.setupActivity(SignaturesActivity.class)));
        Checklist transfer = open(context, "1111", "IJ789KL", false);
        SignaturesActivity other = Robolectric.setupActivity(SignaturesActivity.class);
        // IJ789KL's check-out asks only for the base manager's signature.
        assertEquals("baseManagerHolder", shown(other));
        sign(other, R.id.signatures_baseManagerHolder);
        // Signing stores the image bytes on the checklist and shows them in the form.
        assertTrue(transfer.signatureBaseManager.length > 0 && ((ImageView) other.findViewById(R.id.signatures_baseManager)).getDrawable() != null);
    }

    @Test
    public void signatureReturnsTheDrawingAsPngAndCancelsWhenEmpty() throws Exception {
        open(context, "1111", "AB123CD", false);
        SignatureActivity empty = Robolectric.setupActivity(SignatureActivity.class);
        // Submitting with nothing drawn cancels and finishes.
        empty.findViewById(R.id.signature_submit).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
        assertTrue(empty.isFinishing());

        SignatureActivity cleared = Robolectric.setupActivity(SignatureActivity.class);
        draw(cleared);
        ((ViewGroup) cleared.findViewById(R.id.signature_paintingCanvas)).getChildAt(0).performClick();
        cleared.findViewById(R.id.signature_submit).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cleared).getResultCode());

        SignatureActivity drawn = Robolectric.setupActivity(SignatureActivity.class);
        draw(drawn);
        drawn.findViewById(R.id.signature_submit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(drawn).getResultCode());
        byte[] png = shadowOf(drawn).getResultIntent().getByteArrayExtra("data");
        // The result bytes start with the PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertEquals(91, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    @Test
    public void signaturesRequireTicksPrivacyAndNotesThenTickFiveOpensTheDamageReport() throws Exception {
        Checklist checklist = open(context, "1111", "EF456GH", true);
        SignaturesActivity activity = Robolectric.setupActivity(SignaturesActivity.class);
        // With nothing filled in, submit only shows the fill-form dialog.
        activity.findViewById(R.id.signatures_submit).performClick();
        dialog(context.getString(R.string.signatures_fillForm)).dismiss();
        sign(activity, R.id.signatures_clientHolder);
        activity.findViewById(R.id.signatures_clientPrivacyTranslation).performClick();
        answer(activity, true, false, true, false);
        // Four ticks answered with tick five still open are not enough.
        activity.findViewById(R.id.signatures_submit).performClick();
        dialog(context.getString(R.string.signatures_fillForm)).dismiss();
        activity.findViewById(R.id.signatures_tick5_yes).performClick();
        activity.findViewById(R.id.signatures_submit).performClick();
        // Tick five answered yes makes notes required before going on.
        dialog(context.getString(R.string.signatures_fillNotes));
        assertNull(started(activity));
        ((EditText) activity.findViewById(R.id.signatures_notes)).setText("Door scratched");
        activity.findViewById(R.id.signatures_submit).performClick();
        // Once notes are filled, a yes on tick five leads to the damage report instead of
        // submission.
        assertEquals("DamageReportActivity", started(activity));
        // declarations keeps the five answers in tick order.
        assertEquals(Arrays.asList(true, false, true, false, true), checklist.declarations);
        assertEquals("Door scratched", checklist.notes);
    }

    @Test
    public void submitUploadsInChunksEmailsShowsPenaltiesAndConfirms() throws Exception {
        GatewayServer gateway = TestSupport.gateway();
        Checklist checklist = open(context, "2222", "EF456GH", true);
        // A changed item value must reach the stored checklist unchanged.
        checklist.categories.get(1).groups.get(0).items.get(1).value = 15500;
        byte[] photo = new byte[90000];
        // Seed 1 makes the 90000 photo bytes the same on every run.
        new Random(1).nextBytes(photo);
        File file = new File(context.getFilesDir(), "photo-test.jpg");
        Files.write(file.toPath(), photo);
        checklist.photos.add(Uri.fromFile(file).toString());
        checklist.damageReport = new DamageReport();
        checklist.damageReport.positions.add(new PriceLine());
        checklist.damageReport.positions.get(0).price = 150;
        // Price 150 less discount 20 gives the 130.0 the penalties dialog shows.
        checklist.damageReport.discount = 20;

        SignaturesActivity activity = Robolectric.setupActivity(SignaturesActivity.class);
        sign(activity, R.id.signatures_clientHolder);
        activity.findViewById(R.id.signatures_clientPrivacy).performClick();
        // All five ticks answered no, so submit goes on to the penalties dialog rather than the
        // damage report.
        answer(activity, false, false, false, false, false);
        activity.findViewById(R.id.signatures_submit).performClick();
        click(dialog(context.getString(R.string.dialog_penalties, 130.0)), DialogInterface.BUTTON_POSITIVE);
        Intent confirmation = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());

        GatewayServer.Submission submission = gateway.latestSubmission("EF456GH");
        assertEquals("checkin", submission.mode);
        // More than 76800 bytes means the upload crossed a chunk boundary.
        assertTrue(submission.upload.length > 76800);
        JSONObject stored = submission.checklist;
        assertEquals(15500, stored.getJSONArray("categories").getJSONObject(1).getJSONArray("groups").getJSONObject(0).getJSONArray("items").getJSONObject(1).getInt("value"));
        assertEquals("M1", stored.getJSONObject("damage_sheet_items").getJSONArray("front").getJSONObject(0).getString("uid"));
        // The job already had one photo; the one added here is the second.
        assertEquals(2, submission.photos.size());
        assertArrayEquals(photo, submission.photos.get(1));
        // After the upload neither the photo file nor checklist.json remains.
        assertFalse(file.exists() || context.getFileStreamPath("checklist.json").exists());
        assertArrayEquals(checklist.signature, android.util.Base64.decode(stored.getString("signature"), 0));
        JSONObject mail = gateway.mails().get(gateway.mails().size() - 1);
        // The last mail carries the submission id and goes to the client's address.
        assertEquals(submission.id + " paolo.conti@example.com", mail.getString("submission_id") + " " + mail.getString("to"));

        ConfirmationActivity done = Robolectric.buildActivity(ConfirmationActivity.class, confirmation).setup().get();
        assertEquals(context.getString(R.string.confirmation_checkinTitle), ((TextView) done.findViewById(R.id.confirmation_title)).getText().toString());
        assertEquals(context.getString(R.string.confirmation_checkinBye), ((TextView) done.findViewById(R.id.confirmation_bye)).getText().toString());
        done.findViewById(R.id.confirmation_close).performClick();
        Intent home = shadowOf(done).getNextStartedActivity();
        assertEquals(IntroAuthActivity.class.getName(), home.getComponent().getClassName());
        // The close button starts IntroAuthActivity with CLEAR_TASK, dropping the screens behind
        // it.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** Uploads the checklist as SignaturesActivity does, and gives the gateway's new latest submission. */
    private GatewayServer.Submission upload(GatewayServer gateway, Checklist checklist) throws Exception {
        // The earlier latest submission is kept so a new stored object can be told apart by
        // identity.
        GatewayServer.Submission before = gateway.latestSubmission("AB123CD");
        AtomicReference<String> result = new AtomicReference<>();
        // The progress callback is ignored; only the final one sets the result.
        ChecklistSession.getInstance().uploadChecklist(context, checklist, (error, progress) -> {}, (error, done) -> result.set("" + error));
        TestSupport.waitFor(() -> result.get() != null);
        assertEquals("null", result.get());
        assertTrue("stored", before != gateway.latestSubmission("AB123CD"));
        return gateway.latestSubmission("AB123CD");
    }

    /** A file of exactly one chunk still ends the upload; empty categories and groups and a CRV operation go along. */
    @Test
    public void aFileOfWholeChunksIsStoredWithEmptyCategoriesAndItsOperation() throws Exception {
        GatewayServer gateway = TestSupport.gateway();
        Checklist checklist = open(context, "1111", "AB123CD", false);
        // A category with no groups, and one whose group has no items, must both upload.
        checklist.categories.add(Category.fromJson(new JSONObject("{\"uid\": \"C8\"}"), false));
        checklist.categories.add(Category.fromJson(new JSONObject("{\"uid\": \"C9\", \"groups\": [{\"uid\": \"G9\"}]}"), false));
        checklist.checkoutOperation = Checklist.CheckoutOperation.CRV;
        // Empty notes first, so the first upload measures the size without them.
        checklist.notes = "";
        // Pads the notes so the second upload is exactly 76800 bytes: if the first came to 70000,
        // 6800 x characters are added.
        checklist.notes = "x".repeat(76800 - upload(gateway, checklist).upload.length);
        GatewayServer.Submission submission = upload(gateway, checklist);
        // The size lands exactly on one chunk, and the upload must still end and be stored.
        assertEquals(76800, submission.upload.length);
        assertEquals(Checklist.CheckoutOperation.CRV, Checklist.parseCheckoutOperation(submission.checklist.getString("checkout_operation")));
    }

    @Test
    public void anUploadErrorOffersRetryOrDiscard() throws Exception {
        GatewayServer gateway = TestSupport.gateway();
        open(context, "1111", "AB123CD", false);
        GatewayServer.Submission before = gateway.latestSubmission("AB123CD");
        // An invalid session token makes every upload attempt fail.
        ChecklistSession.getInstance().sessionToken = "expired";
        SignaturesActivity activity = Robolectric.setupActivity(SignaturesActivity.class);
        sign(activity, R.id.signatures_clientHolder);
        activity.findViewById(R.id.signatures_clientPrivacy).performClick();
        activity.findViewById(R.id.signatures_submit).performClick();
        AlertDialog error = dialog(context.getString(R.string.dialog_submissionError));
        assertEquals(context.getString(R.string.label_retry), error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(error, DialogInterface.BUTTON_POSITIVE);
        // Retry dismisses the error dialog and waits for another submit.
        assertFalse(error.isShowing());
        activity.findViewById(R.id.signatures_submit).performClick();
        AlertDialog again = dialog(context.getString(R.string.dialog_submissionError));
        // The second failure raises a new dialog.
        assertTrue(again != error);
        // The negative button discards, after a confirmation dialog.
        click(again, DialogInterface.BUTTON_NEGATIVE);
        click(dialog(context.getString(R.string.dialog_discardConfirm)), DialogInterface.BUTTON_POSITIVE);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // A discarded upload stores no submission.
        assertTrue(before == gateway.latestSubmission("AB123CD"));
    }

    @Test
    public void confirmationShowsTheCheckOutTexts() throws Exception {
        open(context, "1111", "AB123CD", false);
        ConfirmationActivity checkout = Robolectric.setupActivity(ConfirmationActivity.class);
        // A check-out job shows the check-out title and farewell.
        assertEquals(context.getString(R.string.confirmation_checkoutTitle), ((TextView) checkout.findViewById(R.id.confirmation_title)).getText().toString());
        assertEquals(context.getString(R.string.confirmation_checkoutBye), ((TextView) checkout.findViewById(R.id.confirmation_bye)).getText().toString());
    }

    @Test
    public void termsShowTermsTranslationAndPricedItemsThenGoOn() throws Exception {
        Checklist checklist = open(context, "1111", "AB123CD", false);
        TermsActivity terms = Robolectric.setupActivity(TermsActivity.class);
        assertEquals("Terms: the client returns the vehicle as received.", ((TextView) terms.findViewById(R.id.terms)).getText().toString());
        assertTrue(((TextView) terms.findViewById(R.id.terms_translation)).getText().toString().startsWith("Bedingungen:"));
        ViewGroup items = terms.findViewById(R.id.terms_itemsHolder);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < items.getChildCount(); i++)
            for (int id : new int[]{R.id.terms_itemCategory, R.id.terms_itemCategoryTranslation, R.id.terms_itemGroup, R.id.terms_item, R.id.terms_price})
                if (items.getChildAt(i).findViewById(id).getVisibility() == View.VISIBLE)
                    rows.append(((TextView) items.getChildAt(i).findViewById(id)).getText()).append(id == R.id.terms_price ? "\n" : "|");
        assertEquals("Exterior|Außen|Tyres|Spare wheel|€ 150.00\nBody|Hubcaps|€ 25.00\nInterior|Innen|Fuel and mileage|Fuel level (eighths)|€ 10.00\n"
                + "Equipment|Warning triangle|€ 30.00\n", rows.toString());
        terms.findViewById(R.id.terms_next).performClick();
        // With requestPinToClose set, terms lead to the PIN screen.
        assertEquals("AuthActivity", started(terms));
        checklist.requestPinToClose = false;
        terms.findViewById(R.id.terms_next).performClick();
        // Once it is cleared, terms go straight to the signatures form.
        assertEquals("SignaturesActivity", started(terms));
    }

    @Test
    public void textShowsItsExtrasAndClosesWithoutThem() throws Exception {
        open(context, "1111", "AB123CD", false);
        Intent intent = new Intent(context, TextActivity.class).putExtra("title", "Privacy").putExtra("text", "<b>First</b>\nSecond");
        TextActivity text = Robolectric.buildActivity(TextActivity.class, intent).setup().get();
        assertEquals("Privacy", ((TextView) text.findViewById(R.id.title)).getText().toString());
        // The HTML tags are rendered away and the newline stays.
        assertEquals("First\nSecond", ((TextView) text.findViewById(R.id.text)).getText().toString());
        text.findViewById(R.id.text_back).performClick();
        assertTrue(text.isFinishing());
        // An intent without the text extra makes TextActivity finish at once.
        assertTrue(Robolectric.buildActivity(TextActivity.class, new Intent(context, TextActivity.class).putExtra("title", "x")).setup().get().isFinishing());
    }
}
