/*
 * Checks the watchdog that keeps a connected link alive: its pings while the reader answers, the
 * disconnect after ten unanswered ones, and the end of a classic link whose reader goes out of
 * range.
 */
package com.bellavex.v8msdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bellavex.v8msdk.stubs.StandInReader;

import org.junit.Test;

public class LinkTest extends ReaderTestBase {

    /**
     * A disconnect the app asks for is reported with connectionInterrupted. The Recorder's cursor
     * makes each call find the next disconnected event, not an earlier one.
     */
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
        // Waits up to 10 s for two pings, then asserts exactly two, so nothing else was sent in
        // between.
        while (reader.framesReceived() < handshake + 2 && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertEquals(handshake + 2, reader.framesReceived());
        assertTrue(sdk.isConnected());
        disconnects();

        // The same watchdog must also run over a classic link.
        connectedClassicReader();
        disconnects();
    }

    @Test
    public void aReaderGoneQuietIsDisconnectedAfterTenUnansweredPings() throws InterruptedException {
        StandInReader reader = connectedLeReader();
        int handshake = reader.framesReceived();
        reader.answering = false;
        // Ten pings 2.5 s apart take about 25 s, so the 40 s bound leaves room before the loop
        // gives up.
        long end = System.currentTimeMillis() + 40000;
        while (sdk.isConnected() && System.currentTimeMillis() < end)
            Thread.sleep(100);
        assertEquals(V8mDisconnectionCause.connectionInterrupted, events.await("disconnected")[1]);
        // At least ten frames went out after the handshake before the link was dropped.
        assertTrue(reader.framesReceived() >= handshake + 10);
    }

    @Test
    public void aClassicReaderOutOfRangeEndsTheLink() throws InterruptedException {
        StandInReader classic = connectedClassicReader();
        classic.goOutOfRange();
        assertEquals(V8mDisconnectionCause.connectionInterrupted, events.await("disconnected")[1]);
        awaitReleased(classic);
    }
}
