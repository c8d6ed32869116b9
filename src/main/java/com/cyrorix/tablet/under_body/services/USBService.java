/*
 * Runs a bound, sticky service that opens the first USB serial device it finds at 9600 baud, 8
 * data bits, one stop bit and no parity, then keeps a background thread reading from it. Each
 * chunk of bytes read goes to IOHelper.handleIncomingPacket. Whenever the helper's scalesTimerSet
 * flag is false, the reader arms a 5000 ms no-input timer on the helper. Clients send commands
 * through the Messenger. The handler splits each comma-separated payload, calls one IOHelper
 * setter per value, and then usually broadcasts a local "bluetooth-data" intent whose extra key
 * names the setting that was sent. onCreate builds the IOHelper before initUSB, because initUSB
 * hands it the service and sends through it.
 */
package com.cyrorix.tablet.under_body.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.cyrorix.tablet.under_body.utils.IOHelper;

import java.io.IOException;
import java.util.List;

public class USBService extends Service {

    /**
     * Stays null when no driver or connection is found. In that case no reader thread is started
     * and onDestroy skips the close.
     */
    public   UsbSerialPort        port;
    private IOHelper ioHelper;
    /**
     * Stays null until startListeningForData runs, which initUSB does only after the port is
     * opened and configured.
     */
    public  Thread workerThread;
    public static  final String USB_CONNECTED = "usb-connected";
    /**
     * Set true in initUSB once the port is open and configured, and never set false in this class.
     * USB_TEST replies only while it is true.
     */
    public boolean usbConnected;
    /**
     * Handles client commands on the looper of the thread that built it, which is the main thread.
     * Each parsing case casts msg.obj to String and parses its parts. A null, non-String or
     * non-numeric payload therefore throws out of handleMessage.
     */
    @SuppressLint("HandlerLeak")
    class IncomingHandler extends Handler {
        @Override

