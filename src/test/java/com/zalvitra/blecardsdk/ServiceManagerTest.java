/*
 * Checks the callbacks ServiceManager gives over a connection's life. A device with the QPP
 * service gives connected, inited true, then disconnected once CardReaderStub drops the link. A
 * device without it gives connected and then inited false. It uses ConnectedReaderTest's connect
 * and Events rather than its per-test setup, because that setup asserts a successful init.
 */
package com.zalvitra.blecardsdk;

import static org.junit.Assert.assertEquals;

import com.zalvitra.blecardsdk.reader.CardReaderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {

    @Test
    public void connectsInitsQppChannelAndReportsTheDroppedLink() throws InterruptedException {
        CardReaderStub stub = new CardReaderStub(true);
        ConnectedReaderTest.Events events = new ConnectedReaderTest.Events();
        ServiceManager manager = ConnectedReaderTest.connect(stub, events);
        assertEquals("connected", events.next());
        assertEquals("inited true", events.next());
        // drop() has Robolectric report the link as lost, which the test expects to reach the app
        // as onDeviceDisconnected.
        stub.drop();
        assertEquals("disconnected", events.next());
        manager.close();
    }

    @Test
    public void deviceWithoutQppServiceFailsInit() throws InterruptedException {
        ConnectedReaderTest.Events events = new ConnectedReaderTest.Events();
        // With false the device's services lack QPP: the connection is still reported, and only
        // init fails.
        ServiceManager manager = ConnectedReaderTest.connect(new CardReaderStub(false), events);
        assertEquals("connected", events.next());
        assertEquals("inited false", events.next());
        manager.close();
    }
}
