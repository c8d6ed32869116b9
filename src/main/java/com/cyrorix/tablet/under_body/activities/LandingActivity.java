/*
 * Runs the landing screen, which sits between license entry, driver login and truck (meter)
 * detection, and then hands off to MainActivity. onCreate creates the SQLite helper before
 * anything else, starts and binds the Bluetooth and USB services, and chains location, phone and
 * storage permission requests. Results come back through the "bluetooth-data" local broadcast
 * receiver and the two service connections, and all of them act on shared fields. The key shared
 * fields are meterSerialNumber, foundMeters, connectingToMeter and licenseDownloaded. The screen
 * changes panels only by toggling view visibility, and onConfigurationChanged rebuilds those
 * panels from the same fields. When a licensed serial number is known, startMainActivity either
 * launches MainActivity or returns the result to it.
 */
package com.cyrorix.tablet.under_body.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrorix.tablet.under_body.R;
import com.cyrorix.tablet.under_body.landing.LicenseHelper;
import com.cyrorix.tablet.under_body.landing.ListAdapterHelper;
import com.cyrorix.tablet.under_body.landing.LoginHelper;
import com.cyrorix.tablet.under_body.network.DataRequester;
import com.cyrorix.tablet.under_body.network.DataSender;
import com.cyrorix.tablet.under_body.services.BluetoothService;
import com.cyrorix.tablet.under_body.services.USBService;
import com.cyrorix.tablet.under_body.utils.BluetoothConnectionUtil;
import com.cyrorix.tablet.under_body.utils.DialogUtil;
import com.cyrorix.tablet.under_body.utils.IOHelper;
import com.cyrorix.tablet.under_body.utils.SQLiteUtil;
import com.cyrorix.tablet.under_body.utils.USBConnectionUtil;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LandingActivity extends AppCompatActivity {

    /**
     * Request codes that tell results apart in onActivityResult and onRequestPermissionsResult;
     * the Bluetooth-enable code is the one result that onActivityResult ignores.
     */
    private static final int REQUEST_ENABLE_BT_CODE = 1011;
    private static final int REQUEST_MANAGE_PHONE_CALLS = 1004;
    private static final int REQUEST_STORAGE = 1005;
    public static final int REQUEST_LOCATION = 1003;
    /**
     * Passed to SQLiteUtil, DataSender, DialogUtil and the connection utilities as the id of this
     * screen.
     */
    public static final int LANDING_ACTIVITY_ID = 2;

    public static final String DELETE_DRIVER = "delete-driver";

    public DialogUtil dialogUtil;
    public SQLiteUtil sqliteUtil;
    public LoginHelper loginHelper;
    public ListAdapterHelper listAdapterHelper;
    /**
     * Usernames read from the Driver table in onCreate; onActivityResult shows the drivers panel
     * only when this list is non-empty.
     */
    public List drivers;
    public JSONArray currentMeterData;
    public JSONObject truckState;
    public boolean clickedNewLicense;
    /**
     * Set once a meter-list broadcast is handled; decides whether going back from the license
     * panel or rotating restores the meter list or the login panel.
     */
    boolean foundMeters;
    /**
     * Null means no meter is known yet, and scanForMeters then scans instead of going to
     * MainActivity; the empty string marks a USB serial-number request already sent, so further
     * meter-data broadcasts do not send it again.
     */
    public String meterSerialNumber;
    public String driverID;
    public String driverUserName;
    /**
     * Shared by both service connections: either connect sets it true and either disconnect sets
     * it false, so it does not track one service on its own.
     */
    public boolean mBound;
    public DataSender dataSender;
    public boolean skippedTrucks;
    public boolean scalesConnected;
    public boolean clickedOnDriverName;
    public String versionNumber;
    public boolean connectingToMeter;
    public boolean serialNumberNotLicensed;
    public boolean clickedRetry;
    public boolean downloadingTrucksBeforeScanning;
    public boolean downloadingTrucksFromScaleApi;
    public boolean licenseDownloaded;
    public DataRequester dataRequester;
    public boolean openedFromMainActivity;
    /**
     * Read from the LicenseData "Rush" column in checkForCustomTheme; it selects the alternate
     * theme and logo.
     */
    boolean rushApp;

    /* USED FOR USB SERIAL */
    public Messenger usbService = null;
    private USBConnectionUtil usbConnectionUtil;

    /* USED FOR BLUETOOTH SERIAL */
    public Messenger bluetoothService = null;
    private BluetoothConnectionUtil bluetoothConnectionUtil;

    private LicenseHelper licenseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Starts the permission chain (location, then phone, then storage) handled in
        // onRequestPermissionsResult.
        if(!appHasLocationPermissions(this)){
            askForLocationPermissions(this);
        }

        // Must exist before checkForCustomTheme, which reads the license table, and before
        // initHelpers, which hands it to the data requester.
        sqliteUtil = new SQLiteUtil(this, LANDING_ACTIVITY_ID);

        // Theme style is applied before super.onCreate and setContentView so the inflated views
        // pick it up.
        checkForCustomTheme();

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        initHelpers();
        drivers = sqliteUtil.readSingleColumnFromSQLite("Driver", "Username");

        intent.getExtras();

        // Only the presence of the extra matters; this flag later decides whether
        // startMainActivity finishes with a result or launches a new activity.
        openedFromMainActivity = intent.hasExtra(getString(R.string.opened_from_main));

        initViews();
        initTruckState();
        licenseHelper.checkLicenseDownloaded(intent);

        // Each service is started and then bound, so it keeps running after this screen unbinds in
        // onDestroy; binding results arrive in mConnection and mUSBConnection.
        startService(new Intent(this, BluetoothService.class));
        bindService(new Intent(this, BluetoothService.class), mConnection, Context.BIND_AUTO_CREATE);

        startService(new Intent(this, USBService.class));
        bindService(new Intent(this, USBService.class), mUSBConnection, Context.BIND_AUTO_CREATE);

        setupUI(findViewById(R.id.login_main_parent));
        setEditTextListeners();
        setImageOnClickListeners();

        // In landscape the logo is hidden when coming back from the main screen.
        if(openedFromMainActivity && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            findViewById(R.id.logo_image).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onStart(){
        super.onStart();

        // Paired with the unregister in onStop, so a pause that does not stop the screen (a
        // permission dialog over it) does not register the receiver a second time.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("bluetooth-data"));
    }

    @Override
    public void onResume(){
        super.onResume();

        // sqliteUtil is null only after startMainActivity launched MainActivity; on return the
        // helper is rebuilt and the serial number cleared, so the next scan has to detect the
        // meter again.
        if(sqliteUtil == null){
            sqliteUtil = new SQLiteUtil(this, LANDING_ACTIVITY_ID);
            meterSerialNumber = null;
        } else {
            // Otherwise the licensed truck list is reloaded so a meter list built later matches
            // the current Trucks table.
            currentMeterData = sqliteUtil.getDataFromSQLiteTable("Trucks", false);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    protected void onStop(){
        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onDestroy(){
        // Matches the two bindService calls in onCreate; the started services themselves keep
        // running.
        unbindService(mConnection);
        unbindService(mUSBConnection);

        super.onDestroy();
    }

    /**
     * Reloads layout on layout change (screen rotation).
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // initViews calls setContentView, which discards every view, listener and visibility
        // change, so all of them are set again and the panels are rebuilt from the state flags
        // below.
        super.onConfigurationChanged(newConfig);
        initViews();
        setupUI(findViewById(R.id.login_main_parent));
        setImageOnClickListeners();
        setEditTextListeners();

        // Three cases: no license yet and not opened from the main screen keeps the license panel
        // without its back button; the license panel is open or the screen was opened from the
        // main screen; otherwise scanning or login is in progress.
        if(!licenseDownloaded && !openedFromMainActivity){
            findViewById(R.id.go_back_button).setVisibility(View.INVISIBLE);
        } else if(clickedNewLicense || openedFromMainActivity) {
            findViewById(R.id.trucks).setVisibility(View.INVISIBLE);
            findViewById(R.id.login_icons).setVisibility(View.INVISIBLE);
            findViewById(R.id.login).setVisibility(View.INVISIBLE);
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                findViewById(R.id.logo_image).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.logo_image).setVisibility(View.INVISIBLE);
            }
        } else {
            if(foundMeters){
                listAdapterHelper.updateMeterList();
                findViewById(R.id.logo_image).setVisibility(View.INVISIBLE);
                findViewById(R.id.login).setVisibility(View.INVISIBLE);
            } else {
                // Data collection on means login comes before scanning, so the login panel is
                // shown; off means a scan is under way and the loading view stays up.
                boolean dataCollection = sqliteUtil.readSingleColumnFromSQLite("LicenseData", "DataCollection").get(0).equals("true");
                if(dataCollection){
                    findViewById(R.id.login).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.loading).setVisibility(View.VISIBLE);
                    findViewById(R.id.logo_image).setVisibility(View.VISIBLE);
                }
            }
            findViewById(R.id.license).setVisibility(View.INVISIBLE);
        }
    }

    public void initViews(){
        // Inflating the layout resets all views to their layout defaults, which is why callers set
        // visibility again afterwards.
        setContentView(R.layout.login_main);
        setCustomThemeImages();
        // Keeps the screen on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(openedFromMainActivity){
            findViewById(R.id.login_icons).setVisibility(View.INVISIBLE);
            findViewById(R.id.trucks).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any successful result except the Bluetooth-enable request is treated as a return to this
        // screen: driver or login choice is shown again, meter scanning views are hidden and
        // connection state is reset.
        if(resultCode == RESULT_OK && requestCode != REQUEST_ENABLE_BT_CODE){

            // Example: with three stored usernames the drivers panel appears; with none only the
            // back-to-login button is shown.
            if(drivers.size() > 0){
                findViewById(R.id.drivers).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.go_back_login_button).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.trucks).setVisibility(View.INVISIBLE);
            findViewById(R.id.rescan_icon).setVisibility(View.INVISIBLE);
            findViewById(R.id.rescan_button).setVisibility(View.INVISIBLE);
            findViewById(R.id.loading).setVisibility(View.INVISIBLE);
            findViewById(R.id.logo_image).setVisibility(View.INVISIBLE);
            connectingToMeter = false;
            // Truck state is reloaded from the table because it may have changed while away.
            initTruckState();
            sqliteUtil.resetSQLiteTable("TempMeterData"); //Reset the meter data on return.
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION: {
                // A denied location request is asked again straight away, so the chain only moves
                // on to phone permissions once location is granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    askForPhonePermissions();
                } else {
                    askForLocationPermissions(this);
                }

                return;
            }

            case REQUEST_MANAGE_PHONE_CALLS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Storage is asked only after phone permission is granted. If phone permission
                    // is already held when askForPhonePermissions runs, no request is made and
                    // this result never arrives.
                    askForStoragePermissions();
                } else {
                    askForPhonePermissions();
                }
                return;
            }

            case REQUEST_STORAGE: {
                // The storage result starts scanning whether or not storage was granted, but only
                // once the license is downloaded.
                if(licenseDownloaded) {
                    scanForMeters();
                }

                return;
            }

        }
    }

    /**
     * Only fine location is checked; the Bluetooth service binding also uses this to decide
     * whether to scan.
     */
    public static boolean appHasLocationPermissions(Activity activity) {
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void askForLocationPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
    }

    /**
     * Initializes helper objects for {@link LandingActivity}.
     */
    protected void initHelpers() {

        dataSender = new DataSender(this, LANDING_ACTIVITY_ID);
        dialogUtil = new DialogUtil(this, LANDING_ACTIVITY_ID);
        dataRequester = new DataRequester(this);
        dataRequester.setSQLiteHelper(sqliteUtil);
        dataRequester.setDialogUtil(dialogUtil);

        licenseHelper = new LicenseHelper(this);
        listAdapterHelper = new ListAdapterHelper(this);
        loginHelper = new LoginHelper(this);
    }

    /**
     * Sets up the UI to hide the keyboard when clicking on anything except an EditText.
     * @param view - the listener to tie to hide keyboard on touch event.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setupUI(View view) {
        // EditTexts get no listener, so tapping a field keeps the keyboard open while tapping
        // anything else hides it.
        if(!(view instanceof EditText)) {
            view.setOnTouchListener((v, event) -> {
                hideSoftKeyboard(this);
                // Returning false leaves the touch unconsumed, so buttons and lists still get
                // their normal click handling.
                return false;
            });
        }

        // Recurses through the whole view tree, so every nested child gets the listener.
        if(view instanceof ViewGroup) {
            for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                View innerView = ((ViewGroup)view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    private void setEditTextListeners() {

        EditText licenseCode = findViewById(R.id.license_code);
        Button licenseButton = findViewById(R.id.license_button);

        // The license button is enabled only while the code field is non-empty; it starts disabled
        // so an empty code cannot be submitted.
        licenseCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(!licenseCode.getText().toString().equals("")){
                    setButtonEnabled(licenseButton);
                } else {
                    setButtonDisabled(licenseButton);
                }
            }
        });

        setButtonDisabled(licenseButton);
    }

    public void login(View view){
        loginHelper.login();
    }

    /**
     * Loads the single TruckState row, or creates it with defaults when the table is empty, so
     * later code can read keys such as dontScanForTrucks from truckState.
     */
    public void initTruckState(){

        JSONArray truckStateData = sqliteUtil.getDataFromSQLiteTable("TruckState", false);

        try {
            // The defaults cover every setting key used elsewhere; they are written back so the
            // next start reads the stored row instead.
            if (truckStateData.length() == 0) {
                truckState = new JSONObject();
                truckState.put("LastLoad", "");
                truckState.put("LastStop", "");
                truckState.put("LastAddress", "");
                truckState.put("LastAccount", "");
                truckState.put("LastProduct", "");
                truckState.put("LastEvent", "");
                truckState.put("LastService", "");
                truckState.put("LastConfirmed", "");
                truckState.put("TruckNet", 0);
                truckState.put("TareWeight", 0);
                truckState.put("SecurityOn", false);
                truckState.put("SecurityPasscode", 123);
                truckState.put("GPSInterval", 30);
                truckState.put("GeoRouteMode", false);
                truckState.put("GeoRouteRadius", 100);
                truckState.put("GeoFenceMode", false);
                truckState.put("logOutDriverTime", "12:00:AM");
                truckState.put("resetRoutesTime", "12:00:AM");
                truckState.put("logOutDriver", false);
                truckState.put("resetRoutes", false);
                truckState.put("dontScanForTrucks", false);
                truckState.put("showArrive", false);
                truckState.put("showDepart", false);
                truckState.put("skipTruckSelectIfPaired", false);
                truckState.put("getDriverConfirmation", false);
                truckState.put("askDriverToTakePictures", false);
                truckState.put("onlySendPicturesOverWifi", false);
                truckState.put("showMapScales", false);
                truckState.put("drawMapRoutes", false);
                truckState.put("askDriverForPassword", true);
                truckState.put("autoConfirmWhenDetected", false);
                truckState.put("skipDriverLogin", false);
                truckState.put("lastNonScaleTruck", "");
                truckState.put("skipRetryDownload", false);
                truckState.put("rfidReadDuration", 4);
                truckState.put("scoutRouteMode", false);
                truckState.put("hideConfirmPickupButton", false);
                truckState.put("sygicDisabled", false);
                truckState.put("rfid_mode", false);
                truckState.put("showAxles", false);
                truckState.put("mode", 1);
                truckState.put("units", 0);
                truckState.put("axleWeights", "");
                truckState.put("showOverweight", false);
                truckStateData.put(truckState);
                sqliteUtil.writeDataToSQLite(truckStateData, "TruckState", true);
            } else {
                // Only the first row is used.
                truckState = (JSONObject) truckStateData.get(0);
            }
        } catch(Exception e){
            // On failure truckState keeps its previous value, which may be null before the first
            // successful load.
            e.printStackTrace();
        }
    }

    /**
     * Handles messages from the {@link BluetoothService}.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           Bundle bundle = intent.getExtras();

            // One broadcast can carry several keys, and each is handled in turn.
            for(String key : bundle.keySet()){
                switch(key){
                    case "meter-list":
                        // Meter lists are ignored while a connection is in progress or after truck
                        // selection was skipped, so a late scan result does not replace the
                        // current screen.
                        if(!connectingToMeter && !skippedTrucks) {
                            foundMeters = true;
                            bluetoothConnectionUtil.handleMeterList(intent, key, currentMeterData);
                        }
                        break;
                    case "serial-number":
                        // A serial number from the meter is checked against the licensed trucks; a
                        // match leads straight to MainActivity.
                        meterSerialNumber = intent.getStringExtra("serial-number");
                        checkSerialNumberLicensed();
                        break;
                    case "meter-data":
                        // The first meter data that arrives before any serial number is known
                        // triggers one USB serial-number request. The empty-string marker blocks
                        // repeats, and a serial already judged unlicensed or a screen opened from
                        // the main activity suppresses it.
                        if(meterSerialNumber == null && mUSBConnection != null && usbConnectionUtil != null){
                            if(!serialNumberNotLicensed && !openedFromMainActivity) {
                                meterSerialNumber = "";
                                usbConnectionUtil.requestSerialNumber();
                            }
                        } break;
                    case "connecting":
                        // The remaining keys are passed to the Bluetooth connection utility, which
                        // updates the screen for each connection stage.
                        bluetoothConnectionUtil.handleConnecting(intent);
                        break;
                    case "connected":
                        bluetoothConnectionUtil.handleConnected();
                        break;
                    case "no-meters-found":
                        bluetoothConnectionUtil.handleNoMetersFound();
                        break;
                    case "could-not-connect":
                        bluetoothConnectionUtil.handleCouldNotConnect();
                        break;
                }
            }
        }
    };

    /**
     * Binds this activity to the {@link BluetoothService}.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The component name is checked so only the Bluetooth service creates the Bluetooth
            // utility and can start a scan.
            if(className.toString().contains("BluetoothService")) {
                bluetoothService = new Messenger(service);
                // scanForMeters uses this utility, so a scan can only reach the Bluetooth layer
                // after this connection exists.
                bluetoothConnectionUtil = new BluetoothConnectionUtil(LandingActivity.this, LANDING_ACTIVITY_ID);

                // Scanning starts here only when the license is already downloaded and data
                // collection is off; with it on, the scan waits for a driver to log in. Without
                // location permission the license panel is hidden, and the scan waits for the
                // permission chain to reach the storage result.
                if(licenseDownloaded && !sqliteUtil.readSingleColumnFromSQLite("LicenseData", "DataCollection").contains("true")){
                    if(appHasLocationPermissions(LandingActivity.this)) {
                        scanForMeters();
                    } else {
                        findViewById(R.id.license).setVisibility(View.INVISIBLE);
                    }
                }
            }

            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            bluetoothService = null;
            mBound = false;
        }
    };

    /**
     * Binds this activity to the {@link USBService}.
     */
    public ServiceConnection mUSBConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName className, IBinder service){
            // Messages to the USB service go through this Messenger; the utility created next
            // sends the first one.
            usbService = new Messenger(service);
            usbConnectionUtil = new USBConnectionUtil(LandingActivity.this, LANDING_ACTIVITY_ID);
            // The USB service is switched to scoreboard mode as soon as it binds, with an empty
            // payload.
            usbConnectionUtil.sendMessageToUSBService(IOHelper.SET_SCOREBOARD_MODE, "");
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className){
            usbService = null;
            mBound = false;
        }
    };

    /**
     * Starts the license download.
     **/
    public void downloadLicense(View view){
       licenseHelper.downloadLicense();
    }

    private void setImageOnClickListeners(){

        ImageView rescanView = findViewById(R.id.rescan_icon);
        // The rescan icon calls the same handler as a rescan button click.
        rescanView.setOnClickListener(v -> {
            rescan(rescanView);
        });

        ImageView newLicenseView = findViewById(R.id.login_new_license_icon);
        newLicenseView.setOnClickListener(v -> {
            // Records that the license panel was opened over the login or meter screen, so
            // licenseGoBack and rotation know to return there.
            clickedNewLicense = true;
            findViewById(R.id.go_back_login_button).setVisibility(View.INVISIBLE);
            findViewById(R.id.login_icons).setVisibility(View.INVISIBLE);
            findViewById(R.id.login).setVisibility(View.INVISIBLE);
            findViewById(R.id.license).setVisibility(View.VISIBLE);
            // The logo appears with the license panel only in portrait; in landscape it stays
            // hidden.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                findViewById(R.id.logo_image).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.logo_image).setVisibility(View.INVISIBLE);
            }
            findViewById(R.id.error_text).setVisibility(View.INVISIBLE);
            findViewById(R.id.trucks).setVisibility(View.INVISIBLE);
            findViewById(R.id.loading).setVisibility(View.INVISIBLE);
        });
    }

    public void licenseGoBack(View view){
        // Coming from the new-license icon restores the meter list if meters were found, and
        // otherwise the login panel. Any other case ends this screen with RESULT_OK.
        if(clickedNewLicense){
            findViewById(R.id.license).setVisibility(View.INVISIBLE);
            findViewById(R.id.logo_image).setVisibility(View.INVISIBLE);
            if(foundMeters) {
                findViewById(R.id.trucks).setVisibility(View.VISIBLE);
                listAdapterHelper.updateMeterList();
            } else {
                findViewById(R.id.login).setVisibility(View.VISIBLE);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    findViewById(R.id.logo_image).setVisibility(View.VISIBLE);
                }
            }
            clickedNewLicense = false;
            findViewById(R.id.login_icons).setVisibility(View.VISIBLE);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Clears the current meter serial number and scans for meters again.
     *
     * @param view - reset scanning.
     */
    public void rescan(View view){
        // Clearing the serial number makes scanForMeters scan instead of going directly to
        // MainActivity.
        meterSerialNumber = null;
        scanForMeters();
    }

    public void initSkipTruckSelect(boolean skipSelect){

        try {
            // Sent as INIT_SKIP_TRUCK_SELECT with a Boolean payload. Before the Bluetooth service
            // binds, bluetoothService is null; the exception is caught and nothing is sent.
            Message btMessage = Message.obtain(null, IOHelper.INIT_SKIP_TRUCK_SELECT, Boolean.valueOf(skipSelect));
            bluetoothService.send(btMessage);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Scans for meters, or starts the main activity when a meter serial number is already known.
     */
    public void scanForMeters(){

        try {

            // Resets the screen to a loading state first; the branches below then choose between
            // scanning and handing off.
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
            findViewById(R.id.logo_image).setVisibility(View.VISIBLE);
            findViewById(R.id.trucks).setVisibility(View.INVISIBLE);
            findViewById(R.id.error_text).setVisibility(View.INVISIBLE);
            findViewById(R.id.rescan_icon).setVisibility(View.INVISIBLE);
            findViewById(R.id.rescan_button).setVisibility(View.INVISIBLE);
            findViewById(R.id.license).setVisibility(View.INVISIBLE);

            if (meterSerialNumber == null) {

                // The stored trucks and the temporary meter table are refreshed before every new
                // scan, and the scales are marked as not connected until a licensed serial is
                // found.
                currentMeterData = sqliteUtil.getDataFromSQLiteTable("Trucks", false);
                sqliteUtil.resetSQLiteTable("TempMeterData");
                scalesConnected = false;

                // With dontScanForTrucks set, no scan starts and the loading view stays visible.
                // If truckState is null this throws, and the catch below stops the scan.
                if (truckState.getBoolean("dontScanForTrucks")) {
                    findViewById(R.id.rescan_icon).setVisibility(View.INVISIBLE);
                } else {

                    ((TextView) findViewById(R.id.login_status)).setText(getResources().getString(R.string.scanning_for_trucks));
                    findViewById(R.id.loading).setVisibility(View.VISIBLE);
                    findViewById(R.id.logo_image).setVisibility(View.VISIBLE);
                    findViewById(R.id.trucks).setVisibility(View.VISIBLE);
                    findViewById(R.id.meter_list_label).setVisibility(View.INVISIBLE);
                    findViewById(R.id.rescan_button).setVisibility(View.INVISIBLE);
                    findViewById(R.id.rescan_icon).setVisibility(View.INVISIBLE);
                    findViewById(R.id.meters_list).setVisibility(View.INVISIBLE);

                    // Before the Bluetooth service binds, bluetoothConnectionUtil is null; the
                    // exception is caught and no scan starts.
                    bluetoothConnectionUtil.scanForTrucks(false);
                }


            } else {
                // A known serial number skips scanning and goes straight to the main screen with
                // scales connected.
                scalesConnected = true;
                findViewById(R.id.loading).setVisibility(View.VISIBLE);
                findViewById(R.id.logo_image).setVisibility(View.VISIBLE);
                findViewById(R.id.trucks).setVisibility(View.INVISIBLE);
                findViewById(R.id.error_text).setVisibility(View.INVISIBLE);
                startMainActivity();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startMainActivity(){

        Intent intent = new Intent(getApplicationContext(),MainActivity.class);

       // Data collection counts as on only when the first DataCollection value is the string
       // "true"; an empty column leaves it off.
       List dataCollectionList = sqliteUtil.readSingleColumnFromSQLite("LicenseData", "DataCollection");
       boolean dataCollection = false;
        if(dataCollectionList.size() > 0){
            dataCollection = dataCollectionList.get(0).equals("true");
        }

        intent.putExtra(getString(R.string.serial_number), meterSerialNumber);
        intent.putExtra(getString(R.string.scales_connected), scalesConnected);
        intent.putExtra(getString(R.string.data_collection), dataCollection);

        // The driver id is sent only with data collection on, because the driver is chosen by
        // logging in only in that mode.
        if(dataCollection){
            intent.putExtra(getString(R.string.driver_id), driverID);
        }

        // When this screen was opened from the main screen, the same extras go back as its result
        // instead of starting a second MainActivity.
        if(openedFromMainActivity) {
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // Cleared so onResume, on return, rebuilds the helper and resets the serial number.
            sqliteUtil = null;
            startActivity(intent);
            // Layout resource ids are passed as the enter and exit animations.
            overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
        }
    }

    /**
     * Copies every truck state entry into a Bundle as strings, for example GPSInterval 30 becomes
     * "30". SecurityOn is written as "true" whatever its stored value.
     */
    private Bundle getSettingsExtras(){
        Bundle extras = new Bundle();

        try {
            Iterator<String> iter = truckState.keys();

            while(iter.hasNext()){
                String column = iter.next();
                if(column.equals("SecurityOn")) {
                    extras.putString("SecurityOn", "true");
                } else {
                    extras.putString(column, truckState.get(column).toString());
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }

        return extras;
    }

    public void setErrorMessage(String message){
        TextView errorView = findViewById(R.id.error_text);
        errorView.setText(message);
    }

    private void setButtonEnabled(Button button) {
        // Enabled and disabled states also change background and text color, so the button looks
        // different as well as refusing clicks.
        button.setBackgroundResource(R.drawable.button_enabled_positive);
        button.setTextColor(Color.WHITE);
        button.setEnabled(true);
    }

    private void setButtonDisabled(Button button) {
        button.setBackgroundResource(R.drawable.button_not_enabled);
        button.setTextColor(getResources().getColor(R.color.darkerGray));
        button.setEnabled(false);
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        // Hiding needs the window token of the focused view; with no focus nothing is done.
        if(activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0
            );
        }
    }

    /**
     * checkSelfPermission and requestPermissions on the activity itself are API 23 methods, hence
     * the target annotation.
     */
    @TargetApi(23)
    private void askForPhonePermissions(){
        int res = this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
        // Only asks when not already granted; the result arrives under REQUEST_MANAGE_PHONE_CALLS.
        if (res != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(
                    new String[]{ Manifest.permission.READ_PHONE_STATE}, REQUEST_MANAGE_PHONE_CALLS
            );
        }
    }

    @TargetApi(23)
    private void askForStoragePermissions(){
        int res = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (res != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE
            );
        }
    }

    public void checkForCustomTheme(){
        // super.getTheme is used because this runs before super.onCreate, and the style is layered
        // onto that theme with force set.
        Resources.Theme theme = super.getTheme();

        try {
            // If the Rush column is empty or the table is unreadable, the exception is caught and
            // rushApp stays false, so the default theme is kept.
            rushApp = sqliteUtil.readSingleColumnFromSQLite("LicenseData", "Rush").get(0).equals("true");
            if (rushApp) {
                theme.applyStyle(R.style.RushAppThemeNoActionBar, true);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public void setCustomThemeImages(){
        // Matches the Rush theme with its own logo drawable; called from initViews after each
        // setContentView.
        if(rushApp){
            ((ImageView)findViewById(R.id.logo_image)).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.rush_banner_login));
        }
    }

    public void checkSerialNumberLicensed(){
        try {

            // Assumes unlicensed until a Trucks row's Meter value equals the serial. Example: rows
            // with meters "A1" and "B2" and serial "B2" clear the flag; serial "C3" leaves it set.
            serialNumberNotLicensed = true;

            JSONArray licensedTrucks = sqliteUtil.getDataFromSQLiteTable("Trucks", false);

            for (int j = 0; j < licensedTrucks.length(); j++) {
                JSONObject truck = (JSONObject)licensedTrucks.get(j);
                String registeredSerialNumber = truck.get("Meter").toString();
                if (registeredSerialNumber.equals(meterSerialNumber)) {
                    serialNumberNotLicensed = false; //Found serial number in list of trucks.
                }
            }

            // An unlicensed serial is dropped, so a later scan starts fresh. The alert and panel
            // reset happen only when the loading view shows that a scan is in progress.
            if(serialNumberNotLicensed){
                meterSerialNumber = null;
                if((findViewById(R.id.loading).getVisibility() == View.VISIBLE)) {
                    dialogUtil.showAlert("Scales Not Licensed", "OK", getResources().getDimension(R.dimen.alert_title_font_size), null, false);
                    findViewById(R.id.drivers).setVisibility(View.INVISIBLE);
                    findViewById(R.id.go_back_login_button).setVisibility(View.INVISIBLE);
                    findViewById(R.id.logo_image).setVisibility(View.INVISIBLE);
                    findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                }
            } else {
                // A licensed serial marks the scales connected and moves on to MainActivity with
                // that serial.
                scalesConnected = true;
                findViewById(R.id.loading).setVisibility(View.VISIBLE);
                findViewById(R.id.logo_image).setVisibility(View.VISIBLE);
                findViewById(R.id.trucks).setVisibility(View.INVISIBLE);
                findViewById(R.id.error_text).setVisibility(View.INVISIBLE);
                startMainActivity();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Handles data download errors.
     */
    public void downloadDataError(){
        try {
            // Only failures during the truck download that comes before scanning are handled; any
            // other download error is ignored here.
            if (downloadingTrucksBeforeScanning) {
                boolean hasTrucks;
                // Previously stored trucks are enough to keep going, so scanning goes ahead with
                // them even after a failed download.
                if (sqliteUtil.getRowsCount("Trucks") > 0) {
                    hasTrucks = true;
                } else {
                    hasTrucks = false;
                }

                /* If there are trucks proceed to scanning. Else display download error message */
                if (hasTrucks) {
                    scanForMeters();
                } else {
                    // With no trucks stored at all, scanning cannot check licenses, so the error
                    // and a retry button are shown instead.
                    setErrorMessage("ERROR #110: Could not download Trucks");
                    findViewById(R.id.error_text).setVisibility(View.VISIBLE);
                    findViewById(R.id.retry_button).setVisibility(View.VISIBLE);
                    findViewById(R.id.logo_image).setVisibility(View.VISIBLE);
                    findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                    findViewById(R.id.login).setVisibility(View.INVISIBLE);
                    findViewById(R.id.go_back_login_button).setVisibility(View.INVISIBLE);
                    Toast.makeText(this, "Trucks Download Failed", Toast.LENGTH_SHORT).show();
                    // clickedRetry is set by retryDownload; a second toast reports the failed
                    // retry and the flag is cleared for the next attempt.
                    if (clickedRetry) {
                        Toast.makeText(this, "Retry Failed", Toast.LENGTH_SHORT).show();
                        clickedRetry = false;
                    }
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Retries downloading data from the API on API request failure.
     *
     * @param view - retry on-click.
     */
    public void retryDownload(View view) {
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        findViewById(R.id.logo_image).setVisibility(View.VISIBLE);
        findViewById(R.id.retry_button).setVisibility(View.INVISIBLE);

        // Only the truck download is requested again, and only in the pre-scan case; otherwise
        // this click just shows the loading view.
        if (downloadingTrucksBeforeScanning) {
            dataRequester.getAllTrucks();
            ((TextView)findViewById(R.id.login_status)).setText(getResources().getString(R.string.downloading_trucks));
        }
        // Lets downloadDataError tell a failed retry from a first failure.
        clickedRetry = true;
    }
}
