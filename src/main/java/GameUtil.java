/**
 * Holds the program's shared static state (the screen layer, the parent table, lock counters and
 * the game objects) along with helpers for layer entries, integer formatting, null-terminated byte
 * strings, rectangles and the packed row table. writeRow and readRow store and fetch rows of 1-,
 * 2- or 4-byte values in a short[] whose layout DataUtil's table helpers share. acquireLock,
 * paired with SystemUtil.releaseLock, gives mutual exclusion between the game thread (index 1) and
 * any other thread (index 0). Per-side counts allow nested acquires.
 */
public final class GameUtil {

    public static boolean enabled = true;

    /**
     * Parent index of each node, walked by SystemUtil.isLinked; a stored 255 reads as byte -1 and
     * ends a chain.
     */
    public static byte[] parents;

    public static int[] rngState;

    public static Layer screen;

    /**
     * Nesting depth of the lock per side: index 1 for the game thread, 0 for any other thread.
     */
    public static int[] lockCounts;

    /**
     * The side allowed to proceed when both want the lock; each acquirer hands the turn to the
     * other side before waiting.
     */
    public static volatile int lockOwner;

    public static Bejeweled game;

    public static boolean running;

    public static Layer mainLayer;

    public static Bejeweled midlet;

    /**
     * Entries take three ints each in slots[0], with X at i * 3 and Y at i * 3 + 1, matching
     * DataUtil.getEntryX.
     */
    public static void setEntryX(final Layer l, final int i, final int x) {
        ((int[]) l.slots[0])[0 + i * 3] = x;
    }

    public static void setEntryY(final Layer l, final int i, final int y) {
        ((int[]) l.slots[0])[1 + i * 3] = y;
    }

    /** Writes the decimal digits of value right-aligned into a 16-byte buffer; returns the start index. */
    public static int formatInt(final byte[] buf,
            final int value) {
        boolean negative = false;
        int v = value;
        if (v < 0) {
            negative = true;
            v = -v;
        }
        // Digits fill backward from a 0 terminator at index 15: -42 puts '2' at 14, '4' at 13 and
        // '-' at 12, and returns 12.
        int end = 15;
        buf[end] = 0;

        do {
            buf[--end] = (byte) (48 + v % 10);
            v /= 10;
        } while (v != 0);

        if (negative) {
            buf[--end] = 45;
        }
        return end;
    }

    public static void copyString(final byte[] dst,
            final byte[] src,
            final int dstOff,
            final int srcOff,
            final int len) {
        // Copies at most len bytes and stops right after copying a 0, so the terminator is
        // included when it falls within len.
        for (int i = 0; i < len; i++) {
            dst[dstOff + i] = src[srcOff + i];

            if (src[srcOff + i] == 0) {
                break;
            }
        }
    }

    public static boolean rectsOverlap(final short x, final short y,
            final short width, final short height,
            final short x2, final short y2,
            final short w2,
            final short h2) {
        // Comparisons are strict, so rectangles that only share an edge don't overlap: x=0,
        // width=10 and x2=10 fail x + width > x2.
        return (x2 + w2 > x && y2 + h2 > y && x + width > x2 && y + height > y2);
    }

    public static ByteString charString(final byte ch) {
        final byte[] buf = new byte[2];
        buf[0] = ch;
        buf[1] = 0;
        return new ByteString(buf);
    }

    public static short[] unpackPoint(final int packed) {
        // Reverses DataUtil.packPoint, masking each coordinate to 14 bits and dropping the four
        // flag bits.
        return SystemUtil.packPair((short) ((packed >> 18) & 0x3fff),
                (short) ((packed >> 4) & 0x3fff));
    }

    public static int strlen(final byte[] s) {
        int i = 0;
        // s needs a 0 byte within the array, or the scan runs past its end.
        while (s[i] != 0) {
            i++;
        }
        return i;
    }

    /** Stores one row of values into the packed table (4, 2 or 1 byte per value). */
    public static void writeRow(final int row,
            final short key,
            final int[] values,
            final short[] data) {
        // key is stored at data[7 + row], the value DataUtil.findSlot searches on.
        data[7 + row] = key;

        for (int i = 0; i < data[1]; i++) {
            // values is shifted in place. Java uses only the low five bits of a shift count, so
            // data[3] = 8 shifts right by 24.
            values[i] >>= -data[3];
        }

        int dataStart = 7 + data[0];
        // Byte offset of the row; for 2- and 4-byte values it becomes a short index after the
        // keys. Example: with 4 rows of 3 two-byte values, row 1 is 6 bytes in, which is 3 shorts,
        // plus dataStart 11 gives 14.
        int off = data[2] * (row * data[1]);

        if (data[2] > 1) {
            off = (off >> 1) + dataStart;
        }

        for (int i = 0; i < data[1]; i++) {
            if (data[2] == 4) {
                // 4-byte values use two shorts, high half first.
                data[off++] = (short) ((values[i] >> 16));
                data[off] = (short) values[i];
            } else if (data[2] == 2) {
                data[off] = (short) values[i];
            } else {
                // 1-byte values pack two to a short, with even offsets in the high byte; the mask
                // keeps the other byte of the pair.
                final int idx = dataStart + (off >> 1);
                data[idx] = (short) ((data[idx] & (255 << ((off & 1) << 3)))
                        | ((values[i] & 255) << ((~off & 1) << 3)));
            }
            off++;
        }
    }

