/*
 * Acts as a passcode gate, launched with a "security-case" request code, a SecurityOn flag and the
 * stored SecurityPasscode in its extras. With security on, it shows the entry layout. There,
 * checkSecurityPasscode opens MenuActivity for the menu case and otherwise switches to the set
 * layout. With security off, it goes straight to the set layout, where setSecurity returns the
 * toggle state and the new passcode to the caller as its result. When MenuActivity returns
 * RESULT_OK, this activity finishes with RESULT_OK too.
 */
package com.cyrorix.tablet.under_body.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cyrorix.tablet.under_body.R;
import com.cyrorix.tablet.under_body.utils.DialogUtil;
import com.cyrorix.tablet.under_body.utils.SQLiteUtil;

import java.util.Objects;

/**
 * Passcode gate. With security on, the user must enter the stored 3-character passcode before
 * opening the menu (MENU_INTENT_CODE) or reaching the screen that sets the passcode.
 */
public class SecurityActivity extends AppCompatActivity {

    /**
     * Identifier handed to both SQLiteUtil and DialogUtil.
     */
    public static final int SECURITY_ACTIVITY_ID = 4;
    /**
     * Request code parsed from the "security-case" extra; it decides what a correct passcode
     * unlocks.
     */
    private int intentCode;
    private boolean securityOn, rushApp, scalesConnected;
    /**
     * securityPasscode is always at least three characters after the padding in onCreate.
     */
    private String securityPasscode, meterSerialNumber;
    private DialogUtil dialogUtil;
    private SQLiteUtil sqliteUtil;


    protected void onCreate(Bundle savedInstanceState) {

        // Created before checkForCustomTheme, which reads the Rush flag through it.
        sqliteUtil = new SQLiteUtil(this, SECURITY_ACTIVITY_ID);
        checkForCustomTheme();
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        Intent incomingIntent = getIntent();
        Bundle incomingExtras = incomingIntent.getExtras();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dialogUtil = new DialogUtil(this, SECURITY_ACTIVITY_ID);

        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The code arrives as a string; a missing extra throws NullPointerException, and
        // non-numeric text throws NumberFormatException.
        intentCode = Integer.parseInt(Objects.requireNonNull(incomingExtras.getString("security-case")));
        securityOn = incomingExtras.getBoolean("SecurityOn");
        // SecurityPasscode is an INTEGER column, so "012" comes back as "12": pad it to three digits.
        securityPasscode = String.format("%3s", incomingExtras.getString("SecurityPasscode")).replace(' ', '0');

        // With security off, no passcode is asked for and the set layout is shown at once.
        if (securityOn) {

            setContentView(R.layout.security_enter);
        }
        else {

            setContentToSecuritySet();
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home button returns RESULT_OK without SecurityOn or SecurityPasscode extras.
        if (item.getItemId() == android.R.id.home) {

            Intent resultIntent = new Intent();
            setResult(RESULT_OK, resultIntent);
            finish();

            return true;
        }
        else {

            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only MENU_INTENT_CODE is handled; finishing here when the menu reports OK closes this
        // gate and the menu together, back to the original caller.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {

                case MainActivity.MENU_INTENT_CODE:
                    Intent resultIntent = new Intent();
                    Bundle extras = new Bundle();
                    resultIntent.putExtras(extras);
                    setResult(RESULT_OK, resultIntent);
                    finish();

                    break;
            }
        }
    }

    /**
     * Only the length is checked here, so any three characters pass. The toggle state and the
     * entered text are then returned to the caller.
     */
    public void setSecurity(View view) {

        EditText containerSetPt = findViewById(R.id.security_passcode);
        String passcode = containerSetPt.getText().toString();

        if (passcode.length() != 3) {

            dialogUtil.showAlert("Please Enter a 3 Digit Passcode", "OK",
                    getResources().getDimension(R.dimen.alert_title_font_size), null, false
            );
        }
        else {

            CheckBox securityToggle = findViewById(R.id.security_toggle);
            boolean securityOn = securityToggle.isChecked();
            Intent resultIntent = new Intent();
            Bundle extras = new Bundle();
            extras.putBoolean("SecurityOn", securityOn);
            extras.putString("SecurityPasscode", "" + passcode);
            resultIntent.putExtras(extras);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    /**
     * Compares exact strings against the padded stored value, so a stored 12 requires typing
     * "012".
     */
    public void checkSecurityPasscode(View view) {

        EditText containerSetPt = findViewById(R.id.security_passcode);
        String passcode = containerSetPt.getText().toString();

        if (passcode.length() != 3) {

            dialogUtil.showAlert("Please Enter a 3 Digit Passcode", "OK",
                    getResources().getDimension(R.dimen.alert_title_font_size), null, false
            );
        }
        else {

            // A wrong passcode only shows an alert; the layout stays on the entry screen for
            // another try.
            if (passcode.equals(securityPasscode)) {

                // Only MENU_INTENT_CODE leads to the menu. Every other case treats a correct
                // passcode as permission to change the security settings.
                if (intentCode == MainActivity.MENU_INTENT_CODE) {

                    Intent intent = new Intent(this, MenuActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("security-case", String.valueOf(MainActivity.MENU_INTENT_CODE));
                    extras.putBoolean(getString(R.string.scales_connected), scalesConnected);
                    extras.putString(getString(R.string.meter_serial_number), meterSerialNumber);
                    intent.putExtras(extras);
                    startActivityForResult(intent, MainActivity.MENU_INTENT_CODE);
                }
                else {

                    setContentToSecuritySet();
                }
            }
            else {

                dialogUtil.showAlert("Incorrect Passcode", "OK",
                        getResources().getDimension(R.dimen.alert_title_font_size), null, false
                );
            }
        }
    }

    /**
     * Prefills the passcode field and the toggle with the current values, so saving without edits
     * returns them unchanged.
     */
    private void setContentToSecuritySet() {

        setContentView(R.layout.security_set);
        EditText securityPasscodeView = findViewById(R.id.security_passcode);
        securityPasscodeView.setText(securityPasscode);
        CheckBox securityOnToggle = findViewById(R.id.security_toggle);
        securityOnToggle.setChecked(securityOn);
    }

    /**
     * Same Rush check as the menu, but it applies the NoActionBar style and keeps the result in
     * rushApp; any exception, such as an empty column result, is printed and the default theme
     * stays.
     */
    public void checkForCustomTheme() {

        Resources.Theme theme = super.getTheme();

        try {

            rushApp = sqliteUtil.readSingleColumnFromSQLite("LicenseData", "Rush").get(0).equals("true");

            if (rushApp) {

                theme.applyStyle(R.style.RushAppThemeNoActionBar, true);
            }
        }
        catch (Exception e) {

            e.printStackTrace();
        }
    }
}
