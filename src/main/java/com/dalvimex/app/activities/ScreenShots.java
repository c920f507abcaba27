/*
 * Shows the two screenshots from the "screenshot1" and "screenshot2" extras in a full-screen
 * gallery that opens at the "position" extra. The item size passed to GalleryAdapter comes from
 * the display size, the orientation and whether Utils.isTablet is true.
 */
package com.dalvimex.app.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Gallery;

import com.dalvimex.app.App;
import com.dalvimex.app.R;
import com.dalvimex.app.Utils;
import com.dalvimex.app.adapter.GalleryAdapter;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;

public class ScreenShots extends Activity {
    Gallery gallery;
    String screenshot1, screenshot2;
    int position = 0;
    ArrayList<String> screenshots = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gallery = new Gallery(getApplicationContext());

        // getInt gives 0 if the extra is missing; the list has two entries, so 0 or 1 are the
        // useful values.
        position = getIntent().getExtras().getInt("position");
        screenshot1 = getIntent().getExtras().getString("screenshot1");
        screenshot2 = getIntent().getExtras().getString("screenshot2");
        // Both strings are added as given, so the list always has two entries.
        screenshots.add(screenshot1);
        screenshots.add(screenshot2);
        DisplayMetrics metrics = new DisplayMetrics();
        int width, height;
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        height = metrics.heightPixels;
        width = metrics.widthPixels;
        // Landscape: a phone passes the full height and half the width, e.g. 800 and 640 on a
        // 1280x800 screen; a tablet passes a third of the height and half the width.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (Utils.isTablet(ScreenShots.this)) {
                gallery.setAdapter(new GalleryAdapter(ScreenShots.this, screenshots, height / 3, width / 2));
            } else {
                gallery.setAdapter(new GalleryAdapter(ScreenShots.this, screenshots, height, width / 2));
            }
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (Utils.isTablet(ScreenShots.this)) {
                gallery.setAdapter(new GalleryAdapter(ScreenShots.this, screenshots, width / 3, height / 2));
            } else {
                gallery.setAdapter(new GalleryAdapter(ScreenShots.this, screenshots, width, height / 2));
            }
        }

        // Gallery spacing is in pixels.
        gallery.setSpacing(100);
        gallery.setSelection(position);
        // The gallery built in code is the whole content view; no layout file is used.
        setContentView(gallery);

        // Get the tracker object from the application
        ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs an app activation to the Facebook SDK under the configured app id.
        AppEventsLogger.activateApp(this, getString(R.string.fb_app_id));
    }

    public void onStart() {
        super.onStart();
        // Both the newer and the older Google Analytics APIs get start and stop reports.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        EasyTracker.getInstance(this).activityStart(this);
    }

    public void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        EasyTracker.getInstance(this).activityStop(this);
    }
}
