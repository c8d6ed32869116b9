/*
 * Runs the USB path of the app against Robolectric's shadow USB manager. attachMeter registers a
 * CDC device before the app starts. meterSends pushes bytes into the device connection held by the
 * port of Host.usbService. meterAnswers chains these into start-up: first a data stream, then,
 * once landing.meterSerialNumber reads empty, the serial answer. The two tests differ only in that
 * answer: 1A, which is 26 and matches the seeded licence, or 1F, which is 31.
 */
package com.cyrorix.tablet.under_body;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.cyrorix.tablet.under_body.activities.LandingActivity;
import com.cyrorix.tablet.under_body.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

/** Job 6: a meter on a USB serial (CDC) port streams frames and answers the serial number request. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-large-land")
public class UsbJobTest {

    /** Plugs in a CDC device: a data interface with a bulk IN and a bulk OUT endpoint. */
    private static void attachMeter() {
        // Address 0x81 has the direction bit 0x80 set, so it is the IN endpoint, and 0x02 is OUT;
        // both are bulk with 64-byte packets.
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface data = new UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "meter", 0, 50);
        configuration.setInterfaces(new Parcelable[]{data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 2, 0, 0, "Cyrorix",
                "Meter", "1.0", new UsbConfiguration[]{configuration}, "M26", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "M26";
                    }
                });
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The second argument grants the app permission on the device, so no permission request is
        // needed.
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
    }

    /** The meter sends bytes; reads take whole 16-byte chunks, so a filler the parser drops goes first. */
    private static void meterSends(byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The outer % 16 turns a full 16 into 0. A 40-byte frame gets (16 - 8) % 16 = 8 filler
        // bytes to make 48, while a 32-byte one gets none.
        int filler = (16 - bytes.length % 16) % 16;
        for (int i = 0; i < filler; i++) out.write(i == 1 ? 0x08 : i == 2 ? 0x14 : 0);
        out.writeBytes(bytes);
        // Reads the private connection field of the app's port by reflection, so renaming that
        // field breaks every USB test.
        UsbDeviceConnection connection = ReflectionHelpers.getField(Host.usbService.port, "connection");
        shadowOf(connection).writeIncomingData(out.toByteArray());
    }

    /** The meter streams frames; the app asks for its serial number, and the meter answers `hexSerial`. */
    private static LandingActivity meterAnswers(String hexSerial) {
        attachMeter();
        App.seedLicence(false, "", "26");
        LandingActivity landing = App.start();
        meterSends(new Meter().trailer(0, "TRL001", 1000, 2000, 2, 240).stream());
        // The serial answer is sent only once the landing screen's serial field reads empty, after
        // the stream has arrived.
        assertTrue(Host.waitUntil(() -> "".equals(landing.meterSerialNumber)));
        meterSends(Meter.serialAnswer(hexSerial));
        return landing;
    }

    @Test
    public void licensedUsbMeterOpensTheMainScreen() {
        LandingActivity landing = meterAnswers("1A");
        MainActivity main = App.follow(landing, MainActivity.class);
        // The answer 1A is hex for 26, the serial the licence was seeded with.
        assertEquals("26", main.meterSerialNumber);
    }

    @Test
    public void unlicensedUsbMeterIsRefused() {
        meterAnswers("1F");
        assertTrue(Host.waitUntil(() -> Host.dialogTexts().contains("Scales Not Licensed")));
    }
}
