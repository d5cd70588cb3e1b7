/*
 * Checks the toolbar across a round trip: the start state, Settings opened by its button, then
 * back to the start. Each step idles the main looper because fragment transactions and back-stack
 * pops run later on it. The same toolbar check covers all three states.
 */
package com.obnotor.faceposeapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as a user does: StartupActivity, the launcher, under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    @Test
    public void settingsButtonOpensSettingsAndBackReturns() {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // At start the title is the app name, back is gone and settings visible, as
        // showStartToolbar sets them.
        assertToolbar(activity, "FacePoseApp", View.GONE, View.VISIBLE);

        activity.findViewById(R.id.btnSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertToolbar(activity, "Settings", View.VISIBLE, View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtDimScreen).getVisibility());

        // Back pops the only stack entry, so the back-stack listener restores the start toolbar.
        activity.findViewById(R.id.btnBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertToolbar(activity, "FacePoseApp", View.GONE, View.VISIBLE);
        // After the pop the Settings views have left the hierarchy, so the lookup finds nothing.
        assertEquals(null, activity.findViewById(R.id.txtDimScreen));
    }

    /**
     * Checks the title and both button visibilities; the toolbar itself must stay visible in every
     * state.
     */
    private static void assertToolbar(StartupActivity activity, String title, int back, int settings) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(title, ((TextView) activity.findViewById(R.id.lblTitle)).getText().toString());
        assertEquals(back, activity.findViewById(R.id.btnBack).getVisibility());
        assertEquals(settings, activity.findViewById(R.id.btnSettings).getVisibility());
    }
}
