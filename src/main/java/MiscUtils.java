/*
 * Static helpers for byte-string copying, releasing the lock taken by EngineUtils.lockThread,
 * random numbers, reading packed table rows, record store persistence, recursive node activation
 * and per-entry int storage. Most of the state they touch lives in Globals: lock counts, the link
 * table and the random seed in gameRoot.ints[0].
 */
import javax.microedition.rms.RecordStore;

public final class MiscUtils
{
    /**
     * Copies at most maxLen bytes and stops after copying a zero byte; if src has no zero within
     * maxLen, dst gets no terminator.
     */
    public static void copyCString(byte[] dst, byte[] src, int dstOff, int srcOff, int maxLen) {
        for (int i = 0; i < maxLen; i++) {
            dst[dstOff + i] = src[srcOff + i];
            if (src[srcOff + i] == 0) break;
        }
    }

    /**
     * Releases one level taken by lockThread on the same thread; once the count reaches zero, the
     * other thread's wait can end.
     */
    public static void unlockThread() {
        int idx = (Thread.currentThread() == Globals.mainMidlet.mainThread) ? 1 : 0;
        Globals.lockCounts[idx]--;
    }

    /**
     * Mode 0 gives 0, mode 1 gives half of from - to, and any other mode the full difference: from
     * 10, to 3, mode 1 gives 3.
     */
    public static short scaleDelta(byte mode, short from, short to) {
        short result = 0;
        if (mode != 0) {
            result = (short)(from - to);
            if (mode == 1)
                result >>= 1;
        }
        return result;
    }

    /**
     * Follows table links from from and returns false if the link -1 is reached before target.
     */
    public static boolean inChain(byte from, byte target) {
        byte[] table = Globals.lookupTable;
        byte current = from;
        while (current != target) {
            if (current == -1) return false;
            current = table[current];
        }
        return true;
    }

    public static short randomShort(short min, short max) {
        if (max == min) return min;
        // Linear congruential step on the seed in gameRoot.ints[0]; bits 16-30 are reduced modulo
        // the span, so min 1 and max 6 yield 1 to 6.
        int seed = Globals.gameRoot.ints[0] * 214013 + 2531011;
        Globals.gameRoot.ints[0] = seed;
        return (short)(min + ((seed >> 16) & 32767) % (max - min + 1));
    }

    /**
     * Mirrors EngineUtils.writePixelRow, with the row first passed through clampIndex; 4-byte
     * entries join a high and a low short, and 1-byte entries are sign-extended.
     */
    public static void readPixelRow(int row, int[] dst, int dstOff, short[] rows) {
        short numRows   = rows[0];
        short elemSize  = rows[2];
        short numCols   = rows[1];
        int   dataStart = 7 + numRows;
        row = EngineUtils.clampIndex(row, rows);
        int offset = row * elemSize * numCols;
        if (elemSize > 1)
            offset = (offset >> 1) + dataStart;
        for (int col = 0; col < numCols; col++) {
            int value;
            if (elemSize == 4) {
                value = rows[offset++] << 16 | rows[offset] & 65535;
            } else if (elemSize == 2) {
                value = rows[offset];
            } else {
                value = (byte)(rows[dataStart + (offset >> 1)] >> ((~offset & 1) << 3));
            }
            offset++;
            dst[col + dstOff] = value;
        }
    }

    /**
     * When write is true, the store is deleted and recreated holding only data, and null is
     * returned if that fails. When write is false, the most recently added record is read; on
     * failure the passed-in data is returned unchanged. The store is closed on every path.
     */
    public static byte[] readWriteRecord(ByteString storeName, byte[] data, int length, boolean write) {
        int nameLen = Globals.cstrLength(storeName.data);
        String name = Globals.bytesToString(storeName, 0, nameLen);
        RecordStore store = null;
        if (write) {
            try { RecordStore.deleteRecordStore(name); } catch (Exception e) { /* ignore */ }
        }
        try {
            store = RecordStore.openRecordStore(name, write);
            if (write) {
                // A length of -1 writes the whole array.
                if (length == -1) length = data.length;
                store.addRecord(data, 0, length);
            } else {
                // The next record ID minus one is the most recently added record.
                data = store.getRecord(store.getNextRecordID() - 1);
            }
        } catch (Exception e) {
            if (write) data = null;
        }
        try { if (store != null) store.closeRecordStore(); } catch (Exception e) { /* ignore */ }
        return data;
    }

    public static short[] copyShort4(short[] src) {
        short[] dst = new short[4];
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
        dst[3] = src[3];
        return dst;
    }

    /**
     * Walks a and b forward with getNext until they meet. Negative mode advances only a, counting
     * up to zero; positive mode advances only b, counting down; zero advances both. Each a passed
     * is deactivated at once, and each b passed is reactivated after the recursion returns.
     */
    public static void reorderNodes(Element a, Element b, int mode) {
        if (a == b) return;
        int remaining = mode;
        Element savedB = null;
        if (mode <= 0) {
            a.setActive(false);
            a = a.getNext();
            remaining = mode + 1;
            if (a == b) b.setActive(true);
        }
        if (mode >= 0) {
            savedB = b;
            b = b.getNext();
            remaining--;
        }
        reorderNodes(a, b, remaining);
        if (savedB != null) savedB.setActive(true);
    }

    /**
     * Only builds a name: 0, 1 and 2 append one of three fixed file names, and any other value
     * appends nothing.
     */
    public static ByteString loadDataFile(byte which) {
        ByteString name = new ByteString(new ByteString());
        switch (which) {
            case 0: name.appendBytes(Globals.fromString("app.bin").data); break;
            case 1: name.appendBytes(Globals.fromString("n.bin").data);   break;
            case 2: name.appendBytes(Globals.fromString("t.bin").data);   break;
        }
        return name;
    }

    /**
     * Entries take three ints each in slots[0], with X at offset 0 and Y at offset 1.
     */
    public static void setEntryX(Element element, int index, int value) {
        int[] arr = (int[]) element.slots[0];
        arr[index * 3 + 0] = value;
    }

    public static void setEntryY(Element element, int index, int value) {
        int[] arr = (int[]) element.slots[0];
        arr[index * 3 + 1] = value;
    }

}
