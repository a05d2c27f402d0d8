/*
 * Converts between null-terminated ByteString buffers and Java Strings, and also handles record
 * store persistence, a seeded random number, a parent-chain test and lazily created layers in
 * slots of the static screen. handleLayer advances the chain of layers in the screen's slot 5 that
 * GameUtil.insertLayer pushes. releaseLock undoes one GameUtil.acquireLock from the same thread.
 */
import javax.microedition.rms.RecordStore;

public final class SystemUtil {

    public static ByteString readProperty(final ByteString s) {
        // Only the bytes before the first 0 form the property name.
        final String name = toJavaString(s, 0, GameUtil.strlen(s.bytes));
        String v = "NULL";
        try {
            // A missing property and a null screen or slot 0 both give the text NULL.
            v = ((Bejeweled) GameUtil.screen.slots[0]).getAppProperty(name);
        } catch (final NullPointerException npe) {
        }
        return SystemUtil.fromString((v != null) ? v : "NULL");
    }

    public static void toUpperCase(final ByteString s) {
        final int length = GameUtil.strlen(s.bytes);
        for (int i = 0; i < length; i++) {
            final byte ch = s.bytes[i];
            // Only ASCII a to z change, in place, up to the first 0 byte.
            if (ch >= 97 && ch <= 122) {
                s.bytes[i] = (byte) (ch - 32);
            }
        }
    }

    public static Layer getDialog() {
        final Layer scr = GameUtil.screen;
        // Creates the type-11 layer in slot 5 on the first call and returns the same layer
        // afterwards.
        if ((Layer) scr.slots[5] == null) {
            final byte type = 11;
            final Layer l = new Layer(type);
            scr.slots[5] = l;
        }
        return (Layer) scr.slots[5];
    }

    public static String toJavaString(final ByteString s,
            final int offset,
            final int count) {
        final char[] chars = new char[count];
        for (int i = 0; i < count; i++) {
            // Each byte is read as unsigned, so byte 0xE9 becomes char U+00E9.
            chars[i] = (char) (s.bytes[offset + i] & 255);
        }
        return new String(chars);
    }

    public static boolean rectContains(final short x, final short y,
            final short width,
            final short height, final short tx,
            final short ty) {
        boolean ret = false;
        // Edges are inclusive up to x + width - 1: with x=0 and width=10, tx=9 is inside and tx=10
        // is not. A width of zero contains nothing.
        if (x <= tx && tx <= x + width - 1 && y <= ty && ty <= y + height - 1) {
            ret = true;
        }
        return ret;
    }

    public static short[] packRect(final short x, final short y,
            final short width,
            final short height) {
        return new short[] {
            x, y, width, height
        };
    }

    /** Linear congruential generator seeded from the screen layer's state. */
    public static short randomShort(final short min, final short max) {
        // Equal bounds return min without advancing the seed.
        if (max == min) {
            return min;
        }
        final int seed = GameUtil.screen.info[0] * 214013 + 2531011;
        GameUtil.screen.info[0] = seed;
        // Bits 16 to 30 of the new seed give 0 to 32767, taken modulo the inclusive range size.
        // For min=1 and max=6 it reduces modulo 6 to give 1 to 6.
        return (short) (min + ((seed >> 16) & 32767) % ((max - min) + 1));
    }

    public static void handleLayer(final int anchor) {
        final Layer scr = GameUtil.getScreen();
        // Needs a layer in slot 5; its slots[4] names the next layer in the chain, which is shown
        // through insertLayer if present.
        final Layer dialog = (Layer) scr.slots[5];

        final Layer next = (Layer) dialog.slots[4];
        if (next != null) {
            GameUtil.insertLayer((byte) 1, next, anchor);
            return;
        }
        // As in GameUtil.insertLayer, the screen is made its own root again.
        GameUtil.getScreen().addChild(scr);
        final Layer d = SystemUtil.getDialog();
        d.state = 0;
        d.setType((byte) 0);
        // With no next layer, slot 5 is cleared and the old dialog loses its owner.
        scr.slots[5] = null;

        dialog.setOwner(null);
    }

    public static byte[] accessRecord(final ByteString name,
            final byte[] data,
            final int len, final boolean write) {
        final String recordStoreName = SystemUtil.toJavaString(name, 0,
                GameUtil.strlen(name.bytes));
        byte[] result = data;
        RecordStore rs = null;

        if (write) {
            try {
                // Deleting first leaves only the record added below, with len -1 meaning all of
                // data; a missing store throws and is ignored.
                RecordStore.deleteRecordStore(recordStoreName);
            } catch (final Exception e) {
            }
        }
        try {
            rs = RecordStore.openRecordStore(recordStoreName, write);
            if (write) {
                final int length = (len == -1) ? data.length : len;

                rs.addRecord(data, 0, length);
            } else {
                // Reads the record with id getNextRecordID() - 1, the highest id assigned so far.
                final int nextId = rs.getNextRecordID();

                result = rs.getRecord(nextId - 1);
            }
        } catch (final Exception e) {
            // A failed write returns null; a failed read returns data unchanged.
            if (write) {
                result = null;
            }
        }
        // The store is closed whether or not the access succeeded.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (final Exception e) {
        }

        return result;
    }

    public static void releaseLock() {
        final int[] lockCounts = GameUtil.lockCounts;
        final int self = (Thread.currentThread() == GameUtil.game.gameThread) ? 1
                : 0;
        // Undoes one acquire on this side; once the count reaches 0, the other side's wait in
        // acquireLock can end.
        --lockCounts[self];
    }

    public static short computeDelta(final byte mode,
            final short a, final short b) {
        int delta = 0;
        if (mode != 0) {
            // Mode 1 halves the difference by arithmetic shift, rounding down, so a=5 and b=10
            // give -5 >> 1 = -3. Mode 0 gives 0, and any other mode gives the full difference.
            delta = (short) (a - b);
            if (mode == 1) {
                delta >>= 1;
            }
        }
        return (short) delta;
    }

    /** Walks the parent table from a until b is reached or the chain ends (-1). */
    public static boolean isLinked(final byte a, final byte b) {
        byte node = a;
        final byte[] parents = GameUtil.parents;
        while (node != b) {
            // -1 is checked before indexing, so a chain reaching a stored 255 returns false. If a
            // equals b, the method returns true at once.
            if (node == -1) {
                return false;
            }
            node = parents[node];
        }
        return true;
    }

    public static short[] packPair(final short x, final short y) {
        final short[] result = {
                x, -1
        };
        result[1] = y;
        return result;
    }

    public static ByteString fromString(final String s) {
        // getBytes uses the platform's default encoding.
        final byte[] bytes = s.getBytes();
        final ByteString ret = new ByteString();
        ret.setBytes(bytes, 0, bytes.length);
        return ret;
    }

    public static Layer getTextLayer() {
        if ((Layer) GameUtil.screen.slots[6] == null) {
            final Layer scr = GameUtil.screen;
            final byte type = 59;
            final Layer l = new Layer(type);
            scr.slots[6] = l;
        }
        return (Layer) GameUtil.screen.slots[6];
    }

}
