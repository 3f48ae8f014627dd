/*
 * Round-trips contacts through Contact.encode and Contact.decode. The name comes back upper-cased
 * in a 25-character field, and the phone as an optional '+' followed by 12 positions padded with
 * spaces. Altered bytes decode to null.
 */
package com.bellavex.v8msdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ContactTest {

    /**
     * encode takes the phone first, while roundTrip takes the name first.
     */
    private static Contact roundTrip(String name, String phone) {
        return Contact.decode(Contact.encode(phone, name));
    }

    @Test
    public void everyCharacterTheFormatHoldsComesBack() {
        Contact contact = roundTrip("anne.o'brien@vet-2_x+", "+33612345678");
        assertEquals("ANNE.O BRIEN@VET-2_X+    ", contact.name);     // upper case; ' is not held
        assertEquals("+33612345678 ", contact.phone);
        contact = roundTrip("ZOE 0123456789", "0123456789012");
        assertEquals("ZOE 0123456789           ", contact.name);
        assertEquals("012345678901", contact.phone);                  // 12 digits without '+'
        contact = roundTrip("", "");
        assertEquals("                         ", contact.name);
        assertEquals("            ", contact.phone);
    }

    @Test
    public void aDamagedContactDecodesToNull() {
        byte[] data = Contact.encode("+33612345678", "ANNE");
        // One flipped bit must make decode reject the bytes rather than return a wrong contact.
        data[3] ^= 0x10;
        assertNull(Contact.decode(data));
    }
}