        public void handleMessage(Message msg) {

            Intent intent = new Intent("bluetooth-data");

            // Cases whose payload starts with an address (39, 40, ALIAS_NAMES, 38 and CALIBRATION)
            // parse element 0 as a signed byte, which must be in the range -128 to 127. They then
            // pass i from 1 upward, so each value keeps its payload position. For example,
            // "3,100,200" in case 39 makes setSpan(100,1,3,true) and then setSpan(200,2,3,true).
            // The other cases index from 0.
            switch (msg.what) {
                // Same as case 39, except that setSpan gets false as its last argument and the
                // broadcast extra is "set-span-ch2".
                case 39:
                    String[] span1Values = ((String)msg.obj).split(",");
                    //first value is the destination address

                    byte span1DestinationAddress = Byte.parseByte(span1Values[0]);
                    for (int i = 1; i < span1Values.length; i++) {
                        ioHelper.setSpan (Integer.parseInt(span1Values[i]), i, span1DestinationAddress, true);
                    }
                    // The extra carries an empty value. Only its key tells listeners which setting
                    // was written.
                    intent.putExtra("set-span-ch1", "");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    break;
                case 40:
                    String[] span2Values = ((String)msg.obj).split(",");
                    //first value is the destination address
                    byte span2DestinationAddress = Byte.parseByte(span2Values[0]);
                    for (int i = 1; i < span2Values.length; i++) {
                        ioHelper.setSpan (Integer.parseInt(span2Values[i]), i, span2DestinationAddress, false);
                    }
                    intent.putExtra("set-span-ch2", "");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    break;
                case IOHelper.STEER_SETTINGS:
                    String[] steerValues = ((String)msg.obj).split(",");
                    for (int i = 0; i < steerValues.length; i++) {
                        ioHelper.setSteer(Integer.parseInt(steerValues[i]), i);
                    }
                    intent.putExtra("set-steer", "");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    break;
                case IOHelper.ALIAS_NAMES:
                    String[] aliasValues = ((String)msg.obj).split(",");
                    //first option is the address
                    byte aliasAddress = Byte.parseByte(aliasValues[0]);
                    for (int i = 1; i < aliasValues.length; i++) {
                        ioHelper.setAliasNames(aliasValues[i], i, aliasAddress);
                    }
                    intent.putExtra("set-alias-names", "");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    break;
                case 38:
                    // The payload is copied into a final local so the lambda can capture it. All
                    // the zeroTrailer calls run on a new thread rather than on the main looper.
                    // This case sends no broadcast.
                    final String temp = (String)msg.obj;
                    Thread zeroThread = new Thread(() -> {
                        String[] zeroValues = temp.split(",");
                        byte canbusObjectAddress = Byte.parseByte(zeroValues[0]);
                        for (int i = 1; i < zeroValues.length; i++) {
                            ioHelper.zeroTrailer(Integer.parseInt(zeroValues[i]), i, canbusObjectAddress);
                        }
                    });
                    zeroThread.start();
                    break;
                case IOHelper.KEEP_LISTENING:
                    ioHelper.reconnect();
                    break;
                case IOHelper.REQUEST_SERIAL_NUMBER:
                    ioHelper.requestSerialNumber();
                    break;
                case IOHelper.USB_TEST:
                    // When usbConnected is false, the request gets no reply at all.
                    if(usbConnected){
                        ioHelper.sendIntentToActivities(USB_CONNECTED, "Connected");
                    }

                    break;
                case IOHelper.DISCONNECT_USB:
                    // Interrupting ends the read loop at its next isInterrupted check.
                    // workerThread is left set, so a repeated DISCONNECT_USB sends the disconnect
                    // notice again.
                    if (workerThread != null) {
                        workerThread.interrupt();
                        ioHelper.sendIntentToActivities("disconnected-from-meter", "");
                        // The no-input timer is cancelled so that it does not fire after the
                        // reader has been told to stop.
                        if (ioHelper.noInputFromScalesTimer!= null) {
                            ioHelper.noInputFromScalesTimer.cancel();
                        }
                    }
                    break;
                case IOHelper.MISC:
                    String[] setMiscValues = ((String)msg.obj).split(",");
                    for (int i = 0; i < setMiscValues.length; i++) {
                        ioHelper.setMiscSettings(Integer.parseInt(setMiscValues[i]), i);
                    }
                    // MISC and SET_DISPLAY both broadcast "set-display-settings". Cases 11 and 25
                    // likewise share "set-arm-fork-settings".
                    intent.putExtra("set-display-settings", "");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    break;
                case IOHelper.SET_DISPLAY:
                    String[] setDisplayValues = ((String)msg.obj).split(",");
                    for (int i = 0; i < setDisplayValues.length; i++) {
                        ioHelper.setDisplaySettings(Integer.parseInt(setDisplayValues[i]), i);
                    }
                    intent.putExtra("set-display-settings", "");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    break;
                case 11:
                    String[] armForkValues = ((String)msg.obj).split(",");
                    for (int i = 0; i < armForkValues.length; i++) {
                        ioHelper.setArmForkSettings(Integer.parseInt(armForkValues[i]), i);
                    }
                    intent.putExtra("set-arm-fork-settings", "");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    break;
                case 25:
                    String[] armForkFrameValues = ((String)msg.obj).split(",");
                    for (int i = 0; i < armForkFrameValues.length; i++) {
                        ioHelper.setArmForkFrameSettings(Integer.parseInt(armForkFrameValues[i]), i);
                    }
                    intent.putExtra("set-arm-fork-settings", "");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    break;
                case IOHelper.CALIBRATION:
                    String[] calibrationValues = ((String)msg.obj).split(",");
                    byte destinationAddress = Byte.parseByte(calibrationValues[0]);
                    for (int i = 1; i < calibrationValues.length; i++) {
                        ioHelper.setCalibration(Integer.parseInt(calibrationValues[i]), i, destinationAddress);
                    }
                    intent.putExtra("set-calibration", "");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    break;
                case IOHelper.LOADCELLS:
                    String[] loadcellValues = ((String)msg.obj).split(",");
                    for (int i = 0; i < loadcellValues.length; i++) {
                        ioHelper.setLoadcells(Integer.parseInt(loadcellValues[i]), i);
                    }
                    intent.putExtra("set-loadcells", "");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    break;
                // This case and FRAME_ANGLE_CALIBRATION write their values without sending any
                // broadcast.
                case IOHelper.SET_LEARN_SPAN_CALIBRATION:
                    String[] learnSpanCalibrationValues = ((String)msg.obj).split(",");
                    for (int i = 0; i < learnSpanCalibrationValues.length; i++) {
                        ioHelper.setLearnSpanCalibration(Integer.parseInt(learnSpanCalibrationValues[i]), i);
                    }
                    break;
                case IOHelper.SET_SCOREBOARD_MODE:
                    ioHelper.sendScoreBoardMode();
                    break;
                case IOHelper.STORE_SPAN_CURVE:
                    ioHelper.sendLearnZeroCommand(IOHelper.STORE_SPAN_CURVE_COMMAND);
                    break;
                case IOHelper.PROCESS_SPAN_CURVE:
                    // Here msg.obj must be a Double, not a String. The int cast drops the fraction
                    // toward zero, so 1234.9 becomes 1234.
                    int leftRearLoad = (int)((double)msg.obj);
                    ioHelper.sendLearnSpanCommand(IOHelper.PROCESS_SPAN_CURVE_COMMAND, leftRearLoad);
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
                case IOHelper.CHANGE_FRAME_ANGLE:
                    // The payload must be a single integer with no commas.
                    ioHelper.changeFrameAngle(Integer.parseInt((String)msg.obj));
                    break;
                case IOHelper.FRAME_ANGLE_CALIBRATION:
                    String[] frameAngleCalibrationValues = ((String)msg.obj).split(",");
                    for (int i = 0; i < frameAngleCalibrationValues.length; i++) {
                        ioHelper.setFrameAngleCalibration(Integer.parseInt(frameAngleCalibrationValues[i]), i);
                    }
                    break;
                case IOHelper.RESET_FRAME_ANGLE_EDIT_MODE:
                    ioHelper.sendFrameAngleCalibrationPacket((byte)0);
                    break;
                case IOHelper.FRAME_ANGLE_EDIT_MODE:
                    ioHelper.sendFrameAngleCalibrationPacket((byte)100);
                    break;
                default:
                    // Unknown codes go to the base Handler.
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public void onCreate(){

        // The helper must exist before initUSB, which calls initUSBService and sendScoreBoardMode
        // on it.
        ioHelper = new IOHelper();

        initUSB();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startid){
        // START_STICKY asks the system to recreate the service after it is killed. A recreated
        // service runs onCreate, and therefore initUSB, again.
        return START_STICKY;
    }

    /**
     * This is built during construction on the main thread, so handleMessage runs on the main
     * looper and long work there blocks the UI (see the zeroing case).
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    @Override
    public IBinder onBind(Intent intent){
        // Clients bind and wrap this binder in a Messenger to deliver the command codes handled
        // above.
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // The reader thread and the open port would otherwise outlive the service.
        if (workerThread != null) {
            // An interrupt only sets a flag. The loop exits at its next isInterrupted check, which
            // can come after a read of up to 1000 ms has returned.
            workerThread.interrupt();
        }
        try {
            if (port != null) {
                port.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Opens only the first driver and its first port. It returns early with port null when no
     * driver is found or openDevice gives null, which happens when the app lacks permission for
     * the device. Any exception thrown while opening, configuring or starting is printed and
     * swallowed.
     */
    public void initUSB(){
        try {

            // Initialize the usb manager
            UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);

            // This code assumes that the first device in the list is indeed the device attached, this may need
            // further improvement to select from a list of available devices
            List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
            //check to see if list is empty
            if (availableDrivers.isEmpty()) {
                // With no device present, neither usbConnected nor the reader thread is set.
                return;
            }
            UsbSerialDriver driver = availableDrivers.get(0);

            // Get an instance of the UsbDeviceConnection
            UsbDeviceConnection connection = manager.openDevice(driver.getDevice());
            // openDevice returns null when the device cannot be opened, for example when USB
            // permission has not been granted.
            if (connection == null) {
                return;
            }

            // Find a port that will work with the UsbManager
            port = driver.getPorts().get(0);

            // Open the port
            port.open(connection);

            // Set port parameters, baud rate etc.
            port.setParameters(9600, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);

            // This point is reached only after open and setParameters succeed without throwing, so
            // usbConnected true means the port is configured.
            if (port != null) {
                usbConnected = true;
            }
            //initialize the io-helper
            ioHelper.initUSBService(this);
            //send which mode
            ioHelper.sendScoreBoardMode();
            //start listening for data
            startListeningForData();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

    }
    /**
     * Replaces workerThread with a new reader thread and starts it. Calling it twice leaves the
     * first thread running without a reference.
     */
    public void startListeningForData() {
        //run the thread that watches for data from the usb serial com
        workerThread = new Thread(() -> {
            while(!Thread.currentThread().isInterrupted()){
                try{
                    if(port != null){
                        byte[] byteArray = new byte[16];
                        // Reads at most 16 bytes and waits up to 1000 ms. A timeout returns 0,
                        // which makes the copy below empty, so nothing is handled. The timer is
                        // still armed if it is unset.
                        int numBytesRead = port.read(byteArray, 1000);
                        // Trims the chunk to the count actually read. For example, 5 bytes read
                        // gives a 5-element buffer holding bytes 0 through 4.
                        byte[] buffer = new byte[numBytesRead];
                        //This is to get the exact size of the array that was read
                        System.arraycopy(byteArray, 0, buffer, 0, buffer.length);
                        if (buffer.length > 0) {
                            // Incoming data cancels the no-input timer before the packet is
                            // handled. The check below then re-arms the timer whenever
                            // scalesTimerSet reads false.
                            ioHelper.cancelScalesTimer();
                            ioHelper.handleIncomingPacket(buffer);
                        }
                        //start the no-input timer if it isn't already set
                        if (!ioHelper.scalesTimerSet) {
                            ioHelper.setScalesTimer(5000);
                        }

                    }
                }catch(IOException e){
                    //report the error and keep listening
                    ioHelper.sendIntentToActivities(USB_CONNECTED, e.toString());
                    if (!ioHelper.scalesTimerSet) {
                        ioHelper.setScalesTimer(5000);
                    }

                }
            }
        });
        //start listener for data
        workerThread.start();
    }
}
