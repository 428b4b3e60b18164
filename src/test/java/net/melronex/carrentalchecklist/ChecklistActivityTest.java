/*
 * Robolectric tests drive ChecklistActivity through its item rows, value pickers, note, info and
 * translation popups, the category image overlay, category navigation and the front damage sheet.
 * They check both the shown views and the items held by the ChecklistSession singleton. Every test
 * first goes through start, which logs in against the TestSupport gateway, fetches the certificate
 * status and the plate's job, then checks the plate out or in, so the session holds a checklist
 * before the activity is built. The helpers idle the main looper before reading RecyclerView rows,
 * because binding and layout run there. tap sends raw touch events, so each row's own touch
 * handling decides which child was hit. ChecklistPhotosActivityTest reuses start.
 */
package net.melronex.carrentalchecklist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.checklist.ChecklistSession;
import app.checklist.model.*;
import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.carrentalchecklist.ui.activity.ChecklistActivity;
import net.melronex.carrentalchecklist.ui.activity.ChecklistPhotosActivity;

/** Issue 8: the checklist items and damage sheets after a check-out or check-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class ChecklistActivityTest {

    /** Logs in, loads the bases and checks the plate out (or in) as HomeActivity does. */
    static ChecklistSession start(String plate, boolean checkin) throws Exception {
        TestSupport.gateway();
        Context context = RuntimeEnvironment.getApplication();
        ChecklistSession session = TestSupport.login(context, "1234", "test-udid-1", "1111");
        // One AtomicReference carries each asynchronous result in turn. getAndSet(null) clears it,
        // so the next waitFor waits for a new value instead of seeing the previous one. The
        // callbacks store "ok" or the exception itself, so a failure shows the error in the
        // assertEquals message.
        AtomicReference<Object> result = new AtomicReference<>();
        session.fetchCertificateStatus(context, (e, ok) -> result.set(e == null ? "ok" : e));
        TestSupport.waitFor(() -> result.get() != null);
        assertEquals("ok", result.getAndSet(null));
        session.fetchOperation(context, plate, (e, job) -> result.set(job));
        TestSupport.waitFor(() -> result.get() != null);
        JobInfo jobInfo = (JobInfo) result.getAndSet(null);
        // The job's overwrite variant is used only when the server sent one and the session's
        // checklistOverwrite flag is also set. The same boolean is then passed on to checkin or
        // checkout.
        boolean overwrite = jobInfo.overwrite != null && session.checklistOverwrite;
        JobInfo job = overwrite ? jobInfo.overwrite : jobInfo;
        // The base is matched on the chosen job's baseId. get() throws if no base matches, which
        // fails the test before any check-in or check-out.
        BaseLocation base = session.bases.stream().filter(b -> b.uid.equals(job.baseId)).findFirst().get();
        ChecklistSession.ResultCallback<Boolean> callback = (e, ok) -> result.set(e == null ? "ok" : e);
        // The two calls take different argument lists: checkout also sends the contract number and
        // the client's name and e-mail, while checkin passes a literal true in their place.
        if (checkin)
            session.checkin(context, session.password, plate, job.operation, job.uid, true, base, job.uid, overwrite, callback);
        else
            session.checkout(context, session.password, plate, job.operation, job.uid, base, job.contractNo, job.clientName, job.clientEmail, job.uid, overwrite, callback);
        TestSupport.waitFor(() -> result.get() != null);
        assertEquals("ok", result.get());
        return session;
    }

    private static ChecklistActivity open(String plate, boolean checkin) throws Exception {
        start(plate, checkin);
        // setup() takes the activity through create, start and resume, so its views exist and the
        // session's checklist is already bound when the test reads them.
        return Robolectric.buildActivity(ChecklistActivity.class).setup().get();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as RecyclerView layout and posted
        // handlers, so the reads that follow see their result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(ChecklistActivity activity, int position) {
        idle();
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
        // asking for an off-screen row fails with a NullPointerException.
        return ((RecyclerView) activity.findViewById(R.id.checklist_itemsList)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** A tap (down, up) on view at the centre of target, one of its descendants or itself. */
    private static void tap(View view, View target) {
        int[] v = new int[2], t = new int[2];
        view.getLocationInWindow(v);
        target.getLocationInWindow(t);
        // Coordinates are relative to view. For example, with view at (100, 200) and a 60×20
        // target at (140, 230), x = 40 + 30 = 70 and y = 30 + 10 = 40.
        float x = t[0] - v[0] + target.getWidth() / 2f, y = t[1] - v[1] + target.getHeight() / 2f;
        // The arguments are downTime, eventTime, action, x, y and metaState. Sending the down
        // before the up matters, because touch handling that tracks the gesture needs the down
        // first.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void tapTitle(ChecklistActivity activity, int position) {
        View title = row(activity, position).findViewById(R.id.checklist_titleHolder);
        tap(title, title.findViewById(R.id.checklist_title));
    }

    private static void tapIcon(ChecklistActivity activity, int position, int icon) {
        View info = row(activity, position).findViewById(R.id.checklist_infoHolder);
        tap(info, info.findViewById(icon));
    }

    private static View popup(ChecklistActivity activity) {
        // The open PopupWindow is kept as the tag of the background view, so its content view
        // gives the popup's current contents.
        return ((PopupWindow) activity.findViewById(R.id.checklist_popupBackground).getTag()).getContentView();
    }

    /** The popup's text; then a tap on the background dismisses it. */
    private static String popupText(ChecklistActivity activity, int id) {
        String text = text(popup(activity), id);
        // The popup is dismissed before the method returns, so the next tapIcon starts with no
        // popup open.
        activity.findViewById(R.id.checklist_popupBackground).performClick();
        return text;
    }

    private static Item item(int category, int group, int item) {
        // The three indexes are the category, the group within it and the item within that group,
        // all in the session's live checklist, so values set by the activity show up here.
        return ChecklistSession.getInstance().checklist.categories.get(category).groups.get(group).items.get(item);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void clickOk(String typed) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // null leaves the dialog's number field alone; the picker dialogs are confirmed this way
        // without typing anything.
        if (typed != null)
            ((EditText) dialog.findViewById(R.id.checklist_item_number)).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void categoriesListedWithItemsAndSwitchToggles() throws Exception {
        ChecklistActivity activity = open("AB123CD", false);
        RecyclerView categories = activity.findViewById(R.id.checklist_categoriesList);
        // Nine rows in all. Position 1 is titled with the first category's name, and position 4
        // with the front damage sheet's string.
        assertEquals(1 + 2 + 1 + 5, categories.getAdapter().getItemCount());
        assertEquals("Exterior", text(categories.findViewHolderForAdapterPosition(1).itemView, R.id.checklist_title));
        assertEquals(activity.getString(R.string.checklist_damage_front), text(categories.findViewHolderForAdapterPosition(4).itemView, R.id.checklist_title));
        // In the item list, row 0 heads the group and row 1 is its first item, item(0, 0, 0), so
        // rows sit one position below their item index.
        assertEquals("Tyres", text(row(activity, 0), R.id.checklist_title));
        assertEquals("Spare wheel", text(row(activity, 1), R.id.checklist_title));

        // Tapping the switch item's title toggles its value from 0 to 1 and selects its switch
        // button; a second tap sets it back to 0.
        tapTitle(activity, 1);
        assertEquals(1, item(0, 0, 0).value);
        assertTrue(row(activity, 1).findViewById(R.id.checklist_switchButton).isSelected());
        tapTitle(activity, 1);
        assertEquals(0, item(0, 0, 0).value);
    }

    /** Native graphics runs NumberPicker's own label code, which fails on labels shorter than its range. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickerSetsBoundedNumericDescendingAndOption() throws Exception {
        // The flag is set in the shared gateway data before start reads the checklist. The finally
        // block resets it to false even if open throws, so later tests get ascending values.
        TestSupport.gateway().data().getJSONObject("checklist").put("numeric_values_descending", true);
        ChecklistActivity activity;
        try {
            activity = open("AB123CD", false);
        } finally {
            TestSupport.gateway().data().getJSONObject("checklist").put("numeric_values_descending", false);
        }
        assertEquals(4, item(0, 1, 0).value);
        // With minValue 1, the picker offers 4, 3, 2, 1 and opens at index 0, the stored 4.
        // Choosing index 1 stores 3, since in descending order each index moves one step down from
        // the top value.
        item(0, 1, 0).minValue = 1; // a range not starting at 0 opens on the stored value as well
        tapTitle(activity, 4);
        // The later checks read this same reference after the picker is reopened, so the activity
        // reuses one NumberPicker for each picker dialog.
        NumberPicker picker = (NumberPicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertArrayEquals(new String[]{"4", "3", "2", "1"}, picker.getDisplayedValues());
        assertEquals(0, picker.getValue());
        picker.setValue(1);
        clickOk(null);
        assertEquals(3, item(0, 1, 0).value);
        assertEquals("3", text(row(activity, 4), R.id.checklist_numericButton));

        // One option after the four labels above, then five options stored on the last one.
        item(0, 0, 1).options = new String[]{"Good"};
        // Row 2 is item(0, 0, 1). The label count goes from four to one, then five, then one
        // again, so the picker has to take each new label array with a matching range every time
        // it opens.
        tapTitle(activity, 2);
        assertArrayEquals(new String[]{"Good"}, picker.getDisplayedValues());
        clickOk(null);
        item(0, 0, 1).options = new String[]{"Good", "Worn", "Damaged", "Missing", "Replaced"};
        // Value 4 is the index of "Replaced", so the picker opens there. Index 2 then stores 2 and
        // the row shows the option text "Damaged" rather than the number.
        item(0, 0, 1).value = 4;
        tapTitle(activity, 2);
        assertEquals(4, picker.getValue());
        picker.setValue(2);
        assertArrayEquals(item(0, 0, 1).options, picker.getDisplayedValues());
        clickOk(null);
        assertEquals(2, item(0, 0, 1).value);
        assertEquals("Damaged", text(row(activity, 2), R.id.checklist_numericButton));

        // A numeric item with one label after the five options.
        item(0, 1, 0).minValue = 2;
        // With minValue equal to maxValue, the range holds one value, so there is one label at
        // index 0.
        item(0, 1, 0).maxValue = 2;
        tapTitle(activity, 4);
        assertArrayEquals(new String[]{"2"}, picker.getDisplayedValues());
        assertEquals(0, picker.getValue());
    }

    @Test
    public void unboundedNumericTakesTypedNumber() throws Exception {
        ChecklistActivity activity = open("AB123CD", false);
        // Moves to the second category, where row 2 is item(1, 0, 1): a numeric item without
        // bounds, edited through a dialog with a text field.
        activity.onNextClick(null);
        tapTitle(activity, 2);
        clickOk("15300");
        assertEquals(15300, item(1, 0, 1).value);
        assertEquals("15300", text(row(activity, 2), R.id.checklist_numericManualButton));
        tapTitle(activity, 2);
        // An empty field stores 0. The text "12a" is rejected: the value stays 0 and an error
        // dialog shows the NumberFormatException message from parsing.
        clickOk("");
        assertEquals(0, item(1, 0, 1).value);
        tapTitle(activity, 2);
        clickOk("12a");
        assertEquals(0, item(1, 0, 1).value);
        assertEquals("For input string: \"12a\"", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void doneOnTheEmptyFieldStoresZero() throws Exception {
        ChecklistActivity activity = open("AB123CD", false);
        activity.onNextClick(null);
        // The preset 7 makes the check meaningful: only a write from the empty field can turn it
        // into 0.
        item(1, 0, 1).value = 7;
        tapTitle(activity, 2);
        EditText field = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.checklist_item_number);
        field.setText("");
        // The keyboard's Done action on the field stores the value on its own, without the OK
        // button being clicked.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals(0, item(1, 0, 1).value);
    }

    @Test
    public void notesWriteCheckinNotesAtCheckoutAndCheckoutNotesAtCheckin() throws Exception {
        ChecklistActivity activity = open("AB123CD", false);
        // At check-out, text typed into the notes popup is stored at once as checkinNotes,
        // checkoutNotes stays null, and the row's notes button becomes selected.
        tapIcon(activity, 1, R.id.checklist_notesButton);
        ((EditText) popup(activity).findViewById(R.id.checklist_notes)).setText("Dirty rim");
        assertEquals("Dirty rim", item(0, 0, 0).checkinNotes);
        assertNull(item(0, 0, 0).checkoutNotes);
        assertTrue(row(activity, 1).findViewById(R.id.checklist_notesButton).isSelected());

        // A second open replaces the session's checklist with the check-in of another plate. There
        // the popup shows the existing check-out notes, and an edit is written back to
        // checkoutNotes.
        activity = open("EF456GH", true);
        tapIcon(activity, 4, R.id.checklist_notesButton);
        EditText notes = popup(activity).findViewById(R.id.checklist_notes);
        assertEquals("One hubcap scratched", notes.getText().toString());
        notes.setText("Two hubcaps scratched");
        assertEquals("Two hubcaps scratched", item(0, 1, 0).checkoutNotes);
    }

    @Test
    public void infoPriceAndTranslationPopupsShowTheirTexts() throws Exception {
        ChecklistActivity activity = open("AB123CD", false);
        tapIcon(activity, 1, R.id.checklist_infoButton);
        assertEquals("Check the spare wheel in the boot.", popupText(activity, R.id.checklist_info));
        // The price popup reuses the info text view and formats the unit price with its currency
        // sign and two decimals.
        tapIcon(activity, 1, R.id.checklist_unitPriceButton);
        assertEquals("€ 150.00", popupText(activity, R.id.checklist_info));
        tapIcon(activity, 2, R.id.checklist_translationsButton);
        assertEquals("Zustand der Reifen", popupText(activity, R.id.checklist_translation));
        tapIcon(activity, 1, R.id.checklist_translationsButton);
        // An item with several translations gets one child view per language. The flag images load
        // asynchronously, so the test waits for a drawable before closing the popup.
        ViewGroup translations = (ViewGroup) popup(activity);
        assertEquals(2, translations.getChildCount());
        assertEquals("Reserverad", text(translations.getChildAt(0), R.id.checklist_translation));
        assertEquals("Roue de secours", text(translations.getChildAt(1), R.id.checklist_translation));
        LoadingImageView flag = translations.getChildAt(0).findViewById(R.id.checklist_translation_flag);
        TestSupport.waitFor(() -> flag.getDrawable() != null);
        activity.findViewById(R.id.checklist_popupBackground).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.checklist_popupBackground).getVisibility());
    }

    @Test
    public void categoryImageOpensInOverlay() throws Exception {
        ChecklistActivity activity = open("AB123CD", false);
        View category = row(activity, 0).findViewById(R.id.checklist_categoryHolder);
        // Row 0 holds the category header. A tap on its image opens the full-screen overlay, whose
        // image loads asynchronously; a click on the overlay hides it again.
        tap(category, category.findViewById(R.id.checklist_categoryImage));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.checklist_imageHolder).getVisibility());
        ImageView image = activity.findViewById(R.id.checklist_image);
        TestSupport.waitFor(() -> image.getDrawable() != null);
        assertEquals(View.VISIBLE, image.getVisibility());
        activity.findViewById(R.id.checklist_imageHolder).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.checklist_imageHolder).getVisibility());
    }

    @Test
    public void checkinTogglesCheckoutColumn() throws Exception {
        ChecklistActivity activity = open("EF456GH", true);
        View header = activity.findViewById(R.id.checklist_checkout_column_header);
        // At check-in the check-out column is shown with the values from check-out, for example 4
        // on row 4. The action bar toggle hides the header and each row's column, and a second
        // press shows them again.
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("4", text(row(activity, 4), R.id.checklist_checkout_numericButton));
        activity.findViewById(R.id.action_bar_toggle_checkout_column).performClick();
        assertEquals(View.GONE, header.getVisibility());
        assertEquals(View.GONE, row(activity, 4).findViewById(R.id.checklist_checkout_column).getVisibility());
        activity.findViewById(R.id.action_bar_toggle_checkout_column).performClick();
        assertEquals(View.VISIBLE, row(activity, 4).findViewById(R.id.checklist_checkout_column).getVisibility());
    }

    @Test
    public void nextAndBackWalkCategories() throws Exception {
        ChecklistActivity activity = open("AB123CD", false);
        // Back on the first category asks for confirmation; the negative button keeps the activity
        // open.
        activity.onBackClick(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        activity.onNextClick(null);
        assertEquals("Fuel and mileage", text(row(activity, 0), R.id.checklist_title));
        activity.onNextClick(null);
        // The second Next moves from the last category to the damage sheets. Idling lets the sheet
        // holder's layout run before its visibility is read.
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.checklist_damageSheetHolder).getVisibility());
        activity.onBackClick(null);
        assertEquals("Fuel and mileage", text(row(activity, 0), R.id.checklist_title));
        activity.onNextClick(null);
        View sheetButtons = activity.findViewById(R.id.checklist_damageSheetHolder);
        // Five sheet Next presses pass the last sheet and start ChecklistPhotosActivity. Seven
        // back presses then walk back to the first category, where the confirmation's OK finishes
        // the activity.
        for (int i = 0; i < 5; i++)
            sheetButtons.findViewById(R.id.checklist_next).performClick();
        assertEquals(ChecklistPhotosActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        for (int i = 0; i < 7; i++)
            activity.onBackClick(null);
        clickOk(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp")
    public void headerPopupOnNarrowScreen() throws Exception {
        ChecklistActivity activity = open("AB123CD", false);
        // On a 320dp-wide screen the header hides its base text. A click on the header opens a
        // popup that shows the base and contract instead.
        assertEquals(View.GONE, activity.findViewById(R.id.checklist_headerBase).getVisibility());
        activity.findViewById(R.id.checklist_header).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.checklist_popupBackground).getVisibility());
        assertEquals("Milano Centrale", text(popup(activity), R.id.checklist_headerBase));
        assertEquals("C-1001", text(popup(activity), R.id.checklist_headerContract));
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void longTitleGivesWayToAppNameAndSubtitle() throws Exception {
        start("AB123CD", false);
        // The long manager name is set after start but before the activity is built, so the
        // toolbar lays out with it. A title that does not fit gives way to the app name with the
        // subtitle shown.
        ChecklistSession.getInstance().baseManagerName = "Maria Antonietta Bianchi";
        ChecklistActivity activity = Robolectric.buildActivity(ChecklistActivity.class).setup().get();
        assertEquals("Demo Rent", text(activity.findViewById(R.id.toolbar), R.id.action_bar_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_bar_subtitle).getVisibility());
    }

    private static View sheet(ChecklistActivity activity) throws Exception {
        // Two Next presses go from the first category past the second to the first damage sheet,
        // the front one, whose image URL comes from the vehicle type.
        activity.onNextClick(null);
        activity.onNextClick(null);
        LoadingImageView image = activity.findViewById(R.id.checklist_damageSheetImage);
        TestSupport.waitFor(() -> image.getDrawable() != null);
        assertEquals(ChecklistSession.getInstance().checklist.vehicle.vehicleType.frontImageUrl, image.getImageUrl());
        return activity.findViewById(R.id.checklist_damageSheet);
    }

    @Test
    public void legendTypePlacesMarkerAsFractionAndNewMarkerDeletes() throws Exception {
        ChecklistActivity activity = open("AB123CD", false);
        View sheet = sheet(activity);
        ((ViewGroup) activity.findViewById(R.id.checklist_damageSheetLegend)).getChildAt(0).performClick();
        tap(sheet, activity.findViewById(R.id.checklist_damageSheetImage));
        ViewGroup holder = activity.findViewById(R.id.checklist_damageSheetItemHolder);
        assertEquals(2, holder.getChildCount());
        DamageSheetItem marker = ChecklistSession.getInstance().checklist.frontItems.get(0);
        assertFalse(marker.existedAlready);
        // The marker's position is stored as a fraction of the image size, so a centre tap gives
        // about 0.5 on both axes. The tolerance allows for rounding in the layout.
        assertEquals(0.5, marker.position.x, 0.05);
        assertEquals(0.5, marker.position.y, 0.05);

        // A click selects the new marker. Delete then removes both its view and its entry in
        // frontItems.
        holder.getChildAt(1).performClick();
        assertTrue(holder.getChildAt(1).isSelected());
        activity.findViewById(R.id.checklist_damageSheet_delete).performClick();
        assertEquals(1, holder.getChildCount());
        assertTrue(ChecklistSession.getInstance().checklist.frontItems.isEmpty());
    }

    @Test
    public void loadedMarkersCannotBeSelected() throws Exception {
        // At check-in the front sheet loads the check-out's marker. A click does not select it,
        // and the delete button stays hidden.
        ChecklistActivity activity = open("EF456GH", true);
        sheet(activity);
        ViewGroup holder = activity.findViewById(R.id.checklist_damageSheetItemHolder);
        assertEquals(2, holder.getChildCount());
        holder.getChildAt(1).performClick();
        assertFalse(holder.getChildAt(1).isSelected());
        assertEquals(View.GONE, activity.findViewById(R.id.checklist_damageSheet_delete).getVisibility());
    }
}
