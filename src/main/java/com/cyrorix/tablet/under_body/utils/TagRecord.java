package com.cyrorix.tablet.under_body.utils;

/**
 * How often one EPC was read during an RFID read session.
 */
public class TagRecord {
    public int readCount;

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }
}
