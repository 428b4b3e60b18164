/*
 * Robolectric tests drive ChecklistPhotosActivity: the photo strip, the shutter's camera or
 * gallery dialog, saving a picked image, deleting local and server photos, the photo limit, the
 * screen after the last photo, and a refused camera permission. open runs
 * ChecklistActivityTest.start for a plate, then grants CAMERA only when asked, before the activity
 * is built, because the activity checks the permission during setup. Dialogs are found through
 * ShadowAlertDialog's latest one, and started activities through the shadow activity's queue. The
 * three plates give different jobs, so the same actions lead to different next screens.
 */
package net.melronex.carrentalchecklist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import app.checklist.ChecklistSession;
import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.carrentalchecklist.ui.activity.*;

/** Issue 8: the checklist photos after the items and damage sheets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class ChecklistPhotosActivityTest {

    private static ChecklistPhotosActivity open(String plate, boolean checkin, boolean camera) throws Exception {
        ChecklistActivityTest.start(plate, checkin);
        if (camera)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ChecklistPhotosActivity activity = Robolectric.buildActivity(ChecklistPhotosActivity.class).setup().get();
        TestSupport.waitFor(() -> true);
        return activity;
    }

    private static void click(int button) throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        TestSupport.waitFor(() -> true);
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The shutter in the photo pane (the list's footer row has the same id). */
    private static void shutter(Activity activity) {
        // The search is scoped to the photo pane, because the list's footer row reuses the shutter
        // id and a search over the whole activity could return the footer's button.
        activity.findViewById(R.id.checklist_holder).findViewById(R.id.checklist_photo_shutter).performClick();
    }

    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void photosListedAndShutterOffersCameraOrGallery() throws Exception {
        ChecklistPhotosActivity activity = open("EF456GH", true, true);
        RecyclerView list = activity.findViewById(R.id.checklist_categoriesList);
        // Three rows for a check-in with one server photo: the clock row at position 0, the photo
        // at 1, and the footer.
        assertEquals(1 + 1 + 1, list.getAdapter().getItemCount());
        LoadingImageView photo = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.checklist_photo);
        TestSupport.waitFor(() -> photo.getDrawable() != null);
        // Delete shows while the pane holds a photo; Next moves to the empty slot, where it is
        // hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.checklist_delete).getVisibility());

        activity.findViewById(R.id.checklist_next).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.checklist_delete).getVisibility());
        shutter(activity);
        assertEquals(activity.getString(R.string.dialog_takeOrPickPhoto), message());
        // The positive button starts the camera with an EXTRA_OUTPUT Uri to write to; the neutral
        // button starts an ACTION_PICK gallery choice.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shutter(activity);
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void pickedPhotoSavedThenLocalDeletedAtOnceAndServerPhotoAfterConfirmation() throws Exception {
        ChecklistPhotosActivity activity = open("EF456GH", true, true);
        activity.findViewById(R.id.checklist_next).performClick();
        shutter(activity);
        click(DialogInterface.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        File picked = new File(activity.getCacheDir(), "picked.png");
        Files.copy(Paths.get("stubs/gateway/img/photo.png"), picked.toPath());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ChecklistSession session = ChecklistSession.getInstance();
        TestSupport.waitFor(() -> session.checklist.photos.size() == 2);
        String saved = session.checklist.photos.get(1);
        assertTrue(saved, saved.startsWith("file://") && saved.endsWith(".png"));
        File file = new File(Uri.parse(saved).getPath());
        assertTrue(file.length() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.checklist_delete).getVisibility());

        // A local photo is removed from the list and its file deleted at once. After Back to the
        // server photo, Delete only asks for confirmation, and the positive button removes it.
        activity.findViewById(R.id.checklist_delete).performClick();
        assertEquals(1, session.checklist.photos.size());
        assertFalse(file.exists());
        activity.findViewById(R.id.checklist_back).performClick();
        activity.findViewById(R.id.checklist_delete).performClick();
        assertEquals(1, session.checklist.photos.size());
        assertEquals(activity.getString(R.string.checklist_photoDeleteConfirm), message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(session.checklist.photos.isEmpty());
    }

    @Test
    public void firstPhotoJoinsTheStripBelowTheClock() throws Exception {
        ChecklistPhotosActivity activity = open("AB123CD", false, true);
        shutter(activity);
        click(DialogInterface.BUTTON_NEUTRAL);
        File picked = new File(activity.getCacheDir(), "picked.png");
        Files.copy(Paths.get("stubs/gateway/img/photo.png"), picked.toPath());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        TestSupport.waitFor(() -> ChecklistSession.getInstance().checklist.photos.size() == 1);
        RecyclerView list = activity.findViewById(R.id.checklist_categoriesList);
        // In a checkout with no photos, the first saved photo takes position 1, right after the
        // clock row.
        assertNotNull(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checklist_clock));
        assertNotNull(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.checklist_photo));
    }

    @Test
    public void limitDialogAtMaxImageNo() throws Exception {
        // max_image_no is set to 1 in the shared gateway data before open, and the finally block
        // resets it to 6 so other tests keep the usual limit. With the one server photo already at
        // the limit, the shutter shows the limit dialog.
        TestSupport.gateway().data().getJSONObject("checklist").put("max_image_no", 1);
        ChecklistPhotosActivity activity;
        try {
            activity = open("EF456GH", true, true);
        } finally {
            TestSupport.gateway().data().getJSONObject("checklist").put("max_image_no", 6);
        }
        activity.findViewById(R.id.checklist_next).performClick();
        shutter(activity);
        assertEquals(activity.getString(R.string.checklist_photoLimitReached), message());
    }

    @Test
    public void pastTheLastPhotoNextScreenByOperation() throws Exception {
        // The next screen depends on the plate's job, not only on check-in or check-out: both
        // AB123CD and EF456GH lead to AuthActivity, IJ789KL to SignaturesActivity. EF456GH needs
        // two Next presses to pass its server photo.
        ChecklistPhotosActivity activity = open("AB123CD", false, true);
        activity.findViewById(R.id.checklist_next).performClick();
        assertEquals(AuthActivity.class.getName(), next(activity));
        activity = open("EF456GH", true, true);
        activity.findViewById(R.id.checklist_next).performClick();
        activity.findViewById(R.id.checklist_next).performClick();
        assertEquals(AuthActivity.class.getName(), next(activity));
        activity = open("IJ789KL", false, true);
        activity.findViewById(R.id.checklist_next).performClick();
        assertEquals(SignaturesActivity.class.getName(), next(activity));
    }

    @Test
    public void refusedCameraPermissionMovesOn() throws Exception {
        // Without the camera permission a dialog appears as soon as the activity opens. Its
        // negative button moves on to SignaturesActivity and finishes.
        ChecklistPhotosActivity activity = open("IJ789KL", false, false);
        assertEquals(activity.getString(R.string.dialog_checkPermissions), message());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(SignaturesActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());

        activity = open("IJ789KL", false, false);
        // The positive button requests CAMERA. A denied result for request code 1 moves on and
        // finishes just the same.
        click(DialogInterface.BUTTON_POSITIVE);
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, requested);
        activity.onRequestPermissionsResult(1, requested, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(SignaturesActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
    }
}
