/*
 * Tests IOHelper against a BluetoothService whose output stream is swapped for an in-memory
 * buffer, so each packet sent to the meter can be compared byte for byte. Incoming bytes go to
 * handleIncomingPacket, and the results are read back from the local "bluetooth-data" broadcasts a
 * receiver collects. Outgoing tests call a setter and then check the whole DLE-framed packet,
 * checksum included. setUp runs before each test, so each test starts with a fresh IOHelper,
 * buffer and broadcast list.
 */
package com.cyrorix.tablet.under_body;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.cyrorix.tablet.under_body.services.BluetoothService;
import com.cyrorix.tablet.under_body.utils.IOHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** IOHelper: the meter's frames in, the packets to the meter out, and the byte conversions. */
@RunWith(RobolectricTestRunner.class)
public class IOHelperTest {
    private IOHelper io;
    /**
     * Stands in for the meter's Bluetooth output stream; tests reset it between packets.
     */
    private final ByteArrayOutputStream toMeter = new ByteArrayOutputStream();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Clears the process-wide LocalBroadcastManager so receivers from an earlier test do not
        // also get this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        BluetoothService service = Robolectric.setupService(BluetoothService.class);
        // Must be set before any packet is sent, or the bytes would go to a real socket stream
        // instead of this buffer.
        ReflectionHelpers.setField(service, "mmOutputStream", toMeter);
        io = new IOHelper();
        io.initBluetoothService(service);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("bluetooth-data"));
    }

    @SuppressWarnings("unchecked")
    private Map<Integer, Byte> lastMeterData() {
        // Handling can finish on another thread, so this waits for a broadcast; the last one
        // carries the map of every frame put together so far.
        Host.waitUntil(() -> !broadcasts.isEmpty());
        return (Map<Integer, Byte>) broadcasts.get(broadcasts.size() - 1).getSerializableExtra(IOHelper.METER_DATA);
    }

    @Test
    public void framesLandAtTheirStartAddressWithDleEscapesRemoved() {
        Meter meter = new Meter().trailer(0, "TRL001", 0x101010, 2000, 2, 240).trailer(6, "TRL007", 1234, 0, 1, 100);
        meter.put3(420, 9850);
        byte[] stream = meter.stream();
        // Split anywhere: the frames are put together again.
        io.handleIncomingPacket(java.util.Arrays.copyOfRange(stream, 0, 100));
        io.handleIncomingPacket(java.util.Arrays.copyOfRange(stream, 100, stream.length));
        Map<Integer, Byte> data = lastMeterData();
        // The asserts expect trailer 0's value and name at 0 and 6, and trailer 6's at 360 and
        // 366.
        assertEquals(0x101010, IOHelper.threeBytesToInt(0, data));
        assertEquals("TRL001", IOHelper.sixBytesToString(6, data));
        assertEquals(1234, IOHelper.threeBytesToInt(360, data));
        assertEquals("TRL007", IOHelper.sixBytesToString(366, data));
        assertEquals(9850, IOHelper.threeBytesToInt(420, data));
        assertEquals(480, data.size());
    }

    @Test
    public void theSerialAnswerIsReadAsHexAndNotStoredAsMeterData() {
        io.handleIncomingPacket(Meter.serialAnswer("1A"));
        assertTrue(Host.waitUntil(() -> !broadcasts.isEmpty()));
        // The serial comes back as the decimal value of the hex text: 0x1A is 26.
        assertEquals("26", broadcasts.get(0).getStringExtra(IOHelper.SERIAL_NUMBER));
        assertFalse(broadcasts.get(0).hasExtra(IOHelper.METER_DATA));
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void byteConversionsReadSignedThreeByteValuesAndSixCharacterText() {
        Map<Integer, Byte> data = new HashMap<>();
        // Read as signed 24 bits, FF FF 38 is 0xFFFF38 − 0x1000000 = −200.
        byte[] bytes = {(byte) 0xFF, (byte) 0xFF, (byte) 0x38, 1, 0, 0, 'A', 'B', 'C', ' ', ' ', ' '};
        for (int i = 0; i < bytes.length; i++) data.put(i, bytes[i]);
        assertEquals(-200, IOHelper.threeBytesToInt(0, data));
        assertEquals(0, IOHelper.threeBytesToInt(3, data));
        assertEquals("ABC   ", IOHelper.sixBytesToString(6, data));
        // An address with no bytes in the map gives empty text rather than an exception.
        assertEquals("", IOHelper.sixBytesToString(100, data));
    }

    @Test
    public void onlyCyrorixNamesAreMeters() {
        assertTrue(io.isValidMeterName("CYRORIXx1A"));
        assertFalse(io.isValidMeterName("OTHERx1A"));
        assertFalse(io.isValidMeterName("CYRORIX"));
        assertFalse(io.isValidMeterName(null));
    }

    @Test
    public void outgoingPacketsCarryLengthChecksumAndEscapedData() {
        io.zeroTrailer(0x1010, 1, (byte) 9);
        // DLE, object, length, 0, address, data with its DLEs doubled, checksum over it all, DLE, ETX.
        assertArrayEquals(new byte[]{0x10, 9, 3, 0, 0x11, 0, 0x10, 0x10, 0x10, 0x10, (byte) (9 + 3 + 0x11 + 0x40), 0x10, 0x03}, toMeter.toByteArray());

        toMeter.reset();
        // Names shorter than six characters are padded with spaces, so "AB" is sent as six bytes.
        io.setAliasNames("AB", 2, (byte) 10);
        assertArrayEquals(new byte[]{0x10, 10, 6, 0, 0x21, 'A', 'B', ' ', ' ', ' ', ' ', (byte) (10 + 6 + 0x21 + 'A' + 'B' + 4 * ' '), 0x10, 0x03}, toMeter.toByteArray());

        toMeter.reset();
        // 70000 is 0x011170, so it goes out as the three bytes 1, 0x11, 0x70; none is 0x10, so
        // nothing is doubled.
        io.setSpan(70000, 1, (byte) 11, false);
        assertArrayEquals(new byte[]{0x10, 11, 3, 0, 0x14, 1, 0x11, 0x70, (byte) (11 + 3 + 0x14 + 1 + 0x11 + 0x70), 0x10, 0x03}, toMeter.toByteArray());
    }

    @Test
    public void singleByteSettingsAreClampedTo255() {
        // 300 does not fit in one byte and is sent as 255; the checksum adds 255, which is −1
        // modulo 256.
        io.setCalibration(300, 7, (byte) 9);
        assertArrayEquals(new byte[]{0x10, 9, 1, 0, 0x38, (byte) 255, (byte) (9 + 1 + 0x38 - 1), 0x10, 0x03}, toMeter.toByteArray());
    }
}
