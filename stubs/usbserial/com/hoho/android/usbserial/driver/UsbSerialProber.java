/*
 * Stand-in for the USB serial driver library (com.hoho.android.usbserial), which no registry serves.
 * Finds CDC ACM devices: a device with a CDC data interface that has a bulk IN and a bulk OUT endpoint
 * gets a CdcAcmSerialDriver, whose one port does the real transfers through the Android USB classes:
 * writes are bulk transfers on the OUT endpoint, reads a bulk UsbRequest on the IN endpoint.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    /**
     * The library's default prober also matches many USB serial chips by vendor and product ID,
     * while this stub only gives a driver for a device with a CDC data interface holding bulk IN
     * and OUT endpoints, one per device.
     */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface dataInterface = device.getInterface(i);
                if (dataInterface.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA) continue;
                UsbEndpoint in = null, out = null;
                for (int e = 0; e < dataInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = dataInterface.getEndpoint(e);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                    else out = endpoint;
                }
                if (in != null && out != null) {
                    drivers.add(new CdcAcmSerialDriver(device, dataInterface, in, out));
                    break;
                }
            }
        }
        return drivers;
    }

    static class CdcAcmSerialDriver implements UsbSerialDriver, UsbSerialPort {
        private static final int SET_LINE_CODING = 0x20;
        private static final int REQUEST_TYPE_CLASS_INTERFACE = 0x21;

        private final UsbDevice device;
        private final UsbInterface dataInterface;
        private final UsbEndpoint readEndpoint;
        private final UsbEndpoint writeEndpoint;
        private UsbDeviceConnection connection;
        private UsbRequest readRequest;

        CdcAcmSerialDriver(UsbDevice device, UsbInterface dataInterface, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
            this.device = device;
            this.dataInterface = dataInterface;
            this.readEndpoint = readEndpoint;
            this.writeEndpoint = writeEndpoint;
        }

        @Override
        public UsbDevice getDevice() {
            return device;
        }

        @Override
        public List<UsbSerialPort> getPorts() {
            return Collections.singletonList(this);
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            // Only the data interface is claimed here, whereas the library's CDC ACM port also
            // claims the control interface.
            if (!connection.claimInterface(dataInterface, true)) {
                throw new IOException("Could not claim the CDC data interface");
            }
            this.connection = connection;
            readRequest = new UsbRequest();
            if (!readRequest.initialize(connection, readEndpoint)) {
                throw new IOException("Could not set up reading from the device");
            }
        }

        /** Sends the CDC line coding: baud rate (4 bytes, little endian), stop bits, parity, data bits (5 to 8). */
        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (dataBits < 5 || dataBits > 8) throw new IllegalArgumentException("Invalid data bits: " + dataBits);
            // Any stop-bits value other than STOPBITS_1 becomes code 2 here, while the library
            // gives 1.5 stop bits its own code.
            byte stopBitsCode = (byte) (stopBits == STOPBITS_1 ? 0 : 2);
            byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), stopBitsCode, (byte) parity, (byte) dataBits};
            int sent = connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE, SET_LINE_CODING, 0,
                    dataInterface.getId(), lineCoding, lineCoding.length, 5000);
            if (sent < 0) throw new IOException("Could not set the line coding");
        }

        /** A timeout gives 0 bytes. */
        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            ByteBuffer buffer = ByteBuffer.wrap(dest);
            if (!readRequest.queue(buffer)) throw new IOException("Could not read from the device");
            try {
                return connection.requestWait(timeoutMillis) == readRequest ? buffer.position() : 0;
            } catch (java.util.concurrent.TimeoutException e) {
                readRequest.cancel();
                return 0;
            }
        }

        @Override
        public int write(byte[] src, int timeoutMillis) throws IOException {
            int written = connection.bulkTransfer(writeEndpoint, src, src.length, timeoutMillis);
            if (written < 0) throw new IOException("Could not write to the USB device");
            return written;
        }

        /** Stops reading and gives the data interface and the device connection back. */
        @Override
        public void close() throws IOException {
            if (connection == null) throw new IOException("The port is not open");
            readRequest.close();
            connection.releaseInterface(dataInterface);
            connection.close();
            connection = null;
        }
    }
}
