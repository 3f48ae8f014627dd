/*
 * Checks writeContact against a connected StandInReader. The contact is written only to the tag
 * whose ID is given, and a link lost mid-write ends with disconnected rather than a crash.
 */
package com.bellavex.v8msdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bellavex.v8msdk.stubs.StandInReader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WriteContactTest extends ReaderTestBase {
    /**
     * Receives each write's result as "success status" text from the callback.
     */
    private final BlockingQueue<Object> done = new LinkedBlockingQueue<>();

    private Object write(String name, String phone, String tagId) throws InterruptedException {
        sdk.writeContact(name, phone, (success, status) -> done.add(success + " " + status), tagId);
        // poll returns null when no callback comes within WAIT_MS, so a missing callback fails the
        // assertion instead of hanging the test.
        return done.poll(WAIT_MS, TimeUnit.MILLISECONDS);
    }

    @Test
    public void contactIsWrittenToTheTagWithThatIdAndReadBack() throws InterruptedException {
        StandInReader reader = connectedLeReader();
        reader.placeTag(ScanTest.FDXB, 250, 12345678L, new byte[24]);
        assertEquals("true success", write("Anne-Marie_B+", "+44 7700 900", "250 000012345678"));
        // The tag's memory holds the same bytes Contact.encode gives for these values, phone
        // first.
        assertArrayEquals(Contact.encode("+44 7700 900", "Anne-Marie_B+"), reader.tagMemory());
        sdk.scan();
        Contact contact = ScanTest.contact(events.await("scan", false));
        assertEquals("ANNE-MARIE_B+            ", contact.name);
        assertEquals("+44 7700 900 ", contact.phone);

        // An ID that isn't the tag's gives wrongChip and leaves the memory untouched.
        assertEquals("false wrongChip", write("Bob", "1", "250 000000000001"));
        assertArrayEquals(Contact.encode("+44 7700 900", "Anne-Marie_B+"), reader.tagMemory());

        assertEquals("true success", write(null, null, "250 000012345678"));
        // A null name and phone are written the same as empty strings.
        assertArrayEquals(Contact.encode("", ""), reader.tagMemory());
    }

    @Test
    public void aReaderLeavingDuringTheWriteDropsTheLink() throws InterruptedException {
        StandInReader reader = connectedLeReader();
        reader.placeTag(ScanTest.FDXB, 250, 12345678L, new byte[24]);
        reader.outOfRangeMidFrame = true;
        // No completion callback is passed, so the dropped link must show up as disconnected
        // alone.
        sdk.writeContact("Anne", "1", null, "250 000012345678");
        assertEquals(V8mDisconnectionCause.connectionInterrupted, events.await("disconnected")[1]);
        assertNoCrash();
    }
}
