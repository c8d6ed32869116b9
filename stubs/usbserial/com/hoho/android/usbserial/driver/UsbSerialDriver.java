/*
 * Stand-in for the USB serial driver library (com.hoho.android.usbserial), which no registry serves.
 * Only the members USBService calls: the device a driver was found for and its ports.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
