/*
 * Hosts several settings and troubleshooting screens in one activity. onCreate picks the layout
 * from an intent extra and hands that screen's work to a Trucks, Trailers, CanCoders, Misc,
 * GpsGeoRoute or Records helper, each built with this activity. While the activity is resumed,
 * meter readings arrive as a whole map in a local broadcast. On the trailer and calibration
 * screens a background thread keeps calling the matching helper's update while that map has
 * entries, and the helper writes back through the runOnUiThread update methods here. Span changes
 * are computed from the visible trailer box and sent to whichever bound USB or Bluetooth messenger
 * is connected.
 */
package com.cyrorix.tablet.under_body.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrorix.tablet.under_body.R;
import com.cyrorix.tablet.under_body.adapters.TrailerNamesListAdapter;
import com.cyrorix.tablet.under_body.adapters.TruckNamesListAdapter;
import com.cyrorix.tablet.under_body.models.DBHelper;
import com.cyrorix.tablet.under_body.network.DataSender;
import com.cyrorix.tablet.under_body.services.BluetoothService;
import com.cyrorix.tablet.under_body.services.USBService;
import com.cyrorix.tablet.under_body.settings.CanCoders;
import com.cyrorix.tablet.under_body.settings.GpsGeoRoute;
import com.cyrorix.tablet.under_body.settings.Misc;
import com.cyrorix.tablet.under_body.settings.Records;
import com.cyrorix.tablet.under_body.settings.Trailers;
import com.cyrorix.tablet.under_body.settings.Trucks;
import com.cyrorix.tablet.under_body.utils.BluetoothConnectionUtil;
import com.cyrorix.tablet.under_body.utils.DialogUtil;
import com.cyrorix.tablet.under_body.utils.SQLiteUtil;
import com.cyrorix.tablet.under_body.utils.USBConnectionUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Passed as the activity id to every helper, DataSender and connection utility this activity
     * creates.
     */
    public static int SETTINGS_ACTIVITY_ID = 5;
    public static final String SETTINGS = "settings";

    /**
     * Layout key read from the launching intent; onRestart compares it again to decide which
     * polling loop to restart.
     */
    private String layout;

    /**
     * Selector values for startUpdatingDataForActivity, matched by the switch in its polling loop.
     */
    private final int CANCODERS = 0;
    private final int TRAILERS = 1;
    private final int MISC = 1;

    private Trucks trucks;
    private Trailers trailers;
    public CanCoders canCoders;
    private Misc misc;
    private GpsGeoRoute gpsGeoRoute;
    public Records records;

    public int currentUnits = Integer.MIN_VALUE;
    /**
     * Latest meter readings; the broadcast receiver replaces the whole map rather than editing it,
     * and volatile lets the polling thread see each new map.
     */
    @SuppressLint("UseSparseArrays")
    public volatile Map<Integer, Byte> meterData = new HashMap<>();

    // Helpers / Adapters / Handlers
    public AlertDialog alertDialog;
    public BluetoothConnectionUtil bluetoothConnectionUtil;
    public USBConnectionUtil usbConnectionUtil;
    public SQLiteUtil sqliteHelper;
    public DialogUtil dialogHelper;
    public TruckNamesListAdapter truckAdapter;
    public TrailerNamesListAdapter trailerAdapter;
    public DataSender dataSender;

    /**
     * Read from the DataCollection column of LicenseData in onCreate; when true, saveTruckNames
     * skips writing truck names to the database.
     */
    public boolean dataCollection;

    /**
     * Set by either service connection and cleared by either disconnect; onStop unbinds both
     * connections only while it is true.
     */
    private boolean mBound;

    // Messengers for the bound Bluetooth and USB services
    public Messenger bluetoothService = null;
    public Messenger usbService = null;

    /**
     * Polling thread started by startUpdatingDataForActivity; onStop interrupts it.
     */
    Thread updateDataThread;

    /**
     * Second stop condition for the polling loop, reset to false each time polling starts.
     */
    volatile boolean stopUpdatingData;

    /**
     * On connect, wraps the binder in a Messenger and builds the Bluetooth utility that
     * sendMessageToServices uses; until then bluetoothService is null and sends to it are skipped.
     */
    private ServiceConnection mBluetoothConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName className) {
            bluetoothService = null;
            mBound = false;
        }
        public void onServiceConnected(ComponentName className, IBinder service) {
            bluetoothService = new Messenger(service);
            bluetoothConnectionUtil = new BluetoothConnectionUtil(SettingsActivity.this, SETTINGS_ACTIVITY_ID);
            mBound = true;
        }
    };

    /**
     * Same pattern for the USB service: the messenger and usbConnectionUtil are set together, so a
     * non-null usbService means the utility exists.
     */
    public ServiceConnection mUSBConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName className) {
            usbService = null;
            mBound = false;
        }
        public void onServiceConnected(ComponentName className, IBinder service) {
            usbService = new Messenger(service);
            usbConnectionUtil = new USBConnectionUtil(SettingsActivity.this, SETTINGS_ACTIVITY_ID);
            mBound = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide the title in the action bar.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Lock screens smaller than large to portrait
        if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
        }

        // Keeps the screen on while this activity is visible and starts with the soft keyboard
        // hidden.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Intent bluetoothIntent = new Intent(this, BluetoothService.class);
        // BIND_AUTO_CREATE starts each service if needed; the messengers stay null until the
        // connection callbacks run.
        bindService(bluetoothIntent, mBluetoothConnection, Context.BIND_AUTO_CREATE);

        Intent usbIntent = new Intent(this, USBService.class);
        bindService(usbIntent, mUSBConnection, Context.BIND_AUTO_CREATE);

        // The helpers must exist before the license lookup below, which reads through
        // sqliteHelper.
        initHelpers();
        // Runs DBHelper's onCreate explicitly on a writable handle, not only when the database
        // file is first created, then closes the helper.
        SQLiteOpenHelper mDbHelper = new DBHelper(this);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        mDbHelper.onCreate(db);
        mDbHelper.close();

        // Each screen helper is built with this activity; the click handlers below forward to
        // them.
        trucks = new Trucks(this);
        trailers = new Trailers(this);
        canCoders = new CanCoders(this);
        misc = new Misc(this);
        gpsGeoRoute = new GpsGeoRoute(this);
        records = new Records(this);

        dataSender = new DataSender(this, SETTINGS_ACTIVITY_ID);
        dataSender.setSettingsActivity(this);
        // Only the first value of the column counts, and only the exact text "true" turns data
        // collection on.
        dataCollection = sqliteHelper.readSingleColumnFromSQLite("LicenseData", "DataCollection").get(0).equals("true");

        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();

        // Only the trailer and calibration screens start the polling thread; the other screens
        // initialise once from the extras.
        layout = extras.getString(getString(R.string.settings_layout));
        if (layout.equals(getString(R.string.settings_trailers))) {
            setContentView(R.layout.trailer_names);
            startUpdatingDataForActivity(TRAILERS);
        } else if (layout.equals(getString(R.string.settings_truck_names))) {
            setContentView(R.layout.truck_names);
            trucks.initTruckNames();
        } else if (layout.equals(getString(R.string.settings_cancoders))) {
            setContentView(R.layout.calibration);
            canCoders.initCancoders(extras);
            startUpdatingDataForActivity(CANCODERS);
        } else if (layout.equals(getString(R.string.settings_misc))) {
            setContentView(R.layout.misc);
            misc.initMisc(extras);
        } else if (layout.equals(getString(R.string.troubleshoot_gps))) {
            setContentView(R.layout.gps);
            gpsGeoRoute.initGPS(extras);
        } else if (layout.equals(getString(R.string.troubleshoot_load_records))) {
            setContentView(R.layout.records);
            records.scheduleUpdateUnsentRecords();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // onDestroy detaches this activity from dataSender and cancels the callbacks.
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered only between onResume and onPause, so meterData stops
        // changing while the activity is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("bluetooth-data"));

        // Scheduled on every resume; onDestroy cancels it through dataSender.removeCallbacks.
        dataSender.scheduleSendUnsentRecords();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The interrupt ends the polling loop at its next check; the thread is not joined.
        if(updateDataThread != null) {
            updateDataThread.interrupt();
        }

        // Both connections are unbound together and mBound is cleared, so onRestart can bind them
        // again.
        if (mBound) {
            unbindService(mBluetoothConnection);
            unbindService(mUSBConnection);
            mBound = false;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // onStop interrupted the polling and unbound the services, so both start again on return.
        bindService(new Intent(this, BluetoothService.class), mBluetoothConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, USBService.class), mUSBConnection, Context.BIND_AUTO_CREATE);
        if (layout.equals(getString(R.string.settings_trailers))) {
            startUpdatingDataForActivity(TRAILERS);
        } else if (layout.equals(getString(R.string.settings_cancoders))) {
            startUpdatingDataForActivity(CANCODERS);
        }
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Both the Up button and the system back button end here, so the records callbacks, the
        // unsent-records schedule and dataSender's link to this activity are released once.
        if (dataSender.hasSettingsActivity()) {
            dataSender.resetSettingsActivity();
        }
        dataSender.removeCallbacks();
        records.removeCallbacks();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies the action bar flags and the keyboard-hiding touch listeners over the current
        // layout.
        initSetupLayout();
    }

    /**
     * Copies the meter-data extra, when present, into meterData and ignores every other key; the
     * cast expects the sender to have put a HashMap of Integer to Byte.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            for (String key : bundle.keySet())
            {
                if(key.equals("meter-data")) {
                    meterData = (HashMap<Integer, Byte>) intent.getSerializableExtra("meter-data");
                }
            }
        }
    };

    /**
     * The new thread loops with no pause between passes until it is interrupted or
     * stopUpdatingData is set. A whichActivity other than TRAILERS or CANCODERS calls neither
     * update.
     */
    public void startUpdatingDataForActivity(final int whichActivity) {
        stopUpdatingData = false;
        updateDataThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted() && !stopUpdatingData) {

                // An empty map means no reading has arrived yet, so nothing is updated.
                if(meterData.size() > 0) {
                    switch(whichActivity) {
                        case TRAILERS:
                            trailers.updateDataForTrailers();
                            break;
                        case CANCODERS:
                            canCoders.updateDataForCanCoders();
                            break;
                    }
                }
            }
        });
        updateDataThread.start();
    }

    public Map<Integer, Byte> getMeterData() {
        return meterData;
    }

    private void initSetupLayout() {
        // requireNonNull throws if the current theme provides no support action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        final LinearLayout layout = findViewById(R.id.layout);
        setupUI(layout);
    }

    protected void initHelpers() {
        sqliteHelper = new SQLiteUtil(this, SETTINGS_ACTIVITY_ID);
        dialogHelper = new DialogUtil(this, SETTINGS_ACTIVITY_ID);
    }

    /**
     * Writes the adapter's rows to the Trucks table only when data collection is off, then returns
     * RESULT_OK and closes.
     */
    public void saveTruckNames(View v) {
        if (!dataCollection) {
            sqliteHelper.writeDataToSQLite(truckAdapter.allData, "Trucks", true);
        }
        setResult(RESULT_OK, new Intent());
        hideSoftKeyboard(this);
        finish();
    }

    /**
     * Hands alias saving to the Trailers helper, then closes with RESULT_OK.
     */
    public void saveTrailerNames(View v) {
        trailers.applyAliasNames();
        setResult(RESULT_OK, new Intent());
        hideSoftKeyboard(this);
        finish();
    }

    /**
     * Returns the auto-connect checkbox state to the caller under the key skipTruckSelectIfPaired.
     */
    public void saveAdvancedSettings() {
        CheckBox autoConnect = findViewById(R.id.auto_connect_checkbox);
        final boolean autoConnectIsChecked = autoConnect.isChecked();

        Intent intent = new Intent();
        final Bundle arguments = new Bundle();
        arguments.putBoolean("skipTruckSelectIfPaired", autoConnectIsChecked);
        intent.putExtras(arguments);
        setResult(RESULT_OK, intent);

        finish();
    }

    public void finishMisc(View v) {
        misc.finishMisc();
    }

    /**
     * Recursively puts a keyboard-hiding touch listener on every view except EditText fields.
     * Returning false lets each touch go on to the view's own handling. The children of any
     * ViewGroup are visited, whatever the parent's type.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setupUI(View view) {
        if (!(view instanceof EditText) && view != null) {
            view.setOnTouchListener((v, event) -> {
                hideSoftKeyboard(SettingsActivity.this);
                return false;
            });
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }

    /**
     * Does nothing when no view has focus, because the window token is taken from the focused
     * view.
     */
    public static void hideSoftKeyboard(Activity activity) {
        final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);

        if(activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * These update methods may be called from the polling thread, so each posts its view change to
     * the UI thread; the id lookup runs only when the post executes.
     */
    public void updateEditText(final int id, final String newValue) {
        runOnUiThread(() -> {
            EditText et = findViewById(id);
            et.setText(newValue);
        });
    }

    public void updateTextView(final int id, final String newValue) {
        runOnUiThread(() -> {
            TextView tv = findViewById(id);
            tv.setText(newValue);
        });
    }

    /**
     * Like updateEditText, but the id is resolved inside the given trailer box, so the same child
     * id reaches only that trailer's field.
     */
    public void updateCalibrationEditText(final int id, final String newValue, final LinearLayout trailerBox) {
        runOnUiThread(() -> {
            EditText et = trailerBox.findViewById(id);
            et.setText(newValue);
        });
    }

    public void updateCalibrationTextView(final int id, final String newValue, final LinearLayout trailerBox) {
        runOnUiThread(() -> {
            TextView tv = trailerBox.findViewById(id);
            tv.setText(newValue);
        });
    }

    public void setTrailerBoxVisible(LinearLayout trailerBox) {
        runOnUiThread(() -> {
            trailerBox.setVisibility(View.VISIBLE);
        });
    }

    /**
     * CanCoders switches the shown trailer first. currentTrailer then advances only while it is
     * below MAX_NUMBER_OF_TRAILERS and the nextTrailerNotValid flag, read after that call returns,
     * is false.
     */
    public void nextTrailer(View v)
    {
        canCoders.changeTrailerVisibility(canCoders.currentTrailer, canCoders.currentTrailer + 1);
        if(canCoders.currentTrailer < MainActivity.MAX_NUMBER_OF_TRAILERS && !canCoders.nextTrailerNotValid) {
            canCoders.currentTrailer++;
        }
    }

    /**
     * Mirror of nextTrailer, stepping down only while currentTrailer is above zero.
     */
    public void previousTrailer(View v)
    {
        canCoders.changeTrailerVisibility(canCoders.currentTrailer, canCoders.currentTrailer - 1);
        if (canCoders.currentTrailer > 0 && !canCoders.nextTrailerNotValid) {
            canCoders.currentTrailer--;
        }
    }

    public void setCalibrationButtonVisibility() {
        runOnUiThread(() -> {
            // Next is hidden on trailer 7 and Previous on trailer 1. Otherwise each button shows
            // only if the neighbouring trailer is valid.
            if (canCoders.currentTrailer == MainActivity.MAX_NUMBER_OF_TRAILERS) {
                findViewById(R.id.next_btn).setVisibility(View.GONE);
            } else {
                // Next checks trailerIsValid with the current number and Previous with one less,
                // so with currentTrailer 3 the checks use 3 and 2.
                if (MainActivity.trailerIsValid(canCoders.currentTrailer, meterData)) {
                    findViewById(R.id.next_btn).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.next_btn).setVisibility(View.GONE);
                }
            }

            if (canCoders.currentTrailer == 1) {
                findViewById(R.id.previous_btn).setVisibility(View.GONE);
            } else {
                if (MainActivity.trailerIsValid(canCoders.currentTrailer - 1, meterData)) {
                    findViewById(R.id.previous_btn).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.previous_btn).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Shows the loading view in place of the calibration views while CanCoders applies the values.
     * After one second it restores the main view and buttons and keeps the steer settings hidden.
     */
    public void applyCalibration(View v) {
        setCalibrationViewsVisibility(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
        canCoders.applyCalibration();
        new Handler().postDelayed(() -> setCalibrationViewsVisibility(View.VISIBLE, View.VISIBLE, View.INVISIBLE), 1000);
    }

    /**
     * Same sequence as applyCalibration, but the restore shows the steer settings panel instead of
     * the calibration buttons.
     */
    public void applySteer(View v) {
        setCalibrationViewsVisibility(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
        canCoders.applySteer();
        new Handler().postDelayed(() -> setCalibrationViewsVisibility(View.VISIBLE, View.INVISIBLE, View.VISIBLE), 1000);
    }

    public void steerSettingsClick(View v) {
        canCoders.setSteerVisibility();
    }

    /**
     * The loading view is shown only when the main calibration view is passed INVISIBLE; any other
     * value leaves loading hidden.
     */
    private void setCalibrationViewsVisibility(int calibrationMainVisibility, int calibrationButtonVisibility, int steerSettingsVisibility) {
        int loadingVisibility = View.INVISIBLE;
        if (calibrationMainVisibility == View.INVISIBLE) {
            loadingVisibility = View.VISIBLE;
        }

        findViewById(R.id.calibration_main).setVisibility(calibrationMainVisibility);
        findViewById(R.id.calibration_buttons).setVisibility(calibrationButtonVisibility);
        findViewById(R.id.steer_settings).setVisibility(steerSettingsVisibility);
        findViewById(R.id.calibration_loading).setVisibility(loadingVisibility);
    }

    public void finishGpsGeoRoute(View v) {
        gpsGeoRoute.applyGpsGeoRoute();
    }

    private void finishActivity() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Sends the same message to each connected service and skips a null messenger, so nothing is
     * sent when neither service is bound.
     */
    public void sendMessageToServices(int type, String value) {
        if (usbService != null) {
            usbConnectionUtil.sendMessageToUSBService(type, value);
        }
        if (bluetoothService != null) {
            bluetoothConnectionUtil.sendMessageToBTService(type, value);
        }
    }

    public void sendRecords(View view) {
        records.sendRecords();
    }

    public void deleteRecords(View view) {
        // Only asks for confirmation, tagged delete-records; nothing is deleted in this method.
        dialogHelper.showAlertQuestion("Are you sure you want to DELETE all records?", "YES", "NO", "delete-records");
    }


    /**
     * Reads the channel-1 weight and tare text from the current trailer's box.
     */
    public void setSpanCH1Click(View view) {
        LinearLayout trailerBox = getCurrentTrailerBox();
        String axle1Weight = ((TextView) trailerBox.findViewById(R.id.ch1_text)).getText().toString();
        String axle1Tare = ((TextView) trailerBox.findViewById(R.id.a1_tare_edit)).getText().toString();
        setSpanClick(axle1Weight, axle1Tare, "set-span-ch1");
    }

    public void setSpanCH2Click(View view) {
        LinearLayout trailerBox = getCurrentTrailerBox();
        String axle2Weight = ((TextView) trailerBox.findViewById(R.id.ch2_text)).getText().toString();
        String axle2Tare = ((TextView) trailerBox.findViewById(R.id.a2_tare_edit)).getText().toString();
        setSpanClick(axle2Weight, axle2Tare, "set-span-ch2");
    }

    private void setSpanClick(String channelWeight, String tareWeight, String channel) {
        // Only set-span-ch2 is labelled Axle 2; any other channel string shows Axle 1.
        String name = "Axle 1";
        if(channel.equals("set-span-ch2")) {
            name = "Axle 2";
        }
        // Both fields must hold integer text; otherwise the user is asked for a whole-number tare.
        // A weight of 800 and a tare of 200 show "Gross = 1000".
        int grossWeight;
        try {
            grossWeight = Integer.parseInt(channelWeight) + Integer.parseInt(tareWeight);
        } catch (NumberFormatException e) {
            dialogHelper.showAlert("Please Enter a Whole Number Tare", "OK", getResources().getDimension(R.dimen.alert_title_font_size), null, false);
            return;
        }
        // The dialog carries the channel tag, and applySpan accepts the same two channel strings.
        dialogHelper.showEditTextDialog(name + " Gross = " + grossWeight + "\n" + "\n" + "Enter Desired Gross:","Apply","Cancel","",channel);
    }

    /**
     * Called with the entered gross. The weight, tare, zero and span fields must still hold
     * integer text, because Integer.parseInt throws NumberFormatException otherwise.
     */
    public void applySpan(int grossDesired, String channel) {
        int chWeightId = R.id.ch1_text;
        int chTareId = R.id.a1_tare_edit;
        int zeroId = R.id.ch1_zero_edit;
        int spanId = R.id.ch1_span_edit;
        if(channel.equals("set-span-ch2")) {
            chWeightId = R.id.ch2_text;
            chTareId = R.id.a2_tare_edit;
            zeroId = R.id.ch2_zero_edit;
            spanId = R.id.ch2_span_edit;
        }

        LinearLayout trailerBox = getCurrentTrailerBox();
        int chWeight = Integer.parseInt(((TextView) trailerBox.findViewById(chWeightId)).getText().toString());
        int chTare = Integer.parseInt(((TextView) trailerBox.findViewById(chTareId)).getText().toString());

        // A message is sent only when the desired gross differs from the current weight plus tare.
        // An unchanged gross sends nothing and leaves justSetSpan as it was. A zero reading gives no
        // ratio to scale by, so it sends nothing either.
        if (chWeight == 0) {
            dialogHelper.showAlert("Load The Axle Before Setting Span", "OK", getResources().getDimension(R.dimen.alert_title_font_size), null, false);
        } else if (grossDesired != chWeight + chTare) {
            int chZero = Integer.parseInt(((TextView) trailerBox.findViewById(zeroId)).getText().toString());
            int chSpan = Integer.parseInt(((TextView) trailerBox.findViewById(spanId)).getText().toString());

            // Scale span and zero by the ratio of the desired net weight to the current net weight
            int newSpan = (int) (chSpan * ((double)(grossDesired - chTare) / chWeight));
            int newZero = (int) (chZero * ((double)(grossDesired - chTare) / chWeight));

            // The value is the trailer's message index, the new span and the new zero joined by
            // commas, as in index,5000,125.
            String value = getTrailerIndex(canCoders.currentTrailer, meterData) + "," + newSpan + "," + newZero;

            int type;
            if(channel.equals("set-span-ch2")) {
                type = 40;
            } else {
                type = 39;
            }

            sendMessageToServices(type, value);

            canCoders.justSetSpan = true;
        }
    }

    /**
     * Resolves the box id by name at run time, "trailer_" plus the current number, such as
     * trailer_2. getIdentifier returns 0 for an unknown name, and findViewById then gives null.
     */
    public LinearLayout getCurrentTrailerBox() {
        String trailerBoxString = "trailer_" + canCoders.currentTrailer;
        int trailerBoxId = getResources().getIdentifier(trailerBoxString, "id", getPackageName());
        return findViewById(trailerBoxId);
    }

    /**
     * Reads the given column of the first Trailers row whose TrailerAlias matches under LIKE, so %
     * and _ in an alias act as wildcards. Any exception, including a lookup with no rows, is
     * printed and the empty default is returned.
     */
    public static String getAxleGroupName(String trailerAlias, SQLiteUtil sqliteHelper, Context context, String column) {
        String axleGroup = "";

        try {
            JSONArray response = sqliteHelper.readValuesFromSQLite("Trailers", new String[]{column}, "TrailerAlias LIKE ? ", new String[]{trailerAlias}, context);

            JSONObject trailerWithAlias = (JSONObject) response.get(0);
            axleGroup = trailerWithAlias.getString(column);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return axleGroup;
    }

    /**
     * Scans every trailer slot for a voltage entry equal to trailerNumber - 1, and the last match
     * wins; for trailer 2 that is a slot holding 1. SparseIntArray.get gives 0 for a missing key,
     * so unset slots match trailer 1. With no match slot 0 is used, and the chosen slot indexes
     * canCoderMessageObjects.
     */
    public static int getTrailerIndex(int trailerNumber, Map<Integer, Byte> meterData) {
        SparseIntArray voltages = MainActivity.getVoltages(meterData);

        int msgNum = 0;
        for(int i = 0; i < MainActivity.MAX_NUMBER_OF_TRAILERS; i++) {
            if(voltages.get(i) == trailerNumber - 1) {
                msgNum = i;
            }
        }

        int index = MainActivity.canCoderMessageObjects[msgNum];
        return index;
    }

    public void finishActivityClick(View view) {
        finishActivity();
    }

}
