/*
 * Shows a splash screen and opens LandingActivity one second later. Before super.onCreate it reads
 * the Rush flag from LicenseData, enables one of two SplashActivity components and disables the
 * other, and for Rush applies the Rush style and swaps the splash images. A Timer task posts the
 * switch to the UI thread and passes along whether LicenseData has any rows.
 */
package com.cyrorix.tablet.under_body.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.cyrorix.tablet.under_body.R;
import com.cyrorix.tablet.under_body.utils.SQLiteUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class SplashActivity extends AppCompatActivity {

    public static int SPLASH_ACTIVITY_ID = 5;
    /**
     * True when the Rush column of LicenseData reads "true"; it chooses both the style and the
     * splash images.
     */
    private boolean rushApp;

    private SQLiteUtil sqliteUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme check needs sqliteUtil and runs before super.onCreate, so the applied style is
        // in place when the activity's views are built.
        sqliteUtil = new SQLiteUtil(this, SPLASH_ACTIVITY_ID);
        checkForCustomTheme();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        if(rushApp) {
            findViewById(R.id.cyrorix_splash_images).setVisibility(View.GONE);
            findViewById(R.id.rush_splash_images).setVisibility(View.VISIBLE);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Timer timer = new Timer();
        // The task runs on the Timer's own thread, which is why its body posts to the UI thread.
        timer.schedule(new hideSplashScreenTask(), 1000);
    }

    public void checkForCustomTheme() {
        Resources.Theme theme = super.getTheme();

        try {
            // A failure while reading leaves rushApp false, and every exception here is printed
            // and swallowed.
            rushApp = sqliteUtil.readSingleColumnFromSQLite("LicenseData", "Rush").get(0).equals("true");

            if(rushApp) {
                // Each branch enables one component and disables the other, so at most one stays
                // enabled; DONT_KILL_APP keeps the running process alive through the change.
                getPackageManager().setComponentEnabledSetting(new ComponentName("com.cyrorix.tablet.under_body", "com.cyrorix.tablet.under_body.activities.SplashActivity_Rush"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                getPackageManager().setComponentEnabledSetting(new ComponentName("com.cyrorix.tablet.under_body", "com.cyrorix.tablet.under_body.activities.SplashActivity_Cyrorix"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                theme.applyStyle(R.style.RushAppThemeNoActionBar, true);
            } else {
                getPackageManager().setComponentEnabledSetting(new ComponentName("com.cyrorix.tablet.under_body", "com.cyrorix.tablet.under_body.activities.SplashActivity_Cyrorix"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                getPackageManager().setComponentEnabledSetting(new ComponentName("com.cyrorix.tablet.under_body", "com.cyrorix.tablet.under_body.activities.SplashActivity_Rush"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class hideSplashScreenTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(() -> {
                // The extra tells LandingActivity whether LicenseData holds any row at all.
                JSONArray licenseTableContents = sqliteUtil.getDataFromSQLiteTable("LicenseData", false);

                Intent intent = new Intent(getApplicationContext(), LandingActivity.class);

                intent.putExtra(getString(R.string.opened_from_splash), licenseTableContents.length() > 0);
                startActivity(intent);
                overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
            });
        }
    }
}
