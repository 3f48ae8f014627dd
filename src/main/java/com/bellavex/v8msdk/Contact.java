/*
 * Packs a phone number and a name into a fixed 24-byte record and unpacks them again, with a check
 * value that detects corruption. encode() maps 25 name characters to digits below 42 and 12 phone
 * characters to digits below 11. It builds big-endian base-42 and base-11 numbers from them with
 * mp_mul_by_n and mp_add_n and stores them in bytes 0 to 16 and in the low bits of bytes 18 to 23.
 * A 14-bit value from pearson_16 goes into byte 17 and the top six bits of byte 18. decode()
 * recomputes that value, returns null on a mismatch, and recovers the digits by repeated division
 * in uncompress.
 */
package com.bellavex.v8msdk;

import java.util.Arrays;

public class Contact {

    /**
     * Lookup table for pearson_do, indexed by a value from 0 to 255.
     */
    private static final int[] PEARSON_ARRAY = {
            0x9A, 0x46, 0x4F, 0xCA, 0xB1, 0xDB, 0x54, 0x3F, 0x95, 0xEE, 0x28, 0xDC, 0x25, 0xF9, 0xB2, 0x22,
            0x7F, 0xAF, 0x6E, 0xF3, 0x75, 0xA2, 0x56, 0x70, 0x5B, 0xF3, 0x39, 0x0E, 0x12, 0x75, 0xA6, 0xFA,
            0xDF, 0x97, 0xEA, 0x76, 0x9A, 0x24, 0xC8, 0x88, 0x6A, 0x54, 0x11, 0x93, 0x7B, 0x92, 0x60, 0xB5,
            0xD2, 0x90, 0x50, 0xA2, 0x5D, 0x2C, 0x6B, 0xED, 0xA5, 0xA9, 0x02, 0x1F, 0xE0, 0x5B, 0x35, 0x61,
            0x1C, 0x50, 0x53, 0xB3, 0xA3, 0x2B, 0x1D, 0x96, 0x62, 0x8F, 0x7E, 0x08, 0x98, 0xD2, 0x96, 0x44,
            0x3D, 0xA9, 0xB8, 0x37, 0x35, 0xA7, 0xE9, 0xCF, 0xFE, 0x92, 0xA7, 0x82, 0x67, 0x49, 0x16, 0x6A,
            0xF0, 0x3D, 0x05, 0xA7, 0x4B, 0x8F, 0x5B, 0xCA, 0xCE, 0xC1, 0x69, 0xCF, 0x59, 0x5D, 0xC5, 0xE3,
            0x27, 0x3D, 0x3D, 0xB9, 0xE9, 0x92, 0x94, 0xC3, 0xF6, 0x1A, 0x21, 0x88, 0x4C, 0x37, 0xCA, 0x6E,
            0xA2, 0xFF, 0x72, 0xBC, 0xF0, 0xB2, 0x19, 0xDD, 0x09, 0x2C, 0xF2, 0x00, 0x3F, 0xF3, 0x19, 0x39,
            0x1B, 0x26, 0x47, 0x35, 0xB5, 0x62, 0x44, 0x4E, 0x45, 0x68, 0x42, 0xF2, 0xA0, 0xA9, 0xCC, 0xBE,
            0xB2, 0x11, 0xC0, 0x09, 0x6F, 0x16, 0x5C, 0x1D, 0x84, 0x0E, 0xC8, 0x03, 0xD5, 0xED, 0x6B, 0x9A,
            0x42, 0xAC, 0xF6, 0xA6, 0x90, 0xC9, 0xF7, 0x6B, 0x17, 0xFF, 0x3F, 0x21, 0xE0, 0xBA, 0xAF, 0x12,
            0x94, 0x39, 0x8C, 0x15, 0xAF, 0x76, 0xEB, 0xAA, 0x41, 0xE6, 0x18, 0xE0, 0x40, 0x83, 0x29, 0xC9,
            0xB1, 0xF0, 0x4B, 0x94, 0x86, 0xCC, 0x84, 0xF2, 0xCF, 0x36, 0x23, 0xD2, 0x6A, 0x9D, 0xBF, 0x8C,
            0xD6, 0xE1, 0x46, 0xF8, 0x55, 0xD2, 0xF1, 0xCD, 0xC9, 0x76, 0xD9, 0x23, 0x4B, 0x10, 0xB4, 0xD4,
            0x1A, 0x89, 0x2C, 0x33, 0x4F, 0xC2, 0xD5, 0xF0, 0xB5, 0xBA, 0xA0, 0x66, 0xAF, 0x65, 0x6B, 0xEA
    };

    public String phone = "";
    public String name = "";


