/*
 * Robolectric tests drive DamageReportActivity on the EF456GH check-in: the rows built from
 * shortfalls, editing amounts and names, inserting and deleting items, rejecting amounts that are
 * no number, stepping over an empty leading class, and the damage type picker. SubmissionTest.open
 * prepares the session and returns it, and that class also supplies the dialog and touch helpers.
 * rows reads each category as name=button text from the list's current children. tap sends a down
 * and an up to a child view of a row and returns whichever dialog was shown last.
 */
package net.melronex.carrentalchecklist;

import static net.melronex.carrentalchecklist.SubmissionTest.click;
import static net.melronex.carrentalchecklist.SubmissionTest.dialog;
import static net.melronex.carrentalchecklist.SubmissionTest.open;
import static net.melronex.carrentalchecklist.SubmissionTest.started;
import static net.melronex.carrentalchecklist.SubmissionTest.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.checklist.model.DamageReportClass;
import net.melronex.carrentalchecklist.ui.activity.DamageReportActivity;

/** The damage report of a check-in with a contract (EF456GH, whose check-out had items 101, 103, 201 and 203 full). */
@RunWith(RobolectricTestRunner.class)
public class DamageReportActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The shown rows of the current category as name=button text, separated by |. */
    private static String rows(DamageReportActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = activity.findViewById(R.id.checklist_itemsList);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.checklist_title) != null)
                rows.append(rows.length() > 0 ? "|" : "").append(((TextView) list.getChildAt(i).findViewById(R.id.checklist_title)).getText())
                        .append('=').append(((TextView) list.getChildAt(i).findViewById(R.id.damage_report_button)).getText());
        return rows.toString();
    }

    private static AlertDialog tap(DamageReportActivity activity, int row, int id) {
        View view = ((ViewGroup) activity.findViewById(R.id.checklist_itemsList)).getChildAt(row).findViewById(id);
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
        // If the tap opened nothing, this still returns the last dialog shown earlier, so the
        // callers rely on each tap opening one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void enter(AlertDialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.checklist_item_number)).setText(text);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void generatesItemsFromShortfallsOnceAndOpensTheSummaryPastTheLastCategory() throws Exception {
        open(context, "1111", "EF456GH", true);
        Robolectric.setupActivity(DamageReportActivity.class);
        // The first activity is thrown away. The second still shows each shortfall once, so
        // building the report on another create does not add the items again.
        DamageReportActivity activity = Robolectric.setupActivity(DamageReportActivity.class);
        assertEquals("Spare wheel=€ 150.00|Hubcaps=€ 100.00|Fuel level (eighths)=€ 80.00|Warning triangle=€ 30.00", rows(activity));
        activity.findViewById(R.id.checklist_next).performClick();
        assertEquals("Front bumper=No damage|Windscreen=No damage", rows(activity));
        activity.findViewById(R.id.checklist_next).performClick();
        assertEquals("DamageReportSummaryActivity", started(activity));
    }

    @Test
    public void costNameInsertAndDeleteEditTheItems() throws Exception {
        open(context, "1111", "EF456GH", true);
        DamageReportActivity activity = Robolectric.setupActivity(DamageReportActivity.class);
        rows(activity);
        // "120,5" is taken with a comma as the decimal mark and shown as € 120.50. A tap on the
        // title opens a name dialog that renames the item.
        enter(tap(activity, 0, R.id.damage_report_button), "120,5");
        enter(tap(activity, 0, R.id.checklist_titleHolder), "Spare wheel missing");
        // An empty amount asks whether to delete the item, and the positive button removes the
        // warning triangle. Add asks first for a name, then for an amount, and appends the new
        // item.
        enter(tap(activity, 3, R.id.damage_report_button), "");
        click(dialog(context.getString(R.string.damageReport_deleteConfirm)), DialogInterface.BUTTON_POSITIVE);
        activity.findViewById(R.id.checklist_add).performClick();
        enter(ShadowAlertDialog.getLatestAlertDialog(), "Mirror");
        enter(ShadowAlertDialog.getLatestAlertDialog(), "40");
        assertEquals("Spare wheel missing=€ 120.50|Hubcaps=€ 100.00|Fuel level (eighths)=€ 80.00|Mirror=€ 40.00", rows(activity));
    }

    @Test
    public void anAmountThatIsNoNumberChangesNothing() throws Exception {
        open(context, "1111", "EF456GH", true);
        DamageReportActivity activity = Robolectric.setupActivity(DamageReportActivity.class);
        rows(activity);
        // Both "-" and "." leave the amount as it was, and an item added with "." is not inserted.
        enter(tap(activity, 0, R.id.damage_report_button), "-");
        activity.findViewById(R.id.checklist_add).performClick();
        enter(ShadowAlertDialog.getLatestAlertDialog(), "Mirror");
        enter(ShadowAlertDialog.getLatestAlertDialog(), ".");
        assertEquals("Spare wheel=€ 150.00|Hubcaps=€ 100.00|Fuel level (eighths)=€ 80.00|Warning triangle=€ 30.00", rows(activity));
    }

    @Test
    public void aRowBelowADeletedItemEditsItsOwnItem() throws Exception {
        open(context, "1111", "EF456GH", true);
        DamageReportActivity activity = Robolectric.setupActivity(DamageReportActivity.class);
        rows(activity);
        enter(tap(activity, 0, R.id.damage_report_button), "");
        click(dialog(context.getString(R.string.damageReport_deleteConfirm)), DialogInterface.BUTTON_POSITIVE);
        rows(activity);
        // After the first item is deleted, row 0 edits Hubcaps, so rows map to the current items
        // and not to their old positions.
        enter(tap(activity, 0, R.id.damage_report_button), "1");
        assertEquals("Hubcaps=€ 1.00|Fuel level (eighths)=€ 80.00|Warning triangle=€ 30.00", rows(activity));
    }

    @Test
    public void aLeadingSeparatorIsSteppedOverAndBackFromTheNextCategoryLeaves() throws Exception {
        DamageReportClass separator = new DamageReportClass();
        separator.name = "";
        separator.uid = "0";
        separator.items = new ArrayList<>();
        separator.hasEmptyItem = true;
        // The empty separator class goes at index 0 of the session's damageReportClasses. The
        // activity opens on the next class, and Back there finishes rather than showing the
        // separator.
        open(context, "1111", "EF456GH", true).damageReportClasses.add(0, separator);
        DamageReportActivity activity = Robolectric.setupActivity(DamageReportActivity.class);
        assertEquals("Spare wheel=€ 150.00|Hubcaps=€ 100.00|Fuel level (eighths)=€ 80.00|Warning triangle=€ 30.00", rows(activity));
        activity.findViewById(R.id.checklist_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theDamageTypePickerOffersThePricedTypesAndSetsTheChosenOne() throws Exception {
        open(context, "1111", "EF456GH", true);
        DamageReportActivity activity = Robolectric.setupActivity(DamageReportActivity.class);
        activity.findViewById(R.id.checklist_next).performClick();
        rows(activity);
        AlertDialog picker = tap(activity, 0, R.id.damage_report_button);
        NumberPicker values = (NumberPicker) shadowOf(picker).getView();
        assertArrayEquals(new String[]{"No damage", "Light scratch", "Heavy scratch", "Light dent", "Heavy dent", "Replacement"}, values.getDisplayedValues());
        // Index 4 of the six types is "Heavy dent", so the front bumper row then shows that name.
        values.setValue(4);
        click(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Front bumper=Heavy dent|Windscreen=No damage", rows(activity));
        // The custom price carries the VAT rate of the item's tax system.
        picker = tap(activity, 1, R.id.damage_report_button);
        // Windscreen's picker has three labels. The third is a custom price with the 22% VAT rate
        // of its tax system.
        assertEquals("Custom: € 100.00 + VAT 22%", values.getDisplayedValues()[2]);
        click(picker, DialogInterface.BUTTON_POSITIVE);
        // Opened again after Windscreen's three labels, the picker shows the stored type.
        tap(activity, 0, R.id.damage_report_button);
        // values is the same picker object, reopened for the front bumper after Windscreen's three
        // labels. It shows all six types again and opens at the stored index 4.
        assertEquals(6, values.getDisplayedValues().length);
        assertEquals(4, values.getValue());
    }
}
