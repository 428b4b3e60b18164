/*
 * Exercises HomeActivity against the local gateway. setUp logs in, clears the session's bases and
 * checklist, starts the screen, and waits until the bases are loaded again and the progress bar is
 * hidden. The start helper types a plate, presses check-out or check-in (confirming the dialog
 * that check-in raises), waits for ChecklistActivity and returns the checklist the session then
 * holds. dialogMessage waits for a dialog with the progress bar hidden, returns its text and
 * forgets it. The tests cover the loaded bases, the vehicle picker, the checklist id and operation
 * the gateway returns for each plate, and the dialogs for empty and unknown plates.
 */
package net.melronex.carrentalchecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.checklist.ChecklistSession;
import app.checklist.model.Checklist;
import net.melronex.carrentalchecklist.ui.activity.ChecklistActivity;
import net.melronex.carrentalchecklist.ui.activity.HomeActivity;
import net.melronex.carrentalchecklist.ui.activity.VehiclesActivity;

/** HomeActivity (issue 4): bases, the plate, and check-out / check-in against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The session from login. Tests change its plateInsertion, udid and checklistOverwrite fields
     * to steer HomeActivity.
     */
    private ChecklistSession session;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        TestSupport.gateway();
        session = TestSupport.login(RuntimeEnvironment.getApplication(), "1234", "test-udid-1", "1111");
        // Both fields are nulled so the waits below observe HomeActivity reloading the bases
        // itself, and so start can only return a checklist set by a later press.
        session.bases = null;
        session.checklist = null;
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.waitFor(() -> session.bases != null);
        // A hidden progress bar marks the end of the start request, so every test begins with no
        // load pending.
        TestSupport.waitFor(() -> home.findViewById(R.id.home_progressBar).getVisibility() == View.GONE);
    }

    /** Types the plate, presses the button and waits until ChecklistActivity starts. */
    private Checklist start(String plate, int button) throws Exception {
        ((EditText) home.findViewById(R.id.home_plate)).setText(plate);
        home.findViewById(button).performClick();
        // Check-in asks for confirmation in a dialog that must be accepted. Check-out starts
        // directly.
        if (button == R.id.home_checkIn) {
            TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // ChecklistActivity starts only after an asynchronous gateway reply, so it is polled with
        // peek. It is then consumed with getNextStartedActivity, so later checks begin from an
        // empty queue.
        TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(ChecklistActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The result is read from the session, where the press stores the fetched checklist, not
        // from the intent.
        return session.checklist;
    }

    private String dialogMessage() throws Exception {
        // Also waiting for the progress bar avoids reading the dialog while the request that
        // raised it still counts as running.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && home.findViewById(R.id.home_progressBar).getVisibility() == View.GONE);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // Forgotten so the next call cannot return this same dialog.
        ShadowAlertDialog.reset();
        return message;
    }

    @Test
    public void startLoadsTheBasesAndPlateTypingFollowsPlateInsertion() {
        assertEquals(2, session.bases.size());
        assertEquals("Milano Centrale", session.bases.get(0).name);
        assertTrue(home.findViewById(R.id.home_plate).isFocusable());

        // The flag is read when a screen is created, so a new HomeActivity is built to see the
        // plate field become non-focusable.
        session.plateInsertion = false;
        HomeActivity other = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertFalse(other.findViewById(R.id.home_plate).isFocusable());
    }

    @Test
    public void startErrorShowsInADialog() throws Exception {
        // An unregistered udid makes the start request fail, and the server's message is shown
        // unchanged.
        session.udid = "unregistered-udid";
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("This device is not registered.", dialogMessage());
    }

    @Test
    public void vehiclePickedFromTheListFillsThePlate() throws Exception {
        // The vehicles button starts VehiclesActivity. Its intent is kept so the result can be
        // routed back with receiveResult.
        home.findViewById(R.id.home_vehicles).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        VehiclesActivity vehicles = Robolectric.buildActivity(VehiclesActivity.class, intent).setup().visible().get();
        RecyclerView list = vehicles.findViewById(R.id.list);
        // Measured and laid out by hand so RecyclerView creates its first row and the touch
        // coordinates land on it.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 800);
        View row = list.getChildAt(0);
        String plate = ((TextView) row.findViewById(R.id.plate)).getText().toString();
        long now = SystemClock.uptimeMillis();
        float x = row.getLeft() + 5, y = row.getTop() + 5;
        // A down and then an up 50 ms later on the first row form a tap, which picks that vehicle
        // and finishes the list.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(vehicles.isFinishing());

        // Passing the list's result code and intent back fills the plate field with the tapped
        // row's plate.
        shadowOf(home).receiveResult(intent, shadowOf(vehicles).getResultCode(), shadowOf(vehicles).getResultIntent());
        assertEquals(plate, ((EditText) home.findViewById(R.id.home_plate)).getText().toString());
    }

    @Test
    public void checkOutStartsChecklistInCheckoutModeWithTheContract() throws Exception {
        Checklist checklist = start("AB123CD", R.id.home_checkOut);
        assertEquals(Checklist.CheckMode.CHECKOUT, checklist.checkMode);
        assertEquals(Checklist.CheckoutOperation.RENTAL, checklist.checkoutOperation);
        assertEquals("AB123CD", checklist.vehicle.licensePlate);
        assertEquals("Milano Centrale", checklist.base.name);
        assertEquals("C-1001", checklist.contractNo);
        assertEquals("giulia.neri@example.com", checklist.contractEmail);
        assertEquals("5001", session.checklistId);
    }

    @Test
    public void checkInStartsChecklistInCheckinModeWithThePreviousCheckOut() throws Exception {
        // Check-in carries a submissionId taken from the earlier check-out.
        Checklist checklist = start("EF456GH", R.id.home_checkIn);
        assertEquals(Checklist.CheckMode.CHECKIN, checklist.checkMode);
        assertEquals("EF456GH", checklist.vehicle.licensePlate);
        assertNotNull(checklist.submissionId);
        assertEquals("5002", session.checklistId);
    }

    @Test
    public void overwriteEntryIsUsedOnlyWithThePermission() throws Exception {
        // While checklistOverwrite is still set, this plate resolves to the overwrite entry:
        // MAINTENANCE at the other base, with checklist id 5013.
        Checklist checklist = start("IJ789KL", R.id.home_checkOut);
        assertEquals(Checklist.CheckoutOperation.MAINTENANCE, checklist.checkoutOperation);
        assertEquals("Linate Airport", checklist.base.name);
        assertEquals("5013", session.checklistId);

        // Without the permission, the same plate falls back to the regular TRANSFER entry, which
        // has no contract and id 5003.
        session.checklistOverwrite = false;
        checklist = start("IJ789KL", R.id.home_checkOut);
        assertEquals(Checklist.CheckoutOperation.TRANSFER, checklist.checkoutOperation);
        assertNull(checklist.contractNo);
        assertEquals("5003", session.checklistId);
    }

    @Test
    public void emptyAndUnknownPlatesShowTheirDialogs() throws Exception {
        // With an empty plate, the no-plate dialog appears and nothing starts.
        home.findViewById(R.id.home_checkOut).performClick();
        assertEquals(home.getString(R.string.home_noPlate), dialogMessage());
        assertNull(shadowOf(home).getNextStartedActivity());

        ((EditText) home.findViewById(R.id.home_plate)).setText("ZZ999ZZ");
        home.findViewById(R.id.home_checkIn).performClick();
        // The error for an unknown plate names that plate.
        assertTrue(dialogMessage().contains("ZZ999ZZ"));
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