    /**
     * Starting from 0, each step replaces the running byte h with the table entry at h XOR the
     * next byte, over the first len bytes; the & 0xFF turns the signed XOR result into a valid
     * index.
     */
    private static byte pearson_do(byte[] buffer, int len) {
        byte h = 0;

        for (int i = 0; i < len; i++) {
            h = (byte) PEARSON_ARRAY[(h ^ buffer[i]) & 0xFF];
        }

        return h;
    }

    /**
     * The high byte is the hash of the buffer and the low byte is the hash of the same bytes with
     * buffer[0] raised by one. The increment is undone before returning, so the caller's data ends
     * unchanged; len must be at least 1.
     */
    private static int pearson_16(byte[] buffer, int len) {
        int res = pearson_do(buffer, len) << 8;
        buffer[0]++;
        res |= pearson_do(buffer, len) & 0xFF;
        buffer[0]--;
        return res;
    }

    /**
     * Adds N to the big-endian unsigned number in A[0..len-1], carrying from the last byte toward
     * the first; a carry out of A[0] is dropped.
     */
    private static void mp_add_n(byte[] A, int len, int N) {
        int n = N;
        for (int i = 0; i < len; i++) {
            int _i = (len - 1) - i;
            n = (A[_i] & 0xFF) + n;
            A[_i] = (byte) (n & 0xFF);
            n >>= 8;
        }
    }

    /**
     * Multiplies the big-endian number in A by N in place, working from the last byte; any product
     * beyond the top byte is dropped, so A must be large enough to hold the result.
     */
    private static void mp_mul_by_n(byte[] A, int len, int N) {
        int mul = 0;
        for (int i = 0; i < len; i++) {
            int _i = (len-1) - i;
            mul = (A[_i] & 0xFF) * N + mul;
            A[_i] = (byte) (mul & 0xFF);
            mul >>= 8;
        }
    }

    /**
     * Letters ignore case. Space and any unlisted character become 36. '.', '_', '-' and '+'
     * become 38 to 41, which decode_name turns back into the same characters.
     */
    private static byte name_c2b(byte c) {
        char cc = (char)(c);
        // Every letter becomes 0 to 25, so decoding yields upper case: 'b' and 'B' both give 1 and
        // both come back as 'B'. Digits become 26 to 35, so '7' gives 33.
        if ((cc >= 'a') && (cc <= 'z')) return (byte) (c - 'a');
        if ((cc >= 'A') && (cc <= 'Z')) return (byte) (c - 'A');
        if ((cc >= '0') && (cc <= '9')) return (byte) ((26 + cc - '0'));
        if (cc == ' ') return 36;
        if (cc == '@') return 37;
        if (cc == '.') return 38;
        if (cc == '_') return 39;
        if (cc == '-') return 40;
        if (cc == '+') return 41;
        return 36;
    }

    /**
     * Any non-digit becomes 10, including the space used as padding, and show_phone prints 10 as a
     * space.
     */
    private static byte phone_c2b(byte c) {
        char cc = (char) c;
        if ((cc >= '0') && (cc <= '9')) return (byte) (cc - '0');
        return 10;
    }

    /**
     * Turns the big-endian number in src into dst_count digits of the radix, most significant
     * first. Each outer pass divides src by radix in place, long-division style, and the remainder
     * is the next digit from the right, so src is used up. Example with radix 11 and src {0x00,
     * 0x17}, which is 23: the first pass leaves 2 and yields 1 as the last digit, and the second
     * pass yields 2.
     */
    private static void uncompress(byte[] src, int src_count, byte[] dst, int dst_count, int radix) {
        for (int i = 0; i < dst_count; i++) {
            int res = 0;
            for (int j = 0; j < src_count; j++) {
                res = (res << 8) + (src[j] & 0xFF);
                 src[j] = (byte) (res / radix & 0xFF);
                 res %= radix;
            }
            dst[(dst_count-i)-1] = (byte) (res & 0xFF);
        }
    }

    private static String show_phone(boolean prefix, byte[] phone) {
        StringBuilder phone_str = new StringBuilder();
        if (prefix)
            phone_str.append('+');
        // Exactly 12 characters follow the optional '+'; digits 0 to 9 print as themselves and
        // every other value prints as a space.
        for (int i = 0; i < 12; i++) {
            byte b = phone[i];
            byte c = ' ';
            if ((b >= 0) && (b < 10)) {
                c = (byte) ('0' + b & 0xFF);
            }
            phone_str.append((char)c);
        }
        return phone_str.toString();
    }

