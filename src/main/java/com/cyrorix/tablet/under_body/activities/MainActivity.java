/*
 * Shows live axle and trailer weights for up to seven trailer boxes, drawn from byte maps that a
 * Bluetooth service and a USB service broadcast locally as "bluetooth-data". onCreate reads launch
 * extras and SQLite rows, builds the helpers, starts and binds both services and starts location
 * listening; the receiver is registered only between onResume and onPause, and it routes each
 * "meter-data" extra through handleMeterData into handleTrailerData. Each trailer is a 60-byte
 * block in meterData, and getVoltages ranks the blocks by voltage; that rank picks the box a block
 * is drawn into and also drives zeroing and the zero-trailers menu. truckState, the single
 * TruckState row, holds mode, units, security and the load-mode baseline, and updateTruckState
 * writes it back after each change. The total popup switches between gross (tares added), net
 * (raw) and load (a stored baseline subtracted).
 */
package com.cyrorix.tablet.under_body.activities;

import static com.cyrorix.tablet.under_body.utils.IOHelper.oneByteToInt;
import static com.cyrorix.tablet.under_body.utils.IOHelper.sixBytesToString;
import static com.cyrorix.tablet.under_body.utils.IOHelper.threeBytesToInt;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.cyrorix.tablet.under_body.R;
import com.cyrorix.tablet.under_body.main_activity_ui.MainUIHelper;
import com.cyrorix.tablet.under_body.main_activity_ui.PhotoHelper;
import com.cyrorix.tablet.under_body.network.DataRequester;
import com.cyrorix.tablet.under_body.network.DataSender;
import com.cyrorix.tablet.under_body.network.NewRecordsHelper;
import com.cyrorix.tablet.under_body.services.BluetoothService;
import com.cyrorix.tablet.under_body.services.USBService;
import com.cyrorix.tablet.under_body.utils.BluetoothConnectionUtil;
import com.cyrorix.tablet.under_body.utils.DialogUtil;
import com.cyrorix.tablet.under_body.utils.IOHelper;
import com.cyrorix.tablet.under_body.utils.RFIDUtil;
import com.cyrorix.tablet.under_body.utils.SQLiteUtil;
import com.cyrorix.tablet.under_body.utils.USBConnectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own drawer listener through onNavigationItemSelected; most of its state is held in
 * public fields rather than passed between methods.
 */
public class MainActivity extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener {

  public static final int REQUEST_TAKE_PHOTO = 1036;
  public static final int REQUEST_GALLERY_IMAGE = 1037;
  public static final int GEO_FENCE_ID = 6291455;
  /**
   * Extra key holding, as a string, the request code of the action the security screen was opened
   * for: SECURITY_INTENT_CODE from the security item, MENU_INTENT_CODE from the settings item.
   */
  public static final String SECURITY_CASE_EXTRA = "security-case";
  public static final String RFID_POWER_EXTRA = "set-misc_scales-rfid-power";
  // BLUETOOTH SERVICE
  public static final int MAIN_ACTIVITY_ID = 1;
  // RECORD MODES
  public static final int GROSS_MODE = 0;
  public static final int NET_MODE = 1;
  public static final int LOAD_MODE = 2;
  // BLUETOOTH
  public static final int REQUEST_ENABLE_BT_CODE = 1011;
  public static final String EVENT_TAKE_PHOTO = "event-take-photo";
  public static final String EVENT_PHOTO_CAPTION = "event-photo-caption";
  public static final String EVENT_GALLERY_CAPTION = "event-gallery-caption";
  public static final String EVENT_TABLET_OR_PHONE = "event-tablet-or-phone";
  public static final String EVENT_DONE_TAKING_PICTURES = "event-done-taking-pictures";
  public static final String DISCONNECT = "disconnect";
  public static final String RECONNECT = "reconnect";
  /**
   * ZERO_TRAILER, NO_SIGNAL, ZERO_ALL_TRAILERS and ZERO_LOAD are the tags this class passes to
   * dialogUtil.showAlertQuestion to say which question is being asked.
   */
  public static final String ZERO_TRAILER = "zero-trailer";
  public static final String NO_SIGNAL = "no_signal";
  public static final String ZERO_ALL_TRAILERS = "zero-all-trailers";
  public static final String ZERO_LOAD = "zero-load";

