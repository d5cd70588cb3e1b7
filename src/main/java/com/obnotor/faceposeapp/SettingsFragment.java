/*
 * Shows and edits the app's stored settings and runs a ping test against a destination address.
 * The settings are camera white balance, preview frame rate and size, zoom, several on/off
 * switches, an IPv4 address and ports, plus version labels. onViewCreated reads each value from
 * the "FacePoseApp" preferences, fills the matching view, and attaches a listener that writes
 * changes back through one shared editor. Camera choices come from opening the activity's camera
 * once, reading its parameters and releasing it. The four address parts live in static fields that
 * the edit listeners update; PingTask joins them into a host on each click, runs on a background
 * executor and posts back to the activity stored in onCreateView.
 */
package com.obnotor.faceposeapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

public class SettingsFragment extends Fragment {
    /**
     * The four address octets as strings, static so the PingTask constructor can join them without
     * a fragment reference. They are loaded from preferences in onViewCreated and replaced by each
     * completed octet edit, so a ping uses whatever was last loaded or typed.
     */
    private static String destIpNib1;
    private static String destIpNib2;
    private static String destIpNib3;
    private static String destIpNib4;

    /**
     * Returns the first network from getAllNetworks that has the given transport, for example
     * TRANSPORT_WIFI, and the internet capability, or null when none qualifies; PingTask uses it
     * to bind its pings to WiFi.
     */
    public static Network findNetworkByTransport(Context context, int transport) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // find a network with the given transport that has internet capability
        for (Network network : connectivityManager.getAllNetworks()) {
            // getNetworkCapabilities returns null for a network the system no longer knows, so the
            // null check skips such entries instead of failing.
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities != null && networkCapabilities.hasTransport(transport)) {
                if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    return network;
                }
            }
        }

        return null;
    }

    /**
     * Shown unchanged in the app version label at the end of onViewCreated.
     */
    String version = "1.1.0";
    /**
     * Set in onCreateView and read by PingTask for runOnUiThread, the application context and the
     * result dialog, so a ping can only run after this fragment has created a view; being static,
     * it holds the most recent activity.
     */
    public static StartupActivity startupActivity;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        startupActivity = (StartupActivity) requireActivity();
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("FacePoseApp", "SettingsFragment:onConfigurationChanged");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Configures the toolbar for this screen: back button shown, settings button hidden.
        StartupActivity activity = (StartupActivity) requireActivity();

        activity.setBackButtonVisible(true);
        activity.setToolbarTitle("Settings", false);
        activity.setSettingsButtonVisible(false);
        activity.setToolbarVisible(true);

        // Every value in this file is stored as a string, including numbers and booleans.
        SharedPreferences settings = requireActivity().getApplicationContext().getSharedPreferences("FacePoseApp", Context.MODE_PRIVATE);
        // One editor is shared by every listener below; each apply() commits whatever has been put
        // on it so far and writes to storage in the background.
        SharedPreferences.Editor settingsEditor = settings.edit();

        // dim_time defaults to "0", and the field's filter is given the bounds 0 and 100.
        String dimScreen = settings.getString("dim_time", "0");
        IntegerEditText txtDimScreen = view.findViewById(R.id.txtDimScreen);
        txtDimScreen.setText(dimScreen);
        txtDimScreen.setFilters(new InputFilter[]{new RangeInputFilter("0", "100")});
        txtDimScreen.setListener(new IntegerEditText.EditCompleteListener() {
            @Override
            public void onEditComplete() {
                settingsEditor.putString("dim_time", txtDimScreen.getText().toString());
                settingsEditor.apply();
            }
        });

        // The lists start empty so the spinners still get adapters when the camera cannot be
        // opened; only the white balance list then gets a "Not supported" entry, and zoom stays
        // disabled because isZoomSupported remains false.
        Camera cameraObj = null;
        List<String> whiteModeList = new ArrayList<>();
        List<String> fpsList = new ArrayList<>();
        List<String> resList = new ArrayList<>();
        boolean isZoomSupported = false;
        try {
            // Camera.open throws a RuntimeException when the camera is busy or unavailable;
            // catching it lets the screen open with the fallback lists.
            cameraObj = Camera.open(activity.getCameraId());
        } catch (Exception e) {
            Log.e("SETTINGSFRAGMENT", "Unable to open camera");
        }
        if (cameraObj != null) {
            Camera.Parameters param = cameraObj.getParameters();
            // null when the camera lists no white balance modes: the list then stays empty
            List<String> supportedWhiteModes = param.getSupportedWhiteBalance();
            if (supportedWhiteModes != null) {
                whiteModeList = supportedWhiteModes;
            }
            for (int[] previewFps : param.getSupportedPreviewFpsRange()) {
                Log.i("SETTINGSFRAGMENT", "Supported fps = " + previewFps[0] + " - " + previewFps[1]);
                // Preview fps ranges are reported scaled by 1000, so dividing gives frames per
                // second: {15000, 30000} becomes "15 - 30 fps", the same text as the default saved
                // value, which is how indexOf later finds it.
                fpsList.add(String.format("%d - %d fps", previewFps[0] / 1000, previewFps[1] / 1000));
            }
            for (Camera.Size frameSize : param.getSupportedPreviewSizes()) {
                Log.i("SETTINGSFRAGMENT", "Available resolution (WxH): " + frameSize.width + " - " + frameSize.height);
                // This label format must match the "640 - 480 WxH" default and the stored viewsize
                // strings exactly, because the selection is restored by string equality.
                resList.add(String.format("%d - %d WxH", frameSize.width, frameSize.height));
            }
            isZoomSupported = param.isZoomSupported();
        } else {
            whiteModeList.add("Not supported");
        }
        if (cameraObj != null) {
            // the camera was only opened to read its parameters
            cameraObj.release();
        }

        // Restores the saved white balance by exact text match; when it is not in the list,
        // indexOf returns -1, the bounds check skips setSelection and the spinner keeps its first
        // entry.
        String savedWhiteMode = settings.getString("whitemode", "auto");
        Log.e("SETTINGSFRAGMENT", "Saved whitemode = " + savedWhiteMode);
        Spinner whitemode_spinner = view.findViewById(R.id.whitemode_spinner);
        whitemode_spinner.setAdapter(new StringSpinnerAdapter(activity, R.layout.spinner_item, whiteModeList));
        int color_index = whiteModeList.indexOf(savedWhiteMode);
        Log.e("SETTINGSFRAGMENT", "Saved whitemode index = " + color_index);
        if(color_index >= 0 && color_index < whiteModeList.size()) {
            whitemode_spinner.setSelection(color_index);
        }
        whitemode_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Log.e("SETTINGSFRAGMENT", "Selected item = " + whitemode_spinner.getSelectedItem().toString());
                // The selected label text itself is stored, not the position, so restoring depends
                // only on the text and not on the order of the list.
                settingsEditor.putString("whitemode", whitemode_spinner.getSelectedItem().toString());
                settingsEditor.apply();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        // Same restore-by-text pattern as the white balance spinner, with "15 - 30 fps" as the
        // default.
        String savedFpsRange = settings.getString("fpsrange", "15 - 30 fps");
        Log.e("SETTINGSFRAGMENT", "Saved fps range = " + savedFpsRange);
        Spinner fpsrange_spinner = view.findViewById(R.id.fps_spinner);
        fpsrange_spinner.setAdapter(new StringSpinnerAdapter(activity, R.layout.spinner_item, fpsList));
        int fps_index = fpsList.indexOf(savedFpsRange);
        Log.e("SETTINGSFRAGMENT", "Saved fpsRange index = " + fps_index);
        if(fps_index >= 0 && fps_index < fpsList.size()) {
            fpsrange_spinner.setSelection(fps_index);
        }
        fpsrange_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Log.e("SETTINGSFRAGMENT", "Selected item = " + fpsrange_spinner.getSelectedItem().toString());
                settingsEditor.putString("fpsrange", fpsrange_spinner.getSelectedItem().toString());
                settingsEditor.apply();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        // Same pattern for the preview size, with "640 - 480 WxH" as the default.
        String savedViewSize = settings.getString("viewsize", "640 - 480 WxH");
        Log.e("SETTINGSFRAGMENT", "Saved view size = " + savedViewSize);
        Spinner viewsize_spinner = view.findViewById(R.id.viewsize_spinner);
        viewsize_spinner.setAdapter(new StringSpinnerAdapter(activity, R.layout.spinner_item, resList));
        int res_index = resList.indexOf(savedViewSize);
        Log.e("SETTINGSFRAGMENT", "Saved viewSize index = " + res_index);
        if(res_index >= 0 && res_index < resList.size()) {
            viewsize_spinner.setSelection(res_index);
        }
        viewsize_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Log.e("SETTINGSFRAGMENT", "Selected item = " + viewsize_spinner.getSelectedItem().toString());
                settingsEditor.putString("viewsize", viewsize_spinner.getSelectedItem().toString());
                settingsEditor.apply();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        String savedZoom = settings.getString("zoomfactor", "1");
        Log.e("SETTINGSFRAGMENT", "Saved zoom factor size = " + savedZoom);
        SeekBar seekZoom = view.findViewById(R.id.seekZoom);
        // Integer.valueOf throws NumberFormatException on non-numeric text; the listener below
        // only ever stores %d output, so values written by this screen parse.
        seekZoom.setProgress(Integer.valueOf(savedZoom));
        // Disabled when the camera reports no zoom support or could not be opened.
        seekZoom.setEnabled(isZoomSupported);
        seekZoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("SETTINGSFRAGMENT", "Selected zoom value = " + seekZoom.getProgress());
                settingsEditor.putString("zoomfactor", String.format("%d", seekZoom.getProgress()));
                settingsEditor.apply();
            }
        });

        String vnn = settings.getString("enable_vnn", "false");
        Switch swEnableVnn = view.findViewById(R.id.swEnableVNN);
        // parseBoolean yields true only for "true", ignoring case, so the default "false" or any
        // other text leaves the switch off; the listener writes back exactly "true" or "false".
        swEnableVnn.setChecked(Boolean.parseBoolean(vnn));

        swEnableVnn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsEditor.putString("enable_vnn", isChecked ? "true" : "false");
                settingsEditor.apply();
            }
        });

        String enableOSC = settings.getString("enable_osc", "false");
        Switch swEnableOSC = view.findViewById(R.id.swEnableOSC);
        // Same stored "true"/"false" convention as the VNN switch.
        swEnableOSC.setChecked(Boolean.parseBoolean(enableOSC));

        swEnableOSC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsEditor.putString("enable_osc", isChecked ? "true" : "false");
                settingsEditor.apply();
            }
        });

        destIpNib1 = settings.getString("dest_ip_nib1", "192");
        IntegerEditText txtNib1 = view.findViewById(R.id.txtNib1);
        txtNib1.setText(destIpNib1);
        txtNib1.setFilters(new InputFilter[]{new RangeInputFilter("0", "255")});
        txtNib1.setListener(new IntegerEditText.EditCompleteListener() {
            @Override
            public void onEditComplete() {
                // The static field is updated before saving so a ping started afterwards targets
                // the new octet.
                SettingsFragment.destIpNib1 = txtNib1.getText().toString();
                settingsEditor.putString("dest_ip_nib1", SettingsFragment.destIpNib1);
                settingsEditor.apply();
            }
        });

        destIpNib2 = settings.getString("dest_ip_nib2", "168");
        IntegerEditText txtNib2 = view.findViewById(R.id.txtNib2);
        txtNib2.setText(destIpNib2);
        txtNib2.setFilters(new InputFilter[]{new RangeInputFilter("0", "255")});
        txtNib2.setListener(new IntegerEditText.EditCompleteListener() {
            @Override
            public void onEditComplete() {
                SettingsFragment.destIpNib2 = txtNib2.getText().toString();
                settingsEditor.putString("dest_ip_nib2", SettingsFragment.destIpNib2);
                settingsEditor.apply();
            }
        });

        destIpNib3 = settings.getString("dest_ip_nib3", "178");
        IntegerEditText txtNib3 = view.findViewById(R.id.txtNib3);
        txtNib3.setText(destIpNib3);
        txtNib3.setFilters(new InputFilter[]{new RangeInputFilter("0", "255")});
        txtNib3.setListener(new IntegerEditText.EditCompleteListener() {
            @Override
            public void onEditComplete() {
                SettingsFragment.destIpNib3 = txtNib3.getText().toString();
                settingsEditor.putString("dest_ip_nib3", SettingsFragment.destIpNib3);
                settingsEditor.apply();
            }
        });

        destIpNib4 = settings.getString("dest_ip_nib4", "16");
        IntegerEditText txtNib4 = view.findViewById(R.id.txtNib4);
        txtNib4.setText(destIpNib4);
        txtNib4.setFilters(new InputFilter[]{new RangeInputFilter("0", "255")});
        txtNib4.setListener(new IntegerEditText.EditCompleteListener() {
            @Override
            public void onEditComplete() {
                SettingsFragment.destIpNib4 = txtNib4.getText().toString();
                settingsEditor.putString("dest_ip_nib4", SettingsFragment.destIpNib4);
                settingsEditor.apply();
            }
        });

        // The port is only stored here; PingTask builds its host from the octets alone and does
        // not read this value.
        String destPort = settings.getString("dest_ip_port", "9999");
        IntegerEditText txtPort = view.findViewById(R.id.txtPort);
        txtPort.setText(destPort);
        txtPort.setFilters(new InputFilter[]{new RangeInputFilter("0", "65535")});
        txtPort.setListener(new IntegerEditText.EditCompleteListener() {
            @Override
            public void onEditComplete() {
                settingsEditor.putString("dest_ip_port", txtPort.getText().toString());
                settingsEditor.apply();
            }
        });

        // Final so the click listener can hand it to PingTask along with the button.
        final ProgressBar activityIndicator = view.findViewById(R.id.activityIndicator);
        Button btn_test_ping = view.findViewById(R.id.btn_test_ping);
        // Each click snapshots the current octets into a new PingTask; SERIAL_EXECUTOR runs tasks
        // one at a time, so repeated clicks queue further tests behind the running one instead of
        // pinging in parallel.
        btn_test_ping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button button = (Button) view;
                Log.d("SettingsFragment", "Test ping to");
                button.setText("Testing");
                activityIndicator.setVisibility(View.VISIBLE);
                // The button text and indicator are reset only by resultRunnable once the pings
                // finish or the test fails.
                AsyncTask.SERIAL_EXECUTOR.execute(new PingTask(button, activityIndicator));
            }
        });

        // The USB switch and port follow the same string conventions as the network settings
        // above.
        String enableUsb = settings.getString("enable_usb", "false");
        Switch swEnableUSB = view.findViewById(R.id.swEnableUSB);
        swEnableUSB.setChecked(Boolean.parseBoolean(enableUsb));

        swEnableUSB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsEditor.putString("enable_usb", isChecked ? "true" : "false");
                settingsEditor.apply();
            }
        });

        String destUsbPort = settings.getString("dest_usb_port", "7071");
        IntegerEditText txtPortUSB = view.findViewById(R.id.txtPortUSB);
        txtPortUSB.setText(destUsbPort);
        txtPortUSB.setFilters(new InputFilter[]{new RangeInputFilter("0", "65535")});
        txtPortUSB.setListener(new IntegerEditText.EditCompleteListener() {
            @Override
            public void onEditComplete() {
                settingsEditor.putString("dest_usb_port", txtPortUSB.getText().toString());
                settingsEditor.apply();
            }
        });

        AutofitTextView lblAppVersion = view.findViewById(R.id.lblAppVersion);
        lblAppVersion.setText(version);

        AutofitTextView lblSdkVersion = view.findViewById(R.id.lblTrackerVersion);
        // The text comes from a preference written elsewhere, falling back to the given label when
        // absent.
        lblSdkVersion.setText(settings.getString("sdk_version_tracker", "Visage 8.6.1"));
    }

    /**
     * Runs one ping test on a background thread and reports back on the UI thread; as an inner
     * class it also holds the enclosing fragment.
     */
    class PingTask implements Runnable {
        /**
         * Weak references let the button and progress bar be collected if the screen goes away
         * during the test; resultRunnable checks the button before touching the views.
         */
        private final WeakReference<Button> buttonRef;
        private final WeakReference<ProgressBar> progressRef;
        /**
         * StringBuffer's methods are synchronized, which matters because log appends on the worker
         * thread while logRunnable and resultRunnable read on the UI thread.
         */
        private final StringBuffer output = new StringBuffer();
        /**
         * Captured once at construction, so octet edits made while a test is queued or running do
         * not change its target.
         */
        private final String host;
        private int successCount = 0;
        /**
         * successCount counts replies with a positive duration, while replyCount takes the
         * pinger's count after run finishes; resultRunnable compares the two to choose OK or
         * FAILED.
         */
        private int replyCount = 0;

        public PingTask(Button button, ProgressBar progressBar) {
            buttonRef = new WeakReference<>(button);
            progressRef = new WeakReference<>(progressBar);
            host = SettingsFragment.destIpNib1 + "." + SettingsFragment.destIpNib2 + "." + SettingsFragment.destIpNib3 + "." + SettingsFragment.destIpNib4;
        }

        /**
         * Logs to logcat with the exception, then appends one line to output, adding the exception
         * message after " Error: " when e is non-null. It then posts logRunnable, which logs the
         * whole accumulated text each time.
         */
        private void log(final String text, final Exception e) {
            Log.d("Ping", text, e);

            output.append(text);

            if (e != null) {
                output.append(" Error: ").append(e.getMessage());
            }

            output.append('\n');
            startupActivity.runOnUiThread(logRunnable);
        }

        /**
         * The result goes through runOnUiThread because the dialog and views must be handled on
         * the UI thread.
         */
        private void postResult() {
            startupActivity.runOnUiThread(resultRunnable);
        }

        @Override
        public void run() {
            try {
                // A host that cannot be resolved raises UnknownHostException, handled by the catch
                // below like a missing WiFi network.
                InetAddress ipAddr = InetAddress.getByName(host);
                final Pinger pinger = new Pinger(ipAddr, new Pinger.PingListener() {

                    @Override
                    public void onReply(long duration, int size) {
                        // A reply with zero or negative duration is logged as a timeout and does
                        // not count toward success.
                        if (duration > 0) {
                            log("#" + size + " time=" + duration + "ms", null);
                            successCount++;
                        } else {
                            log("#" + size + " TIMEOUT", null);
                        }
                    }

                    @Override
                    public void onError(Exception e, int size) {
                        log("#" + size, e);
                    }
                });

                Network network = findNetworkByTransport(startupActivity.getApplicationContext(), NetworkCapabilities.TRANSPORT_WIFI);
                if (network == null) {
                    // A missing WiFi network is reported through the same catch as an unresolvable
                    // host. On either path no ping is counted, so the result dialog shows FAILED.
                    throw new UnknownHostException("Failed to find a WiFi Network");
                }
                // Binds the pinger to the WiFi network found above.
                pinger.setNetwork(network);

                // run() is called directly, so the pings happen on this executor thread and
                // getPingCount is read only after run returns.
                pinger.run();
                replyCount = pinger.getPingCount();
                // The try path and the catch path both post the result, so the button and
                // indicator are reset either way.
                postResult();
            } catch (UnknownHostException e) {
                log("Unknown host", e);
                postResult();
            }
        }

        private final Runnable logRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("FacePoseApp", "PingRunnable: " + output.toString());
            }
        };

        private final Runnable resultRunnable = new Runnable() {
            @Override
            public void run() {
                Button button = buttonRef.get();
                ProgressBar progressBar = progressRef.get();

                // A null button means the view was collected; the dialog is skipped and the
                // progress bar is left as is.
                if (button == null) {
                    return;
                }

                AlertDialog alertDialog = new AlertDialog.Builder(startupActivity).create();
                // OK only when pings were counted and every one got a positive-duration reply. For
                // example, 3 successes out of 4 pings gives 3 < 4, so FAILED.
                alertDialog.setTitle(replyCount > 0 && successCount >= replyCount ? "Ping result: OK" : "Ping result: FAILED");
                // The message lists every line appended by log, one per reply, timeout or error.
                alertDialog.setMessage("Pinging " + host + "\n" + output.toString());
                alertDialog.setButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {/*do nothing*/}
                        });
                alertDialog.show();
                // Restores the button label and hides the indicator that the click set when the
                // test started.
                button.setText(startupActivity.getResources().getText(R.string.start_test));
                progressBar.setVisibility(View.GONE);
            }
        };
    }
}
