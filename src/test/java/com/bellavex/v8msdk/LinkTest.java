package com.bellavex.v8msdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bellavex.v8msdk.stubs.StandInReader;

import org.junit.Test;

public class LinkTest extends ReaderTestBase {

    private void disconnects() throws InterruptedException {
        sdk.disconnectFromReader();
        assertEquals(V8mDisconnectionCause.connectionInterrupted, events.await("disconnected")[1]);
        assertFalse(sdk.isConnected());
    }

    @Test
    public void watchdogPingsKeepTheLinkUntilItIsEnded() throws InterruptedException {
        StandInReader reader = connectedLeReader();
        int handshake = reader.framesReceived();
        // A ping every 2.5 s; the second one goes out only once the first was answered.
        long end = System.currentTimeMillis() + 2 * WAIT_MS;
        while (reader.framesReceived() < handshake + 2 && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertEquals(handshake + 2, reader.framesReceived());
        assertTrue(sdk.isConnected());
        disconnects();

        StandInReader classic = reader("HC-06", "00:14:03:05:0A:0B");
        classic.pair();
        new AppPreferences(activity).setBtPairedDeviceMac("00:14:03:05:0A:0B");
        sdk.connectToReader(activity, "Readers");
        events.await("battery");
        disconnects();
    }
}