  /**
   * Request codes for startActivityForResult. onActivityResult acts on the security, settings,
   * Bluetooth-enable, photo and gallery codes; results under MENU_INTENT_CODE or DRIVER_ID_CODE
   * reach it but match no case.
   */
  public static final int SECURITY_INTENT_CODE = 1021;
  public static final int SET_DISPLAY_INTENT_CODE = 1019;
  public static final int CALIBRATION_INTENT_CODE = 1025;
  public static final int VOLTAGE_INTENT_CODE = 1028;
  public static final int LOADCELLS_INTENT_CODE = 1029;
  public static final int GPS_INTENT_CODE = 1031;
  public static final int MISC_INTENT_CODE = 1038;
  public static final int MENU_INTENT_CODE = 1032;
  public static final int DRIVER_ID_CODE = 1033;
  public static final int TRUCK_NAMES_INTENT_CODE = 1034;
  public static final int TRAILERS_INTENT_CODE = 1040;
  public static final int CANCODERS_INTENT_CODE = 1041;
  public static final int RECORDS_INTENT_CODE = 1042;
  public static final int SETTINGS_INTENT_CODE = 1039;
  /**
   * Number of 60-byte blocks read from meterData and of trailer_N_box views, numbered 1 to 7.
   */
  public static final int MAX_NUMBER_OF_TRAILERS = 7;
  public static final String RECORD_EVENT = "record-event";
  /**
   * Indexed by block index 0 to 6 in zeroTrailer, so it needs one entry per block; the chosen
   * entry becomes the first comma-separated field of the zero message.
   */
  public static int[] canCoderMessageObjects = {9, 10, 11, 12, 13, 14, 15};
  /**
   * A grant under this request code starts a truck scan in onRequestPermissionsResult.
   */
  private static final int REQUEST_ENABLE_FINE_LOCATION_FOR_BT = 1012;
  /**
   * The receiver dismisses it, when set, on any extra other than meter-data; zeroAllTrailers
   * dismisses it 2 s after sending the zero messages.
   */
  public AlertDialog loadingDialog;
  public String meterSerialNumber;
  public boolean scalesConnected;
  public boolean dataCollection;
  /**
   * First row of the TruckState table. Keys read here are mode, units, axleWeights, SecurityOn,
   * SecurityPasscode and showOverweight. Reloaded on every onResume and persisted through
   * updateTruckState.
   */
  public JSONObject truckState;
  // used for weighing in load mode
  public int[] axleWeightsLoadMode = new int[14];
  /**
   * Rows of the Trucks table, loaded in onCreate and reloaded on every meter-list broadcast before
   * the list is handled.
   */
  public JSONArray currentMeterData;
  public boolean clickedOnConnect;
  public boolean dataStreamStillReceiving;
  /**
   * Set true by either service connection and cleared by either disconnect; onStop unbinds both
   * connections under this one flag.
   */
  public boolean mBound;
  public String driverID;
  // Removed from the location manager in onDestroy.
  private LocationListener locationListener;
  public List<String> currentDeviceBTData;
  public SQLiteUtil sqliteUtil;
  public RFIDUtil rfidUtil;
  /**
   * Set to the 0-based box rank (box number minus one) before the ZERO_TRAILER question, which is
   * the form zeroTrailer takes.
   */
  public int selectedTrailerToZero;
  public DataSender dataSender;
  public DataRequester dataRequester;
  public MainUIHelper mainUIHelper;
  public PhotoHelper photoHelper;
  /**
   * Cleared by every meter-data broadcast and set by no-signal-from-scales.
   */
  public boolean noSignalFromScales;
  public String versionNumber;
  private USBConnectionUtil usbConnectionUtil;
  public boolean usbConnected;
  /**
   * The entry of R.array.units picked by truckState's "units" index; the value "LB" switches
   * weight readings to the 2.20462 multiplier.
   */
  public String currentUnits;
  // GPS
  public NewRecordsHelper newRecordsHelper;
  /**
   * Written by both the GPS listener and the fused last-known location; stays 0.0 until either
   * delivers a fix.
   */
  public double currentLatitude;
  public double currentLongitude;
  public DialogUtil dialogUtil;
  public boolean setTruckName;
  public String currentTruckName = "";
  public boolean syncingData;
  /**
   * onPause removes pending posts of checkTimeRunnable whenever this handler is set.
   */
  public Handler checkTimeHandler;
  public Runnable checkTimeRunnable;
  /**
   * Byte map keyed by offset; each meter-data broadcast replaces it whole, and getVoltages,
   * trailerIsValid, zeroTrailer, initLoadMode and sendLoadRecord all read it. Empty until the
   * first broadcast.
   */
  @SuppressLint("UseSparseArrays")
  public Map<Integer, Byte> meterData = new HashMap<>();
  public BluetoothConnectionUtil bluetoothConnectionUtil;
  /**
   * Non-null only while the matching service is bound; sendMessageToServices checks them before
   * sending.
   */
  public Messenger bluetoothService = null;
  public Messenger usbService = null;
  public Messenger unsentRecordsService = null;
  /**
   * True when the first value of the LicenseData Rush column is the string "true"; then
   * checkForCustomTheme applies the alternate theme.
   */
  private boolean rushApp;
  /**
   * The pending nav-header poll, kept so scheduleWaitForNavHeader can cancel it before posting a
   * new one.
   */
  private Runnable waitForNavHeaderRunnable;
  private Handler waitForNavHeaderHandler;
  /**
   * Connection for BluetoothService; a disconnect also clears unsentRecordsService and the shared
   * mBound flag.
   */
  private ServiceConnection mBluetoothConnection =
      new ServiceConnection() {
        public void onServiceDisconnected(ComponentName className) {
          bluetoothService = null;
          unsentRecordsService = null;
          mBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
          // Only a component whose name contains "BluetoothService" is wrapped in a Messenger;
          // mBound is set either way.
          if (name.toString().contains("BluetoothService"))
            bluetoothService = new Messenger(service);
          mBound = true;
        }
      };
  /**
   * Connection for USBService. The USBConnectionUtil is created here together with usbService, so
   * sendMessageToServices, which uses the util only when usbService is set, always finds one.
   */
  public ServiceConnection mUSBConnection =
      new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
          usbService = null;
          mBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
          // usbService is assigned before the util is built and the USB_TEST message is sent, so
          // it is in place for that first message.
          usbService = new Messenger(service);
          usbConnectionUtil = new USBConnectionUtil(MainActivity.this, MAIN_ACTIVITY_ID);
          usbConnectionUtil.sendMessageToUSBService(IOHelper.USB_TEST, "");
          mBound = true;
        }
      };
  private FusedLocationProviderClient fusedLocationClient;
  /**
   * One broadcast can carry several extras; each key is handled in turn, in the bundle's key
   * order.
   */
  private BroadcastReceiver mMessageReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          Bundle bundle = intent.getExtras();
          for (String dataType : bundle.keySet()) {
            // Streaming meter-data leaves the loading dialog open; every other status key closes
            // it before being handled.
            if (!dataType.equals("meter-data") && loadingDialog != null) loadingDialog.dismiss();
            switch (dataType) {
              case "scanning":
                bluetoothConnectionUtil.handleScanning();
                break;
              case "connecting":
                bluetoothConnectionUtil.handleConnecting(intent);
                break;
              case "no-meter-connected":
                bluetoothConnectionUtil.handleNoMeterConnected();
                break;
              case "no-meters-found":
                bluetoothConnectionUtil.handleNoMetersFound();
                break;
              case "meter-list":
                // A meter list resets the per-device data list and reloads the Trucks rows so the
                // util matches the list against current records.
                currentDeviceBTData = new ArrayList<>();
                currentMeterData = sqliteUtil.getDataFromSQLiteTable("Trucks", false);
                bluetoothConnectionUtil.handleMeterList(intent, dataType, currentMeterData);
                break;
              case "meter-data":
                // The no-signal flag is cleared before drawing, so any data arriving after a
                // no-signal report counts as a restored signal.
                noSignalFromScales = false;
                handleMeterData(intent);
                break;
              case "no-meter-found":
                bluetoothConnectionUtil.handleNoMeterFound();
                break;
              case "disconnected-from-meter":
                bluetoothConnectionUtil.handleDisconnectedFromMeter();
                break;
              case "could-not-connect":
                bluetoothConnectionUtil.handleCouldNotConnect();
                break;
              case "usb-connected":
                usbConnected = true;
                break;
              case "underbody-test":
                // Runs only while the total view exists and the extra has a value.
                if (findViewById(R.id.total) != null && bundle.get(dataType) != null) {
                  // The payload is split into lines and only the first is shown. For a first line
                  // "  12 345  KG", getDataString keeps the tokens 12, 345 and KG and returns the
                  // second-to-last, "345".
                  String[] dataArr = Objects.requireNonNull(bundle.get(dataType)).toString().split("\n");
                  ((TextView) findViewById(R.id.total)).setText(getDataString(dataArr[0]));
                  findViewById(R.id.main_wheel).setVisibility(View.INVISIBLE);
                }
                break;
              case "no-signal-from-scales":
                noSignalFromScales = true;
                // Both alerts use the NO_SIGNAL tag; only the positive button label differs, "OK"
                // over USB and "Disconnect" otherwise.
                if (usbConnected) dialogUtil.showAlertQuestion("NO SIGNAL FROM TRUCK", "OK", "Listen", NO_SIGNAL);
                else dialogUtil.showAlertQuestion("NO SIGNAL FROM TRUCK", "Disconnect", "Listen", NO_SIGNAL);
            }
          }
        }
      };

  /**
   * The order matters: sqliteUtil must exist before checkForCustomTheme reads LicenseData, and the
   * helpers must exist before initTruckState, the SQLite reads and the UI set-up use them.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    sqliteUtil = new SQLiteUtil(this, MAIN_ACTIVITY_ID);
    // The theme is changed before super.onCreate and before initViews inflates the layout, so the
    // inflated views use it.
    checkForCustomTheme();
    super.onCreate(savedInstanceState);

    // initViews shows the Record Load button only when dataCollection is already read.
    Intent mIntent = getIntent();
    Bundle extras = mIntent.getExtras();
    // These extras are required: onCreate reads them from the launching intent without a null
    // check.
    meterSerialNumber = extras.getString(getString(R.string.serial_number));
    scalesConnected = extras.getBoolean(getString(R.string.scales_connected));
    dataCollection = extras.getBoolean(getString(R.string.data_collection));
    initViews();

    // Create all helper classes
    initHelpers();
    // truckState has to be loaded before initUnits, which indexes R.array.units by its "units"
    // value. With an empty TruckState table truckState stays null, and the lookups that follow
    // throw and are caught.
    initTruckState();
    initUnits();

    // The first ScaleApiUrl row configures both the sender and the requester; with no row neither
    // is given a URL.
    List licenseData = sqliteUtil.readSingleColumnFromSQLite("LicenseData", "ScaleApiUrl");
    if (licenseData.size() > 0) {
      dataSender.setScaleApiUrl(licenseData.get(0).toString());
      dataRequester.setScaleApiUrl(licenseData.get(0).toString());
    }
    currentMeterData = sqliteUtil.getDataFromSQLiteTable("Trucks", false);

    // bind to service and receive from service
    startService(new Intent(this, BluetoothService.class));
    // Starting each service as well as binding keeps it running after onStop unbinds;
    // BIND_AUTO_CREATE creates it if it is not running yet.
    bindService(new Intent(this, BluetoothService.class), mBluetoothConnection, Context.BIND_AUTO_CREATE);
    startService(new Intent(this, USBService.class));
    bindService(new Intent(this, USBService.class), mUSBConnection, Context.BIND_AUTO_CREATE);
    // The request uses code 2, whose grant restarts speed and last-location listening in
    // onRequestPermissionsResult.
    if (!appHasLocationPermissions()) askForLocationPermissions();

    // These steps run after initHelpers because setContentMainViews ends up calling mainUIHelper
    // and the menu listeners read truckState.
    setContentMainViews();
    initMenuButtons();
    setTotalHeaderText();
    setTotalBoxMargins();
    listenForSpeed();

    // The fused client has to be created before listenForLastKnownLocation, which uses it.
    fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    listenForLastKnownLocation();
    newRecordsHelper.scheduleGPSRecords();

    // driverID is read only in data-collection mode; otherwise it stays null and null is what
    // dataRequester receives.
    if (dataCollection) driverID = extras.getString(getString(R.string.driver_id));
    else findViewById(R.id.record_load_btn_container).setVisibility(View.GONE);
    // Send driver id to any helpers who need it
    dataRequester.setDriverID(driverID);

    try {
      // Restores the load-mode baseline saved by initLoadMode. "100,200,0,0," splits into four
      // values because String.split drops the trailing empty string, giving slots 0=100, 1=200,
      // 2=0 and 3=0.
      if (truckState.getInt("mode") == LOAD_MODE) {
        String[] axleWeightStrings = truckState.getString("axleWeights").split(",");
        // initLoadMode stores a pair for every block, so string order is slot order. A bad or
        // missing value is caught and leaves the net views hidden.
        for (int i = 0; i < axleWeightStrings.length; i++) {
          axleWeightsLoadMode[i] = Integer.parseInt(axleWeightStrings[i]);
        }
        // The net views are shown only after every value has parsed.
        setLoadModeNetVisibility(View.VISIBLE);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * truckState and units are reloaded from SQLite on each resume so rows written while the
   * activity was paused are used; the receiver is registered last so no broadcast is drawn with
   * stale state.
   */
  @Override
  public void onResume() {
    super.onResume();
    initTruckState();
    initUnits();
    setTotalHeaderText();
    setTotalBoxMargins();
    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("bluetooth-data"));
  }

  @Override
  protected void onPause() {
    // Unregistering here means meter data is not drawn while paused; onResume registers the
    // receiver again.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    dataSender.removeCallbacks();
    if (checkTimeHandler != null) checkTimeHandler.removeCallbacks(checkTimeRunnable);
    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Each onStop unbinds only if a connection has reported itself connected; onCreate, not
    // onStart, is where they are bound.
    if (mBound) {
      unbindService(mBluetoothConnection);
      unbindService(mUSBConnection);
      mBound = false;
    }
  }

  @Override
  protected void onDestroy() {
    if (locationListener != null) ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
    super.onDestroy();
  }

  /**
   * initViews calls setContentView again, which replaces every view and so drops the click
   * listeners, header text, margins and nav-header name; each is set up again here, and the
   * trailer boxes refill on the next meter-data broadcast.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    initViews();
    initMenuButtons();
    setTotalHeaderText();
    setTotalBoxMargins();
    setContentMainViews();
  }

  /**
   * Inflates the layout and wires the toolbar, drawer toggle and navigation view; callers must set
   * up menus and headers afterwards, since every view is new.
   */
  public void initViews() {
    setContentView(R.layout.activity_main);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);

    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    ActionBarDrawerToggle toggle =
        new ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    drawer.addDrawerListener(toggle);
    toggle.syncState();
    NavigationView navigationView = findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(this);
    // A null tint list keeps the drawer icons in their own colours.
    navigationView.setItemIconTintList(null);

    // Without data collection the record button is removed and the total container gets weight 100
    // so it takes the freed space.
    if (dataCollection) findViewById(R.id.record_load_btn_container).setVisibility(View.VISIBLE);
    else {
      findViewById(R.id.record_load_btn_container).setVisibility(View.GONE);
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) findViewById(R.id.total_container).getLayoutParams();
      params.weight = 100f;
      findViewById(R.id.total_container).setLayoutParams(params);
    }
  }

  /**
   * Every item closes the drawer and the method always returns true, marking the item as handled.
   */
  @Override
  public boolean onNavigationItemSelected(@NonNull MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_download_new_license:
        startLoginActivity(getString(R.string.menu_download_new_license));
        break;
      case R.id.menu_security:
        try {
          Intent intent = new Intent(this, SecurityActivity.class);
          intent.putExtra(SECURITY_CASE_EXTRA, String.valueOf(SECURITY_INTENT_CODE));
          intent.putExtra("SecurityOn", truckState.getBoolean("SecurityOn"));
          intent.putExtra("SecurityPasscode", truckState.getString("SecurityPasscode"));
          startActivityForResult(intent, SECURITY_INTENT_CODE);
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      case R.id.menu_settings:
        try {
          // With security on, settings go through SecurityActivity: the case extra is
          // MENU_INTENT_CODE but the request code is SECURITY_INTENT_CODE, so the result arrives
          // in the security branch of onActivityResult.
          if (truckState.getBoolean("SecurityOn")) {
            Intent intent = new Intent(this, SecurityActivity.class);
            intent.putExtra(SECURITY_CASE_EXTRA, String.valueOf(MENU_INTENT_CODE));
            intent.putExtra("SecurityOn", truckState.getBoolean("SecurityOn"));
            intent.putExtra("SecurityPasscode", truckState.getString("SecurityPasscode"));
            startActivityForResult(intent, SECURITY_INTENT_CODE);
          } else {
            Intent intent = new Intent(this, MenuActivity.class);
            startActivityForResult(intent, MENU_INTENT_CODE);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      case R.id.menu_zero_trailers:
        List<String> trailerNames = new ArrayList<>();
        // Runs indexes 0 through 7 and names the box at index+1 when the block drawn into it, the
        // one ranked index, is valid. Only boxes with a non-empty header are offered.
        SparseIntArray ranks = getVoltages(meterData);
        for (int i = 0; i <= MAX_NUMBER_OF_TRAILERS; i++) {
          int rankIndex = ranks.indexOfValue(i);
          // Rank i is looked up among the values; if no block has it, block i itself is checked.
          // With the ranks from the getVoltages example, i=1 finds block 2, whose box is
          // trailer_2_box.
          int block = rankIndex < 0 ? i : ranks.keyAt(rankIndex);
          if (trailerIsValid(block, meterData)) {
            String trailerBoxIdStr = "trailer_" + (i + 1) + "_box";
            int trailerBoxId = getResources().getIdentifier(trailerBoxIdStr, "id", getPackageName());
            LinearLayout trailerBox = findViewById(trailerBoxId);

            if (trailerBox != null) {
              String trailerName = ((TextView) trailerBox.findViewById(R.id.trailer_header)).getText().toString();
              if (!trailerName.equals("")) {
                trailerNames.add(trailerName);
              }
            }
          }
        }

        // Opens even when no box qualified, with an empty list.
        dialogUtil.showSelectDialog(trailerNames, "Trailers", "Select Scales");
    }
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    drawer.closeDrawer(GravityCompat.START);
    return true;
  }

  /**
   * Results that are not RESULT_OK are ignored for every request code.
   */
  @Override
  protected void onActivityResult(int requestCode, int responseCode, Intent data) {
    if (responseCode == RESULT_OK) {
      switch (requestCode) {
        case REQUEST_ENABLE_BT_CODE:
          bluetoothConnectionUtil.scanForTrucks(false);
          break;
        case SETTINGS_INTENT_CODE:
          if (data != null) {
            Toast.makeText(this, "Settings Saved", Toast.LENGTH_SHORT).show();
            Bundle extras = data.getExtras();
            if (extras != null) {
              invalidateOptionsMenu();
            }
          }

          break;
        case REQUEST_TAKE_PHOTO:
          photoHelper.requestTakePhotoHandler();
          break;
        case SECURITY_INTENT_CODE:
          if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
              String passcode = extras.getString("SecurityPasscode");
              // Security changes are applied only when the result carries a passcode; both fields
              // are then put into truckState, persisted, and the options menu is rebuilt.
              if (passcode != null) {
                Toast.makeText(this, "Security Changes Set", Toast.LENGTH_SHORT).show();
                boolean securityOn = extras.getBoolean("SecurityOn");
                try {
                  truckState.put("SecurityPasscode", passcode);
                  truckState.put("SecurityOn", securityOn);
                } catch (Exception e) {
                  e.printStackTrace();
                }
                updateTruckState();
                invalidateOptionsMenu();
              }
            }
          }
          break;
        case REQUEST_GALLERY_IMAGE:
          photoHelper.requestGalleryImageHandler(data);
          break;
      }
    }
  }
  @Override
  public void onBackPressed() {
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // REQUEST_ENABLE_FINE_LOCATION_FOR_BT starts a scan. Code 2, used by askForLocationPermissions,
    // starts the location and speed listening that onCreate could not start without the permission.
    if (requestCode == REQUEST_ENABLE_FINE_LOCATION_FOR_BT) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        bluetoothConnectionUtil.scanForTrucks(false);
      }
    } else if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      listenForSpeed();
      listenForLastKnownLocation();
    }
  }

  /**
   * MainUIHelper, NewRecordsHelper and PhotoHelper come from getInstance, the rest are new objects
   * each call; dataRequester is given sqliteUtil, which onCreate creates before this runs.
   */
  private void initHelpers() {
    //helpers
    dialogUtil = new DialogUtil(this, MAIN_ACTIVITY_ID);
    mainUIHelper = MainUIHelper.getInstance(this);
    dataSender = new DataSender(this, MAIN_ACTIVITY_ID);
    dataRequester = new DataRequester(this);
    dataRequester.setSQLiteHelper(sqliteUtil);
    dataRequester.setDialogUtil(dialogUtil);
    newRecordsHelper = NewRecordsHelper.getInstance(this);
    photoHelper = PhotoHelper.getInstance(this);
    bluetoothConnectionUtil = new BluetoothConnectionUtil(this, MAIN_ACTIVITY_ID);

    rfidUtil = new RFIDUtil(this, MAIN_ACTIVITY_ID);
  }

  public void initTruckState() {
    // Save user state data that can be used throughout app
    JSONArray truckStateArr = sqliteUtil.getDataFromSQLiteTable("TruckState", false);
    // An empty TruckState table leaves truckState unchanged, which is null on first launch.
    if (truckStateArr.length() > 0) {
      try {
        truckState = (JSONObject) truckStateArr.get(0);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
  /**
   * A missing "units" key or an index outside R.array.units throws inside the try, and
   * currentUnits keeps its previous value.
   */
  private void initUnits() {
    try {
      String[] unitsArr = getResources().getStringArray(R.array.units);
      String newUnits = unitsArr[truckState.getInt("units")];

      // The comparison does not change the result: currentUnits ends up equal to newUnits either
      // way.
      if (!newUnits.equals(currentUnits)) {
        currentUnits = newUnits;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  /**
   * Only schedules the nav-header poll; any exception from scheduling is printed and ignored.
   */
  public void setContentMainViews() {
    try {
      scheduleWaitForNavHeader();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public boolean appHasLocationPermissions() {
    return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  public void askForLocationPermissions() {
    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
  }

  /**
   * Splits on single spaces, so runs of spaces leave empty tokens, which the loop drops. With
   * fewer than two remaining tokens the get throws IndexOutOfBoundsException, which the receiver
   * does not catch.
   */
  public String getDataString(String rawData) {
    String[] dataArr = rawData.split(" ");
    List<String> dataList = new ArrayList<>();
    for(String s : dataArr) {
      if(!s.equals("")) dataList.add(s);
    }
    return dataList.get(dataList.size() - 2);
  }

  /**
   * Stores the received meter data and puts each trailer's data in its respective box.
   */
  public void handleMeterData(Intent intent) {
    try {
      // The extra is cast without a check; a value that is not a map throws ClassCastException,
      // which the catch below prints.
      meterData = (Map<Integer, Byte>) intent.getSerializableExtra("meter-data");
      if (meterData != null) {
        handleTrailerData();
        dataStreamStillReceiving = true;
      }
      // handleConnected runs for each meter-data broadcast received while scalesConnected is
      // false, even when the map extra is missing.
      if (!scalesConnected) bluetoothConnectionUtil.handleConnected();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Redraws every trailer box from meterData. Each trailer block is 60 bytes starting at i*60.
   * Within a block: offset 0 is axle 1 weight and 3 is axle 2 weight (three bytes each). Offsets
   * 6, 13 and 20 hold the trailer, axle 1 and axle 2 aliases (six bytes each). 39 is the channel
   * count, 41 the voltage, 50 and 53 the axle tares, and 59 the live byte. Offsets 420, 423 and
   * 426 are shared by all blocks and hold steer calibration, steer tare and steer config. Any
   * exception aborts the rest of the loop; the total and net views then keep their old text, and
   * boxes not yet drawn in that pass stay hidden.
   */
  public void handleTrailerData() {
    try {
      // total sums the weights shown after the mode adjustment, counting axle 2 only for
      // multi-channel blocks; net sums the calibrated readings before any tare or baseline.
      int total = 0;
      int net = 0;
      double unitsModifier = 1;
      // Raw readings are multiplied by 2.20462 when units are LB, so a raw 1000 shows as 2204.
      // Tares, the steer tare at 423 among them, use the same factor.
      if (currentUnits.equals("LB")) unitsModifier = 2.20462;
      // A block's rank decides its box: rank 0 is drawn into trailer_1_box.
      SparseIntArray voltages = getVoltages(meterData);
      // Each pass starts with every box hidden and without an alias. The live blocks below fill
      // and show theirs, so a box whose trailer moved to another box or went offline keeps neither.
      for (int box = 1; box <= MAX_NUMBER_OF_TRAILERS; box++) {
        View outerBox = findViewById(getResources().getIdentifier("trailer_" + box + "_box", "id", getPackageName()));
        outerBox.setVisibility(View.GONE);
        ((TextView) outerBox.findViewById(R.id.trailer_alias)).setText("");
      }
      for (int i = 0; i < MAX_NUMBER_OF_TRAILERS; i++) {
        int axle1Weight = (int) (threeBytesToInt(i * 60, meterData) * unitsModifier);
        int axle2Weight = (int) (threeBytesToInt((i * 60) + 3, meterData) * unitsModifier);
        int channels = oneByteToInt((i * 60) + 39, meterData);
        // The steer config lives in the shared area, so every block reads the same byte.
        int steerConfig = oneByteToInt(426, meterData);
        // Calibration comes before the mode adjustments, so tares and load baselines apply to the
        // calibrated axle 1 value.
        axle1Weight = steerCalibrated(axle1Weight, voltages.get(i), meterData);

        // The calibrated, unadjusted readings are kept for the load-mode net sums and for each
        // box's net field.
        int origAxle1 = axle1Weight;
        int origAxle2 = axle2Weight;

        // Gross mode adds the stored tares. In LB a raw reading of 1000 becomes 2204 and a raw
        // tare of 100 becomes 220, so the axle shows 2424; in net mode neither branch runs and the
        // reading is shown as is.
        if (truckState.getInt("mode") == GROSS_MODE) {
          int axle1Tare = (int) (threeBytesToInt((i * 60) + 50, meterData) * unitsModifier);
          int axle2Tare = (int) (threeBytesToInt((i * 60) + 53, meterData) * unitsModifier);

          axle1Weight += axle1Tare;
          axle2Weight += axle2Tare;

          // voltages.get(i) + 1 == 1 holds only for rank 0, the same block steerCalibrated
          // adjusts, so only box 1's axle 1 can receive the steer tare.
          if (voltages.get(i) + 1 == 1 && steerEnabled(steerConfig)) {
            int steerTare = (int) (threeBytesToInt(423, meterData) * unitsModifier);
            axle1Weight += steerTare;
          }
        } else if (truckState.getInt("mode") == LOAD_MODE) {
          axle1Weight = axle1Weight - axleWeightsLoadMode[i * 2];
          axle2Weight = axle2Weight - axleWeightsLoadMode[(i * 2) + 1];
        }
        // The aliases are read for every block, valid or not; only valid blocks go on to use them.
        String trailerAlias = sixBytesToString((i * 60) + 6, meterData);
        String axle1Alias = sixBytesToString((i * 60) + 13, meterData);
        String axle2Alias = sixBytesToString((i * 60) + 20, meterData);
        boolean showAxle1 = false;
        boolean showAxle2 = false;

        // A block is skipped if it is not valid or if another box already shows the same alias in
        // this pass. The box this block would be drawn into is excluded from that check.
        if (trailerIsValid(i, meterData)
            && !aliasInAnotherTrailer(trailerAlias, voltages.get(i) + 1)) {
          net += origAxle1 + origAxle2;
          String trailerTitle = trailerAlias;
          int ch1Max = 0;
          int ch2Max = 0;
          // A stored row overrides the title and axle headers and supplies the hide flags and
          // maxima; otherwise the block's own aliases are shown and both maxima stay 0.
          if (aliasInSQlite(trailerAlias)) {
            JSONObject trailerData = getTrailerData(trailerAlias);
            trailerTitle = trailerData.getString("Name");
            axle1Alias = trailerData.getString("Axle1");
            axle2Alias = trailerData.getString("Axle2");
            // The stored hideAxle values are used directly as the show flags: true makes the axle
            // container visible when the trailer has more than one channel.
            showAxle1 = trailerData.getBoolean("hideAxle1");
            showAxle2 = trailerData.getBoolean("hideAxle2");
            // The maxima are stored as strings and parsed here; a non-numeric value throws and
            // aborts the rest of the pass.
            ch1Max = Integer.parseInt(trailerData.getString("axle1Max"));
            ch2Max = Integer.parseInt(trailerData.getString("axle2Max"));
          } else {
            // An unknown alias is written with defaults so the next pass finds it in SQLite; this
            // pass still draws it with its raw aliases.
            writeNewTrailerDataToSQlite(trailerAlias, axle1Alias, axle2Alias);
          }

          // Axle 1 always counts toward the total; axle 2 only for trailers reporting more than
          // one channel.
          total += axle1Weight;
          if (channels > 1) total += axle2Weight;

          // Get each tow iteration and display it's data
          // Get the trailer box's id and use it to get the layout
          String trailerBoxIdStr = "trailer_" + (voltages.get(i) + 1) + "_box";
          int trailerBoxId = getResources().getIdentifier(trailerBoxIdStr, "id", getPackageName());
          LinearLayout outerTrailerBox = findViewById(trailerBoxId);
          LinearLayout trailerBox = outerTrailerBox.findViewById(R.id.trailer_box);
          int liveByte = oneByteToInt((i * 60) + 59, meterData);
          // The box's own total always adds both axles, unlike the overall total; the box net is
          // the calibrated, unadjusted sum.
          setTextForTrailerBox(trailerBox, axle1Weight, axle2Weight, trailerTitle, axle1Alias, axle2Alias, trailerAlias, origAxle1 + origAxle2);

          // The trailer box is hidden while no tow is hooked up
          int trailerVisibility = (liveByte == 0) ? View.GONE : View.VISIBLE;
          outerTrailerBox.setVisibility(trailerVisibility);
          TextView t = trailerBox.findViewById(R.id.trailer_box_channels);
          // The channel count is kept as box text because the box's menu button parses it back to
          // decide which items to offer.
          t.setText(channels + "");

          int axle1Visibility = (showAxle1 && channels > 1) ? View.VISIBLE : View.GONE;
          int axle2Visibility = (showAxle2 && channels > 1) ? View.VISIBLE : View.GONE;
          // The max row follows the showOverweight setting; its text is the sum of both axle
          // maxima.
          int visibility = truckState.getBoolean("showOverweight") ? View.VISIBLE : View.GONE;

          trailerBox.findViewById(R.id.trailer_axle_1_container).setVisibility(axle1Visibility);
          trailerBox.findViewById(R.id.trailer_axle_2_container).setVisibility(axle2Visibility);
          trailerBox.findViewById(R.id.trailer_box_max).setVisibility(visibility);
          ((TextView) trailerBox.findViewById(R.id.max)).setText(String.valueOf(ch1Max + ch2Max));
        }
      }

      ((TextView) findViewById(R.id.total)).setText(total + "");
      ((TextView) findViewById(R.id.load_mode_net)).setText(net + "");

      // The loading spinner is hidden only after a pass completes without an exception.
      findViewById(R.id.main_wheel).setVisibility(View.INVISIBLE);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Besides showing the values, it writes the alias into trailer_alias, which
   * aliasInAnotherTrailer reads to spot a duplicate later in the same pass.
   */
  public void setTextForTrailerBox(LinearLayout trailerBox, int axle1, int axle2, String trailerTitle, String axle1Header, String axle2Header, String trailerAlias, int net) {
    String total = (axle1 + axle2) + "";
    String axle1Str = axle1 + "";
    String axle2Str = axle2 + "";
    String netStr = net + "";

    ((TextView) trailerBox.findViewById(R.id.trailer_header)).setText(String.valueOf(trailerTitle));
    ((TextView) trailerBox.findViewById(R.id.total)).setText(String.valueOf(total));
    ((TextView) trailerBox.findViewById(R.id.trailer_axle_1)).setText(String.valueOf(axle1Str));
    ((TextView) trailerBox.findViewById(R.id.trailer_axle_1_header)).setText(String.valueOf(axle1Header));
    ((TextView) trailerBox.findViewById(R.id.trailer_axle_2)).setText(String.valueOf(axle2Str));
    ((TextView) trailerBox.findViewById(R.id.trailer_axle_2_header)).setText(String.valueOf(axle2Header));
    ((TextView) trailerBox.findViewById(R.id.trailer_alias)).setText(String.valueOf(trailerAlias));
    ((TextView) trailerBox.findViewById(R.id.trailer_net)).setText(String.valueOf(netStr));
  }

  /**
   * Ranks the seven blocks by voltage, highest first, and maps each block index to its rank. Rank
   * 0 is the highest voltage. For voltages {24.1, 0, 12.3, 0, 0, 0, 0}, block 0 gets rank 0, block
   * 2 gets rank 1, and the zero-voltage blocks get ranks 2 to 6 in block order. On an exception
   * the map is returned partly filled, and SparseIntArray.get returns 0 for missing keys.
   */
  public static SparseIntArray getVoltages(Map<Integer, Byte> meterData) {
    SparseIntArray voltageIndices = new SparseIntArray();
    SparseArray<Double> nonOrderedVoltages = new SparseArray<>();
    List<Double> orderedVoltages = new ArrayList<>();
    try {
      for (int i = 0; i < MAX_NUMBER_OF_TRAILERS; i++) {
        // The voltage is stored in tenths: a raw 241 reads as 24.1.
        double voltage = ((double) threeBytesToInt((i * 60) + 41, meterData)) / 10;
        nonOrderedVoltages.put(i, voltage);
        orderedVoltages.add(voltage);
      }
      // Sorting ascending and then reversing gives highest voltage first, so index 0 of
      // orderedVoltages is rank 0.
      Collections.sort(orderedVoltages);
      Collections.reverse(orderedVoltages);

      for (int i = 0; i < MAX_NUMBER_OF_TRAILERS; i++) {
        for (int j = 0; j < MAX_NUMBER_OF_TRAILERS; j++) {
          // Each rank goes to the first block with that voltage that has no rank yet, so blocks
          // with the same voltage get consecutive ranks and every rank has a block.
          if (orderedVoltages.get(i).equals(nonOrderedVoltages.get(j)) && voltageIndices.indexOfKey(j) < 0) {
            voltageIndices.put(j, i);
            break;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Callers use get(block), which returns 0 for a missing key, so a block left without a rank
    // looks like rank 0.
    return voltageIndices;
  }

  /**
   * Reads the whole TrailerAlias column on every call, once per valid block per pass; the match is
   * exact, by String.equals.
   */
  public boolean aliasInSQlite(String trailerAlias) {
    List rows = sqliteUtil.readSingleColumnFromSQLite("Trailers", "TrailerAlias");
    if (rows.size() > 0) return rows.contains(trailerAlias);
    return false;
  }

  /**
   * Returns the first row whose TrailerAlias matches the alias used as a LIKE pattern. On failure
   * it returns an empty object, whose getString then throws in handleTrailerData.
   */
  public JSONObject getTrailerData(String trailerAlias) {
    JSONObject trailerData = new JSONObject();
    try {
      String[] columnsToReturn = {"Name", "Axle1", "Axle2", "hideAxle1", "hideAxle2", "axle1Max", "axle2Max"};
      // Only the columns listed above are requested, so the returned object has exactly those keys
      // when a row is found.
      trailerData =
          (JSONObject)
              sqliteUtil.readValuesFromSQLite(
                      "Trailers",
                      columnsToReturn,
                      "TrailerAlias LIKE ? ",
                      new String[] {trailerAlias},
                      getApplicationContext())
                  .get(0);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return trailerData;
  }

  /**
   * Adds a Trailers row for an alias the table does not contain yet.
   */
  public void writeNewTrailerDataToSQlite(String trailer, String axle1, String axle2){
    try{
      List trailers = sqliteUtil.readSingleColumnFromSQLite("Trailers", "TrailerAlias");

      // The alias is checked again here, so calling this for an alias already stored writes
      // nothing.
      if (!trailers.contains(trailer)) {
        JSONObject newTrailerData = new JSONObject();
        newTrailerData.put("Name", trailer);
        newTrailerData.put("Axle1", axle1);
        newTrailerData.put("Axle2", axle2);
        newTrailerData.put("TrailerAlias", trailer);
        newTrailerData.put("Axle1Alias", axle1);
        newTrailerData.put("Axle2Alias", axle2);
        newTrailerData.put("hideAxle1", false);
        newTrailerData.put("hideAxle2", false);
        // The maxima are stored as the string "0" because handleTrailerData reads them with
        // getString and Integer.parseInt.
        newTrailerData.put("axle1Max", "0");
        newTrailerData.put("axle2Max", "0");
        newTrailerData.put("tempTrailerAlias", trailer);

        JSONArray newTrailerDataArr = new JSONArray();
        newTrailerDataArr.put(newTrailerData);
        sqliteUtil.writeDataToSQLite(newTrailerDataArr, "Trailers", false);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Copies every truckState key into a bundle as its string form; if a read fails, the keys copied
   * so far are returned.
   */
  private Bundle getSettingsExtras() {
    Bundle extras = new Bundle();
    try {
      Iterator<String> iter;
      iter = truckState.keys();
      while (iter.hasNext()) {
        String column = iter.next();
        extras.putString(column, truckState.get(column).toString());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return extras;
  }

  /**
   * Opens LandingActivity under DRIVER_ID_CODE, with the caller's value under the opened_from_main
   * extra and a fade transition.
   */
  public void startLoginActivity(String intentValue) {
    Intent intent = new Intent();
    intent.setClass(getApplicationContext(), LandingActivity.class);
    Bundle extras = new Bundle();
    extras.putString(getString(R.string.opened_from_main), intentValue);
    intent.putExtras(extras);
    startActivityForResult(intent, DRIVER_ID_CODE);
    overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
  }

  /**
   * Writes the in-memory truckState back as the single TruckState row; the true flag here differs
   * from the false passed for Trailers writes.
   */
  public void updateTruckState() {
    JSONArray truckStateData = new JSONArray();
    truckStateData.put(truckState);
    sqliteUtil.writeDataToSQLite(truckStateData, "TruckState", true);
  }

  public void checkForCustomTheme() {
    Resources.Theme theme = super.getTheme();
    try {
      // An empty LicenseData table makes get(0) throw; the catch leaves rushApp false and the
      // default theme in place.
      rushApp =
          sqliteUtil.readSingleColumnFromSQLite("LicenseData", "Rush").get(0).equals("true");
      if (rushApp) theme.applyStyle(R.style.RushAppThemeNoActionBar, true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends to every bound service: both when both are bound, none when neither is.
   */
  public void sendMessageToServices(int type, String message) {
    if (bluetoothService != null) bluetoothConnectionUtil.sendMessageToBTService(type, message);
    if (usbService != null) usbConnectionUtil.sendMessageToUSBService(type, message);
  }

  /**
   * Null is not printable, but an empty string is, since the loop finds no bad character.
   */
  public static boolean isAsciiPrintable(String str) {
    if (str == null) return false;
    int sz = str.length();
    for (int i = 0; i < sz; i++) {
      if (!isAsciiPrintable(str.charAt(i))) return false;
    }
    return true;
  }

  /**
   * Accepts only space through tilde, 32 to 126.
   */
  public static boolean isAsciiPrintable(char ch) {
    return ch >= 32 && ch < 127;
  }

  /**
   * Decides whether a block is drawn, offered for zeroing or captured for the load baseline.
   */
  public static boolean trailerIsValid(int trailer, Map<Integer, Byte> meterData) {
    String trailerAlias = sixBytesToString((trailer * 60) + 6, meterData);
    String axle1Alias = sixBytesToString((trailer * 60) + 13, meterData);
    String axle2Alias = sixBytesToString((trailer * 60) + 20, meterData);
    int liveByte = oneByteToInt((trailer * 60) + 59, meterData);
    // A block whose live byte is 0 fails whatever its aliases, and so does one whose trailer alias
    // is empty or has any non-printable character.
    return !trailerAlias.equals("")
        && liveByte != 0
        && isAsciiPrintable(trailerAlias)
        && isAsciiPrintable(axle1Alias)
        && isAsciiPrintable(axle2Alias);
  }

  /**
   * Looks through boxes 1 to 7 except box id for one already showing the alias. handleTrailerData
   * clears every alias at the start of a pass, so only boxes drawn earlier in that pass can match.
   */
  public boolean aliasInAnotherTrailer(String alias, int id) {
    for (int i = 1; i <= MAX_NUMBER_OF_TRAILERS; i++) {
      if (i != id) {
        String trailerBoxIdStr = "trailer_" + i + "_box";
        int trailerBoxId = getResources().getIdentifier(trailerBoxIdStr, "id", getPackageName());
        LinearLayout trailerBox = findViewById(trailerBoxId);
        if (trailerBox != null) {
          String currentTrailerAlias =
              ((TextView) trailerBox.findViewById(R.id.trailer_alias)).getText().toString();
          // The cleared boxes hold "" but trailerIsValid rejects empty aliases, so an empty box
          // never matches a block being drawn.
          if (currentTrailerAlias.equals(alias)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Zeroes ranks 0 to 6 in turn, so every box is covered whether or not a trailer is in it.
   */
  public void zeroAllTrailers() {
    dialogUtil.showLoadingDialog("Zeroing Trailers");
    for (int i = 0; i < MAX_NUMBER_OF_TRAILERS; i++) {
      zeroTrailer(i);
    }

    // The dialog is closed on a fixed 2 s timer rather than on any reply from the meter.
    new Handler().postDelayed(() -> loadingDialog.dismiss(), 2000);
  }

  /**
   * Takes a box rank (0-based) and finds the block holding that rank.
   */
  public void zeroTrailer(int trailer) {
    // The ranks are worked out again from the current meterData, so the zeroed block is the one in
    // that box at this moment.
    SparseIntArray voltages = getVoltages(meterData);
    int trailerIndex = 0;
    // If no block has the requested rank, trailerIndex stays 0 and block 0 is zeroed.
    for (int i = 0; i < MAX_NUMBER_OF_TRAILERS; i++) {
      if (voltages.get(i) == trailer) {
        trailerIndex = i;
      }
    }

    // Each channel's new zero is its reading plus its current zero, read from offsets 30 and 36.
    // For block 0 with a channel 1 reading of 500 and zero of 100, the first two fields are
    // "9,600".
    int ch1 = threeBytesToInt((trailerIndex * 60 + 0), meterData);
    int ch2 = threeBytesToInt((trailerIndex * 60 + 3), meterData);
    int ch1Zero = threeBytesToInt((trailerIndex * 60 + 30), meterData);
    int ch2Zero = threeBytesToInt((trailerIndex * 60 + 36), meterData);

    String message = canCoderMessageObjects[trailerIndex] + "," + (ch1 + ch1Zero) + "," + (ch2 + ch2Zero);
    sendMessageToServices(38, message);
  }

  /**
   * Polls every 100 ms until the nav-header view exists, then has mainUIHelper fill in the truck
   * name.
   */
  public void scheduleWaitForNavHeader() {
    // A pending poll is cancelled before a new one is posted, so calls from both onCreate and a
    // configuration change never leave two polls running.
    if(waitForNavHeaderHandler == null) waitForNavHeaderHandler = new Handler();
    else waitForNavHeaderHandler.removeCallbacks(waitForNavHeaderRunnable);

    // The runnable posts itself again while the header is missing, so polling goes on until the
    // header appears.
    waitForNavHeaderRunnable = () -> runOnUiThread(() -> {
        try {
          TextView navBarHeaderView = findViewById(R.id.navHeader);
          if (navBarHeaderView != null) {
              mainUIHelper.updateTruckName();
          }  else {
            waitForNavHeaderHandler.postDelayed(waitForNavHeaderRunnable, 100);
          }
        } catch (Exception e) {
            e.printStackTrace();
        }
    });
    waitForNavHeaderHandler.postDelayed(waitForNavHeaderRunnable, 100);
  }

  /**
   * Must run after every initViews, since each new layout arrives without listeners.
   */
  public void initMenuButtons() {
    setTotalButtonOnClickListener();
    for(int i = 1; i <= MAX_NUMBER_OF_TRAILERS; i++) {
      setMenuButtonOnClickListeners(i);
    }
  }

  /**
   * The popup is built on each click, so its titles always reflect the mode at that moment.
   */
  private void setTotalButtonOnClickListener() {
    ImageView totalMenuButton = findViewById(R.id.total_menu_button);
    totalMenuButton.setOnClickListener(v -> {
      try {
        PopupMenu popup = new PopupMenu(this, totalMenuButton);
        popup.getMenuInflater().inflate(R.menu.total_menu, popup.getMenu());
        Menu menuOpts = popup.getMenu();

        // Items 1 and 2 are retitled to name the modes the click will switch to; in net mode the
        // titles from the menu resource are kept.
        if (truckState.getInt("mode") == GROSS_MODE) {
          menuOpts.getItem(1).setTitle("NET MODE");
          menuOpts.getItem(2).setTitle("LOAD MODE");
        } else if (truckState.getInt("mode") == LOAD_MODE) {
          menuOpts.getItem(1).setTitle("NET MODE");
          menuOpts.getItem(2).setTitle("GROSS MODE");
        }

        popup.setOnMenuItemClickListener(clickedItem -> {
          try {
            // Tracing the branches: in gross or load, item two goes to net; in net it goes back to
            // gross. Item three goes from load to gross and from gross or net to load, capturing a
            // new baseline.
            if (clickedItem.getItemId() == R.id.total_two || clickedItem.getItemId() == R.id.total_three) {

              if (clickedItem.getItemId() == R.id.total_two) {
                // Leaving net for gross needs no hiding, because entering net already hid the net
                // views.
                if(truckState.getInt("mode") == NET_MODE) truckState.put("mode", GROSS_MODE);
                else {
                  truckState.put("mode", NET_MODE);
                  setLoadModeNetVisibility(View.GONE);
                }
              } else {
                // Entering load mode runs initLoadMode, which also saves the baseline and shows
                // the net views.
                if (truckState.getInt("mode") == LOAD_MODE) {
                  truckState.put("mode", GROSS_MODE);
                  setLoadModeNetVisibility(View.GONE);
                } else {
                  truckState.put("mode", LOAD_MODE);
                  initLoadMode();
                }
              }

              // The header changes at once, but the boxes keep the old mode's numbers until the
              // next meter-data pass.
              setTotalHeaderText();

              updateTruckState();
            } else {
              // Any other item asks to zero: the load question in load mode, otherwise the
              // question to zero all scales.
              if (truckState.getInt("mode") == LOAD_MODE) dialogUtil.showAlertQuestion("Zero Load?", "Yes", "No", ZERO_LOAD);
              else dialogUtil.showAlertQuestion("Zero All Scales?", "Yes", "No", ZERO_ALL_TRAILERS);
            }

          } catch (Exception e) { e.printStackTrace(); }
          return true;
        });
        popup.show();
      } catch (Exception e) { e.printStackTrace(); }
    });
  }
  /**
   * Box numbers are 1-based; a box missing from the layout gets no listener.
   */
  private void setMenuButtonOnClickListeners(int index) {
    String trailerBoxIdStr = "trailer_" + (index) + "_box";
    int trailerBoxId = getResources().getIdentifier(trailerBoxIdStr, "id", getPackageName());
    LinearLayout trailerBox = findViewById(trailerBoxId);

    if(trailerBox != null) {
      ImageView menuButton = trailerBox.findViewById(R.id.trailer_menu_button);

      menuButton.setOnClickListener(v -> {
        try {
          String name = ((TextView) trailerBox.findViewById(R.id.trailer_header)).getText().toString();
          // The channel count is parsed from the text handleTrailerData wrote; before the first
          // draw that text may not parse, and the click then ends in the catch with no popup.
          int channels = Integer.parseInt(((TextView) trailerBox.findViewById(R.id.trailer_box_channels)).getText().toString());
          PopupMenu popup = new PopupMenu(this, menuButton);
          popup.getMenuInflater().inflate(R.menu.trailer_menu, popup.getMenu());

          boolean axle1Shown = false;
          boolean axle2Shown = false;

          Menu menuOpts = popup.getMenu();
          // Single-channel trailers get no axle toggle items.
          if (channels == 1) {
            menuOpts.findItem(R.id.two).setVisible(false);
            menuOpts.findItem(R.id.three).setVisible(false);
          }

          // Trailer rows are matched by display name, not alias; with two rows of the same name
          // the last one sets the titles.
          JSONArray allTrailerData = sqliteUtil.getDataFromSQLiteTable("Trailers", true);
          for (int i = 0; i < allTrailerData.length(); i++) {
            JSONObject current = allTrailerData.getJSONObject(i);
            if (current.getString("Name").equals(name)) {
              axle1Shown = current.getBoolean("hideAxle1");
              axle2Shown = current.getBoolean("hideAxle2");
            }
          }

          // A stored true flag means the axle is shown, so the item offers to hide it.
          if (axle1Shown)
           menuOpts.getItem(1).setTitle("HIDE AXLE 1");
          if (axle2Shown)
           menuOpts.getItem(2).setTitle("HIDE AXLE 2");


          popup.setOnMenuItemClickListener(clickedItem -> {
            try {
              if (clickedItem.getItemId() == R.id.two || clickedItem.getItemId() == R.id.three) {
                JSONArray newData = new JSONArray();
                for (int rowIndex = 0; rowIndex < allTrailerData.length(); rowIndex++) {
                  JSONObject trailerEntry = allTrailerData.getJSONObject(rowIndex);
                  if (trailerEntry.getString("Name").equals(name)) {
                    String key = "hideAxle1";
                    // Each matching row flips its own flag; only the changed rows are written
                    // back.
                    boolean newValue =  !trailerEntry.getBoolean("hideAxle1");
                    if (clickedItem.getItemId() == R.id.three) {
                      key = "hideAxle2";
                      newValue = !trailerEntry.getBoolean("hideAxle2");
                    }
                    trailerEntry.put(key, newValue);
                    newData.put(trailerEntry);
                  }
                }
                // The new flags reach the box on the next meter-data pass, which reads them again
                // from SQLite.
                sqliteUtil.writeDataToSQLite(newData, "Trailers", false);
              } else {
                // Stores the 0-based rank of this box for the ZERO_TRAILER answer.
                selectedTrailerToZero = index - 1;
                dialogUtil.showAlertQuestion("Zero " + name + "?", "Yes", "No", ZERO_TRAILER);
              }
            } catch (Exception e) { e.printStackTrace();}
            return true;
          });
          popup.show();
        } catch (Exception e) { e.printStackTrace(); }
      });
    }
  }

  /**
   * Builds the mode name followed by the units in brackets.
   */
  public void setTotalHeaderText() {
    try {
      String units = " (" + currentUnits + ")";
      String mode = this.getResources().getString(R.string.net);

      // Net is the default text, so any mode value other than 0 or 2 shows as net.
      if (truckState.getInt("mode") == 0) {
        mode = this.getResources().getString(R.string.gross);
      } else if (truckState.getInt("mode") == 2) {
        mode = this.getResources().getString(R.string.load);
      }
      TextView t = findViewById(R.id.total_header);
      t.setText(mode + units);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  /**
   * Only the non-data-collection layout in landscape gets 150 dp side and 5 dp vertical margins;
   * other cases keep the layout's own parameters.
   */
  public void setTotalBoxMargins() {
    if (!dataCollection) {
      int current = getResources().getConfiguration().orientation;
      // After a turn back to portrait, initViews has already re-inflated the layout, so the
      // margins from landscape are gone.
      if (current != Configuration.ORIENTATION_PORTRAIT) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(intToDP(150, getApplicationContext()), intToDP(5, getApplicationContext()), intToDP(150, getApplicationContext()), intToDP(5, getApplicationContext()));
        findViewById(R.id.total_box).setLayoutParams(params);
      }
    }
  }

  /**
   * Captures the current axle readings, in the current units and with the steer calibration that
   * handleTrailerData applies, as the load-mode baseline of the valid blocks. It persists the
   * baseline as "a1,a2," pairs for every block, in block order, with a trailing comma.
   */
  public void initLoadMode() {
    try {
      StringBuilder axleWeightsString = new StringBuilder();
      SparseIntArray voltages = getVoltages(meterData);
      for (int i = 0; i < MAX_NUMBER_OF_TRAILERS; i++) {
        // Invalid blocks keep whatever baseline their slots held, and those old values are still
        // written to the saved string.
        if (trailerIsValid(i, meterData)) {
          double unitsModifier = 1;
          if (currentUnits.equals("LB")) unitsModifier = 2.20462;
          int axle1Weight = (int) (threeBytesToInt(i * 60, meterData) * unitsModifier);
          int axle2Weight = (int) (threeBytesToInt((i * 60) + 3, meterData) * unitsModifier);
          axle1Weight = steerCalibrated(axle1Weight, voltages.get(i), meterData);
          axleWeightsLoadMode[i * 2] = axle1Weight;
          axleWeightsLoadMode[(i * 2) + 1] = axle2Weight;
        }
        // Every block appends its pair, so the string always has 14 values. With only block 0
        // valid at 1000 and 400 and the rest zero, it starts "1000,400,0,0,".
        axleWeightsString.append(axleWeightsLoadMode[i * 2]).append(",").append(axleWeightsLoadMode[(i * 2) + 1]).append(",");
      }
      // The baseline equals the calibrated readings without tare, so load mode shows zero for each
      // valid axle straight after this.
      truckState.put("axleWeights", axleWeightsString.toString());
      updateTruckState();
      setLoadModeNetVisibility(View.VISIBLE);
    } catch (Exception e) { e.printStackTrace(); }
  }

  /**
   * Shows or hides the overall net container and the net row of all seven boxes together.
   */
  private void setLoadModeNetVisibility(int visibility) {
    findViewById(R.id.load_mode_net_container).setVisibility(visibility);
    for (int i = 1; i <= MAX_NUMBER_OF_TRAILERS; i++) {
      String trailerBoxIdStr = "trailer_" + (i) + "_box";
      int trailerBoxId = getResources().getIdentifier(trailerBoxIdStr, "id", getPackageName());
      LinearLayout trailerBox = findViewById(trailerBoxId);
      trailerBox.findViewById(R.id.trailer_net_container).setVisibility(visibility);
    }
  }

  /**
   * Records only latitude and longitude from GPS updates; each call builds a new listener and
   * stores it in the field.
   */
  @SuppressLint("MissingPermission")
  public void listenForSpeed() {
    LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    locationListener =
        new LocationListener() {
          public void onLocationChanged(Location location) {
            try {
              currentLatitude = location.getLatitude();
              currentLongitude = location.getLongitude();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          public void onStatusChanged(String provider, int status, Bundle extras) {}

          public void onProviderEnabled(String provider) {}

          public void onProviderDisabled(String provider) {}
        };
    // Returns without listening when neither location permission is granted;
    // onRequestPermissionsResult calls it again once the permission is granted.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
      return;
    }

    // Zero minimum time and distance ask for every GPS fix the provider delivers.
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
  }

  @SuppressLint("MissingPermission")
  private void listenForLastKnownLocation() {
    fusedLocationClient
        .getLastLocation()
        .addOnSuccessListener(
            this,
            location -> {
              if (location != null) {
                // Logic to handle location object
                currentLatitude = location.getLatitude();
                currentLongitude = location.getLongitude();
              }
            });
  }

  /**
   * Converts to kilograms when asked, rounds to a count-by step, then applies a negative-weight
   * rule; an exception returns the weight as it stood.
   */
  public static int getAdjustedWeight(int weight, String units) {
    try {
      // The conversion truncates: 1000 becomes 453.
      if (units.equals("KG")) weight = (int) (weight * .453592);

      // values the weight can be rounded to
      String[] countByValues = {"1", "2", "5", "10", "20", "50", "100"};
      // Index 0 selects a step of 1, so the rounding below always leaves the weight unchanged.
      int countByIndex = 0;

      // Rule 1 keeps negative weights as they are.
      int showNegWeight = 1;

      // The range check passes for index 0, so the rounding branch always runs.
      if (countByIndex < 0 || countByIndex >= countByValues.length) {
        // countBy is either not found, or not in the list of accepted counts by values
      } else {
        // now let's convert the selected countBy option to an int value
        int countBy = Integer.parseInt(countByValues[countByIndex]);
        // calculate possible extra weight that is not part of a full set of countBy weight
        int netRemainder = weight % countBy;

        // if the magnitude of the remainder is at most half the countBy value
        if (Math.abs(netRemainder) <= countBy / 2) {
          // Remainders up to half a step round toward zero: with a step of 10, 15 becomes 10 and
          // -15 becomes -10.
          weight -= netRemainder; // round that extra weight off
        } else if (weight < 0) {
          // if it's negative
          weight -= (countBy - Math.abs(netRemainder));
        } else {
          // Larger remainders round away from zero: with a step of 5, 13 becomes 15, and -13 takes
          // the branch above to become -15.
          weight += (countBy - Math.abs(netRemainder)); // add up to countBy minus extra weight
        }
      }

      /*
      setting "Show Negative Weight"
      values:
      0 - Show zero instead of negative numbers.
      1 - Show negative numbers as they are.
      2 - Show zero for negative numbers above -75.
      3 - Show zero for negative numbers above -150.
      */
      if (showNegWeight == 0) {
        /* If negative weight - show 0 */
        if (weight < 0) weight = 0;

      } else if (showNegWeight == 1) {
        // negative weight is kept
      } else if (showNegWeight == 2) {
        // between -1 and -74, set to zero
        if (weight > -75 && weight < 0) {
          weight = 0;
        }
      } else if (showNegWeight == 3) {
        // between -1 and -149, set to zero
        if (weight > -150 && weight < 0) {
          weight = 0;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return weight;
  }

  /**
   * Hands the current meterData to newRecordsHelper, then shows a spinner in place of the button
   * for 3 s.
   */
  public void sendLoadRecord(View view) {
    newRecordsHelper.sendLoadRecord(meterData);
    findViewById(R.id.record_load_btn).setVisibility(View.GONE);
    findViewById(R.id.record_load_wheel).setVisibility(View.VISIBLE);
    // The button comes back on a fixed 3 s timer, not when the record finishes.
    new Handler()
        .postDelayed(
            () -> {
              findViewById(R.id.record_load_btn).setVisibility(View.VISIBLE);
              findViewById(R.id.record_load_wheel).setVisibility(View.GONE);
            },
            3000);
  }

  public static boolean steerEnabled(int steerConfig) {
    // OR-ing 0x100 pads the low byte to eight binary digits, as CanCoders.getNewSteerConfigByte
    // does.
    String binaryConfig = Integer.toBinaryString((steerConfig & 0xFF) | 0x100);
    // Index 3 of the eight digits is bit 4, value 16: a config of 16 gives "00010000" and is
    // enabled, and 8 gives "00001000" and is not.
    char enableBit = binaryConfig.substring(binaryConfig.length() - 8).charAt(3);
    return enableBit == '1';
  }

  /**
   * Rank 0, the highest-voltage block, is the only one whose axle 1 gets the steer calibration,
   * and only when the steer enable bit is set. The raw value at 420 is divided by 100 twice to get
   * a multiplier. 10000 gives 1.0, and 9850 gives 0.985, which scales a 2000 reading to 1970.
   */
  public static int steerCalibrated(int axle1Weight, int rank, Map<Integer, Byte> meterData) {
    if (rank != 0 || !steerEnabled(oneByteToInt(426, meterData))) return axle1Weight;
    double steerCal = (double) threeBytesToInt(420, meterData) / 100;
    // The result is truncated to an int, so 2000 × 0.9851 gives 1970.
    return (int) (axle1Weight * (steerCal / 100));
  }

  /**
   * Converts dp to pixels for this display: at a density of 2.0, 150 dp becomes 300 px.
   */
  public static int intToDP(int margin, Context context) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, context.getResources().getDisplayMetrics());
  }
}
