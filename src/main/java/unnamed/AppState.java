/*
 * Holds the program's global static state (widget references, app handles, mode flags and the
 * per-thread arrays behind the lock in Helpers) plus small utilities. clampIndex and readRow
 * decode a packed row table: a short[] whose header gives entry count [0], values per row [1],
 * bytes per value [2] and a wrap flag [5], with per-row words from index 7 and value data after
 * them. Helpers.packRow writes the same layout. popScreen and markRedrawn act on the session
 * widget from Engine.session(), whose links[5] is the top screen.
 */
package unnamed;

import ca.lanredex.flight.J2MEApp;

public final class AppState {
    // Parent index of each entry; -1 ends the chain (see Helpers.isDescendantOf).
    public static byte parentTable[];

    public static String[][] stringTable;

    // The root widget; its values[0] holds the random seed.
    public static Widget root;

    public static Widget activeWidget;

    public static Widget current;

    public static J2MEApp app;

    public static J2MEApp display;

    public static int mode;

    public static boolean disabled = true;

    public static boolean paused;

    public static long timestamp;

    public static boolean ready;

    public static GameCallback handler;

    public static int[] levels = new int[8];

    /**
     * Per-thread slots for the bakery-style lock in Helpers, indexed by Engine.threadIndex: busy
     * marks a thread choosing its ticket, ticket 0 means not waiting or holding, and holdCount
     * counts nested acquisitions.
     */
    public static Thread[] threads = new Thread[3];
    public static boolean[] busy = new boolean[3];
    public static int[] ticket = new int[3];
    public static int[] holdCount = new int[3];

