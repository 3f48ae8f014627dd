/*
 * Holds a transponder's identifier and its type, stored as a Types ordinal. decode_type and
 * decode_id take these two values from a serial string: the type from its first space-separated
 * word, the id from fixed character positions. typename and toString turn the stored ordinal back
 * into text.
 */
package com.bellavex.v8msdk;

public class Transponder {
    public String               id              = "";
    /**
     * Must be a valid Types ordinal (0 to 6); typename() throws ArrayIndexOutOfBoundsException for
     * any other value.
     */
    public byte                 type            = 0;

                                public enum Types {none, HDX, iHDX, FDXA, FDXB, iFDXB, EM4102};

                                public String typename() {
                                    return typename(Types.values()[type]);
                                }
                                public String typename(Types type) {
                                    switch (type) {
                                        case HDX:                                   return "HDX";
                                        case iHDX:                                  return "iHDX";
                                        case FDXA:                                  return "FDXA";
                                        case FDXB:                                  return "FDXB";
                                        case iFDXB:                                 return "iFDXB";
                                        case EM4102:                                return "EM4102";
                                        // none and any other unmatched value give "UNKNOWN".
                                        default:                                    return "UNKNOWN"; } }

                                @Override
                                public String toString() {
                                    return String.format("%s: %s", typename(), id); }

                                /**
                                 * Only an exact, case-sensitive match of the first word counts;
                                 * "HDX 1234" gives the HDX ordinal, and anything else gives none
                                 * (0).
                                 */
                                static byte decode_type(String serial) {
                                    final String[] parts = serial.split(" ");
                                    if (parts.length > 0)
                                        switch (parts[0]) {
                                            case "HDX":     return (byte) Types.HDX.ordinal();
                                            case "iHDX":    return (byte) Types.iHDX.ordinal();
                                            case "FDXA":    return (byte) Types.FDXA.ordinal();
                                            case "FDXB":    return (byte) Types.FDXB.ordinal();
                                            case "iFDXB":   return (byte) Types.iFDXB.ordinal();
                                            case "EM4102":  return (byte) Types.EM4102.ordinal(); }
                                    return (byte)Types.none.ordinal();
                                }

                                /**
                                 * Returns characters 9 to 23, 15 characters in all; the serial
                                 * must be at least 24 characters long or substring throws.
                                 */
                                static String decode_id(String serial) {
                                    return serial.substring(9,24); }
}
