/*
 * Resolves the app's launcher intent through the package manager, checks that IntroActivity
 * handles it, then starts IntroActivity with that same intent and checks its first keypad key,
 * delete key and version label.
 */
package net.melronex.carrentalchecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import net.melronex.carrentalchecklist.ui.activity.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app starts from its launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentStartsIntroWithKeypadAndVersion() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("net.melronex.carrentalchecklist");
        // Flags 0 returns the best match, or null when no activity in the package handles a
        // launcher intent.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        assertNotNull(info);
        assertEquals(IntroActivity.class.getName(), info.activityInfo.name);

        // Makes the intent explicit to the resolved activity, as a launcher start would be.
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class, launcher).setup();
        IntroActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.intro_cid_1).getVisibility());
        // isShown also requires every ancestor to be visible, unlike the visibility check above.
        assertTrue(activity.findViewById(R.id.intro_cid_del).isShown());
        // The version label is the app name followed by " v1.0".
        assertEquals(activity.getString(R.string.app_name) + " v1.0",
                ((TextView) activity.findViewById(R.id.version)).getText().toString());
    }
}