    static {
        new Object();
        // A byte of 255 reads as -1, which ends a chain in Helpers.isDescendantOf.
        parentTable =
                new byte[] {
                    (byte) 255, (byte) 33, (byte) 255, (byte) 255, (byte) 255, // 0
                    (byte) 255, (byte) 41, (byte) 255, (byte) 255, (byte) 255, // 5
                    (byte) 33, (byte) 31, (byte) 41, (byte) 10, (byte) 41, // 10
                    (byte) 255, (byte) 14, (byte) 11, (byte) 255, (byte) 55, // 15
                    (byte) 41, (byte) 26, (byte) 33, (byte) 255, (byte) 11, // 20
                    (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 11, // 25
                    (byte) 255, (byte) 41, (byte) 34, (byte) 255, (byte) 255, // 30
                    (byte) 255, (byte) 255, (byte) 11, (byte) 65, (byte) 43, // 35
                    (byte) 1, (byte) 10, (byte) 58, (byte) 13, (byte) 55, // 40
                    (byte) 255, (byte) 255, (byte) 12, (byte) 255, (byte) 255, // 45
                    (byte) 255, (byte) 68, (byte) 255, (byte) 255, (byte) 255, // 50
                    (byte) 11, (byte) 255, (byte) 255, (byte) 52, (byte) 11, // 55
                    (byte) 13, (byte) 255, (byte) 255, (byte) 11, (byte) 255, // 60
                    (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 26, // 65
                };
    }

    /**
     * Returns the offset just past the written bytes, so successive writes into one buffer can be
     * chained.
     */
    public static int writeBytes(Widget node, int length, byte[] data, int offset) {
        ((Widget) node.links[1]).write(data, offset, length);
        return offset + length;
    }

    public static void toUpperCase(ShortString text) {
        int length = Engine.stringLength(text.chars);

        for (int i = 0; i < length; i++) {
            // Only ASCII 'a'..'z' change; every other char is kept.
            if (text.chars[i] >= 97 && text.chars[i] <= 122) {
                // Coerce the lowercase char to uppercase
                text.chars[i] = (short) (text.chars[i] + ('A' - 'a'));
            }
        }
    }

    /**
     * Acts only while redrawFlag is 0: event -116 goes to the top screen, if any, and the flag is
     * then set so repeated calls do nothing.
     */
    public static void markRedrawn() {
        Widget session = Engine.session();

        if (session.redrawFlag == 0) {
            Widget top = (Widget) session.links[5];

            if (top != null) {
                top.handleEvent(top, -116, -1);
            }

            session.redrawFlag = 1;
        }
    }

    /**
     * A nonzero table[5] wraps out-of-range positions; otherwise they clamp. With table[0]=5, pos
     * -1 gives 4 or 0, and pos 7 gives 0 or 4. An empty non-wrapping table yields -1.
     */
    public static int clampIndex(int pos, short[] table) {
        int nItems = table[0];

        if (pos < 0) {
            pos = table[5] != 0 ? nItems - 1 : 0;
        } else if (pos >= nItems) {
            pos = table[5] != 0 ? 0 : nItems - 1;
        }
        return pos;
    }

    public static void popScreen(int param) {
        Widget session = Engine.session();
        Widget top = (Widget) session.links[5];
        // Needs a top screen in session.links[5]; its links[4] is the screen Helpers.pushScreen
        // linked beneath it.
        Widget below = (Widget) top.links[4];

        // Forwards to the widget below the top one. Without one, the session chain is cleared and
        // the top one loses its target.
        if (below != null) {
            Helpers.pushScreen((byte) 1, below, param);
        } else {
            Engine.session().update(session);
            session.links[5] = null;
            top.setTarget(null);
        }
    }

    public static short[] copyHeader(short[] h) {
        return new short[] {h[0], h[1], h[2], h[3]};
    }

    public static ShortString fromString(final String s) {
        final char[] chars = s.toCharArray();
        short[] newChars = new short[chars.length + 1];
        for (int i = 0; i < chars.length; ++i) {
            newChars[i] = (short) chars[i];
        }
        // Null-terminate string.
        newChars[newChars.length - 1] = 0;
        return new ShortString(newChars);
    }

    /**
     * A slot other than 0, 1 or 2 returns an empty name.
     */
    public static ShortString createStorageName(byte slot) {
        ShortString name = new ShortString(new ShortString());
        switch (slot) {
            case 0:
                name.append(fromString("app.bin"));
                break;
            case 1:
                name.append(fromString("n.bin"));
                break;
            case 2:
                name.append(fromString("t.bin"));
                break;
        }

        return name;
    }

    /**
     * Stops after copying the first 0, so the terminator is carried only if it falls within the
     * count; "ab\0" with count 5 copies 3 shorts.
     */
    public static void copyShorts(short[] dest, short[] src, int destOffset, int srcOffset, int numberOfElements) {
        int i = 0;

        while (i < numberOfElements) {
            dest[destOffset + i] = src[srcOffset + i];

            if (src[srcOffset + i] == 0) {
                break;
            }
            i++;
        }
    }

    public static short[] copyPair(short[] p) {
        return new short[] {p[0], p[1]};
    }

    public static short[] makePair(short first, short second) {
        return new short[] {first, second};
    }

    /**
     * Splits v into (v / 8, v % 8): 19 gives (2, 3). Java's % keeps the sign, so -3 gives (0, -3).
     */
    public static short[] toPair(int v) {
        short remainder = (short) (v % 8);
        return makePair((short) ((v - remainder) / 8), (short) remainder);
    }

    public static void readRow(int row, int[] tempRow, int start, short[] lut) {
        short entryCount = lut[0];
        short valueCount = lut[1];
        short valueSize = lut[2];
        int dataBase = 7 + entryCount;

        // pos starts as a byte offset into the data: with 2-byte values, 3 per row and row 2 it is
        // 12, which becomes short index dataBase + 6.
        int pos = clampIndex(row, lut) * valueSize * valueCount;

        if (valueSize > 1) {
            pos = (pos >> 1) + dataBase;
        }

        for (int i = 0; i < valueCount; ++i) {
            if (valueSize == 4) {
                // The low short is masked so its sign does not spill into the high half.
                tempRow[i + start] = (lut[pos++] << 16) | (lut[pos] & 0xffff);
            } else if (valueSize == 2) {
                tempRow[i + start] = lut[pos];
            } else {
                final int packed = lut[dataBase + (pos >> 1)];
                // An even byte offset takes the high byte and an odd one the low byte; the (byte)
                // cast sign-extends, so 0xFF reads as -1.
                final int unpacked = (packed >> ((~pos & 1) << 3));
                tempRow[i + start] = (byte) unpacked;
            }
            ++pos;
        }
    }
}
