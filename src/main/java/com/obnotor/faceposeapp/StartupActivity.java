/*
 * Hosts one toolbar and a fragment container. Tapping settings swaps SettingsFragment into the
 * container on the back stack. The toolbar's back button and the system back pop it, and a
 * back-stack listener restores the start toolbar once the stack is empty. The toolbar setters are
 * public so that code outside this class can change the toolbar. getCameraId finds the front
 * camera.
 */
package com.obnotor.faceposeapp;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * The launcher: a toolbar (back button, title, settings button) above a container that shows
 * SettingsFragment when the settings button is tapped.
 */
public class StartupActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // replace drops what the container held, and addToBackStack makes back restore it
                // rather than finish the activity.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new SettingsFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going through onBackPressed makes the toolbar button act like the system back
                // key: it pops a stacked fragment, or else finishes.
                onBackPressed();
            }
        });
        // Once Settings is left, the toolbar is as at start again.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Reacts only when the stack empties. Pushing Settings also fires this listener
                // but leaves the toolbar as the new screen set it.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    showStartToolbar();
                }
            }
        });
        // Sets the start state on every creation, since the listener fires only on later stack
        // changes.
        showStartToolbar();
    }

    private void showStartToolbar() {
        setBackButtonVisible(false);
        setToolbarTitle(getString(R.string.app_name), true);
        setSettingsButtonVisible(true);
    }

    public void setBackButtonVisible(boolean visible) {
        findViewById(R.id.btnBack).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The start screen centres its title; a screen with a back button starts it at the left. */
    public void setToolbarTitle(String title, boolean centered) {
        TextView lblTitle = findViewById(R.id.lblTitle);
        lblTitle.setText(title);
        // START alone would leave the text at the top, because a TextView's default vertical
        // gravity is top; CENTER_VERTICAL keeps it level with the buttons.
        lblTitle.setGravity(centered ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
    }

    public void setSettingsButtonVisible(boolean visible) {
        findViewById(R.id.btnSettings).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setToolbarVisible(boolean visible) {
        findViewById(R.id.toolbar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The id of the front-facing camera, else 0. */
    public int getCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns the first front-facing id found, so with two front cameras the lower id wins;
        // with none, or no cameras at all, it returns 0.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return id;
            }
        }
        return 0;
    }
}
