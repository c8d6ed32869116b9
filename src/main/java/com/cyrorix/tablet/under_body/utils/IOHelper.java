/*
 * Frames the byte traffic between the app and a weighing meter over a Bluetooth or a USB service,
 * and turns it into local broadcasts. Chunks of input go to handleIncomingPacket. It splits the
 * stream at each ETX-then-DLE pair and passes an ESC 't' 'k' 'S' reply to handleSerialNumber. Any
 * other packet's unescaped data bytes go through recordPacket into the shared meterData map, at
 * the address the packet header encodes, and the whole map is then broadcast. The set and send
 * methods map a UI choice to a register address, encode the value as one, three or six bytes, and
 * wrap it with getOutGoingPacket before sendPacketToMeter writes it through whichever service an
 * init method attached. A Timer watchdog reconnects once if it is not cancelled in time, and
 * reports no signal on its second expiry.
 */
package com.cyrorix.tablet.under_body.utils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cyrorix.tablet.under_body.services.BluetoothService;
import com.cyrorix.tablet.under_body.services.USBService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds parse state per connection (current packet, last byte, meterData, listening flags), so one
 * instance serves one meter link and its methods share that state.
 */
public class IOHelper {


    public static final int VOLTAGE_ADDRESS = 41;

    public static final int SCAN_FOR_METERS_MAIN = 5;
    public static final int SET_DISPLAY = 6;
    public static final int MISC = 7;
    public static final int CALIBRATION = 9;
    public static final int LOADCELLS = 10;

    /**
     * Keys of the string extras this class puts on its "bluetooth-data" broadcasts; SERIAL_NUMBER
     * is the one handleSerialNumber uses.
     */
    public static final String SET_SPAN_CH1 = "set-span-ch1";
    public static final String SET_SPAN_CH2 = "set-span-ch2";
    public static final String SET_LOADCELLS = "set-loadcells";
    public static final String SET_CALIBRATION = "set-calibration";
    public static final String SET_DISPLAY_SETTINGS = "set-display-settings";
    public static final String SET_MISC_SETTINGS = "set-display-settings";
    public static final String SERIAL_NUMBER = "serial-number";
    public static final String SET_STEER = "set-steer";
    public static final String SET_ARM_FORK_SETTINGS = "set-arm-fork-settings";

    public static final int ZERO_FORK_LOAD_BOLTON = 3;
    public static final int ZERO_FORK_LOAD_PIN = 4;
    public static final int FRAME_ANGLE_CALIBRATION = 19;
    public static final int FRAME_ANGLE_EDIT_MODE = 16;
    public static final int RESET_FRAME_ANGLE_EDIT_MODE = 17;
    public static final int CHANGE_FRAME_ANGLE = 18;
    public static final int REQUEST_SERIAL_NUMBER = 36;
    public static final int USB_TEST = 35;
    public static final int INIT_SKIP_TRUCK_SELECT = 15;
    public static final int KEEP_LISTENING = 37;
    public static final int DISCONNECT_USB = 33;
    public static final int CANCEL_DISCOVERY = 13;
    public static final int RECONNECT_TO_METER = 14;
    public static final int STORE_SPAN_CURVE = 30;
    public static final int CONTAINER_CORRECTION = 34;
    public static final int SET_SCOREBOARD_MODE = 31;
    public static final int SET_LEARN_SPAN_CALIBRATION = 32;
    public static final int LEARN_CURVE = 27;
    public static final int PROCESS_SPAN_CURVE = 29;
    public static final int STORE_ZERO_CURVE = 28;

    // learn command bytes
    public static final byte INIT_LEARN_DATA_COMMAND = 0x06;
    public static final byte LEARN_ZERO_CURVE_COMMAND = 0x07;
    public static final byte PROCESS_SPAN_CURVE_COMMAND = 0x09;
    public static final byte STORE_ZERO_CURVE_COMMAND = 0x0A;
    public static final byte STORE_SPAN_CURVE_COMMAND = 0x0B;

    public static final int STEER_SETTINGS = 41;
    public static final int ALIAS_NAMES = 42;

    public static final int INIT_LEARN_DATA_BUFFER = 0x1A;

    /**
     * METER_DATA carries the whole address-to-byte map from broadcastMeterData;
     * NO_SIGNAL_FROM_SCALES is sent by the watchdog task after its second expiry.
     */
    public static final String METER_DATA = "meter-data";
    public static final String NO_SIGNAL_FROM_SCALES = "no-signal-from-scales";
    public static final String NO_METER_FOUND = "no-meter-found";
    public static final String UNDERBODY_TEST = "underbody-test";
    public static final String SET_ALIAS_NAMES = "set-alias-names";


    /**
     * Keys into the meterData map that recordPacket fills; the static decoders below read from
     * such a key, and three- or six-byte values take the following keys as well.
     */
    public static final int AXLE_1_WEIGHT_ADDRESS = 0;
    public static final int AXLE_2_WEIGHT_ADDRESS = 3;

