/**
 * Static engine helpers: keyframe search and packed row storage in short-array tables, character
 * classing, a two-thread spin lock, layer lookup under gameRoot, and small array and string
 * conversions. The tables hold the row count at index 0, then columns, entry size and shift at
 * 1-3, a wrap flag at 5 and a cached row at 6, followed by one key per row and then the packed
 * values.
 */
public final class EngineUtils
{


    public static short[] makeShort4(short a, short b, short c, short d) {
        short[] arr = new short[4];
        arr[0] = a; arr[1] = b; arr[2] = c; arr[3] = d;
        return arr;
    }

    public static short[] copyShort2(short[] src) {
        short[] dst = new short[2];
        dst[0] = src[0];
        dst[1] = src[1];
        return dst;
    }

    public static Element getRootLayer() {
        return (Element) Globals.gameRoot.slots[1];
    }

    public static short[] makeShort2(short a, short b) {
        short[] arr = new short[2];
        arr[0] = a; arr[1] = b;
        return arr;
    }

    /**
     * Returns the last row whose key is at most target, checking the cached row and its successor
     * before a binary search: keys 0, 10, 20 with target 15 return 1. A target before the first
     * key returns -1, or retries with data[5] when that is nonzero and differs from target.
     */
    public static int findKeyframe(int target, short[] data) {
        // Check cached index first, then the one after it
        if (data[6] != -1) {
            short cachedIdx = data[6];
            short nextIdx = (cachedIdx < data[0] - 1) ? (short)(cachedIdx + 1) : 0;
            if (data[7 + cachedIdx] <= target && (nextIdx == 0 || data[7 + nextIdx] > target))
                return cachedIdx;
            short afterNextIdx = (nextIdx < data[0] - 1) ? (short)(nextIdx + 1) : 0;
            if (data[7 + nextIdx] <= target && (afterNextIdx == 0 || data[7 + afterNextIdx] > target)) {
                data[6] = nextIdx;
                return nextIdx;
            }
        }
        // Binary search
        int idx = data[0] >> 1;
        int lo = 0;
        int hi = data[0] - 1;
        while (hi != lo) {
            short key = data[7 + idx];
            if (key < target) {
                int range = hi - idx >> 1;
                if (range <= 0) range = 1;
                lo = idx;
                idx += range;
            } else if (key <= target) {
                data[6] = (short) idx;
                return idx;
            } else {
                hi = idx - 1;
                idx = hi - (hi - lo >> 1);
            }
        }
        if (lo == 0 && data[7] > target) {
            data[6] = -1;
            return (data[5] == 0 || data[5] == target) ? -1 : findKeyframe(data[5], data);
        }
        data[6] = (short) lo;
        return lo;
    }

    /**
     * Values are right-shifted by -rows[3]; byte offsets become short offsets for 2- and 4-byte
     * entries, so row 2 of three 4-byte columns starts 12 shorts after the keys.
     */
    public static void writePixelRow(int row, short key, int[] values, short[] rows) {
        rows[7 + row] = key;
        for (int col = 0; col < rows[1]; col++)
            values[col] >>= -rows[3];
        int dataStart = 7 + rows[0];
        short elemSize = rows[2];
        int offset = row * (elemSize * rows[1]);
        if (elemSize > 1)
            offset = (offset >> 1) + dataStart;
        for (int col = 0; col < rows[1]; col++) {
            int value = values[col];
            if (elemSize == 4) {
                rows[offset++] = (short)(value >> 16);
                rows[offset]   = (short) value;
            } else if (elemSize == 2) {
                rows[offset] = (short) value;
            } else {
                int idx = dataStart + (offset >> 1);
                // An even byte offset fills the high byte and an odd one the low byte, keeping the
                // other half of the short.
                rows[idx] = (short)(rows[idx] & 255 << ((offset & 1) << 3) | (value & 255) << ((~offset & 1) << 3));
            }
            offset++;
        }
    }

