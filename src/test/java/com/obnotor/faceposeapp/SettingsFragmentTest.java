/*
 * Robolectric tests that drive the Settings screen through StartupActivity and check what it shows
 * against, and saves to, the "FacePoseApp" preferences. Each test seeds preferences and then opens
 * a fresh activity, so the seeded values are in place when the screen loads. Interactions go
 * through the views or call listeners directly. The main looper is idled so that posted work runs
 * before the asserts. Camera, network and ping tests prepare Robolectric shadows first, and ping
 * tests also wait on the serial AsyncTask executor.
 */
package com.obnotor.faceposeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.SpannedString;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Each job of the Settings screen, opened from StartupActivity's toolbar as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric gives each test a fresh application, so values here come only from the test's
     * own seeding or from the screen's saves.
     */
    private final SharedPreferences settings = context.getSharedPreferences("FacePoseApp", Context.MODE_PRIVATE);

    private StartupActivity openSettings() {
        // setup drives the activity to resumed, so the toolbar exists before the click.
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        activity.findViewById(R.id.btnSettings).performClick();
        // The click commits a fragment transaction that runs later on the main looper; without
        // idling, the Settings views would not exist yet.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Replaces the whole text as a user's typing does, through the field's filters. */
    private static void type(TextView field, String text) {
        // Editable.replace passes through the field's InputFilters, so a refused value leaves the
        // text unchanged, just as typing would.
        field.getEditableText().replace(0, field.length(), text);
    }

    /**
     * Returns null for a key never saved, which lets tests tell an unsaved key from a saved one.
     */
    private String saved(String key) {
        return settings.getString(key, null);
    }

    @Test
    public void typedValuesAreLimitedAndSavedWhenEditingCompletes() {
        settings.edit().putString("dim_time", "30").apply();
        StartupActivity activity = openSettings();
        IntegerEditText dim = activity.findViewById(R.id.txtDimScreen);
        IntegerEditText nib1 = activity.findViewById(R.id.txtNib1);
        assertEquals("30", dim.getText().toString());
        // nib1 was not seeded, so 192 is the screen's own default.
        assertEquals("192", nib1.getText().toString());

        type(dim, "45");
        // Appending gives 450, which the range filter refuses, so the text stays 45.
        dim.getEditableText().append("0");
        assertEquals("45", dim.getText().toString());
        // Neither typing nor a refused edit saves; only the Done action below does.
        assertEquals("30", saved("dim_time"));
        dim.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("45", saved("dim_time"));

        // Focus moves from nib1 to dim, so nib1's loss of focus saves 10 with no Done action.
        nib1.requestFocus();
        type(nib1, "10");
        dim.requestFocus();
        assertEquals("10", saved("dest_ip_nib1"));
    }

    @Test
    public void rangeFilterAcceptsOnlyWholeNumbersInRange() {
        RangeInputFilter filter = new RangeInputFilter("0", "255");
        SpannedString dest = new SpannedString("25");
        // Against "25" with range 0 to 255: appending 5 gives 255, accepted as null. Appending 6
        // gives 256 and a letter gives text that is not a number; both are refused by returning
        // the empty replaced span. Deleting the last digit leaves 2, accepted. Deleting both
        // digits leaves empty text, refused by returning the original 25.
        assertNull(filter.filter("5", 0, 1, dest, 2, 2));
        assertEquals("", filter.filter("6", 0, 1, dest, 2, 2).toString());
        assertEquals("", filter.filter("a", 0, 1, dest, 2, 2).toString());
        assertNull(filter.filter("", 0, 0, dest, 1, 2));
        assertEquals("25", filter.filter("", 0, 0, dest, 0, 2).toString());
    }

    /**
     * Opens and releases the camera to get its Parameters. The test's later changes to this object
     * are what the screen's lists show, as the asserts below require.
     */
    private static Camera.Parameters cameraParameters(int cameraId) {
        Camera camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        camera.release();
        return parameters;
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((String) adapter.getItem(i));
        }
        return items;
    }

    @Test
    public void cameraListsShowTheCameraSelectTheSavedEntryAndSaveAChoice() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 1 is the only front camera, so getCameraId returns 1, the camera whose parameters
        // are set below.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        Camera.Parameters parameters = cameraParameters(1);
        parameters.set("whitebalance-values", "auto,daylight");
        // Ranges are in thousandths of a frame per second: (15000,30000) is listed as 15 - 30 fps.
        parameters.set("preview-fps-range-values", "(15000,30000),(30000,30000)");
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        // viewsize is not seeded, so its selection below is the screen's default.
        settings.edit().putString("whitemode", "daylight").putString("fpsrange", "30 - 30 fps").apply();
        StartupActivity activity = openSettings();
        Spinner whitemode = activity.findViewById(R.id.whitemode_spinner);
        Spinner fps = activity.findViewById(R.id.fps_spinner);
        Spinner viewsize = activity.findViewById(R.id.viewsize_spinner);

        assertEquals(List.of("auto", "daylight"), items(whitemode));
        assertEquals(List.of("15 - 30 fps", "30 - 30 fps"), items(fps));
        assertEquals(List.of("320 - 240 WxH", "640 - 480 WxH", "1280 - 720 WxH"), items(viewsize));
        assertEquals("daylight", whitemode.getSelectedItem());
        assertEquals("30 - 30 fps", fps.getSelectedItem());
        assertEquals("640 - 480 WxH", viewsize.getSelectedItem());

        whitemode.setSelection(0);
        fps.setSelection(0);
        viewsize.setSelection(2);
        // Spinner selection callbacks are posted, so the saves happen only once the looper idles.
        idle();
        assertEquals("auto", saved("whitemode"));
        assertEquals("15 - 30 fps", saved("fpsrange"));
        assertEquals("1280 - 720 WxH", saved("viewsize"));
    }

    @Test
    public void zoomIsEnabledOnlyWhereSupportedAndSavedOnRelease() {
        // Camera 0 has no zoom support set here, so the bar shows the saved 3 but is disabled.
        settings.edit().putString("zoomfactor", "3").apply();
        SeekBar zoom = openSettings().findViewById(R.id.seekZoom);
        assertEquals(3, zoom.getProgress());
        assertFalse(zoom.isEnabled());

        // Zoom support is set on camera 0's parameters, and a new activity is opened so the screen
        // reads them afresh.
        Camera.Parameters parameters = cameraParameters(0);
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "4");
        zoom = openSettings().findViewById(R.id.seekZoom);
        assertTrue(zoom.isEnabled());
        // setProgress alone does not save. The value is written only when onStopTrackingTouch
        // runs, which is called directly here since no real touch occurs.
        zoom.setProgress(2);
        assertEquals("3", saved("zoomfactor"));
        shadowOf(zoom).getOnSeekBarChangeListener().onStopTrackingTouch(zoom);
        assertEquals("2", saved("zoomfactor"));
    }

    @Test
    public void outputSwitchesShowAndSaveTheirKeys() {
        settings.edit().putString("enable_osc", "true").apply();
        StartupActivity activity = openSettings();
        String[] keys = {"enable_vnn", "enable_osc", "enable_usb"};
        int[] ids = {R.id.swEnableVNN, R.id.swEnableOSC, R.id.swEnableUSB};
        for (int i = 0; i < ids.length; i++) {
            Switch toggle = activity.findViewById(ids[i]);
            // Only enable_osc was seeded true; the other keys start unset and their switches off.
            boolean wasOn = i == 1;
            assertEquals(keys[i], wasOn, toggle.isChecked());
            toggle.performClick();
            // Each click saves the new state as the string true or false.
            assertEquals(keys[i], String.valueOf(!wasOn), saved(keys[i]));
        }
    }

    @Test
    public void versionsAreShown() {
        settings.edit().putString("sdk_version_tracker", "Tracker 9.0").apply();
        StartupActivity activity = openSettings();
        assertEquals("1.1.0", ((TextView) activity.findViewById(R.id.lblAppVersion)).getText().toString());
        // The tracker version is shown exactly as stored in preferences.
        assertEquals("Tracker 9.0", ((TextView) activity.findViewById(R.id.lblTrackerVersion)).getText().toString());
    }

    private Network giveWifiInternet() {
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        Network network = connectivityManager.getActiveNetwork();
        // Only the active network gets Wi-Fi transport with internet capability; before this it
        // qualifies for neither, as the first assert below shows.
        shadowOf(connectivityManager).setNetworkCapabilities(network, new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build());
        return network;
    }

    @Test
    public void findNetworkByTransportNeedsThatTransportWithInternet() {
        assertNull(SettingsFragment.findNetworkByTransport(context, NetworkCapabilities.TRANSPORT_WIFI));
        Network network = giveWifiInternet();
        assertEquals(network, SettingsFragment.findNetworkByTransport(context, NetworkCapabilities.TRANSPORT_WIFI));
        // Wi-Fi with internet does not satisfy a Bluetooth request: the transport must match.
        assertNull(SettingsFragment.findNetworkByTransport(context, NetworkCapabilities.TRANSPORT_BLUETOOTH));
    }

    /** Taps "Test ping" and waits for the serial executor and what it posted to the UI thread. */
    private static Button ping(StartupActivity activity) throws Exception {
        Button button = activity.findViewById(R.id.btn_test_ping);
        button.performClick();
        // Right after the click the button reads Testing and the indicator is visible, before any
        // background work has run.
        assertEquals("Testing", button.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activityIndicator).getVisibility());
        // A no-op task queued on the serial executor runs only after the ping work queued before
        // it, so waiting on it, for at most 30 seconds, means that work has finished.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(30, TimeUnit.SECONDS);
        // The result is posted to the main looper, so idling runs it before the dialog is read.
        idle();
        return button;
    }

    @Test
    public void pingTestShowsTheResultOverWifi() throws Exception {
        giveWifiInternet();
        StartupActivity activity = openSettings();
        // Each loopback octet is typed and then saved by Done, so the ping targets 127.0.0.1.
        int[] octets = {R.id.txtNib1, R.id.txtNib2, R.id.txtNib3, R.id.txtNib4};
        String[] loopback = {"127", "0", "0", "1"};
        for (int i = 0; i < octets.length; i++) {
            IntegerEditText octet = activity.findViewById(octets[i]);
            type(octet, loopback[i]);
            octet.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }

        Button button = ping(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ping result: OK", shadowOf(dialog).getTitle().toString());
        String[] lines = shadowOf(dialog).getMessage().toString().split("\n");
        assertEquals("Pinging 127.0.0.1", lines[0]);
        // Five lines: the Pinging header and one line per attempt, four in all, the last numbered
        // #4.
        assertEquals(5, lines.length);
        assertTrue(lines[4], lines[4].matches("#4 time=\\d+ms"));
        assertEquals("Test ping", button.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.activityIndicator).getVisibility());
    }

    @Test
    public void pingTestWithoutWifiInternetShowsFailed() throws Exception {
        // The address is seeded rather than typed, and no network is given Wi-Fi internet, so the
        // dialog reports FAILED with Unknown host.
        settings.edit().putString("dest_ip_nib1", "127").putString("dest_ip_nib2", "0")
                .putString("dest_ip_nib3", "0").putString("dest_ip_nib4", "1").apply();
        StartupActivity activity = openSettings();
        Button button = ping(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ping result: FAILED", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Unknown host"));
        // After a failure the button and indicator return to their idle state, as after success.
        assertEquals("Test ping", button.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.activityIndicator).getVisibility());
    }
}