    public static final int AXLE_1_ALIAS_ADDRESS = 13;
    public static final int AXLE_2_ALIAS_ADDRESS = 20;
    public static final int ARM_FORK_SETTINGS = 11;
    public static final int ARM_FORK_FRAME_SETTINGS = 25;
    public static final int ARM_BOX_CANBUS_ADDRESS = 17;
    public static final int FORK_BOX_CANBUS_ADDRESS = 19;
    public static final int L1_ADDRESS = 47;
    public static final int L2_ADDRESS = 48;
    public static final int L3_ADDRESS = 49;
    public static final int AXLE_1_SPAN_ADDRESS = 27;
    public static final int AXLE_2_SPAN_ADDRESS = 33;
    public static final int AXLE_1_ZERO_ADDRESS = 30;
    public static final int AXLE_2_ZERO_ADDRESS = 36;
    public static final int AXLE_1_TARE_ADDRESS = 50;
    public static final int AXLE_2_TARE_ADDRESS = 53;
    public static final int LIVE_ADDRESS = 59;
    public static final int TARE_ADDRESS = 56;
    public static final int CHANNELS_ADDRESS = 39;
    public static final int SPAN1 = 39;
    public static final int SPAN2 = 40;
    public static final int MATH_ADDRESS = 40;
    public static final int ZERO_FORK_ANGLE_BOLTON = 21;
    public static final int ZERO_ARM_ANGLE_BOLTON = 20;
    public static final int ZERO_FORK_ANGLE_PIN = 23;
    public static final int ZERO_FRAME_ANGLE = 24;
    public static final int ZERO_ARM_ANGLE_PIN = 22;
    public static final int ZERO_TRAILER = 38;

    /**
     * Text collected from packet payloads while listeningForNormalStream is true; both fields go
     * back to empty and zero after every packet.
     */
    private String allData;
    private int beginningDataCount;


    /**
     * On input a packet boundary is an ETX byte followed by a DLE byte; a literal 0x10 inside data
     * is sent doubled, see addDLEToDataBytes.
     */
    private static final byte DLE = 0x10, ETX = 0x03; // start and end bytes
    public static final int PACKET_LENGTH = 60;


    /**
     * Set by setScalesTimer and cleared by cancelScalesTimer; the task below runs only if the
     * timer is not cancelled before it expires.
     */
    public Timer noInputFromScalesTimer;
    public boolean scalesTimerSet;

    public static final int TRAILER_ALIAS_ADDRESS = 6;
    /**
     * True after the watchdog has already reconnected once, so its next expiry reports no signal
     * instead of reconnecting again.
     */
    private boolean firstDisconnectOccurred;
    /**
     * Turned on by either init method and off while a serial number reply is being handled.
     */
    private boolean listeningForNormalStream;
    private boolean listeningForSerialNumber;


    private static final int PACKET_STARTING_INDEX = 64 + 128;
    /**
     * In the unescaped packet list, meter data starts at index 4 and the last two entries are not
     * stored.
     */
    private static final int PACKET_DATA_START = 4;
    private static final int PACKET_DATA_END = 2;

    /**
     * Address-to-byte store that grows across packets: each packet overwrites only its own range
     * of keys, and nothing here removes entries.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, Byte> meterData = new HashMap<>();

    private BluetoothService blueToothService;
    private USBService usbService;


    /**
     * Stays null until the first ETX-DLE boundary, so any bytes that come before it are dropped;
     * after that it holds the bytes of the packet in progress, without its opening DLE.
     */
    public List<Byte> currentPacket;

    /**
     * Kept between calls so that a boundary split across two input chunks (ETX at the end of one,
     * DLE at the start of the next) is still found.
     */
    private byte lastByte;


    /**
     * Attaching a service starts normal listening; nothing stops both services from being set, and
     * the methods below check them in differing order.
     */
    public void initBluetoothService(BluetoothService blueToothService) {
        this.blueToothService = blueToothService;
        listeningForNormalStream = true;
    }

    /**
     * Same as initBluetoothService, for the USB link; sendPacketToMeter tries this service first.
     */
    public void initUSBService(USBService usbService) {
        this.usbService = usbService;
        listeningForNormalStream = true;
    }

