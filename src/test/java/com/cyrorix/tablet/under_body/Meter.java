package com.cyrorix.tablet.under_body;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Plays the meter: a memory image of seven 60-byte trailer blocks (and the steer bytes at 420),
 * sent in the DLE/ETX frames IOHelper reads.
 */
final class Meter {
    static final byte DLE = 0x10, ETX = 0x03, ESC = 0x1B;
    final byte[] memory = new byte[480];

    /** A live trailer in block `block`: aliases, axle weights, channel count and voltage in tenths. */
    Meter trailer(int block, String alias, int axle1, int axle2, int channels, int voltageTenths) {
        int base = block * 60;
        put3(base, axle1);
        put3(base + 3, axle2);
        text(base + 6, alias);
        text(base + 13, "A1" + alias.substring(0, 3));
        text(base + 20, "A2" + alias.substring(0, 3));
        memory[base + 39] = (byte) channels;
        put3(base + 41, voltageTenths);
        memory[base + 59] = 1;
        return this;
    }

    Meter put3(int address, int value) {
        memory[address] = (byte) (value >> 16);
        memory[address + 1] = (byte) (value >> 8);
        memory[address + 2] = (byte) value;
        return this;
    }

    Meter text(int address, String sixChars) {
        byte[] bytes = String.format("%-6s", sixChars).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, memory, address, 6);
        return this;
    }

    /** The whole memory as a stream: a sync byte, one frame per block, and the DLE that closes the last. */
    byte[] stream() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ETX);
        for (int address = 0; address < memory.length; address += 60) {
            byte[] data = new byte[60];
            System.arraycopy(memory, address, data, 0, 60);
            out.writeBytes(frame(address, data));
        }
        out.write(DLE);
        return out.toByteArray();
    }

    /** DLE, a byte, two address bytes, a byte, the data with each DLE doubled, DLE, ETX. */
    static byte[] frame(int address, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(DLE);
        out.write(0);
        if (address < 256) {
            out.write(0xC0);
            out.write(address);
        } else {
            out.write(0x91);
            out.write(address - 208);
        }
        out.write(0);
        for (byte b : data) {
            out.write(b);
            if (b == DLE) out.write(DLE);
        }
        out.write(DLE);
        out.write(ETX);
        return out.toByteArray();
    }

    /** The meter's answer to a serial number request: ESC t k S, fields, the hex serial third, CR. */
    static byte[] serialAnswer(String hexSerial) {
        byte[] text = ("tkS,01," + hexSerial + "\r").getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ETX);
        out.write(DLE);
        out.write(ESC);
        out.writeBytes(text);
        out.write(DLE);
        out.write(ETX);
        out.write(DLE);
        return out.toByteArray();
    }
}