    /**
     * Decodes the 25 name digits in place into ASCII; 36 and any value not listed become a space.
     */
    private static void decode_name(byte[] name) {
        for (int i = 0; i < 25; i++) {
            byte b = name[i];
            byte c = ' ';
            if ((b >= 0) && (b < 26))
                c = (byte)('A' + b & 0xFF);
            else
            if ((b >= 26) && (b < 36))
                c = (byte)('0' + (b - 26) & 0xFF);
            else
            if (b == 37)
                c = '@';
            else
            if (b == 38)
                c = '.';
            else
            if (b == 39)
                c = '_';
            else
            if (b == 40)
                c = '-';
            else
            if (b == 41)
                c = '+';
            name[i] = c;
        }
    }

    static Contact decode(byte[] buffer)
    {
        // The stored check value is byte 17 followed by the top six bits of byte 18; the low two
        // bits of byte 18 belong to the phone number.
        int read_crc = (buffer[17] & 0xFF) << 8 | (buffer[18] & 0xFC);
        // These writes change the caller's array. The check field is cleared so the hash covers
        // the same bytes that encode hashed before it stored the value, and buffer must hold at
        // least 24 bytes.
        buffer[17] = 0;
        buffer[18] &= 3;
        int crc = pearson_16(buffer, 24) & 0xFFFC;
        if (crc != read_crc)
            return null;

        // Bit 7 of byte 0 marks a phone number that starts with '+'; it is masked off before the
        // name digits are extracted.
        boolean prefix = (buffer[0] & 0x80 ) != 0;
        byte[] packed = new byte[17];
        System.arraycopy(buffer, 0, packed, 0, 17);
        packed[0] &= 0x7F;

        byte[] name = new byte[25];
        // 17 bytes are enough for 25 base-42 digits: 42^25 is about 2^134.8, which fits in the 135
        // bits left after the prefix bit.
        uncompress(packed, 17, name, 25, 42);

        // The phone number takes bytes 18 to 23; masking the first of them to its low two bits
        // leaves 42 bits, enough for 11^12, which is about 2^41.5.
        System.arraycopy(buffer, 18, packed, 0, 6);
        packed[0] &= 3;

        byte[] phone = new byte[12];
        uncompress(packed, 6, phone, 12, 11);

        Contact contact = new Contact();

        contact.phone = show_phone(prefix,phone);
        // A phone that reads as '0' and eleven spaces, like a name that reads as '0' and 24
        // spaces, is returned as an empty string.
        if (contact.phone.equals("0           "))
            contact.phone = "";
        decode_name(name);
        contact.name = new String(name);
        if (contact.name.equals("0                        "))
            contact.name = "";
        return contact;

    }

    static byte[] encode(String phone_str, String name_str) {
        final byte[] buffer = new byte[24];
        byte[] eWritePhone = new byte[13];
        byte[] eWriteName = new byte[25];
        for (int i = 0; i < eWritePhone.length; i++) {
            // The phone text is padded with spaces or cut to 13 characters, room for a '+' and 12
            // digits; each char is narrowed to its low byte, as is each name char below.
            eWritePhone[i] = (byte) (i < phone_str.length() ? phone_str.charAt(i) : ' ');
        }
        for (int i = 0; i < eWriteName.length; i++) {
            eWriteName[i] = (byte) (i < name_str.length()? name_str.charAt(i) : ' ');
        }
        // With a leading '+', the 12 encoded characters start at index 1, so the '+' itself is
        // kept only as the prefix bit.
        int phone_start = eWritePhone[0] == '+' ? 1 : 0;
        byte[] name = new byte[17];
        byte[] phone = new byte[6];
        Arrays.fill(buffer, (byte) 0);
        Arrays.fill(name, (byte) 0);
        // Horner's scheme: for each character from first to last, the number is multiplied by 42
        // and the digit is added, so the first character ends up most significant and comes back
        // first from uncompress.
        for (int i = 0; i < 25; i++) {
            mp_mul_by_n(name, name.length, 42);
            mp_add_n(name, name.length, name_c2b(eWriteName[i]));
        }
        System.arraycopy(name, 0, buffer, 0, name.length);
        if (eWritePhone[0] == '+')
            buffer[0] |= 0x80;
        Arrays.fill(phone, (byte) 0);
        for (int i = 0; i < 12; i++) {
            mp_mul_by_n(phone, phone.length, 11);
            mp_add_n(phone, phone.length, phone_c2b(eWritePhone[phone_start + i]));
        }
        // Byte 17 and the top six bits of byte 18 are still zero at this point, which is the state
        // decode restores before checking.
        System.arraycopy(phone, 0, buffer, 18, phone.length);
        int crc = pearson_16(buffer, 24);
        buffer[17] = (byte) (crc >> 8);
        // Only the upper 14 bits of the hash are kept: byte 17 takes bits 15 to 8, and the top six
        // bits of byte 18 take bits 7 to 2, leaving the phone bits in place.
        buffer[18] |= (crc & 0xFC);
        return buffer;
    }

}