     /**
      * Scans each byte. On DLE right after ETX it finishes the collected packet: it either hands
      * off a serial number reply or records meter data, then starts an empty list. Any other byte
      * is appended. For example, the input ... 0x03, 0x10 closes the packet whose list ends in
      * ..., DLE, ETX.
      */
     public void handleIncomingPacket(byte[] bytes) {
        for (byte b : bytes) {
            if (b == DLE && lastByte == ETX) {
                if(currentPacket != null){
                    // Copies the packet less its last entry; a list of zero or one byte comes back
                    // as the single byte 31, which the length check below skips.
                    byte[] dataBytes = getMessageBytes(currentPacket);

                    if(listeningForNormalStream && dataBytes.length > 1){
                        String out = new String(dataBytes, StandardCharsets.US_ASCII);
                        if(beginningDataCount > 1) {
                            allData += out + "\n";
                        } beginningDataCount++;
                    }

                    // A serial number answer is not meter data, so it is not recorded below.
                    boolean serialNumberHandled = false;
                    //check if message contains ESC followed by 'tkS'
                    if(dataBytes.length >= 4){
                        //cycle through the packet and catch an ESC 't' 'k' 'S' sequence
                        for (int i = 0; i < currentPacket.size(); i++) {
                            // 0x1B is ESC; the packet is searched at every position, so the reply
                            // may follow other bytes.
                            if (currentPacket.get(i) == 0x1B) {
                                // Requires the three bytes read below, plus one more, to exist
                                // past the ESC.
                                if(i < currentPacket.size() - 4){
                                    byte t = currentPacket.get(i + 1);
                                    byte k = currentPacket.get(i + 2);
                                    byte s = currentPacket.get(i + 3);
                                    listeningForSerialNumber =  t == 0x74 && k == 0x6B && s == 0x53 ;

                                    if(listeningForSerialNumber){
                                        listeningForNormalStream = false;
                                        // Trims the packet so the bytes handed on begin at the
                                        // ESC; the loop then goes on over this shorter list with
                                        // the same index.
                                        currentPacket = currentPacket.subList(i, currentPacket.size());
                                        byte[] dataBytes2 = getMessageBytes(currentPacket);

                                        handleSerialNumber(dataBytes2);
                                        serialNumberHandled = true;
                                    }
                                }
                            }
                        }
                    }
                    // serialNumberHandled is needed as well because handleSerialNumber clears
                    // listeningForSerialNumber, and a later ESC in the same packet also overwrites
                    // it.
                    if(!listeningForSerialNumber && !serialNumberHandled){
                        recordPacket();
                    }
                    // Reset after every packet, so beginningDataCount counts again from zero for
                    // the next one.
                    allData = "";
                    beginningDataCount = 0;
                }
                // A fresh list follows every boundary, including the first one ever seen, which is
                // what makes currentPacket non-null.
                currentPacket = new ArrayList<>();
            }else{
                if(currentPacket != null){
                    currentPacket.add(b);
                }
             }
            lastByte = b;
        }
    }

    /**
     * Stores one packet's data bytes in meterData. The start key comes from the header. Escapes
     * are removed, then entries from index 4 up to two before the end go to consecutive keys, and
     * the full map is broadcast. For example, with start address 27, list index 4 goes to key 27
     * and index 5 to key 28. A negative address means nothing is stored or broadcast.
     */
    private void recordPacket() {
         if(currentPacket != null){
            int meterDataStartingIndex = getCurrentPacketAddress();
            if(meterDataStartingIndex >= 0){
                if(currentPacket.size() > 0){
                    currentPacket = removeDLEFromDataBytes(currentPacket);
                    for(int i = PACKET_DATA_START; i < currentPacket.size() - PACKET_DATA_END; i++){
                        // List indexes past 63 are not stored.
                        if(i <= 63){
                            meterData.put(i - PACKET_DATA_START + meterDataStartingIndex, currentPacket.get(i));
                        }
                    }
                    broadcastMeterData();
                }
            }
        }
    }

    /**
     * Cuts the message at the first carriage return (13), splits the text on commas, and reads the
     * third field as hex. It broadcasts that number in decimal, so a field "1A" is sent as "26".
     * Fewer than three fields, or a non-hex field, throws out of handleIncomingPacket.
     */
    private void handleSerialNumber(byte[] messageBytes) {
        byte[] dataBytes = new byte[messageBytes.length];
        int i = 0;
        while (i < messageBytes.length && messageBytes[i] != 13) {
            dataBytes[i] = messageBytes[i];
            i++;
        }
        String numberString = new String(dataBytes, StandardCharsets.US_ASCII);
        String[] strings = numberString.split(",");
        // trim also strips the zero bytes left in the array after the carriage-return cut, since
        // they are below the space character.
        String snString = strings[2].trim();
        sendIntentToActivities(SERIAL_NUMBER, "" + Integer.parseInt(snString, 16));
        listeningForSerialNumber = false;
        // Restores normal listening only once the number has been parsed, so a throw above leaves
        // normal listening off.
        listeningForNormalStream = true;
    }

    /**
     * Returns an array one shorter than the list and copies indexes 0 through size minus 3, so the
     * last slot stays zero. For example, a 5-byte list gives 4 bytes, of which 3 are copied. After
     * a byte equal to 10, the next position is left zero and not copied.
     */
    private byte[] getMessageBytes(List<Byte> currentPacket) {
        byte[] dataBytes = {(byte) 31};
        if(currentPacket.size() > 1){
            dataBytes = new byte[currentPacket.size() - 1];//remove closing dle
            for (int i = 0; i < dataBytes.length - 1; i++) {
                dataBytes[i] = currentPacket.get(i);
                if (currentPacket.get(i) == 10) {
                    i++;
                }
            }
        }
        return dataBytes;
    }