    /**
     * 0, space, tab and a few control bytes give 14, CR and LF give 30, 31 gives 32, digits give
     * 1156, ASCII letters and bytes from 192 up give 644, and anything else gives 2180.
     */
    public static int charCategory(byte ch) {
        int val = ch & 255;
        if (ch == 0)
            return 14;
        if (ch == 32 || ch == 29 || ch == (byte)173 || ch == 9)
            return 14;
        if (ch == 13 || ch == 10 || ch == 13)
            return 30;
        if (ch == 31)
            return 32;
        if (ch == 13)
            return 30;
        if (val <= 47)
            return 2180;
        if (val <= 57)
            return 1156;
        if (val <= 64)
            return 2180;
        if (val <= 90)
            return 644;
        if (val <= 96)
            return 2180;
        if (val <= 122)
            return 644;
        if (val <= 191)
            return 2180;
        return val <= 255 ? 644 : 2180;
    }

    /**
     * Allocates three ints per entry, matching MiscUtils.setEntryX and setEntryY, and never less
     * than the current length of slots[0].
     */
    public static void ensureCapacity(Element element, int count) {
        int currentLen = ((int[]) element.slots[0] == null) ? 0 : ((int[]) element.slots[0]).length;
        int needed = count * 3;
        if (currentLen > needed) needed = currentLen;
        element.allocInts(needed);
        element.ints[1] = needed;
    }

    /**
     * Re-entrant spin lock shaped like Peterson's algorithm, with the main thread on count 1 and
     * other threads on 0. A first entry yields the turn and polls every 10 ms until the other side
     * holds no count or hands the turn back, while nested entries only add to the count; pair each
     * call with MiscUtils.unlockThread.
     */
    public static void lockThread() {
        Thread cur = Thread.currentThread();
        int curIdx = (cur == Globals.mainMidlet.mainThread) ? 1 : 0;
        if (Globals.lockCounts[curIdx] <= 0) {
            int otherIdx = (cur == Globals.mainMidlet.mainThread) ? 0 : 1;
            Globals.lockCounts[curIdx] = 1;
            Globals.lockOwner = otherIdx;
            while (Globals.lockCounts[otherIdx] > 0 && Globals.lockOwner != curIdx) {
                try { Thread.sleep(10L); } catch (InterruptedException e) { /* ignore */ }
            }
        } else {
            Globals.lockCounts[curIdx]++;
        }
    }

    /**
     * If the top element in slots[5] links another through slots[4], message 1 goes to that
     * element; otherwise the top is cleared from slots[5] and its owner reset.
     */
    public static void removeFromLayer(int param) {
        Element parent = getRootLayer();
        Element top = (Element) parent.slots[5];
        Element below = (Element) top.slots[4];
        if (below != null) {
            Globals.dispatchMessage((byte) 1, below, param);
        } else {
            getRootLayer().relink(parent);
            parent.slots[5] = null;
            top.setOwner(null);
        }
    }

    /**
     * Created on first use, then reused from gameRoot.slots[5].
     */
    public static Element getMenuLayer() {
        if ((Element) Globals.gameRoot.slots[5] == null) {
            Element menu = new Element(57);
            Globals.gameRoot.slots[5] = menu;
        }
        return (Element) Globals.gameRoot.slots[5];
    }

    /**
     * A missing property or missing root object yields the text NULL.
     */
    public static ByteString readAppProperty(ByteString lf) {
        int nameLen = Globals.cstrLength(lf.data);
        String name = Globals.bytesToString(lf, 0, nameLen);
        String value = "NULL";
        try {
            value = ((Bejeweled) Globals.gameRoot.slots[0]).getAppProperty(name);
        } catch (NullPointerException e) {
            // leave as "NULL"
        }
        if (value == null) value = "NULL";
        return Globals.fromString(value);
    }

    /**
     * Out-of-range indexes wrap when data[5] is nonzero and clamp otherwise: with size 4, index 5
     * gives 0 or 3.
     */
    public static int clampIndex(int index, short[] data) {
        short size = data[0];
        if (index < 0) {
            index = (data[5] != 0) ? size - 1 : 0;
        } else if (index >= size) {
            index = (data[5] != 0) ? 0 : size - 1;
        }
        return index;
    }

    /**
     * Big-endian, two bytes per char; returns the offset after the last byte, so buf needs twice
     * the string length from offset.
     */
    public static int writeUtf16(String str, byte[] buf, int offset) {
        int len = str.length();
        for (int i = 0; i < len; i++) {
            char ch = str.charAt(i);
            buf[offset++] = (byte)(ch >>> 8);
            buf[offset++] = (byte)(ch & 255);
        }
        return offset;
    }

}
