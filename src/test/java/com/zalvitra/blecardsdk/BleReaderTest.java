/*
 * Checks BleReader's exchanges against CardReaderStub over the connection ConnectedReaderTest sets
 * up: replies longer than one notification, a reader that never answers, battery levels reported
 * per exchange, and what reset gives for each card type.
 */
package com.zalvitra.blecardsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalvitra.blecardsdk.exception.ReaderException;
import com.zalvitra.blecardsdk.reader.CardReaderStub;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BleReaderTest extends ConnectedReaderTest {

    @Test
    public void exchangesFramesLongerThanOneWrite() throws ReaderException {
        reader.setCardType(BleReader.CARD_TYPE_CPU);
        // the reader answers a frame only when it is whole and its checksum holds
        assertArrayEquals(new byte[]{0x6D, 0x00}, reader.transmit(new byte[40]));
        // Asking 0x20 = 32 bytes gives a 34-byte reply with status. Framed, that is 42 bytes,
        // which CardReaderStub sends as notifications of 20, 20 and 2 bytes.
        byte[] challenge = reader.transmit(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x20});
        assertEquals(34, challenge.length);
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, Arrays.copyOfRange(challenge, 32, 34));
    }

    @Test(expected = ReaderException.class)
    public void silentReaderTimesOut() throws ReaderException {
        stub.setSilent(true);
        // The test expects transmit to throw ReaderException once 200 ms pass with no answer.
        reader.setTimeout(200);
        reader.transmit(new byte[]{0x00, 0x30, 0x00, 0x00, 0x01});
    }

    @Test
    public void notifiesBatteryLevelAfterEachExchange() throws ReaderException {
        List<Integer> levels = new ArrayList<>();
        reader.setBatteryLevelListener(levels::add);
        // CardReaderStub puts its current millivolts in each reply; the test expects 2550 mV to be
        // reported as 50 and 3000 mV as 100.
        stub.setBatteryMillivolts(2550);
        reader.transmit(new byte[]{0x00, 0x30, 0x00, 0x00, 0x01});
        stub.setBatteryMillivolts(3000);
        reader.transmit(new byte[]{0x00, 0x30, 0x00, 0x00, 0x01});
        assertEquals(Arrays.asList(50, 100), levels);
    }

    @Test
    public void resetGivesTheCpuCardsAtrAndNullForSle4442() throws ReaderException {
        // No card type has been set yet, and the test expects reset to give null then, the same as
        // for SLE4442.
        assertNull(reader.reset());
        reader.setCardType(BleReader.CARD_TYPE_CPU);
        assertArrayEquals(CardReaderStub.ATR, reader.reset());
    }
}
