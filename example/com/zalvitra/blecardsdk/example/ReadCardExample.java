/*
 * Walks through an app's whole use of the library under Robolectric. It hooks CardReaderStub onto
 * a Bluetooth device and waits for ServiceManager to report the QPP channel ready. It then drives
 * a CPU card through BleReader and an SLE4442 card through LogicCard, printing each result. The
 * callback and a latch hand control from the connection phase to the card phase, so no card call
 * runs until the latch opens.
 */
package com.zalvitra.blecardsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.zalvitra.blecardsdk.BleReader;
import com.zalvitra.blecardsdk.LogicCard;
import com.zalvitra.blecardsdk.ServiceManager;
import com.zalvitra.blecardsdk.exception.APDUException;
import com.zalvitra.blecardsdk.reader.CardReaderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What an app does with the library, against the reader stand-in: mvn -B -q test -Dtest=ReadCardExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {

    @Test
    public void readCards() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getRemoteDevice throws IllegalArgumentException on a malformed address; what the
        // connection to this device does is decided by the interceptor set next.
        BluetoothDevice device = context.getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice("00:11:22:33:44:55");
        // The interceptor must be in place before initService, since it is handed the GATT
        // connection opened to this device; true gives that device the QPP service.
        shadowOf(device).setGattConnectionInterceptor(new CardReaderStub(true));

        // A count of one that opens only on a successful init, so a failed init leaves it shut and
        // ends in the timeout below.
        final CountDownLatch inited = new CountDownLatch(1);
        ServiceManager manager = new ServiceManager(context, device);
        manager.setCallback(new ServiceManager.Callback() {
            @Override
            public void onDeviceConnected() {
                System.out.println("connected to " + device.getAddress());
            }

            @Override
            public void onServiceInited(boolean success) {
                System.out.println("QPP channel ready: " + success);
                if (success) {
                    inited.countDown();
                }
            }
        });
        manager.initService();
        // idle() runs everything queued on the main looper, including the connection notice
        // CardReaderStub posts, so the init callbacks can fire before the wait.
        shadowOf(Looper.getMainLooper()).idle();
        // await gives false once five seconds pass without the latch opening; the exception keeps
        // the card steps off a reader that never became ready.
        if (!inited.await(5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("reader not ready");
        }

        BleReader reader = manager.getBleReader();
        // A one-element array lets the lambda store the level, since a local it captures must be
        // effectively final.
        final int[] battery = new int[1];
        // Set before reset, so the level reported with that exchange is already stored when it is
        // printed; with no exchange yet the array would still hold 0.
        reader.setBatteryLevelListener(level -> battery[0] = level);
        reader.setCardType(BleReader.CARD_TYPE_CPU);
        System.out.println("CPU card ATR: " + hex(reader.reset()));
        System.out.println("battery: " + battery[0] + "%");
        // 00 84 00 00 08 is GET CHALLENGE for 8 bytes; CardReaderStub answers with 8 random bytes
        // followed by 90 00.
        System.out.println("challenge: " + hex(reader.transmit(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x08})));

        reader.setCardType(BleReader.CARD_TYPE_4442);
        LogicCard card = new LogicCard(reader);
        // FF FF FF is the PSC the card in CardReaderStub starts with, so this check unlocks
        // writing.
        byte[] psc = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        card.checkPW(psc);
        byte[] text = "hello, SLE4442 card".getBytes("US-ASCII");
        // Offset 32 lies past the first 32 bytes, the only ones protection bits cover in
        // CardReaderStub's card, so this write is never blocked by them.
        card.writeBlock(32, text.length, text);
        card.writeBlock(0, 4, new byte[]{0x0A, 0x0B, 0x0C, 0x0D});
        System.out.println("block at 32: " + new String(card.readBlock(32, text.length), "US-ASCII"));
        System.out.println("block at 0: " + hex(card.readBlock(0, 4)));
        // The card clears a protection bit only where the given byte equals memory. These are the
        // bytes just written at 0..3, so bits 0..3 of the first protection byte drop, and it reads
        // back as F0 FF FF FF.
        card.writeProtectedBlock(0, 4, new byte[]{0x0A, 0x0B, 0x0C, 0x0D});
        System.out.println("protection bits: " + hex(card.readProtectedBlock()));
        // Read while unlocked, so it shows the tries counter and the PSC, 07 FF FF FF; a locked
        // card would give zeros after the counter.
        System.out.println("security memory: " + hex(card.readSecureBlock()));
        try {
            // The counter, reset to 07 by the earlier right PSC, loses its lowest set bit to
            // become 06. The answer is 63 C2, so the message is 2 and the response 63C2.
            card.checkPW(new byte[]{0x01, 0x02, 0x03});
        } catch (APDUException e) {
            System.out.println("wrong PSC refused, tries left: " + e.getMessage() + ", response " + e.getResponse());
        }
        manager.close();
    }

    /**
     * Formats each byte as two uppercase hex digits plus a space and trims the last space: {0x0A,
     * (byte) 0xFF} gives "0A FF", and an empty array gives "".
     */
    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }
}
