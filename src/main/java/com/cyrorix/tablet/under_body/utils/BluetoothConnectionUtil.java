/*
 * Connects an activity to a Bluetooth service. Scan, connect and disconnect requests become
 * Message objects sent through the activity's bluetoothService, and the handle methods turn the
 * service's results into dialogs, view changes and field updates on that same activity. Each
 * branch casts the stored activity according to activityId, and most callbacks act only for the
 * main or landing screen. Building an instance may already launch the system prompt to turn
 * Bluetooth on. Meter names containing CYRORIXx carry a hex serial, which is converted to decimal
 * and matched against the Meter column of stored truck rows.
 */
package com.cyrorix.tablet.under_body.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import com.cyrorix.tablet.under_body.R;
import com.cyrorix.tablet.under_body.activities.LandingActivity;
import com.cyrorix.tablet.under_body.activities.MainActivity;
import com.cyrorix.tablet.under_body.activities.SettingsActivity;
import com.cyrorix.tablet.under_body.services.BluetoothService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * activityId picks which activity `activity` is cast to: MainActivity or LandingActivity by
 * their ids; sends also accept SettingsActivity.SETTINGS_ACTIVITY_ID. A mismatched pair
 * fails at the cast.
 */
public class BluetoothConnectionUtil {
    private Activity activity;
    /**
     * Never reassigned after construction; every callback branches on it.
     */
    private int activityId;

    public BluetoothConnectionUtil(Activity activity, int activityId) {
        this.activity = activity;
        this.activityId = activityId;

        // The short-circuit means isEnabled is never reached on a device with no adapter.
        if (deviceHasBluetoothAdapter() && !deviceBluetoothEnabled()) {
            askToEnableBluetooth();
        }
    }

    /**
     * Checks run in order: adapter, then enabled, then permission. With Bluetooth off, the call
     * only prompts and sends nothing, so the scan has to be requested again after the user agrees.
     * reconnecting matters only for the main screen.
     */
    public void scanForTrucks(boolean reconnecting) {
        if (deviceHasBluetoothAdapter()) {
            if (deviceBluetoothEnabled()) {
                if (LandingActivity.appHasLocationPermissions(activity)) {
                    // For any activityId other than MAIN_ACTIVITY_ID, action stays SCAN_FOR_METERS
                    // and is still sent. Without location permission nothing is sent and nothing is
                    // shown.
                    int action = BluetoothService.SCAN_FOR_METERS;
                    if (activityId == MainActivity.MAIN_ACTIVITY_ID) {
                        if (reconnecting) {
                            action = IOHelper.RECONNECT_TO_METER;
                        } else {
                            action = IOHelper.SCAN_FOR_METERS_MAIN;
                        }
                    }
                    sendMessageToBTService(action, "");
                }
            } else {
                askToEnableBluetooth();
            }
        } else {
            // Without an adapter, any activityId other than main or landing gets no message.
            if (activityId == MainActivity.MAIN_ACTIVITY_ID) {
                ((MainActivity) activity).dialogUtil.showAlert("Your device does not support Bluetooth", "OK", activity.getResources().getDimension(R.dimen.alert_title_font_size), null, false);
            } else if (activityId == LandingActivity.LANDING_ACTIVITY_ID) {
                ((LandingActivity) activity).setErrorMessage("Your device does not support Bluetooth");
            }
        }
    }

    /**
     * The Bluetooth name travels as the message's obj.
     */
    void connectToMeter(String btName) {
        sendMessageToBTService(BluetoothService.CONNECT_TO_METER, btName);
    }

    /**
     * The main screen is marked disconnected as soon as the request goes out, before any reply
     * from the service.
     */
    void disconnectFromMeter() {
        if (activityId == MainActivity.MAIN_ACTIVITY_ID) {
            ((MainActivity) activity).scalesConnected = false;
        }
        sendMessageToBTService(BluetoothService.DISCONNECT_FROM_METER, "Disconnect from meter");
    }

