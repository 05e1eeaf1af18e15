/*
 * Checks LogicCard's SLE4442 commands against the card in CardReaderStub. It covers writes refused
 * until the PSC is checked, protected bytes that keep their data, a tries counter that falls with
 * each wrong PSC, and arguments out of range. A refused command surfaces as an APDUException,
 * which refused() catches and returns so its message, APDU and response can be checked. Each test
 * starts from a new, locked card.
 */
package com.zalvitra.blecardsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalvitra.blecardsdk.exception.APDUException;
import com.zalvitra.blecardsdk.exception.ReaderException;

import org.junit.Before;
import org.junit.Test;

public class LogicCardTest extends ConnectedReaderTest {
    /**
     * The PSC the card in CardReaderStub starts with.
     */
    private static final byte[] NEW_PSC = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    private LogicCard card;

    @Before
    public void newCard() {
        card = new LogicCard(reader);
    }

    @Test
    public void readsBackWhatItWroteOnceThePscIsChecked() throws Exception {
        byte[] first = new byte[20];
        for (int i = 0; i < first.length; i++) {
            first[i] = (byte) i;
        }
        byte[] second = {0x12, 0x34, 0x56};
        // The card is still locked, so the write is refused with 69 82.
        assertEquals("6982", refused(() -> card.writeBlock(40, 3, second)).getResponse());
        card.checkPW(NEW_PSC);
        card.writeBlock(40, 20, first);
        // 200 plus 3 bytes stays inside the 256-byte main memory.
        card.writeBlock(200, 3, second);
        assertArrayEquals(first, card.readBlock(40, 20));
        assertArrayEquals(second, card.readBlock(200, 3));
    }

    @Test
    public void protectedBytesKeepTheirData() throws Exception {
        card.checkPW(NEW_PSC);
        card.writeBlock(0, 2, new byte[]{0x01, 0x02});
        // These equal the bytes memory holds at 0 and 1, so bits 0 and 1 of the first protection
        // byte clear, and FF becomes FC.
        card.writeProtectedBlock(0, 2, new byte[]{0x01, 0x02});
        assertArrayEquals(new byte[]{(byte) 0xFC, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, card.readProtectedBlock());
        // Byte 1 is protected and 07 differs from its 02, so the card answers 62 83 and leaves
        // memory as it was, as the next line checks.
        assertEquals("6283", refused(() -> card.writeBlock(1, 1, new byte[]{0x07})).getResponse());
        assertArrayEquals(new byte[]{0x01, 0x02}, card.readBlock(0, 2));
    }

    @Test
    public void pscGuardsSecurityMemoryAndCountsTries() throws Exception {
        // While locked only the counter 07 (three tries) shows; the PSC reads as zeros.
        assertArrayEquals(new byte[]{0x07, 0x00, 0x00, 0x00}, card.readSecureBlock());
        card.checkPW(NEW_PSC);
        assertArrayEquals(new byte[]{0x07, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, card.readSecureBlock());
        byte[] psc = {0x12, 0x34, 0x56};
        // The new PSC goes into security bytes 1..3, after the counter.
        card.writeSecureBlock(1, 3, psc);
        // The old PSC is now wrong: 07 loses its lowest bit to 06, two tries left, status 63 C2.
        // The APDU is 00 33 00 00 03 followed by the three tried bytes.
        APDUException wrong = refused(() -> card.checkPW(NEW_PSC));
        assertEquals("2", wrong.getMessage());
        assertEquals("0033000003FFFFFF", wrong.getApdu());
        assertEquals("63C2", wrong.getResponse());
        // Second miss: 06 becomes 04, one try left.
        assertEquals("1", refused(() -> card.checkPW(NEW_PSC)).getMessage());
        // The right PSC sets the counter back to 07 and unlocks the card.
        card.checkPW(psc);
        assertArrayEquals(new byte[]{0x07, 0x12, 0x34, 0x56}, card.readSecureBlock());
    }

    @Test
    public void argumentsOutOfRangeAreRejectedBeforeSending() throws Exception {
        // Each call breaks a range. 250+7 passes the 256-byte memory, and 30+3 passes byte 31, the
        // last with a protection bit. 2+3 passes the 4 security bytes, and a PSC has 3 bytes, not
        // 4.
        Command[] commands = {
                () -> card.readBlock(250, 7),
                () -> card.writeProtectedBlock(30, 3, new byte[3]),
                () -> card.writeSecureBlock(2, 3, new byte[3]),
                () -> card.checkPW(new byte[4]),
        };
        for (Command command : commands) {
            try {
                command.run();
                fail("sent");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /**
     * Lets lambdas that throw LogicCard's checked exceptions be passed where Runnable would not
     * allow them.
     */
    private interface Command {
        void run() throws APDUException, ReaderException;
    }

    /**
     * Returns the APDUException the command throws; a command that succeeds fails the test, and a
     * ReaderException passes straight out.
     */
    private static APDUException refused(Command command) throws ReaderException {
        try {
            command.run();
        } catch (APDUException e) {
            return e;
        }
        throw new AssertionError("not refused");
    }
}