    /**
     * Returns the stored byte as a signed value from -128 to 127, or Integer.MIN_VALUE when the
     * key is absent or maps to null.
     */
    public static int getMeterDataByteIntValue(int address, Map<Integer, Byte> meterData) {
        if(meterData.containsKey(address)){
            Byte currentByte = meterData.get(address);
            if(currentByte != null){
                return currentByte;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Reads three keys as a big-endian 24-bit two's-complement number. Each signed byte is first
     * lifted into 0..255. Bytes FF FF FE give 16777214, which is over 0x7fffff and becomes -2. The
     * exact result 65536 (bytes 01 00 00) is reported as 0.
     */
    public static int threeBytesToInt(int address, Map<Integer, Byte> meterData) {
        int b1 = getMeterDataByteIntValue(address, meterData);
        int b2 = getMeterDataByteIntValue(address + 1, meterData);
        int b3 = getMeterDataByteIntValue(address + 2, meterData);

        if(b1 < 0){
            b1 += 256;
        }if(b2 < 0){
            b2 += 256;
        }if(b3 < 0){
            b3 += 256;
        }
        int i = b1 * 65536 + b2 * 256 + b3;
        if(i > 0x7fffff){
            i = i - 16777216;
        }
        if(i == 65536){
            i = 0;
        }
        return i;
    }

    /**
     * Decodes six consecutive keys as UTF-8 text; a missing key unboxes null, which throws inside
     * the try, so the result is then an empty string.
     */
    public static String sixBytesToString(int address, Map<Integer, Byte> meterData) {
        String s = "";
        try{
            byte[] bytes = {meterData.get(address), meterData.get(address + 1), meterData.get(address + 2),
                    meterData.get(address + 3), meterData.get(address + 4), meterData.get(address + 5)};
            s = new String(bytes, StandardCharsets.UTF_8);
        }catch (Exception e){
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Pads to six bytes with spaces (32). A string longer than six characters yields six spaces,
     * and each char is cast down to its low 8 bits.
     */
    private static byte[] stringToSixBytes(String aliasString) {
        byte[] aliasBytes = new byte[]{32,32,32,32,32,32};
        if(aliasString.length() <= aliasBytes.length){
            for (int i = 0; i < aliasString.length() ; i++) {
                aliasBytes[i] = (byte) aliasString.charAt(i);
            }
        }

        return aliasBytes;
    }

    /**
     * Encodes the low 24 bits big-endian, so 300 gives 00 01 2C and -2 gives FF FF FE, which
     * threeBytesToInt turns back into -2.
     */
    private static byte[] intToThreeBytes(int input) {
        byte b1 = (byte)((input >> 16) & 0xFF);
        byte b2 = (byte)((input >> 8) & 0xFF);
        byte b3 = (byte)(input & 0xFF);
        return new byte[]{b1, b2, b3};
    }

    /**
     * Doubles every 0x10 so that a data byte is not read as a frame byte on the wire; for example
     * 10 05 becomes 10 10 05.
     */
    private static byte[] addDLEToDataBytes(byte[] dataBytes) {
        List<Byte> list = new ArrayList<>();
        for (byte b : dataBytes) {
            list.add(b);
            if(b == 0x10){
                list.add((byte) 0x10);
            }
        }
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }

    /**
     * Collapses each 10 10 pair back into one byte; a lone 0x10, including one in the last
     * position, is kept as it is.
     */
    private static List<Byte> removeDLEFromDataBytes(List<Byte> dataBytes) {
        List<Byte> list = new ArrayList<>();
        for (int i = 0; i < dataBytes.size(); i++) {
            if(dataBytes.get(i) == 0x10){
                if(i < dataBytes.size() - 1){
                    if(dataBytes.get(i + 1) == 0x10){
                        i++;
                    }
                }
            }
            list.add(dataBytes.get(i));
        }
        return list;
    }

    /**
     * Same signed result as getMeterDataByteIntValue, including Integer.MIN_VALUE for an absent
     * key.
     */
    public static int oneByteToInt(int address, Map<Integer, Byte> meterData) {
        return getMeterDataByteIntValue(address, meterData);
    }

    /**
     * Accepts a name only if it contains 'x' and the text before its first 'x' equals a fixed
     * prefix; a null name, or one that starts with 'x', gives false.
     */
    public boolean isValidMeterName(String deviceName) {
        if (deviceName != null && deviceName.contains("x")) {
            String[] split = deviceName.split("x");
            String prefix = split[0];
            return prefix.equals("CYRORIX");
        } else {
            return false;
        }
    }

    /**
     * Derives the meter-data start key from list bytes 1 and 2, read before unescaping. Negative
     * bytes are lifted by 256, and a lifted b1 equal to 0x91 gets a further 255. The result is b1
     * + b2 - 0xC0, wrapped by 256 if negative. For example, 0x00 and 0xDB give 219 - 192 = 27. The
     * pair 0x08, 0x14 and lists shorter than 3 bytes give -1.
     */
    private int getCurrentPacketAddress() {
        if(currentPacket.size() >= 3){
            int b1 = currentPacket.get(1);
            int b2 = currentPacket.get(2);
            if(b1 < 0){
                b1 += 256;
                if(b1 == 0x91){
                    b1 += 0xff;
                }
            }if(b2 < 0){
                b2 += 256;
            }
            int i = b1 + b2 - 0xC0;
            if(i < 0){
                i += 256;
            } if(b1 == 0x08 && b2 == 0x14){
                i = -1;
            }
            return i;
        }
        return -1;
    }

    /**
     * Uses USB whenever that service is set, writing only if its port is open, with a 1000 ms
     * timeout; Bluetooth is tried only when no USB service is set. An IOException starts
     * reconnect.
     */
    private void sendPacketToMeter(byte[] bytes) {
        try{
            if(usbService != null){
                if(usbService.port != null){
                    usbService.port.write(bytes, 1000);
                }
            }else if(blueToothService != null){
                blueToothService.sendPacketToMeter(bytes);
            }
        }catch (IOException e){
            e.printStackTrace();
            reconnect();
        }
    }

    public void sendScoreBoardMode(){
        sendPacketToMeter(new byte[]{});
    }

    /**
     * Radio IDs 1-10 pick the register address, and any other ID leaves it zero, so nothing is
     * sent. Addresses 0x38-0x3a and 0x28 take one byte clamped at 255, so 300 sends 0xFF; the
     * others take three bytes. The 200 ms sleep blocks the calling thread after each write.
     */
    public void setCalibration(int number, int selectedRadioButtonID, byte truckSelected) {
        byte addressFrom = 0x00;
        byte addressTo = 0x00;
        switch (selectedRadioButtonID){
            case 1: addressFrom = 0x0e;
                break;
            case 2: addressFrom = 0x11;
                break;
            case 3: addressFrom = 0x14;
                break;
            case 4: addressFrom = 0x17;
                break;
            case 5: addressFrom = 0x3b;
                break;
            case 6: addressFrom = 0x3e;
                break;
            case 7: addressFrom = 0x38;
                break;
            case 8: addressFrom = 0x39;
                break;
            case 9: addressFrom = 0x3a;
                break;
            case 10: addressFrom = 0x28;
                break;
        }
        if(addressFrom != 0){
            try {
                byte[] newBytes;
                if((addressFrom >= 0x38 && addressFrom <= 0x3a) || addressFrom == 0x28){
                    byte b1 = (byte) ((number > 255) ? 255 : number);
                    newBytes = new byte[]{b1};
                }else{
                    newBytes = intToThreeBytes(number);
                }
                // Because of getOutGoingPacket's parameter order, the local addressTo lands in
                // header byte 3, addressFrom in byte 4 and truckSelected in byte 1, the
                // destination.
                byte[] messageSystem = getOutGoingPacket(addressTo, addressFrom, truckSelected, newBytes);
                sendPacketToMeter(messageSystem);
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always sent to destination 0x17; IDs 0-2 pick the address, address 91 takes one byte clamped
     * at 255, and any other ID sends nothing.
     */
    public void setSteer(int number, int selectedRadioButtonID) {
        byte addressFrom = 0x00;
        byte addressTo = 0x00;
        byte truckSelected = 0x17;
        switch (selectedRadioButtonID){
            case 0: addressFrom = 99;
                break;
            case 1: addressFrom = 96;
                break;
            case 2: addressFrom = 91;
                break;
        }
        if(addressFrom != 0){
            try {
                byte[] newBytes;
                if(addressFrom == 91){
                    byte b1 = (byte) ((number > 255) ? 255 : number);
                    newBytes = new byte[]{b1};
                }else{
                    newBytes = intToThreeBytes(number);
                }
                byte[] messageSystem = getOutGoingPacket(addressTo, addressFrom, truckSelected, newBytes);
                sendPacketToMeter(messageSystem);
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Axle 1 maps to address 0x00, so there is no zero check here; any axle other than 2 or 3 also
     * writes the six space-padded bytes to address 0.
     */
    public void setAliasNames(String string, int axle, byte truckSelected) {
        byte addressFrom = 0x00;
        byte addressTo = 0x00;
        switch (axle){
            case 1: addressFrom = 0x00;
                break;
            case 2: addressFrom = 0x21;
                break;
            case 3: addressFrom = 0x70;
                break;
        }
        try {
            byte[] newBytes = stringToSixBytes(string);
            byte[] messageSystem = getOutGoingPacket(addressTo, addressFrom, truckSelected, newBytes);
            sendPacketToMeter(messageSystem);
            Thread.sleep(200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The channel picks which pair of addresses IDs 1 and 2 map to; any other ID sends nothing,
     * and a sent value is three bytes followed by a 150 ms wait.
     */
    public void setSpan(int number, int selectedRadioButtonID, byte truckSelected, boolean channel1) {
        byte addressFrom = 0x00;
        byte addressTo = 0x00;
        if(channel1){
            switch (selectedRadioButtonID){
                case 1: addressFrom = 0x0e;
                    break;
                case 2: addressFrom = 0x11;
                    break;
            }

        } else {
            switch (selectedRadioButtonID){
                case 1: addressFrom = 0x14;
                    break;
                case 2: addressFrom = 0x17;
                    break;
            }
        }


        if(addressFrom != 0){
            try {
                byte[] newBytes;
                if(addressFrom >= 0x38 && addressFrom <= 0x3a){
                    byte b1 = (byte) ((number > 255) ? 255 : number);
                    newBytes = new byte[]{b1};
                }else{
                    newBytes = intToThreeBytes(number);
                }
                byte[] messageSystem = getOutGoingPacket(addressTo, addressFrom, truckSelected, newBytes);
                sendPacketToMeter(messageSystem);
                Thread.sleep(150);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * IDs 1 and 2 send the number as three bytes to 0x11 or 0x17; any other ID sends nothing.
     */
    public void zeroTrailer(int number, int selectedRadioButtonID, byte truckSelected) {

        byte addressFrom = 0x00;
        byte addressTo = 0x00;

            switch (selectedRadioButtonID){
                case 1: addressFrom = 0x11;
                    break;
                case 2: addressFrom = 0x17;
                    break;
            }

        if(addressFrom != 0){
            try {
                byte[] newBytes  = intToThreeBytes(number);
                byte[] messageSystem = getOutGoingPacket(addressTo, addressFrom, truckSelected, newBytes);
                sendPacketToMeter(messageSystem);
                Thread.sleep(150);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends to destination 0x16 with no zero check, so an unknown mode, or an interrupted sleep in
     * mode 1, writes the three span bytes to address 0.
     */
    public void setLearnSpanCalibration(int spanValue, int selectedMMMode) {

        byte addressFrom = 0x00;
        byte addressTo = 0x00;
        byte truckSelected = 0x16;
        switch (selectedMMMode) {
            case 0: addressFrom = 0x29;
                break;
            case 1:
                try {
                    Thread.sleep(100);
                    addressFrom = 0x2f;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
        }
        byte[] data = intToThreeBytes(spanValue);
        byte[] messageSystem = getOutGoingPacket(addressTo, addressFrom, truckSelected, data);
        sendPacketToMeter(messageSystem);
    }

    /**
     * Header byte 3 is 0x15 here, not zero. IDs 1-3 sleep 100 ms before choosing their address,
     * and an unknown ID or an interrupted sleep sends the value to address 0.
     */
    public void setFrameAngleCalibration(int weightFrom, int selectedRadioButtonID) {
        byte addressFrom = 0x00;
        byte addressTo = 0x15;
        byte truckSelected = 0x11;
        switch (selectedRadioButtonID){
            case 0:
                addressFrom = 0x08;
                break;

            case 1:
                try {
                    Thread.sleep(100);
                    addressFrom = 0x0b;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    Thread.sleep(100);
                    addressFrom = 0x0e;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    Thread.sleep(100);
                    addressFrom = 0x11;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
        }
        byte[] newBytes = intToThreeBytes(weightFrom);
        byte[] messageSystem = getOutGoingPacket(addressTo, addressFrom, truckSelected, newBytes);
        sendPacketToMeter(messageSystem);
    }

    /**
     * Sends the seconds value as a one-byte payload at address 0, with the same header as
     * setFrameAngleCalibration.
     */
    public void sendFrameAngleCalibrationPacket(byte seconds) {
        byte addressFrom = 0x00;
        byte addressTo = 0x15;
        byte truckSelected = 0x11;

        byte[] newBytes = new byte[]{seconds};
        byte[] messageSystem = getOutGoingPacket(addressTo, addressFrom, truckSelected, newBytes);
        sendPacketToMeter(messageSystem);
    }

    /**
     * Writes the offset as three bytes at address 0x20, so negative offsets go out as 24-bit two's
     * complement.
     */
    public void changeFrameAngle(int offset) {
        byte addressFrom = 0x20;//32
        byte addressTo = 0x15;
        byte truckSelected = 0x11;
        byte[] newBytes = intToThreeBytes(offset);
        byte[] messageSystem = getOutGoingPacket(addressTo, addressFrom, truckSelected, newBytes);
        sendPacketToMeter(messageSystem);
    }

    /**
     * IDs 0-3 select addresses 0x0e-0x17 on destination 0x16; every case sends three bytes, and an
     * unmatched ID sends them to address 0.
     */
    public void setLoadcells(int weightFrom, int selectedRadioButtonID) {
        byte addressFrom = 0x00;
        byte addressTo = 0x00;
        byte truckSelected = 0x16;
        switch (selectedRadioButtonID){
            case 0:
                addressFrom = 0x0e;
                break;
            case 1:
                try {
                    Thread.sleep(100);
                    addressFrom = 0x11;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    Thread.sleep(100);
                    addressFrom = 0x14;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    Thread.sleep(100);
                    addressFrom = 0x17;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
        }
        byte[] newBytes = intToThreeBytes(weightFrom);
        byte[] messageSystem = getOutGoingPacket(addressTo, addressFrom, truckSelected, newBytes);
        sendPacketToMeter(messageSystem);
    }

    /**
     * IDs 0-2 send three bytes. IDs 3 and 4 send one byte cast from the int without clamping, so
     * 300 becomes 0x2C, and ID 4 also switches the destination to 0x16. An unknown ID sends an
     * empty payload to address 0.
     */
    public void setArmForkSettings(int number, int selectedRadioButtonID) {
        byte addressFrom = 0x00;
        byte addressTo = 0x00;
        byte[] newBytes = new byte[]{};
        byte truckSelected = 0x15;
        switch (selectedRadioButtonID){
            case 0:
                addressFrom = 0x2a;
                newBytes = intToThreeBytes(number);
                break;
            case 1:
                try {
                    Thread.sleep(100);
                    addressFrom = 0x2d;
                    newBytes = intToThreeBytes(number);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    Thread.sleep(100);
                    addressFrom = 0x30;
                    newBytes = intToThreeBytes(number);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    Thread.sleep(100);
                    addressFrom = 0x26;
                    newBytes = new byte[]{(byte) number};
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    Thread.sleep(100);
                    addressFrom = 0x38;
                    newBytes = new byte[]{(byte) number};
                    truckSelected = 0x16;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
        }
        byte[] messageSystem = getOutGoingPacket(addressTo, addressFrom, truckSelected, newBytes);
        sendPacketToMeter(messageSystem);
    }

    /**
     * Like setArmForkSettings on destination 0x16; IDs 4 and 5 move the one-byte write to
     * destinations 0x15 and 0x18.
     */
    public void setArmForkFrameSettings(int number, int selectedRadioButtonID) {
        byte addressFrom = 0x00;
        byte addressTo = 0x00;
        byte[] newBytes = new byte[]{};
        byte truckSelected = 0x16;
        switch (selectedRadioButtonID){
            case 0:
                addressFrom = 0x3f;
                newBytes = intToThreeBytes(number);
                break;
            case 1:
                try {
                    Thread.sleep(100);
                    addressFrom = 0x42;
                    newBytes = intToThreeBytes(number);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    Thread.sleep(100);
                    addressFrom = 0x45;
                    newBytes = intToThreeBytes(number);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    Thread.sleep(100);
                    addressFrom = 0x48;
                    newBytes = new byte[]{(byte) number};
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    Thread.sleep(100);
                    addressFrom = 0x38;
                    addressTo = 0x00;
                    newBytes = new byte[]{(byte) number};
                    truckSelected = 0x15;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                try {
                    Thread.sleep(100);
                    addressFrom = 0x03;
                    addressTo = 0x00;
                    newBytes = new byte[]{(byte) number};
                    truckSelected = 0x18;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
        }
        byte[] messageSystem = getOutGoingPacket(addressTo, addressFrom, truckSelected, newBytes);
        sendPacketToMeter(messageSystem);
    }

    /**
     * Every case sends one byte cast from the int (no clamp) to destination 0x17; an unknown ID
     * sends an empty payload to address 0.
     */
    public void setDisplaySettings(int number, int selectedRadioButtonID) {
        byte addressFrom = 0x00;
        byte addressTo = 0x00;
        byte[] newBytes = new byte[]{};
        byte truckSelected = 0x17;
        switch (selectedRadioButtonID){
            case 0:
                addressFrom = 0x5e;
                newBytes = new byte[]{(byte) number};
                break;
            case 1:
                try {
                    Thread.sleep(100);
                    addressFrom = 0x51;
                    newBytes = new byte[]{(byte) number};
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    Thread.sleep(100);
                    addressFrom = 0x6b;
                    newBytes = new byte[]{(byte) (number)};
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
        }
        byte[] messageSystem = getOutGoingPacket(addressTo, addressFrom, truckSelected, newBytes);
        sendPacketToMeter(messageSystem);
    }

    /**
     * The destination depends on the ID, so an unknown ID sends an empty payload to destination 0
     * at address 0.
     */
    public void setMiscSettings(int number, int selectedRadioButtonID) {
        byte addressFrom = 0x00;
        byte addressTo = 0x00;
        byte[] newBytes = new byte[]{};
        byte truckSelected = 0x00;
        switch (selectedRadioButtonID){
            case 0:
                truckSelected = 0x15;
                addressFrom = 0x33;
                newBytes = intToThreeBytes(number);
                break;
            case 1:
                try {
                    Thread.sleep(100);
                    truckSelected = 0x17;
                    addressFrom = 0x36;
                    newBytes = intToThreeBytes(number);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
        }
        byte[]  messageSystem = getOutGoingPacket(addressTo, addressFrom, truckSelected, newBytes);
        sendPacketToMeter(messageSystem);
    }

    /**
     * The arguments are passed in swapped order here, so 0x08 lands in header byte 3 and 0x00 in
     * byte 4; the payload is just the command byte.
     */
    public void sendLearnZeroCommand(byte command) {
        byte addressFrom = 0x08;
        byte addressTo = 0x00;
        byte truckSelected = 0x11;
        byte[] stuff = new byte[]{command};
        byte[] messageSystem = getOutGoingPacket(addressFrom, addressTo, truckSelected, stuff);
        sendPacketToMeter(messageSystem);
    }


    /**
     * Payload is the command byte followed by the span as three bytes, so command 0x09 with span
     * 1000 sends 09 00 03 E8.
     */
    public void sendLearnSpanCommand(byte command, int span) {
        byte addressFrom = 0x08;
        byte addressTo = 0x00;
        byte truckSelected = 0x11;
        byte[] dataBytes = intToThreeBytes(span);
        byte[] stuff = new byte[]{command, dataBytes[0], dataBytes[1], dataBytes[2]};
        byte[] messageSystem = getOutGoingPacket(addressFrom, addressTo, truckSelected, stuff);
        sendPacketToMeter(messageSystem);
    }


   public void requestSerialNumber() {
        sendPacketToMeter(new byte[]{});
    }

    /**
     * Packet layout: DLE, destination, data length, first address byte, second address byte,
     * DLE-escaped data, checksum, DLE, ETX.
     */
    private byte[] getOutGoingPacket(byte b, byte addressFrom, byte addressTo, byte[] dataBytes) {
        // The length field counts the data before escaping, while the checksum also adds the
        // doubled DLE bytes. Signed bytes are summed, but keeping the low 8 bits gives the same
        // value as an unsigned sum. For example, b=0, addressFrom=0x0e, destination 0x16 and data
        // 00 01 2C give checksum 0x54 and the packet 10 16 03 00 0E 00 01 2C 54 10 03.
        int checkSum;
        byte index = (byte) dataBytes.length;
        checkSum = addressTo + index + b + addressFrom;
        dataBytes = addDLEToDataBytes(dataBytes);
        for (byte dataByte : dataBytes) {
             checkSum += dataByte;
        }
        byte outGoingMessage[] = new byte[dataBytes.length + 8];
        outGoingMessage[0] = DLE;
        checkSum &= 0xff;
        outGoingMessage[1] = addressTo;//destination
        outGoingMessage[2] = index;//data length
        outGoingMessage[3] = b;
        outGoingMessage[4] = addressFrom;
        System.arraycopy(dataBytes, 0, outGoingMessage, 5, dataBytes.length);
        outGoingMessage[dataBytes.length + 5] = (byte) checkSum;
        outGoingMessage[dataBytes.length + 6] = DLE;
        outGoingMessage[dataBytes.length + 7] = ETX;
        return outGoingMessage;
    }

    /**
     * Schedules one run of the task after ms milliseconds on a new Timer thread.
     */
    public void setScalesTimer(int ms) {
        scalesTimerSet = true;
        noInputFromScalesTimer = new Timer();
        disconnectedFromScalesTask task = new disconnectedFromScalesTask();
        noInputFromScalesTimer.schedule(task, ms);
    }

    /**
     * Does nothing if no timer exists; otherwise it also resets firstDisconnectOccurred, so the
     * next timeout starts with a reconnect again.
     */
    public void cancelScalesTimer() {
        if(noInputFromScalesTimer != null){
            firstDisconnectOccurred = false;
            noInputFromScalesTimer.cancel();
            noInputFromScalesTimer = null;
            scalesTimerSet = false;
        }
    }

    /**
     * Runs on the Timer's own thread, so reconnect and the broadcast are called off the main
     * thread.
     */
    public class disconnectedFromScalesTask extends TimerTask {
        @Override
        public void run() {
            //called if timer runs out: reconnect once and schedule timer again, otherwise report no signal
            if(!firstDisconnectOccurred){
                firstDisconnectOccurred = true;
                reconnect();
                // This second timer runs on the same task logic; if it is not cancelled within 10
                // seconds, the next run takes the else branch.
                setScalesTimer(10000);
            }else{
                firstDisconnectOccurred = false;
                sendIntentToActivities(NO_SIGNAL_FROM_SCALES, "");
            }
        }
    }

    /**
     * Checks Bluetooth first, unlike sendPacketToMeter. For USB it interrupts the worker thread
     * before calling initUSB.
     */
    public void reconnect() {
        if(blueToothService != null){
            blueToothService.connectToScales();
            sendScoreBoardMode();
        }else if(usbService != null){
            usbService.workerThread.interrupt();
            usbService.initUSB();
        }
    }

    /**
     * The cast holds because meterData is created as a HashMap. The Bluetooth service is used as
     * the broadcast context when set, otherwise the USB service.
     */
    private void broadcastMeterData() {
        Intent dataIntent = new Intent("bluetooth-data");
        dataIntent.putExtra(METER_DATA, (HashMap<Integer, Byte>) meterData);
        if(blueToothService != null){
            LocalBroadcastManager.getInstance(blueToothService).sendBroadcast(dataIntent);
        }else{
            LocalBroadcastManager.getInstance(usbService).sendBroadcast(dataIntent);
        }
    }

    /**
     * Sends under the same "bluetooth-data" action as meter data, whichever link is active, so
     * receivers tell messages apart by the extra key.
     */
    public void sendIntentToActivities(String extra, String value) {
        Intent dataIntent = new Intent("bluetooth-data");
        dataIntent.putExtra(extra, value);
        if(blueToothService != null){
            LocalBroadcastManager.getInstance(blueToothService).sendBroadcast(dataIntent);
        }else{
            LocalBroadcastManager.getInstance(usbService).sendBroadcast(dataIntent);
        }
    }
}