    private boolean deviceHasBluetoothAdapter() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null;
    }

    private boolean deviceBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * This re-checks isEnabled, so the prompt is skipped if Bluetooth was turned on after the
     * caller's check.
     */
    private void askToEnableBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The user's answer returns to the activity's onActivityResult with
            // REQUEST_ENABLE_BT_CODE.
            activity.startActivityForResult(enableBtIntent, MainActivity.REQUEST_ENABLE_BT_CODE);
        }
    }

    // ------- SHARED BLUETOOTH CALLBACKS -------- //

    public void handleConnecting(Intent intent) {
        // Main only shows a loading dialog. Landing also records the serial from the connecting
        // extra, switches to the spinner and logo, hides the truck list and error, and sets
        // connectingToMeter.
        if (activityId == MainActivity.MAIN_ACTIVITY_ID) {
            ((MainActivity) activity).dialogUtil.showLoadingDialog("CONNECTING TO TRUCK");
        } else if (activityId == LandingActivity.LANDING_ACTIVITY_ID) {
            String deviceName = intent.getStringExtra("connecting");
            // "CYRORIXx1A" splits on "x" into ["CYRORIX", "1A"], and the hex part becomes the
            // decimal string "26". Only the second segment is used.
            if (deviceName.contains("CYRORIXx")) {
                String[] parsedName = deviceName.split("x");
                String serialNum = parsedName[1];
                ((LandingActivity) activity).meterSerialNumber = "" + Integer.parseInt(serialNum.trim(), 16);
            }
            TextView status = activity.findViewById(R.id.login_status);
            status.setText(activity.getResources().getString(R.string.connecting));
            activity.findViewById(R.id.loading).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.logo_image).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.trucks).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.error_text).setVisibility(View.INVISIBLE);
            ((LandingActivity) activity).connectingToMeter = true;
        }
    }

    /**
     * Main dismisses any loading dialog, sets the connected flag and redraws its views. Landing
     * acts only while connectingToMeter is set, and clears it first, so a connected event with no
     * pending connect, or a repeat of it, never starts MainActivity.
     */
    public void handleConnected() {
        if (activityId == MainActivity.MAIN_ACTIVITY_ID) {
            if (((MainActivity) activity).loadingDialog != null) {
                ((MainActivity) activity).loadingDialog.dismiss();
            }
            ((MainActivity) activity).scalesConnected = true;
            ((MainActivity) activity).setContentMainViews();

            TextView navHeaderTextView = activity.findViewById(R.id.navHeader);
            if (navHeaderTextView != null) {
                // With no truck name the header shows only the serial; otherwise it reads, for
                // example, "Truck 4  (#26)".
                if (((MainActivity) activity).currentTruckName.equals("")) {
                    navHeaderTextView.setText(((MainActivity) activity).meterSerialNumber);
                } else {
                    String navHeaderText = ((MainActivity) activity).currentTruckName + "  (#" + ((MainActivity) activity).meterSerialNumber + ")";
                    navHeaderTextView.setText(navHeaderText);
                }
            }
        } else if (activityId == LandingActivity.LANDING_ACTIVITY_ID) {
            if (((LandingActivity) activity).connectingToMeter) {
                ((LandingActivity) activity).connectingToMeter = false;
                ((LandingActivity) activity).scalesConnected = true;
                ((LandingActivity) activity).startMainActivity();
            }
        }
    }

    /**
     * Only the main screen reacts; landing has its own progress views.
     */
    public void handleScanning() {
        if (activityId == MainActivity.MAIN_ACTIVITY_ID) {
            ((MainActivity) activity).dialogUtil.showLoadingDialog("SCANNING FOR TRUCKS");
        }
    }

    public void handleDisconnectedFromMeter() {
        if (activityId == MainActivity.MAIN_ACTIVITY_ID) {
            // The try covers just these two calls; if either throws, the exception is logged and
            // the alert and flag update below still run.
            try {
                ((MainActivity) activity).truckState.put("showMapScales", false);
                ((MainActivity) activity).setContentMainViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The alert names the truck when it has a name, and otherwise uses "Truck #" plus the
            // serial.
            if (((MainActivity) activity).currentTruckName.equals("")) {
                ((MainActivity) activity).dialogUtil.showAlert("Truck #" + ((MainActivity) activity).meterSerialNumber + " Disconnected", "OK", activity.getResources().getDimension(R.dimen.alert_title_font_size), null, false);
            } else {
                ((MainActivity) activity).dialogUtil.showAlert(((MainActivity) activity).currentTruckName + " Disconnected", "OK", activity.getResources().getDimension(R.dimen.alert_title_font_size), null, false);
            }
            ((MainActivity) activity).scalesConnected = false;
        }
    }

    /**
     * Main only; other screens ignore this event.
     */
    public void handleNoMeterConnected() {
        if (activityId == MainActivity.MAIN_ACTIVITY_ID) {
            ((MainActivity) activity).dialogUtil.showAlert("No Truck Connected", "OK", activity.getResources().getDimension(R.dimen.alert_title_font_size), null, false);
        }
    }

    /**
     * Main only; other screens ignore this event.
     */
    public void handleNoMeterFound() {
        if (activityId == MainActivity.MAIN_ACTIVITY_ID) {
            ((MainActivity) activity).dialogUtil.showAlert("Truck Not Found", "OK", activity.getResources().getDimension(R.dimen.alert_title_font_size), null, false);
        }
    }

    /**
     * Landing clears the status text and brings back the rescan button, logo and error text so the
     * user can retry.
     */
    public void handleNoMetersFound() {
        if (activityId == MainActivity.MAIN_ACTIVITY_ID) {
            ((MainActivity) activity).dialogUtil.showAlert("No Trucks Found", "OK", activity.getResources().getDimension(R.dimen.alert_title_font_size), null, false);
        } else if (activityId == LandingActivity.LANDING_ACTIVITY_ID) {
            TextView status = activity.findViewById(R.id.login_status);
            status.setText("");
            ((LandingActivity) activity).setErrorMessage("No Trucks Found");
            activity.findViewById(R.id.rescan_button).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.logo_image).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.error_text).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps only scanned devices whose decimal serial appears in currentMeterData. On main, each
     * match is appended to currentDeviceBTData. On landing, a single stored row leads to an
     * immediate connect; with several rows, the matches are saved to TempMeterData.
     */
    public void handleMeterList(Intent intent, String key, JSONArray currentMeterData) {
        // Each entry's toString must be JSON text with a meterBTName field. An entry that fails to
        // parse, lacks the marker or has a non-hex serial is logged by the catch and skipped, and
        // the loop goes on.
        ArrayList deviceList = (ArrayList) intent.getSerializableExtra(key);
        JSONArray registeredDevices = new JSONArray();

        List<String> trucks = new ArrayList<>();
        List<String> serialNumbers = new ArrayList<>();
        for (int i = 0; i < deviceList.size(); i++) {
            try {
                JSONObject device = new JSONObject(deviceList.get(i).toString());
                String deviceName = device.get("meterBTName").toString();

                if (deviceName.contains("CYRORIXx")) {
                    String[] parsedName = deviceName.split("x");
                    String serialNum = parsedName[1];
                    String meterSerialNumber = "" + Integer.parseInt(serialNum.trim(), 16);

                    // Every stored row is checked; serialNumbers stops a serial from being taken
                    // twice, whether it repeats across rows or across scan results.
                    for (int j = 0; j < currentMeterData.length(); j++) {
                        JSONObject object = (JSONObject) currentMeterData.get(j);
                        String meter = object.get("Meter").toString();
                        if (meterSerialNumber.equals(meter) && !serialNumbers.contains(meterSerialNumber)) {
                            // Main labels the truck by its stored Name and falls back to the
                            // Bluetooth name when Name is empty.
                            if (activityId == MainActivity.MAIN_ACTIVITY_ID) {
                                String name = object.get("Name").toString();
                                if (name.equals("")) {
                                    trucks.add(deviceName);
                                } else {
                                    trucks.add(name);
                                }
                                ((MainActivity) activity).currentDeviceBTData.add(deviceName);
                                serialNumbers.add(meterSerialNumber);
                            } else if (activityId == LandingActivity.LANDING_ACTIVITY_ID) {
                                // With exactly one stored row, landing connects right away to the
                                // matching device and shows the connecting status; setting
                                // connectingToMeter lets handleConnected start MainActivity.
                                if (currentMeterData.length() == 1) {
                                    ((LandingActivity) activity).meterSerialNumber = meterSerialNumber;
                                    serialNumbers.add(meterSerialNumber);
                                    sendMessageToBTService(BluetoothService.CONNECT_TO_METER, deviceName);

                                    TextView status = activity.findViewById(R.id.login_status);
                                    status.setText(activity.getResources().getString(R.string.connecting));
                                    ((LandingActivity) activity).connectingToMeter = true;
                                } else {
                                    // With several stored rows, each match is tagged with its
                                    // decimal serial and collected for the table write below.
                                    device.put("meterSerialNumber", meterSerialNumber);
                                    registeredDevices.put(device);
                                    serialNumbers.add(meterSerialNumber);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The write happens once, after the loop, and only when at least one device matched; the
        // logo is hidden at that point.
        if (activityId == LandingActivity.LANDING_ACTIVITY_ID) {
            if (registeredDevices.length() > 0) {
                activity.findViewById(R.id.logo_image).setVisibility(View.INVISIBLE);
                ((LandingActivity) activity).sqliteUtil.writeDataToSQLite(registeredDevices, "TempMeterData", true);
            }
        }
    }

    /**
     * Landing clears TempMeterData, restores the rescan controls and clears connectingToMeter, so
     * a late connected event cannot start MainActivity.
     */
    public void handleCouldNotConnect() {
        if (activityId == MainActivity.MAIN_ACTIVITY_ID) {
            ((MainActivity) activity).dialogUtil.showAlert("Could Not Connect", "OK", activity.getResources().getDimension(R.dimen.alert_title_font_size), null, false);
        } else if (activityId == LandingActivity.LANDING_ACTIVITY_ID) {
            TextView status = activity.findViewById(R.id.login_status);
            status.setText("");
            ((LandingActivity) activity).setErrorMessage("Could Not Connect");
            ((LandingActivity) activity).sqliteUtil.resetSQLiteTable("TempMeterData");
            activity.findViewById(R.id.rescan_button).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.logo_image).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.error_text).setVisibility(View.VISIBLE);
            ((LandingActivity) activity).connectingToMeter = false;
        }
    }

    public void sendMessageToBTService(int action, String extra) {
        // The Message carries action as its what and extra as its obj.
        Message msg = Message.obtain(null, action, extra);

        try {
            // If the matching activity's bluetoothService is null, the message is dropped without
            // notice; an activityId outside the three known ones sends nothing.
            if (activityId == MainActivity.MAIN_ACTIVITY_ID) {
                if (((MainActivity) activity).bluetoothService != null) {
                    ((MainActivity) activity).bluetoothService.send(msg);
                }
            } else if (activityId == LandingActivity.LANDING_ACTIVITY_ID) {
                if (((LandingActivity) activity).bluetoothService != null) {
                    ((LandingActivity) activity).bluetoothService.send(msg);
                }
            } else if (activityId == SettingsActivity.SETTINGS_ACTIVITY_ID) {
                if (((SettingsActivity) activity).bluetoothService != null) {
                    ((SettingsActivity) activity).bluetoothService.send(msg);
                }
            }
        } catch (RemoteException e) {
            // A RemoteException from send is only logged, so the caller gets no sign that the
            // request failed.
            e.printStackTrace();
        }
    }
}
