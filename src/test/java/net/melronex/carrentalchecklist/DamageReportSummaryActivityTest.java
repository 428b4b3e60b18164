/*
 * Drives the damage report summary screen under Robolectric against the local gateway. setUp logs
 * in, checks a vehicle in, then sets item values and damage intensities on the session's
 * checklist. openSummary steps DamageReportActivity forward and starts the summary from the intent
 * it recorded. The tests read the position rows and the total, type a discount, pick the
 * other-damages choice, attach a signature through the SignatureActivity result and submit, then
 * read back the JSON the gateway stored for the plate. setUp must run before openSummary, because
 * the summary is built from the checklist that setUp changes.
 */
package net.melronex.carrentalchecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import app.checklist.ChecklistSession;
import app.checklist.model.Category;
import app.checklist.model.Checklist;
import app.checklist.model.DamageItem;
import app.checklist.model.Group;
import app.checklist.model.Item;
import gateway.GatewayServer;
import net.melronex.carrentalchecklist.ui.activity.ConfirmationActivity;
import net.melronex.carrentalchecklist.ui.activity.DamageReportActivity;
import net.melronex.carrentalchecklist.ui.activity.DamageReportSummaryActivity;
import net.melronex.carrentalchecklist.ui.activity.SignatureActivity;
import net.melronex.carrentalchecklist.ui.activity.TextActivity;

/** DamageReportSummaryActivity (issue 5): rows, total, terms, signature and submission of the damage report. */
@RunWith(RobolectricTestRunner.class)
public class DamageReportSummaryActivityTest {

    /**
     * Kept so the submitted damage report can be read back through latestSubmission after the
     * summary is sent.
     */
    private GatewayServer gateway;
    /**
     * The session's checklist after check-in. Tests change item intensities on it before opening
     * the summary, and read damageReport and the terms from it.
     */
    private Checklist checklist;

    /**
     * Checks EF456GH in (its check-out had every item), leaves the spare wheel (150.00) out,
     * two of four hubcaps (2 x 25.00) and marks the front bumper with a light scratch (80.00).
     */
    @Before
    public void setUp() throws Exception {
        gateway = TestSupport.gateway();
        ChecklistSession session = TestSupport.login(RuntimeEnvironment.getApplication(), "1234", "test-udid-1", "1111");
        // Shared by both asynchronous calls. Each callback stores String.valueOf(error), so a
        // successful call leaves the string "null" rather than a Java null, and waitFor can poll
        // for any non-null value.
        AtomicReference<String> result = new AtomicReference<>();
        session.fetchCertificateStatus(RuntimeEnvironment.getApplication(), (error, ok) -> result.set(String.valueOf(error)));
        TestSupport.waitFor(() -> result.get() != null);
        // Cleared so the next waitFor waits for the check-in callback instead of returning at once
        // on the certificate status result.
        result.set(null);
        session.checkin(RuntimeEnvironment.getApplication(), "1111", "EF456GH", Checklist.CheckoutOperation.CHECKIN, "5002", true,
                session.bases.get(0), "5002", false, (error, ok) -> result.set(String.valueOf(error)));
        TestSupport.waitFor(() -> result.get() != null);
        // Check-in must report no error, which shows up here as the stringified null.
        assertEquals("null", result.get());
        checklist = session.checklist;
        for (Category category : checklist.categories)
            for (Group group : category.groups)
                for (Item item : group.items)
                    item.value = item.uid.equals("101") ? 0 : item.uid.equals("103") ? 2 : item.checkoutValue;
        // The first item of the second damage class gets a light scratch, which becomes the priced
        // Front bumper row.
        checklist.damageReportClasses.get(1).items.get(0).intensity = DamageItem.DamageIntensity.LightScratch;
        // Pinned at NoDamage so this item adds no row and no price.
        checklist.damageReportClasses.get(1).items.get(1).intensity = DamageItem.DamageIntensity.NoDamage;
    }

    /** Opens the damage report and steps through its categories to the summary. */
    private DamageReportSummaryActivity openSummary() {
        DamageReportActivity report = Robolectric.buildActivity(DamageReportActivity.class).setup().get();
        // Two next clicks pass the report's categories. The second one starts the summary, which
        // Robolectric records on the shadow instead of launching it.
        report.onNextClick(null);
        report.onNextClick(null);
        Intent intent = shadowOf(report).getNextStartedActivity();
        assertEquals(DamageReportSummaryActivity.class.getName(), intent.getComponent().getClassName());
        // The summary is built from the captured intent, so it receives whatever extras the report
        // passed.
        return Robolectric.buildActivity(DamageReportSummaryActivity.class, intent).setup().get();
    }

