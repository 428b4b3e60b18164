/*
 * Tests the intro flow on IntroActivity and IntroAuthActivity against the local gateway. useUdid
 * writes the device id into the preferences the screens read. type presses keypad buttons found by
 * their id names, with '<' as delete. latestMessage returns the text of a dialog that is still
 * showing, or null. The tests cover entering an identifier, registering an unknown device until
 * the gateway marks it confirmed, the sliding tutorial panel with its pager and contact form,
 * closing the screen while a contact request is pending, and password login on IntroAuthActivity.
 */
package net.melronex.carrentalchecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.UUID;

import app.checklist.ChecklistSession;
import gateway.GatewayServer;

import net.melronex.carrentalchecklist.ui.activity.HomeActivity;
import net.melronex.carrentalchecklist.ui.activity.IntroActivity;
import net.melronex.carrentalchecklist.ui.activity.IntroAuthActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The intro screens: identifier, device registration, tutorial and contact form, login. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    /**
     * Used to inspect device records and sent contact requests, and to confirm a device from the
     * gateway side.
     */
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        gateway = TestSupport.gateway();
    }

    private static void useUdid(Context context, String udid) {
        // commit() writes synchronously, so the UDID is stored before the next request reads it.
        context.getSharedPreferences("Model", Context.MODE_PRIVATE).edit().putString("UDID", udid).commit();
    }

    private static void type(Activity activity, String keys) {
        // Each character maps to the button whose id name is intro_cid_ plus that character,
        // looked up at runtime. '<' maps to the delete button instead.
        for (char c : keys.toCharArray())
            activity.findViewById(c == '<' ? R.id.intro_cid_del : activity.getResources().getIdentifier("intro_cid_" + c, "id", activity.getPackageName())).performClick();
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null both when no dialog was shown and when the latest one was dismissed, so
        // waits can tell a new message from a closed one.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void keypadTypesIdentifierAndSubmitOpensIntroAuth() throws Exception {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        useUdid(activity, "test-udid-1");
        // Submitting an empty identifier shows the fill-form message and starts nothing.
        activity.findViewById(R.id.intro_submit).performClick();
        assertEquals(activity.getString(R.string.signatures_fillForm), latestMessage());
        assertTrue(shadowOf(activity).peekNextStartedActivity() == null);

        // An unknown identifier shows the server's error and hides the progress bar.
        type(activity, "9");
        activity.findViewById(R.id.intro_submit).performClick();
        TestSupport.waitFor(() -> "Unknown identifier.".equals(latestMessage()));
        assertEquals(View.GONE, activity.findViewById(R.id.intro_progressBar).getVisibility());

        // Starting from the rejected "9": delete gives "", typing 12390 gives "12390", two deletes
        // give "123", and 4 gives "1234".
        type(activity, "<12390<<4");
        assertEquals("1234", text(activity.getWindow().getDecorView(), R.id.intro_cid));
        activity.findViewById(R.id.intro_submit).performClick();
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(IntroAuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A successful identifier replaces the screen: IntroAuthActivity starts and IntroActivity
        // finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unregisteredDeviceRegistersUntilBackOfficeConfirms() throws Exception {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // A fresh random udid on each run, so the gateway has no record of it and must offer
        // registration.
        String udid = "t7-" + UUID.randomUUID();
        useUdid(activity, udid);
        type(activity, "1234");

        // Cancel on the register offer clears the auth error and leaves the keypad usable.
        activity.findViewById(R.id.intro_submit).performClick();
        TestSupport.waitFor(() -> "This device is not registered for this identifier.".equals(latestMessage()));
        assertTrue(ChecklistSession.getInstance().authError);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the cancel and dismiss handlers before the checks that
        // follow.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ChecklistSession.getInstance().authError);
        assertEquals(View.GONE, activity.findViewById(R.id.intro_progressBar).getVisibility());

        // Submitting again raises the same offer, and this time it is accepted.
        activity.findViewById(R.id.intro_submit).performClick();
        TestSupport.waitFor(() -> latestMessage() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting opens a popup. The test waits for its label to become visible, which happens
        // once registration has returned the device uid.
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        View label = popup.findViewById(R.id.label);
        TestSupport.waitFor(() -> label.getVisibility() == View.VISIBLE);
        String uid = gateway.device(udid).getString("uid");
        // The label shows the gateway's uid zero-padded to four digits; for example, uid 7 would
        // read 0007.
        assertEquals(String.format("%04d", Integer.parseInt(uid)), ((TextView) label).getText().toString());
        assertEquals(activity.getString(R.string.dialog_deviceRegisterConfirm), text(popup.getWindow().getDecorView(), R.id.text));

        // After this gateway-side confirmation the app reacts without another click: the popup
        // closes and the registered message appears.
        gateway.confirmDevice(uid, "1234");
        TestSupport.waitFor(() -> activity.getString(R.string.dialog_deviceRegistered).equals(latestMessage()));
        assertFalse(popup.isShowing());
        assertTrue(gateway.device(udid).getBoolean("confirmed"));
        assertEquals(View.GONE, activity.findViewById(R.id.intro_progressBar).getVisibility());
    }

    @Test
    public void tutorialPagesAndContactFormSendsRequest() throws Exception {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Idling lets layout run, so intro_holder has a measured height to compare against.
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout panel = activity.findViewById(R.id.intro_tutorial_holder);
        int height = activity.findViewById(R.id.intro_holder).getMeasuredHeight();
        // While closed, the panel's top margin equals the holder's height.
        assertEquals(height, ((FrameLayout.LayoutParams) panel.getLayoutParams()).topMargin);

        activity.findViewById(R.id.intro_tutorial_open).performClick();
        // Opening and closing animate the top margin. 500 ms of idle time lets the animation
        // settle at 0 or at the full height.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, ((FrameLayout.LayoutParams) panel.getLayoutParams()).topMargin);
        activity.findViewById(R.id.intro_tutorial_close).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(height, ((FrameLayout.LayoutParams) panel.getLayoutParams()).topMargin);
        activity.findViewById(R.id.intro_tutorial_open).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        ViewPager pager = activity.findViewById(R.id.intro_tutorial);
        View back = activity.findViewById(R.id.intro_tutorial_back), forward = activity.findViewById(R.id.intro_tutorial_forward);
        // Seven forward clicks against six pages: the pager stops at the last index, 5, and hides
        // the forward button there.
        for (int i = 0; i < 7; i++)
            forward.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(5, pager.getCurrentItem());
        assertEquals(View.GONE, forward.getVisibility());
        // Going back to page 4 shows the forward button again. The following forward click returns
        // to the last page, which holds the contact form.
        back.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(4, pager.getCurrentItem());
        assertEquals(View.VISIBLE, forward.getVisibility());
        forward.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        int[] fields = {R.id.contact_name, R.id.contact_city, R.id.contact_email, R.id.contact_text};
        String[] values = {"Paolo Bruni", "Torino", "paolo.bruni", "Please call me"};
        for (int i = 0; i < fields.length; i++)
            ((EditText) pager.findViewById(fields[i])).setText(i == 1 ? "" : values[i]);
        pager.findViewById(R.id.contact_submit).performClick();
        assertEquals(activity.getString(R.string.contact_completeForm), latestMessage());
        ((EditText) pager.findViewById(R.id.contact_city)).setText("Torino");
        pager.findViewById(R.id.contact_submit).performClick();
        // Once the city is filled, the email check rejects the address without a domain.
        assertEquals(activity.getString(R.string.contact_invalidEmail), latestMessage());

        // The request count is taken before sending, so the wait and get(sent) look at this
        // request only.
        int sent = gateway.contactRequests().size();
        ((EditText) pager.findViewById(R.id.contact_email)).setText("paolo.bruni@example.com");
        pager.findViewById(R.id.contact_submit).performClick();
        // Success both reaches the gateway and empties the form. Waiting on both avoids racing the
        // views being cleared.
        TestSupport.waitFor(() -> gateway.contactRequests().size() > sent && text(pager, R.id.contact_name).isEmpty());
        assertEquals("paolo.bruni@example.com", gateway.contactRequests().get(sent).getJSONObject("request").getString("email"));
        for (int id : fields)
            assertEquals("", text(pager, id));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After a successful send the panel closes by itself.
        assertEquals(height, ((FrameLayout.LayoutParams) panel.getLayoutParams()).topMargin);

        // Back closes an open panel instead of leaving the screen.
        activity.findViewById(R.id.intro_tutorial_open).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(height, ((FrameLayout.LayoutParams) panel.getLayoutParams()).topMargin);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closingTheScreenWithTheContactRequestPendingDismissesItsProgress() throws Exception {
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.intro_tutorial);
        // Jumps straight to the contact page without a smooth scroll, so its fields can be filled
        // at once.
        pager.setCurrentItem(5, false);
        int[] fields = {R.id.contact_name, R.id.contact_city, R.id.contact_email, R.id.contact_text};
        String[] values = {"Paolo Bruni", "Torino", "paolo.bruni@example.com", "Please call me"};
        for (int i = 0; i < fields.length; i++)
            ((EditText) pager.findViewById(fields[i])).setText(values[i]);
        int sent = gateway.contactRequests().size();
        pager.findViewById(R.id.contact_submit).performClick();
        // Right after submit, the latest dialog is the progress shown while the request runs.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Destroying the activity mid-request must dismiss that progress. The request still
        // reaches the gateway afterwards.
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
        TestSupport.waitFor(() -> gateway.contactRequests().size() > sent);
    }

    @Test
    public void introAuthPasswordLogsInAndWrongOneShowsServerError() throws Exception {
        // Only a context is needed, so the activity is built without running its lifecycle.
        Context context = Robolectric.buildActivity(IntroActivity.class).get();
        useUdid(context, "test-udid-1");
        // userUid is cleared so the wait below ends only once authenticate has stored a user for
        // identifier 1234.
        ChecklistSession.getInstance().userUid = null;
        ChecklistSession.getInstance().authenticate(context, "1234", (error, ok) -> { });
        TestSupport.waitFor(() -> ChecklistSession.getInstance().userUid != null);

        IntroAuthActivity activity = Robolectric.buildActivity(IntroAuthActivity.class).setup().get();
        // IntroAuthActivity is started only after authenticate has filled the session.
        type(activity, "9999");
        activity.findViewById(R.id.intro_submit).performClick();
        // The server refuses 9999 with its wrong-password text, and nothing starts.
        TestSupport.waitFor(() -> "Wrong password.".equals(latestMessage()));
        assertTrue(shadowOf(activity).peekNextStartedActivity() == null);

        // Four deletes clear 9999 before 1111 is typed. Its submit opens HomeActivity and stores
        // the base manager name on the session.
        type(activity, "<<<<1111");
        activity.findViewById(R.id.intro_submit).performClick();
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Mario Rossi", ChecklistSession.getInstance().baseManagerName);
    }
}
