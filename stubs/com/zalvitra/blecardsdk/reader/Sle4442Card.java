/*
 * Stand-in for the SLE4442 memory card in the reader stand-in (a device, not rebuilt): it answers the commands
 * `00 INS 00 address length data..` that LogicCard builds, with status words as the reader gives them.
 */
package com.zalvitra.blecardsdk.reader;

import java.util.Arrays;

final class Sle4442Card {
    private final byte[] memory = new byte[256];
    /** one bit a byte of 0..31: 1 while writable, 0 once protected */
    private final byte[] protection = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    /** error counter (3 tries, one bit each), then the PSC */
    private final byte[] security = {0x07, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    private boolean unlocked;

    Sle4442Card() {
        Arrays.fill(memory, (byte) 0xFF);
    }

    byte[] process(byte[] command) {
        if (command.length < 5) {
            return status(0x6D, 0x00);
        }
        int ins = command[1] & 0xff;
        int address = command[3] & 0xff;
        int length = command[4] & 0xff;
        byte[] data = Arrays.copyOfRange(command, 5, 5 + length);
        switch (ins) {
            case 0x30:
                return ok(Arrays.copyOfRange(memory, address, address + (length == 0 ? 256 : length)));
            case 0x34:
                return ok(protection.clone());
            case 0x31:
                return ok(unlocked ? security.clone() : new byte[]{security[0], 0, 0, 0});
            case 0x33:
                return compare(data);
            case 0x38:
            case 0x3C:
            case 0x39:
                if (!unlocked) {
                    return status(0x69, 0x82);
                }
                break;
            default:
                return status(0x6D, 0x00);
        }
        if (ins == 0x39) {
            System.arraycopy(data, 0, security, address, length);
        } else if (ins == 0x3C) {
            for (int i = address; i < address + length && i < 32; i++) {
                if (memory[i] == data[i - address]) {
                    protection[i / 8] &= (byte) ~(1 << (i % 8));
                }
            }
        } else {
            for (int i = address; i < address + length && i < 32; i++) {
                if ((protection[i / 8] & (1 << (i % 8))) == 0 && memory[i] != data[i - address]) {
                    return status(0x62, 0x83);
                }
            }
            System.arraycopy(data, 0, memory, address, length);
        }
        return status(0x90, 0x00);
    }

    private byte[] compare(byte[] psc) {
        if ((security[0] & 0x07) == 0) {
            return status(0x63, 0xC0);
        }
        if (Arrays.equals(psc, Arrays.copyOfRange(security, 1, 4))) {
            security[0] = 0x07;
            unlocked = true;
            return status(0x90, 0x00);
        }
        security[0] &= (byte) (security[0] - 1);
        unlocked = false;
        return status(0x63, 0xC0 | Integer.bitCount(security[0] & 0x07));
    }

    private static byte[] ok(byte[] data) {
        byte[] reply = Arrays.copyOf(data, data.length + 2);
        reply[data.length] = (byte) 0x90;
        return reply;
    }

    private static byte[] status(int sw1, int sw2) {
        return new byte[]{(byte) sw1, (byte) sw2};
    }
}
