/*
 * Stand-in for the RFID reader library (com.thingmagic), which no registry serves. No reader device is
 * attached here: Reader.create fails, so RFIDUtil reports that it could not connect.
 */
package com.thingmagic;

public abstract class Reader {

    public enum Region { UNSPEC }

    public static Reader create(String uriString) throws ReaderException {
        throw new ReaderException("No RFID reader is attached: " + uriString);
    }

    public abstract void connect() throws ReaderException;

    public abstract Object paramGet(String key) throws ReaderException;

    public abstract void paramSet(String key, Object value) throws ReaderException;

    public abstract void startReading();

    public abstract void stopReading();

    public abstract TagReadData[] read(long duration) throws ReaderException;

    public abstract void destroy();

    public abstract void addReadListener(ReadListener listener);

    public abstract void removeReadListener(ReadListener listener);

    public abstract void addReadExceptionListener(ReadExceptionListener listener);

    public abstract void removeReadExceptionListener(ReadExceptionListener listener);
}
