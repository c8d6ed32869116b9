/*
 * Stand-in for the RFID reader library (com.thingmagic), which no registry serves. No reader device is
 * attached here: Reader.create fails, so RFIDUtil reports that it could not connect.
 */
package com.thingmagic;

public class ReaderException extends Exception {

    public ReaderException(String message) {
        super(message);
    }
}
