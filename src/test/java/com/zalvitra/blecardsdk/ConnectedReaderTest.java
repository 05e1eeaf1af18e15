/*
 * Gives each subclass test a ServiceManager and BleReader connected to a fresh CardReaderStub. On
 * the way it checks that the app heard of the connection and then of a successful init. The static
 * connect and the Events recorder are shared with ServiceManagerTest, which has to watch the
 * events itself. Events turns each callback into a string in a queue, so tests read the callbacks
 * in the order they came.
 */
package com.zalvitra.blecardsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.zalvitra.blecardsdk.reader.CardReaderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Connects the library to the reader stand-in as an app does, before each test of its subclasses.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ConnectedReaderTest {
    /**
     * JUnit builds the class anew for each test method, so each test gets its own card memory and
     * tries counter.
     */
    protected final CardReaderStub stub = new CardReaderStub(true);
    protected final Events events = new Events();
    protected ServiceManager manager;
    protected BleReader reader;

    @Before
    public void connect() throws InterruptedException {
        manager = connect(stub, events);
        // Order matters: connected must come before inited true, and a null from a five-second
        // timeout fails here too.
        assertEquals("connected", events.next());
        assertEquals("inited true", events.next());
        reader = manager.getBleReader();
    }

    @After
    public void close() {
        manager.close();
    }

    /**
     * Returns right after idling the main looper; whether init worked is known only from the
     * events, not from the returned manager.
     */
    static ServiceManager connect(CardReaderStub stub, Events events) {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothDevice device = context.getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice("00:11:22:33:44:55");
        // Must precede initService, so the GATT connection opened for this device is handed to
        // stub.
        shadowOf(device).setGattConnectionInterceptor(stub);
        ServiceManager manager = new ServiceManager(context, device);
        manager.setCallback(events);
        manager.initService();
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    /** what the library reports to the app, in order */
    static final class Events extends ServiceManager.Callback {
        /**
         * Unbounded and thread-safe, so add never blocks or fails, whichever thread the callback
         * arrives on.
         */
        private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        @Override
        public void onServiceInited(boolean success) {
            queue.add("inited " + success);
        }

        @Override
        public void onDeviceConnected() {
            queue.add("connected");
        }

        @Override
        public void onDeviceDisconnected() {
            queue.add("disconnected");
        }

        String next() throws InterruptedException {
            // Waits up to five seconds and gives null on timeout, which then fails the caller's
            // assertEquals.
            return queue.poll(5, TimeUnit.SECONDS);
        }
    }
}
