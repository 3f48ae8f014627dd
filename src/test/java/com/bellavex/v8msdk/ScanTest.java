/*
 * Checks scans end to end against a connected StandInReader. This covers scans the app starts with
 * scan, scans the reader starts from its trigger or pushes on its own, and exports of stored
 * scans. It also checks how a Transponder formats its ID and type name. Each scan yields two scan
 * events: the first holds the tag and the second the contact read from it.
 */
package com.bellavex.v8msdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bellavex.v8msdk.stubs.StandInReader;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class ScanTest extends ReaderTestBase {
    /**
     * Tag types are passed to placeTag as their ordinal.
     */
    static final int FDXB = Transponder.Types.FDXB.ordinal();

    static Transponder tag(Object[] scanEvent) {
        // Recorder stores a scan or export event as name, then flag or index, then the ScanResult.
        return ((ScanResult) scanEvent[2]).scan.xpdr;
    }

    static Contact contact(Object[] scanEvent) {
        return ((ScanResult) scanEvent[2]).contact;
    }

    @Test
    public void scanReadsTheTagThenItsContact() throws InterruptedException {
        StandInReader reader = connectedLeReader();
        reader.placeTag(FDXB, 250, 12345678L, Contact.encode("+33612345678", "Anne Martin"));
        sdk.scan();
        Transponder first = tag(events.await("scan", true));
        assertEquals(FDXB, first.type);
        // The ID is the country, a space, then the number zero-padded to 12 digits: 12345678
        // becomes 000012345678.
        assertEquals("250 000012345678", first.id);
        Contact contact = contact(events.await("scan", false));
        assertEquals("ANNE MARTIN              ", contact.name);
        assertEquals("+33612345678 ", contact.phone);

        reader.removeTag();
        sdk.scan();
        events.await("scanFailure");

        synchronized (reader) {                // the reader is still busy with the first scan
            sdk.scan();
            sdk.scan();
            // This scanFailure arrives while the test still holds the reader's monitor, so it
            // answers the second scan, which overlaps the first.
            events.await("scanFailure");
        }
        events.await("scanFailure");           // the first one finds no tag either
    }

    @Test
    public void scansAndExportsTheReaderSendsArrive() throws InterruptedException {
        StandInReader reader = connectedLeReader();
        reader.pressTrigger();                 // no tag in the field
        assertEquals(false, events.await("scanFeedback")[1]);

        reader.placeTag(FDXB, 250, 12345678L, Contact.encode("", "Anne"));
        reader.pressTrigger();
        assertEquals(true, events.await("scanFeedback")[1]);
        assertEquals("250 000012345678", tag(events.await("scan", true)).id);
        assertEquals("ANNE                     ", contact(events.await("scan", false)).name);

        reader.placeTag(Transponder.Types.HDX.ordinal(), 999, 1L, new byte[24]);
        reader.pushScan();
        Transponder pushed = tag(events.await("scan", true));
        // toString puts the type name before the ID: HDX, then 999 and the number 1 padded to
        // 000000000001.
        assertEquals("HDX: 999 000000000001", pushed.toString());
        // The second event still arrives, now with a null contact.
        assertNull(contact(events.await("scan", false)));

        reader.pressTrigger();
        events.await("scan", false);
        reader.exportStoredScans();
        // await("export", n) matches the export index, so exports are checked by position: the
        // FDXB scan first, then the HDX one.
        assertEquals("FDXB: 250 000012345678", tag(events.await("export", 1)).toString());
        assertEquals("HDX: 999 000000000001", tag(events.await("export", 2)).toString());
    }

    @Test
    public void aClassicReaderExportsAllItsScansAtOnce() throws InterruptedException {
        StandInReader classic = connectedClassicReader();
        classic.placeTag(FDXB, 250, 12345678L, new byte[24]);
        classic.pressTrigger();
        events.await("scan", false);
        classic.placeTag(FDXB, 250, 87654321L, new byte[24]);
        classic.pressTrigger();
        events.await("scan", false);
        classic.exportStoredScans();
        // The two trigger scans come back as exports 1 and 2, in the order they were made.
        assertEquals("250 000012345678", tag(events.await("export", 1)).id);
        assertEquals("250 000087654321", tag(events.await("export", 2)).id);
    }

    @Test
    @Config(qualifiers = "fa")
    public void tagIdsKeepLatinDigitsWhateverThePhonesLanguage() throws InterruptedException {
        StandInReader reader = connectedLeReader();
        reader.placeTag(FDXB, 250, 12345678L, new byte[24]);
        sdk.scan();
        assertEquals("250 000012345678", tag(events.await("scan", true)).id);
    }

    @Test
    public void transponderNamesTheScannedType() throws InterruptedException {
        StandInReader reader = connectedLeReader();
        // 0xFFFFFFFFFF is 1099511627775, thirteen digits, more than the 12 the ID pads to.
        reader.placeTag(Transponder.Types.EM4102.ordinal(), 0, 0xFFFFFFFFFFL, new byte[24]);
        sdk.scan();
        Transponder tag = tag(events.await("scan", true));
        assertEquals("EM4102", tag.typename());
        // Country 0 is padded to 000, and the 13-digit number is shown whole, not cut to 12.
        assertEquals("EM4102: 000 1099511627775", tag.toString());
        tag.type = (byte) Transponder.Types.none.ordinal();
        assertEquals("UNKNOWN", tag.typename());
    }
}
