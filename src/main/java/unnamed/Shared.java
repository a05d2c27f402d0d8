/*
 * Static state and helpers shared by the rest of the program. engineNode is the hub: its links
 * slot 0 holds the root node and slot 3 a lazily created node, and the root keeps the screen stack
 * in its links[5]. The class also supplies a seeded random generator, decimal digit writing and
 * null-terminated length measuring for CharBuffer, rectangle overlap tests, and one-record
 * persistence through the MIDP RecordStore API. engineNode must be set before getRootNode,
 * getCachedNode, pushScreen or randomBetween run.
 */
package unnamed;

import ca.lanredex.flight.J2MEApp;

import javax.microedition.rms.RecordStore;

// Shared static state and helpers for the node tree, text and record storage.
public final class Shared {
    public static Object lock = new Object();
    public static Entity rootNode;
    public static boolean enabled = true;
    public static J2MEApp app;
    public static J2MEApp display;
    public static byte[] parentTable = { // parent of each entry; -1 ends the chain
            50, -1, -1, -1, -1, 30, 50, 63, -1, -1,
            46, 72, 69, 69, 50, -1, -1, 63, 30, -1,
            39, 7, -1, -1, -1, 39, -1, 7, 25, -1,
            -1, 63, 14, -1, 69, -1, 50, -1, 63, 13,
            63, 60, -1, 0, -1, -1, -1, -1, 63, -1,
            13, -1, 41, -1, -1, -1, -1, -1, -1, 50,
            -1, 63, -1, 59, -1, -1, -1, -1, -1, -1,
            -1, 12, -1, 69
    };
    public static GameCanvas canvas;
    public static int[] rowBuffer = new int[8];
    public static boolean active = true;
    public static Entity cursorNode;
    public static Entity engineNode;

    public static short[] makeShortTriple(int first, int second, int third) { // create short[3]
        short[] triple = new short[3];
        triple[0] = (short) first;
        triple[1] = (short) second;
        triple[2] = (short) third;
        return triple;
    }

    public static CharBuffer fromChar(short ch) { // convert char to zero-terminated CharBuffer
        short[] chars = new short[2];
        chars[0] = ch;
        chars[1] = 0;
        return new CharBuffer(chars);
    }

    public static short randomBetween(short min, short max) { // return random short in [min, max]
        // Advances the linear congruential seed in engineNode.seed[0], keeps bits 16 to 30 as a
        // value in 0..32767, and reduces it modulo the range size; for min 3 and max 5, a raw
        // value of 7 gives 3 + 7 % 3 = 4. Equal bounds return min without advancing the seed.
        return max == min
                ? min
                : (short)
                (min
                        + (((engineNode.seed[0] = engineNode.seed[0] * 214013 + 2531011) >> 16 & 32767)
                        % (max - min + 1)));
    }

    public static int lengthOf(short[] chars) { // measure null-terminated short array length
        int length = 0;
        // The array must contain a zero; otherwise indexing runs past the end and throws.
        while (chars[length] != 0) {
            ++length;
        }
        return length;
    }

    public static boolean rectsOverlap(
            short x1, short y1, short w1, short h1, short x2, short y2, short w2, short h2) {
        // Uses >= so that rectangles which only touch count as overlapping: x1 0 with w1 10 and x2
        // 10 gives 10 >= 10.
        return x2 + w2 >= x1 && y2 + h2 >= y1 && x1 + w1 >= x2 && y1 + h1 >= y2;
    }

    public static byte[] accessRecordStore(
            CharBuffer storeName, byte[] data, int length, boolean write) { // record store read/write access
        byte[] result = data;
        String name = ArrayUtils.charsToString(storeName);
        RecordStore store = null;
        name.length();
        if (write) {
            try {
                // Writing replaces the store: it is deleted first so that the new record is its
                // only one, and the exception for a missing store is ignored.
                RecordStore.deleteRecordStore(name);
            } catch (Throwable ignored) {
            }
        }

        try {
            // The second argument creates the store only when writing; reading a store that does
            // not exist fails and returns data unchanged.
            store = RecordStore.openRecordStore(name, write);
            if (write) {
                if (length == -1) {
                    // A length of -1 writes the whole array.
                    length = result.length;
                }

                store.addRecord(result, 0, length);
            } else {
                // Reads the record whose id is the last one handed out.
                result = store.getRecord(store.getNextRecordID() - 1);
            }
        } catch (Throwable ignored) {
        }

        try {
            // Closing runs after both paths in its own try, so a failed write still closes an
            // opened store.
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Throwable ignored) {
        }

        return result;
    }

    public static Entity getCachedNode() { // return the node in slot 3, created on first use
        if (engineNode.links[3] == null) {
            engineNode.links[3] = new Entity(22);
        }

        return (Entity) engineNode.links[3];
    }

    public static void pushScreen(byte mode, Entity node, int param) { // param -2 pushes node on the screen stack; node then gets event -118
        Entity root = getRootNode();
        if (param == -2) {
            // With -2, the node remembers the current top in links[4] and becomes the new top,
            // which popScreen later unwinds.
            node.links[4] = (Entity) root.links[5];
            root.links[5] = node;
        }

        root.coords[5] = mode;
        getRootNode().removeLink(root);
        // The node receives the current stack top as the event's first argument; after a -2 push,
        // that top is the node itself.
        node.dispatch((Entity) root.links[5], (byte) -118, param);
    }

    public static int writeDigits(short[] buffer, int value) { // write decimal digits of value, return start index
        boolean negative = false;
        if (value < 0) {
            negative = true;
            value = -value;
        }

        // Digits fill backward from index 14, with the terminator at 15, so buffer needs 16
        // entries. For -42, it writes '4' and '2' at 13 and 14 and '-' at 12, then returns 12;
        // callers copy 16 minus that start.
        int pos = 15;
        buffer[pos] = 0;

        do {
            --pos;
            buffer[pos] = (short) (48 + value % 10);
            value /= 10;
        } while (value != 0);

        if (negative) {
            --pos;
            buffer[pos] = 45;
        }

        return pos;
    }

    public static Entity getRootNode() { // return the root node
        return (Entity) engineNode.links[0];
    }
}