    public static void insertLayer(final byte slot, final Layer layer,
            final int anchor) {
        final Layer scr = getScreen();

        // With anchor -2, the layer is pushed onto the chain headed by scr's slots[5] and linked
        // through slots[4], which SystemUtil.handleLayer follows.
        if (anchor == -2) {
            layer.slots[4] = scr.slots[5];
            scr.slots[5] = layer;
        }

        scr.codes[5] = slot;
        GameUtil.getScreen().addChild(scr);

        // SystemUtil.getDialog uses slot 5 of the static screen, a different layer from scr, which
        // is screen.slots[1].
        final Layer d = SystemUtil.getDialog();
        d.state = 0;
        d.setType((byte) 0);

        layer.linkTo((Layer) scr.slots[5], (byte) -112, anchor);
    }

    public static void readRow(final int row, final int[] dest,
            final int offset, final short[] data) {
        final short rowCount = data[0];
        final short bpp = data[2];
        final short valueCount = data[1];

        final int dataStart = 7 + rowCount;
        // Unlike writeRow, the row goes through DataUtil.wrapIndex, so out-of-range rows wrap or
        // clamp according to data[5].
        int off = DataUtil.wrapIndex(row, data) * bpp * valueCount;

        if (bpp > 1) {
            off = (off >> 1) + dataStart;
        }

        for (int i = 0; i < valueCount; i++) {
            int value;

            if (bpp == 4) {

                // The low short is masked so its sign doesn't spread into the high half.
                value = ((data[off++] << 16) | (data[off] & 0xffff));
            } else if (bpp == 2) {
                value = data[off];
            } else {
                value = data[dataStart + (off >> 1)];
                // The byte cast sign-extends, so a stored 0xFF reads as -1.
                value = ((byte) (value >> ((~off & 1) << 3)));
            }
            off++;
            dest[i + offset] = value;
        }
    }

    public static void acquireLock() {
        final Thread current = Thread.currentThread();
        // Side index: 1 for the game thread, 0 otherwise.
        final int self = ((current == game.gameThread) ? 1 : 0);

        // On the first acquire for this side, it announces interest and hands the turn to the
        // other side. It then waits while the other side holds or wants the lock and the turn
        // hasn't come back.
        if (lockCounts[self] <= 0) {
            final int other = ((current == game.gameThread) ? 0 : 1);
            lockCounts[self] = 1;
            lockOwner = other;

            while (lockCounts[other] > 0 && (lockOwner != self)) {
                try {
                    // Polls every 10 ms; an interrupt only ends one sleep early.
                    Thread.sleep(10);
                } catch (final InterruptedException e) {

                }
            }
        } else {
            // A nested acquire on the same side only deepens the count, and each one needs a
            // matching SystemUtil.releaseLock.
            lockCounts[self]++;
        }
    }

    public static short[] copyShorts(final short[] src) {
        return new short[] {
            src[0], src[1], src[2], src[3]
        };
    }

    public static Layer getScreen() {
        // The screen in use is the layer in slot 1 of the static screen.
        return (Layer) screen.slots[1];
    }

    public static Layer getBuffer() {
        // Creates the type-40 layer in slot 7 on the first call; later calls get the same layer.
        if ((Layer) screen.slots[7] == null) {
            final Layer scr = screen;
            final byte type = 40;
            final Layer l = new Layer(type);
            scr.slots[7] = l;
        }
        return (Layer) screen.slots[7];
    }

    public static Object lock = new Object();

    public static Sound sound;

    public static int delayMs = 2000;

    public static Layer overlay;

    static {
        rngState = new int[8];
        // The turn starts with the game thread's side.
        lockOwner = 1;
        lockCounts = new int[2];
        running = true;
        new Object();

        GameUtil.parents = new byte[] {
            (byte) 63, (byte) 255, (byte) 255, (byte) 255, (byte) 255,
            (byte) 255, (byte) 50, (byte) 255, (byte) 255, (byte) 255,
            (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255,
            (byte) 255, (byte) 17, (byte) 24, (byte) 63, (byte) 255,
            (byte) 19, (byte) 255, (byte) 17, (byte) 255, (byte) 19,
            (byte) 17, (byte) 63, (byte) 79, (byte) 255, (byte) 30,
            (byte) 19, (byte) 255, (byte) 255, (byte) 63, (byte) 255,
            (byte) 1, (byte) 22, (byte) 0, (byte) 255, (byte) 17,
            (byte) 255, (byte) 255, (byte) 14, (byte) 255, (byte) 255,
            (byte) 255, (byte) 255, (byte) 255, (byte) 46, (byte) 255,
            (byte) 24, (byte) 63, (byte) 255, (byte) 255, (byte) 255,
            (byte) 255, (byte) 17, (byte) 56, (byte) 70, (byte) 255,
            (byte) 255, (byte) 255, (byte) 255, (byte) 16, (byte) 255,
            (byte) 255, (byte) 0, (byte) 255, (byte) 255, (byte) 255,
            (byte) 50, (byte) 255, (byte) 0, (byte) 48, (byte) 63,
            (byte) 255, (byte) 255, (byte) 79, (byte) 255, (byte) 255,
            (byte) 63
        };
    }

}