    /**
     * Joins a position row's name and price with a space, so an assertion compares one string such
     * as the Hubcaps row.
     */
    private static String row(DamageReportSummaryActivity summary, int index) {
        View row = ((LinearLayout) summary.findViewById(R.id.damageReportSummary_positions)).getChildAt(index);
        return ((TextView) row.findViewById(R.id.damageReportSummary_itemName)).getText() + " "
                + ((TextView) row.findViewById(R.id.damageReportSummary_itemPrice)).getText();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pricedDamagesAreSummedSignedAndSubmitted() throws Exception {
        DamageReportSummaryActivity summary = openSummary();
        // Three rows: the two missing items and the one scratched damage. The NoDamage item adds
        // none.
        assertEquals(3, ((LinearLayout) summary.findViewById(R.id.damageReportSummary_positions)).getChildCount());
        assertEquals("Spare wheel \u20ac 150.00", row(summary, 0));
        assertEquals("Hubcaps \u20ac 50.00", row(summary, 1));
        assertEquals("Front bumper \u20ac 80.00", row(summary, 2));
        // 150.00 + 50.00 + 80.00 = 280.00.
        assertEquals("Total: \u20ac 280.00", text(summary, R.id.damageReportSummary_total));
        ((EditText) summary.findViewById(R.id.damageReportSummary_discount)).setText("30,50");
        // The discount field accepts a comma as the decimal separator, and the total updates as
        // the text changes, without a click: 280.00 − 30.50 = 249.50.
        assertEquals("Total: \u20ac 249.50", text(summary, R.id.damageReportSummary_total));
        // This selection is what is later submitted as other_damages 1.
        summary.findViewById(R.id.damageReportSummary_otherDamagesYes).performClick();

        // Submitting before a signature exists only shows the fill-form dialog. No damage report
        // is stored and no activity starts.
        summary.findViewById(R.id.damageReportSummary_submit).performClick();
        assertEquals(summary.getString(R.string.signatures_fillForm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(checklist.damageReport);
        assertNull(shadowOf(summary).getNextStartedActivity());

        // Tapping the signature holder starts SignatureActivity. Its result is handed back below
        // with receiveResult, carrying PNG bytes under "data".
        summary.findViewById(R.id.damageReportSummary_signatureHolder).performClick();
        Intent signatureIntent = shadowOf(summary).getNextStartedActivity();
        assertEquals(SignatureActivity.class.getName(), signatureIntent.getComponent().getClassName());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 20 x 10 bitmap compressed to PNG is enough for the summary to count as signed.
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(summary).receiveResult(signatureIntent, Activity.RESULT_OK, new Intent().putExtra("data", png.toByteArray()));

        // Forgets earlier dialogs, so getLatestAlertDialog below only sees dialogs raised by this
        // submit.
        ShadowAlertDialog.reset();
        summary.findViewById(R.id.damageReportSummary_submit).performClick();
        // The stand-in answers the damage report's total as a penalty, shown before the confirmation.
        TestSupport.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // ProgressDialog is a subclass of AlertDialog, so the wait above ends only when the
        // server's reply dialog replaces the progress. Its message must contain 249, from the
        // discounted total of 249.50.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("249"));
        // The confirmation activity starts only after this button is pressed, and it starts
        // asynchronously, hence the peek-based wait.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> shadowOf(summary).peekNextStartedActivity() != null);
        assertEquals(ConfirmationActivity.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());

        // Reads what reached the gateway for the plate, so the values are checked on the wire and
        // not just in the views.
        JSONObject report = gateway.latestSubmission("EF456GH").checklist.getJSONObject("damage_report");
        JSONArray positions = report.getJSONArray("positions");
        assertEquals(3, positions.length());
        assertEquals("Front bumper", positions.getJSONObject(2).getJSONObject("item").getString("name"));
        assertEquals("light_scratch", positions.getJSONObject(2).getJSONObject("item").getString("intensity"));
        // Prices are sent as strings with two decimals, and the intensity enum is sent in snake
        // case.
        assertEquals("80.00", positions.getJSONObject(2).getString("price"));
        // The 30,50 typed with a comma arrives with a dot.
        assertEquals("30.50", report.getString("discount"));
        assertEquals(1, report.getInt("other_damages"));
        assertEquals("it_std_22", report.getString("tax_system"));
        assertEquals(checklist.damageReportTerms, report.getString("terms"));
        // Only checked for being non-empty, because the encoding of the signature is not asserted.
        assertTrue(report.getString("signature").length() > 0);
    }

    @Test
    public void termsOpenInTextActivityAndOtherDamagesIsOneChoice() {
        DamageReportSummaryActivity summary = openSummary();
        // The terms link opens TextActivity with the checklist's terms as "text" and the summary's
        // terms string as "title".
        summary.findViewById(R.id.damageReportSummary_terms).performClick();
        Intent intent = shadowOf(summary).getNextStartedActivity();
        assertEquals(TextActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(checklist.damageReportTerms, intent.getStringExtra("text"));
        assertEquals(summary.getString(R.string.damageReportSummary_terms), intent.getStringExtra("title"));
        // The translation link reuses TextActivity with the translated terms.
        summary.findViewById(R.id.damageReportSummary_termsTranslation).performClick();
        assertEquals(checklist.damageReportTermsTranslation, shadowOf(summary).getNextStartedActivity().getStringExtra("text"));
        // Building TextActivity from the captured intent shows the "text" extra in its text view.
        assertEquals(checklist.damageReportTerms, text(Robolectric.buildActivity(TextActivity.class, intent).setup().get(), R.id.text));

        View yes = summary.findViewById(R.id.damageReportSummary_otherDamagesYes), no = summary.findViewById(R.id.damageReportSummary_otherDamagesNo);
        yes.performClick();
        // Yes, then No: the two buttons act as one choice, so selecting No clears Yes.
        no.performClick();
        assertFalse(yes.isSelected());
        assertTrue(no.isSelected());
    }

    @Test
    public void itemsLeftAtNoDamageAndAnUnreadableDiscountCountNothing() {
        // Setting the bumper back to NoDamage removes its row, leaving only the two missing-item
        // rows.
        checklist.damageReportClasses.get(1).items.get(0).intensity = DamageItem.DamageIntensity.NoDamage;
        DamageReportSummaryActivity summary = openSummary();
        assertEquals(2, ((LinearLayout) summary.findViewById(R.id.damageReportSummary_positions)).getChildCount());
        ((EditText) summary.findViewById(R.id.damageReportSummary_discount)).setText("1,2,3");
        // "1,2,3" cannot be read as a number, so the discount counts as zero and the total is
        // 150.00 + 50.00 = 200.00.
        assertEquals("Total: \u20ac 200.00", text(summary, R.id.damageReportSummary_total));
    }
}
