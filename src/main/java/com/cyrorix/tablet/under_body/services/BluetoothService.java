/*
 * Runs a bound Android service that finds Bluetooth meters through discovery, opens an RFCOMM
 * socket to one of them, and passes commands from bound clients to it through IOHelper. Clients
 * send Messages to the Messenger returned by onBind. IncomingHandler turns each what code into a
 * scan, a connect, a disconnect, or a call that parses comma-separated values from msg.obj for
 * ioHelper, often followed by a local "bluetooth-data" broadcast. Discovery results reach
 * mReceiver, which fills three parallel lists and may start BTConnectAsyncTask by itself. A
 * successful connect starts a worker thread that polls the input stream and hands each chunk to
 * ioHelper.handleIncomingPacket. The flags, socket, streams and mmDevice are shared by the
 * handler, receiver, async task, timer task and worker thread.
 */
package com.cyrorix.tablet.under_body.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cyrorix.tablet.under_body.utils.IOHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothService extends Service {

  public static final int SCAN_FOR_METERS = 0;
  public static final int DISCONNECT_FROM_METER = 1;
  public static final int CONNECT_TO_METER = 2;
  public static final String CONNECTING = "connecting";
  public static final String COULD_NOT_CONNECT_TO_SCALES = "could-not-connect";
  public static final String SCANNING = "scanning";
  public static final String METER_LIST = "meter-list";
  public static final String CONNECTED = "connected";
  public static final String DISCONNECTED = "disconnected";
  public static final String DISCONNECTED_FROM_METER = "disconnected-from-meter";
  public static final String NO_METERS_FOUND = "no-meters-found";
  public static final String NO_METER_CONNECTED = "no-meter-connected";
  /**
   * Mode flags read by mReceiver and the timer task. scanningFromMain defers the meter list to the
   * 5000 ms timer. reconnecting makes a found device auto-connect only when its name equals
   * lastDeviceName. connecting suppresses list broadcasts once a connect has started.
   * startedDiscovery gates the discovery-finished handling. skipTruckSelect enables auto-connect
   * to an already bonded meter.
   */
  boolean scanningFromMain, reconnecting, connecting, justDisconnected, startedDiscovery,
      skipTruckSelect;

  BluetoothDevice mmDevice;
  InputStream mmInputStream;
  OutputStream mmOutputStream;
  BluetoothSocket mmSocket;

  Timer meterListTimer;

  Thread workerThread;
  /**
   * volatile so that a write from the main thread or from the worker's own catch block is seen by
   * the worker loop's next check.
   */
  volatile boolean stopListeningForData;

  /**
   * These three lists run in parallel: the same index refers to the same discovered device, its
   * name and its JSON summary. They are always appended and cleared together.
   */
  private List<BluetoothDevice> BTDeviceList = new ArrayList<>();
  private ArrayList<String> BTDeviceNameList = new ArrayList<>();
  private ArrayList<String> BTDeviceData = new ArrayList<>();

  /**
   * getDefaultAdapter returns null on hardware without Bluetooth, which is why scanForMeters and
   * isPairedWithMeter check it before use.
   */
  BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  private boolean receiverRegistered;
  private IOHelper ioHelper;

  public int meterSerialNumber = 0; // leave public
  public String lastDeviceName = ""; // leave public


  public BluetoothService() {
  }

  @Override
  public void onCreate() {
    // ioHelper must exist before any message is handled, because nearly every handler case and
    // scanForMeters call into it.
    ioHelper = new IOHelper();
    ioHelper.initBluetoothService(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY asks the system to recreate the service after it is killed, without
    // redelivering the intent.
    return START_STICKY;
  }


  @Override
  public IBinder onBind(Intent intent) {
    // Clients talk to the service only through this Messenger. Each Message is delivered to
    // IncomingHandler on the thread that created the field.
    return mMessenger.getBinder();
  }

  @Override
  public void onDestroy() {
    // The guard is needed because unregistering a receiver that was never registered throws
    // IllegalArgumentException.
    if (receiverRegistered) {
      unregisterReceiver(mReceiver);
    }
  }

  /**
   * Resets discovery state and starts a fresh inquiry. It also closes any open socket and forgets
   * mmDevice, so a scan always begins disconnected.
   */
  public void scanForMeters() {

    if (mBluetoothAdapter != null) {
      // Cancelling first means startDiscovery begins a new inquiry rather than leaving one already
      // in progress.
      mBluetoothAdapter.cancelDiscovery();
    }
    connecting = false;

    IntentFilter bluetoothFilter = new IntentFilter();
    bluetoothFilter.addAction((BluetoothDevice.ACTION_FOUND));
    bluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    bluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    // Registered on the first scan only, and unregistered in onDestroy.
    if (!receiverRegistered) {
      registerReceiver(mReceiver, bluetoothFilter);
      receiverRegistered = true;
    }

    if (mBluetoothAdapter != null) {
      mBluetoothAdapter.startDiscovery();
    }

    // The lists are cleared and startedDiscovery is reset after startDiscovery. This still works
    // because broadcasts run on the main thread: when this method runs there (as from
    // IncomingHandler), no discovery broadcast is handled until it returns.
    BTDeviceList.clear();
    BTDeviceNameList.clear();
    BTDeviceData.clear();
    startedDiscovery = false;
    try {
      if (mmSocket != null) {
        mmSocket.close();
      }
      if (mmDevice != null) {
        mmDevice = null;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    ioHelper.sendIntentToActivities(SCANNING, "");
  }

  /**
   * Runs on the main thread. A DISCOVERY_FINISHED with no DISCOVERY_STARTED seen since the last
   * scanForMeters, such as one caused by its cancelDiscovery, is ignored.
   */
  public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
        startedDiscovery = true;
      } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
        if (startedDiscovery) {
          handleBTDiscoveryFinished();
        }
      } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Short.MIN_VALUE (-32768) stands in when the intent carries no RSSI extra.
        int newRssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
        String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
        String address = "";
        if (device != null) {
          address = device.getAddress();
          // The name from the broadcast is preferred. The device's own name is the fallback when
          // that extra is absent.
          if (name == null) {
            name = device.getName();
          }
        }
        if (ioHelper.isValidMeterName(name)) {
          // For a name "Mx1A" at address "00:11:22:33:44:55" with RSSI -60, this yields
          // {"meterBTName":"Mx1A", "meterAddress":"00:11:22:33:44:55", "meterStrength":"-60"}.
          String BTDeviceListStr = "{ \"meterBTName\":\"" + name + "\", \"meterAddress\":\""
              + address + "\", \"meterStrength\":\"" + newRssi + "\"}";
          BTDeviceData.add(BTDeviceListStr);
          BTDeviceList.add(device);
          BTDeviceNameList.add(name);
          // Auto-connect in two cases: in reconnect mode when the name matches the meter last
          // disconnected, or outside reconnect mode with skipTruckSelect set and a bonded meter of
          // this name. Because of short-circuiting, isPairedWithMeter runs only when the first
          // case fails, and its side effects on mmDevice and meterSerialNumber happen only then.
          if (
              (reconnecting && name.equals(lastDeviceName))
                  || (!reconnecting && skipTruckSelect && isPairedWithMeter(name))
              ) {
            connecting = true;
            // mmDevice is set before the task starts, because connectToScales reads it on the
            // background thread.
            mmDevice = device;
            new BTConnectAsyncTask().execute();
            ioHelper.sendIntentToActivities(CONNECTING, name);

          } else if (!scanningFromMain && !connecting) {
            // Outside main-screen scans, the whole list so far is rebroadcast on each find, so
            // listeners see it grow during discovery.
            sendMeterList();
          }
        }

      }
    }
  };

  private void handleBTDiscoveryFinished() {
    // Only non-main scans report an empty result here. Main-screen scans report through
    // sendMeterListToMainTask once its timer fires.
    if (!scanningFromMain && BTDeviceList.size() == 0) {
      ioHelper.sendIntentToActivities(NO_METERS_FOUND, "");
      ioHelper.sendIntentToActivities(DISCONNECTED, "");
    }
  }

  /**
   * Scans bonded devices for the first one with a valid meter name equal to meterName. On a match
   * it sets mmDevice to that device and derives meterSerialNumber from the hex text after "x".
   */
  public boolean isPairedWithMeter(String meterName) {
    if (mBluetoothAdapter != null) {
      Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
      for (BluetoothDevice BTDevice : pairedDevices) {
        String s = BTDevice.getName();
        if (
            ioHelper.isValidMeterName(s)
                && s.equals(meterName)
            ) {
          mmDevice = BTDevice;
          // For the name "Mx1A", split("x") gives ["M", "1A"], and "1A" read as base 16 is 26.
          String[] meterSplit = mmDevice.getName().split("x");
          String meterHex = meterSplit[1];
          meterSerialNumber = Integer.parseInt(meterHex.trim(), 16);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Starts a worker thread that polls available() and reads whatever has arrived. The loop ends on
   * interrupt, when disconnectFromMeter sets stopListeningForData, or on an IOException.
   */
  void beginListenForData() {

    stopListeningForData = false;
    // Clears any partial packet state in ioHelper left from an earlier session before new bytes
    // arrive.
    ioHelper.currentPacket = null;

    workerThread = new Thread(() -> {
      while (!Thread.currentThread().isInterrupted() && !stopListeningForData) {
        int lastRead = 0;
        try {
          if (mmInputStream != null) {
            int bytesAvailable = mmInputStream.available();
            // Only reads when more than one byte is waiting. More than 20 bytes cancels the scales
            // timer. With one byte or none, a 10000 ms scales timer is armed once, and
            // scalesTimerSet prevents re-arming it on every pass.
            if (bytesAvailable > 1) {
              if (bytesAvailable > 20) {
                ioHelper.cancelScalesTimer();
              }
              byte[] packetBytes = new byte[bytesAvailable];
              lastRead = mmInputStream.read(packetBytes);
              ioHelper.handleIncomingPacket(packetBytes);
            } else {
              if (!ioHelper.scalesTimerSet) {
                ioHelper.setScalesTimer(10000);
              }
            }
          }
        } catch (IOException ex) {
          // lastRead goes into the message to show how many bytes the failed read had returned,
          // and stays 0 if the exception came before the read.
          Log.e("ContentValues", "" + lastRead, ex);
          ex.printStackTrace();
          stopListeningForData = true;
        }
      }
    });
    workerThread.start();

  }

  /**
   * Matches the name chosen from the menu against BTDeviceNameList and takes the device at the
   * same index. The first duplicate name wins. When nothing matches, mmDevice keeps its previous
   * value.
   */
  public void setMeterFromSelectMenu(String BTDeviceName) {
    for (int i = 0; i < BTDeviceNameList.size(); i++) {
      if (BTDeviceNameList.get(i).equals(BTDeviceName)) {
        mmDevice = BTDeviceList.get(i);
        return;
      }
    }
  }

  public void sendPacketToMeter(byte[] outgoingPacket) {
    try {
      // The output stream is fetched lazily from the socket when it was not set during connect.
      // When neither is available, the packet is silently dropped.
      if (mmOutputStream == null && mmSocket != null) {
        mmOutputStream = mmSocket.getOutputStream();
      }
      if (mmOutputStream != null) {
        mmOutputStream.write(outgoingPacket);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Blocks in connect(), so it runs only from BTConnectAsyncTask.doInBackground. On an IOException
   * the new socket stays assigned, while the streams keep their earlier values.
   * BTConnectAsyncTask.onPostExecute relies on this when it checks for success.
   */
  public void connectToScales() {

    try {
      if (mmDevice != null) {
        // createRfcommSocketToServiceRecord uses this fixed UUID to look up the matching service
        // record on the remote device through SDP.
        UUID uuidSerialDevices = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuidSerialDevices);
        mmSocket.connect();
        mmOutputStream = mmSocket.getOutputStream();
        mmInputStream = mmSocket.getInputStream();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Unpairs the current device by calling its removeBond method through reflection. The clean-up
   * that follows (clearing mmDevice, stopping the listener, cancelling the scales timer, notifying
   * activities) runs only if that reflective call returns without throwing.
   */
  public void disconnectFromMeter() {
    try {
      if (mmDevice == null) {
        ioHelper.sendIntentToActivities(NO_METER_CONNECTED, "");
        return;
      }
      try {
        Method m = mmDevice.getClass()
            .getMethod("removeBond");
        m.invoke(mmDevice);
        mmDevice = null;
        stopListeningForData = true;
        ioHelper.cancelScalesTimer();
        ioHelper.sendIntentToActivities(DISCONNECTED_FROM_METER, "");

      } catch (Exception e) {
        e.printStackTrace();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Created when the service instance is constructed, so IncomingHandler binds to that thread's
   * Looper, normally the main thread.
   */
  final Messenger mMessenger = new Messenger(new IncomingHandler());

  @SuppressLint("HandlerLeak")
  class IncomingHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      // Each case that reports back adds a marker extra to this "bluetooth-data" intent and sends
      // it through LocalBroadcastManager, so only receivers in this app get it.
      Intent mIntent = new Intent("bluetooth-data");
      int i;

      switch (msg.what) {
        case SCAN_FOR_METERS:
          scanningFromMain = false;
          reconnecting = false;
          scanForMeters();
          break;
        case CONNECT_TO_METER:
          // Discovery is stopped before connecting, because an active inquiry competes with the
          // RFCOMM connection. The meter name arrives as msg.obj.
          mBluetoothAdapter.cancelDiscovery();
          justDisconnected = false;
          setMeterFromSelectMenu(msg.obj.toString());
          new BTConnectAsyncTask().execute();
          break;
        case DISCONNECT_FROM_METER:
          justDisconnected = true;
          if (mmDevice != null) {
            // Saved so a later reconnect scan (RECONNECT_TO_METER) can match this meter by name.
            lastDeviceName = mmDevice.getName();
            meterSerialNumber = 0;
            disconnectFromMeter();
          }
          break;

        case IOHelper.SCAN_FOR_METERS_MAIN:

          scanningFromMain = true;
          reconnecting = false;
          // After 5000 ms, sendMeterListToMainTask reports what discovery collected. It runs on
          // the Timer's own thread, not the main thread.
          meterListTimer = new Timer();
          meterListTimer.schedule(new sendMeterListToMainTask(), 5000);
          scanForMeters();

          break;

        case IOHelper.SET_DISPLAY://setDisplaySettings Temp to BT

          // The settings cases share one format: comma-separated integers, each passed with its
          // position. For example, "5,10,15" gives setDisplaySettings(5,0), (10,1) and (15,2).
          String[] BTTempDisplaySettings = ((String) msg.obj).split(",");
          for (i = 0; i < BTTempDisplaySettings.length; i++) {
            ioHelper.setDisplaySettings(Integer.parseInt(BTTempDisplaySettings[i]), i);
          }
          mIntent.putExtra("set-display-settings", "");
          LocalBroadcastManager.getInstance(getApplicationContext())
              .sendBroadcast(mIntent);
          break;

        case IOHelper.MISC://setMiscSettings Temp to BT

          String[] BTTempMiscSettings = ((String) msg.obj).split(",");
          for (i = 0; i < BTTempMiscSettings.length; i++) {
            ioHelper.setMiscSettings(Integer.parseInt(BTTempMiscSettings[i]), i);
          }
          mIntent.putExtra("set-display-settings", "");
          LocalBroadcastManager.getInstance(getApplicationContext())
              .sendBroadcast(mIntent);
          break;

        case IOHelper.CALIBRATION://setCalibration Temp and Perm to BT

          String temp = (String) msg.obj;
          String[] BTTempCalibration = temp.split(",");
          // In the address-prefixed formats, the first token is a byte address (so it must be in
          // -128..127) and values start at index 1. For example, "3,100,200" calls
          // setCalibration(100,1,3) and (200,2,3).
          byte calibrationObjectAddress = Byte.parseByte(BTTempCalibration[0]);
          for (i = 1; i < BTTempCalibration.length; i++) {
            ioHelper.setCalibration(Integer.parseInt(BTTempCalibration[i]), i,
                calibrationObjectAddress);
          }
          mIntent.putExtra("set-calibration", "");
          LocalBroadcastManager.getInstance(getApplicationContext())
              .sendBroadcast(mIntent);
          break;

        case IOHelper.LOADCELLS:// setLoadcellSettings Temp and Perm to BT

          String[] BTLoadcellSettings = ((String) msg.obj).split(",");
          for (i = 0; i < BTLoadcellSettings.length; i++) {
            ioHelper.setLoadcells(Integer.parseInt(BTLoadcellSettings[i]), i);
          }

          mIntent.putExtra("set-loadcells", "");
          LocalBroadcastManager.getInstance(getApplicationContext())
              .sendBroadcast(mIntent);
          break;

        case 11://setArmForkSettings Temp to BT

          String[] BTArmForkSettings = ((String) msg.obj).split(",");
          for (i = 0; i < BTArmForkSettings.length; i++) {
            ioHelper.setArmForkSettings(Integer.parseInt(BTArmForkSettings[i]), i);
          }
          mIntent.putExtra("set-arm-fork-settings", "");
          LocalBroadcastManager.getInstance(getApplicationContext())
              .sendBroadcast(mIntent);
          break;

        case IOHelper.CANCEL_DISCOVERY:
          mBluetoothAdapter.cancelDiscovery();
          break;

        case IOHelper.RECONNECT_TO_METER:
          // Same as SCAN_FOR_METERS_MAIN, but flagged as reconnecting so the receiver auto-connects
          // to lastDeviceName.
          scanningFromMain = true;
          reconnecting = true;
          meterListTimer = new Timer();
          meterListTimer.schedule(new sendMeterListToMainTask(), 5000);
          scanForMeters();
          break;

        case IOHelper.INIT_SKIP_TRUCK_SELECT:
          // Boolean.parseBoolean returns true only for "true", ignoring case. Any other text turns
          // skipTruckSelect off.
          skipTruckSelect = Boolean.parseBoolean(msg.obj.toString());
          break;

        case IOHelper.FRAME_ANGLE_EDIT_MODE:
          // Edit mode is entered by sending 100 and left by sending 0 through the same call.
          ioHelper.sendFrameAngleCalibrationPacket((byte) 100);
          break;

        case IOHelper.RESET_FRAME_ANGLE_EDIT_MODE:
          ioHelper.sendFrameAngleCalibrationPacket((byte) 0);
          break;

        case IOHelper.CHANGE_FRAME_ANGLE:
          int chosenAngle = Integer.parseInt((String) msg.obj);
          ioHelper.changeFrameAngle(chosenAngle);
          break;

        case IOHelper.FRAME_ANGLE_CALIBRATION:
          String[] frameAngles = ((String) msg.obj).split(",");
          for (i = 0; i < frameAngles.length; i++) {
            ioHelper.setFrameAngleCalibration(Integer.parseInt(frameAngles[i]), i);
          }
          break;

        case 25://setArmForkFrameSettings Temp to BT

          String[] BTArmForkFrameSettings = ((String) msg.obj).split(",");
          for (i = 0; i < BTArmForkFrameSettings.length; i++) {
            ioHelper.setArmForkFrameSettings(Integer.parseInt(BTArmForkFrameSettings[i]), i);
          }
          mIntent.putExtra("set-arm-fork-settings", "");
          LocalBroadcastManager.getInstance(getApplicationContext())
              .sendBroadcast(mIntent);
          break;

        case IOHelper.INIT_LEARN_DATA_BUFFER:
          ioHelper.sendLearnZeroCommand(IOHelper.INIT_LEARN_DATA_COMMAND);
          break;

        case IOHelper.LEARN_CURVE:
          ioHelper.sendLearnZeroCommand(IOHelper.LEARN_ZERO_CURVE_COMMAND);
          break;

        case IOHelper.STORE_ZERO_CURVE:
          ioHelper.sendLearnZeroCommand(IOHelper.STORE_ZERO_CURVE_COMMAND);
          break;

        case IOHelper.PROCESS_SPAN_CURVE:
          // msg.obj must be a boxed Double for this cast. The cast to int drops the fraction
          // toward zero, so 1234.9 becomes 1234 and -2.7 becomes -2.
          double dblLearnSpan = (double) msg.obj;
          int learnSpan = (int) dblLearnSpan;
          ioHelper.sendLearnSpanCommand(IOHelper.PROCESS_SPAN_CURVE_COMMAND, learnSpan);
          break;

        case IOHelper.STORE_SPAN_CURVE:
          ioHelper.sendLearnZeroCommand(IOHelper.STORE_SPAN_CURVE_COMMAND);
          break;

        case IOHelper.SET_SCOREBOARD_MODE:
          ioHelper.sendScoreBoardMode();
          break;

        case IOHelper.SET_LEARN_SPAN_CALIBRATION:
          String[] learnSpanValues = ((String) msg.obj).split(",");
          for (i = 0; i < learnSpanValues.length; i++) {
            ioHelper.setLearnSpanCalibration(Integer.parseInt(learnSpanValues[i]), i);
          }
          break;

        case IOHelper.KEEP_LISTENING:
          ioHelper.reconnect();
          break;

        case 38:
          String zeroTrailerValues = (String) msg.obj;
          // The trailer-zero calls run on their own thread so the handler is not held up while
          // they run. The captured string is effectively final, which the lambda requires.
          Thread zeroTrailerThread = new Thread(() -> {
            String[] trailerZeroValues = zeroTrailerValues.split(",");
            byte zeroTrailerCanAddress =
                Byte.parseByte(trailerZeroValues[0]);
            for (int index = 1; index < trailerZeroValues.length; index++) {
              ioHelper.zeroTrailer(Integer.parseInt(trailerZeroValues[index]), index,
                  zeroTrailerCanAddress);
            }
          });
          zeroTrailerThread.start();
          break;

        case 39:
          String[] span1Values = ((String) msg.obj).split(",");
          byte span1DestinationAddress = Byte.parseByte(span1Values[0]);
          for (i = 1; i < span1Values.length; i++) {
            // Cases 39 and 40 parse the same format and differ only in the boolean passed to
            // setSpan and in the marker extra broadcast.
            ioHelper.setSpan(Integer.parseInt(span1Values[i]), i,
                span1DestinationAddress, true);
          }
          mIntent.putExtra("set-span-ch1", "");
          LocalBroadcastManager.getInstance(getApplicationContext())
              .sendBroadcast(mIntent);
          break;

        case 40:
          String[] span2Values = ((String) msg.obj).split(",");
          byte span2DestinationAddress = Byte.parseByte(span2Values[0]);
          for (i = 1; i < span2Values.length; i++) {
            ioHelper.setSpan(Integer.parseInt(span2Values[i]), i,
                span2DestinationAddress, false);
          }
          mIntent.putExtra("set-span-ch2", "");
          LocalBroadcastManager.getInstance(getApplicationContext())
              .sendBroadcast(mIntent);
          break;

        case IOHelper.STEER_SETTINGS:
          String[] steerValues = ((String) msg.obj).split(",");
          for (i = 0; i < steerValues.length; i++) {
            ioHelper.setSteer(Integer.parseInt(steerValues[i]), i);
          }
          mIntent.putExtra("set-steer", "");
          LocalBroadcastManager.getInstance(getApplicationContext())
              .sendBroadcast(mIntent);
          break;

        case IOHelper.ALIAS_NAMES:
          String[] aliasValues = ((String) msg.obj).split(",");
          byte aliasAddress = Byte.parseByte(aliasValues[0]);
          for (i = 1; i < aliasValues.length; i++) {
            // Alias values are passed as strings rather than parsed as integers. Only the first
            // token is parsed, as the byte address.
            ioHelper.setAliasNames(aliasValues[i], i, aliasAddress);
          }
          mIntent.putExtra("set-alias-names", "");
          LocalBroadcastManager.getInstance(getApplicationContext())
              .sendBroadcast(mIntent);
          break;
        default:
          super.handleMessage(msg);

      }
    }
  }

  /**
   * Sends the current BTDeviceData list under METER_LIST in a local "bluetooth-data" broadcast.
   */
  private void sendMeterList() {
    Intent mIntent = new Intent("bluetooth-data");
    mIntent.putStringArrayListExtra(METER_LIST, BTDeviceData);
    LocalBroadcastManager.getInstance(this)
        .sendBroadcast(mIntent);
  }

  @SuppressLint("StaticFieldLeak")
  private class BTConnectAsyncTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
      // Runs connectToScales off the main thread, since socket connect blocks until it succeeds or
      // fails.
      connectToScales();
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // A null input stream, or a socket left unconnected, is how a failed connect in
      // connectToScales shows up, because exceptions there are only printed. The stream of an
      // earlier session may still be set, so the socket is checked too.
      if (mmInputStream == null || !mmSocket.isConnected()) {
        ioHelper.sendIntentToActivities(COULD_NOT_CONNECT_TO_SCALES, "");
      } else {
        // When the device or its name is null, nothing further happens: no CONNECTED intent is
        // sent and no listener starts.
        if (mmDevice != null && mmDevice.getName() != null) {
          // The scoreboard mode is sent before the listener starts, and the serial number is
          // derived from the name the same way as in isPairedWithMeter.
          ioHelper.sendScoreBoardMode();
          String[] meterSplit = mmDevice.getName().split("x");
          String meterHex = meterSplit[1];
          meterSerialNumber = Integer.parseInt(meterHex.trim(), 16);
          ioHelper.sendIntentToActivities(CONNECTED, "");
          beginListenForData();
        }
      }
      super.onPostExecute(result);
    }
  }

  /**
   * Runs once on the Timer thread, 5000 ms after a main-screen or reconnect scan begins. It
   * reports no meters, reports that the reconnect target was missing, or sends the collected list
   * unless a connect is already under way.
   */
  private class sendMeterListToMainTask extends TimerTask {
    @Override
    public void run() {
      if (BTDeviceData.size() == 0) {
        if (reconnecting) {
          // Reconnect mode sends "no-meter-found", a different string from NO_METERS_FOUND
          // ("no-meters-found"), so listeners can tell the two cases apart.
          ioHelper.sendIntentToActivities("no-meter-found", "");
        } else {
          ioHelper.sendIntentToActivities(NO_METERS_FOUND, "");
        }
        ioHelper.sendIntentToActivities(DISCONNECTED, "");
      } else if (reconnecting && mmDevice == null) {
        ioHelper.sendIntentToActivities("no-meter-found", "");
        ioHelper.sendIntentToActivities(DISCONNECTED, "");
      } else if (!connecting) {
        sendMeterList();
      }
    }
  }
}
