/**
 * Static helper functions.
 */
public final class Utils
{

    /**
     * Helper function to determine if two rectangles overlap.
     */
    public static boolean rectOverlaps(
        final short ax, final short ay, final short aw, final short ah,
        final short bx, final short by, final short bw, final short bh)
    {
        // Sums are taken in int so a right or bottom edge past the short range cannot wrap
        // negative.
        final int aRight = ax + aw;
        final int aBottom = ay + ah;
        final int bRight = bx + bw;
        final int bBottom = by + bh;

        // Edges are exclusive, so rectangles that only touch do not overlap; a zero width or
        // height never overlaps anything.
        return bRight > ax && bBottom > ay && aRight > bx && aBottom > by;
    }

    /**
     * Helper function to determine if a point lies within a rectangle.
     */
    public static boolean rectContainsPoint(
        final short x, final short y, final short w, final short h,
        final short pointX, final short pointY)
    {
        // Bounds are inclusive, so a rectangle at x 10 with width 4 contains columns 10 to 13.
        return x <= pointX && pointX <= x + w - 1
            && y <= pointY && pointY <= y + h - 1;
    }

    /**
     * Current timeout value.
     */
    public static int getTimeoutMs()
    {
        // Reading inside the lock makes a value written under the same lock by another thread
        // visible here.
        synchronized (AppState.lock) {
            AppState.timeoutMs = AppState.timeoutMs;
        }
        return AppState.timeoutMs;
    }

    public static short[] copyPair(short[] ar)
    {
        short[] r = new short[2];

        r[0] = ar[0];
        r[1] = ar[1];
        return r;
    }

    /**
     * Difference between two values: zero when gran is 0, halved when gran
     * is 1.
     */
    public static short computeDelta(byte gran, short targetVal, short currentVal)
    {
        short delta = 0;

        if (gran != 0) {
            // The difference is cut to short, so targets more than 32767 apart wrap.
            delta = (short) (targetVal - currentVal);
            if (gran == 1) {
                // Arithmetic shift rounds toward negative infinity: a delta of -3 becomes -2, 3
                // becomes 1.
                delta >>= 1;
            }
        }
        return delta;
    }

    public static short[] makePair(short value1, short value2)
    {
        short[] r = new short[2];

        r[0] = value1;
        r[1] = value2;
        return r;
    }

    public static int nullTermLength(byte[] bytes)
    {
        int i = 0;

        // The array must hold a zero byte; without one the scan runs past the end and throws.
        while (0 != bytes[i]) {
            ++i;
        }

        return i;
    }

    /**
     * Pack values into quick map structure.
     *
     * @param row          Row to write values to.
     * @param key          Key stored for the row.
     * @param values       Values buffer; each value is shifted right by
     *                     -ar[3] in place before it is stored.
     * @param ar           Container: row count, values per row, value width
     *                     in bytes (1, 2 or 4), keys from index 7.
     */
    public static void packRow(
        final int row, final short key,
        final int[] values, final short[] ar)
    {
        // Keys live at ar[7..7+ar[0]-1] and row data starts right after them, so row must be
        // below ar[0].
        ar[7 + row] = key;
        for (int i = 0; i < ar[1]; ++i) {
            // The shift count is negated, so ar[3] holds a non-positive value; Java uses only its
            // low five bits.
            values[i] >>= -ar[3];
        }

        final int dataStart = 7 + ar[0];
        final int byteWidth = ar[2];

        // For widths 2 and 4, pos counts bytes and is halved to shorts; for width 1 it stays a
        // byte index relative to the data start.
        int pos = (row * (byteWidth * ar[1]));

        if (byteWidth > 1) {
            pos = (pos >> 1) + dataStart;
        }

        for (int i = 0; i < ar[1]; ++i) {
            final int v = values[i];

            if (byteWidth == 4) {
                ar[pos++] = (short) (v >> 16);
                ar[pos]   = (short) (v);
            }
            else if (byteWidth == 2) {
                ar[pos]   = (short) (v);
            }
            else {
                // Two byte values share one short: even positions use the high byte.
                final int cell = dataStart + (pos >> 1);

                // The byte is cut to 8 bits and written into its half; the other half is kept by
                // the mask.
                ar[cell] = (short) (ar[cell] & 0xFF << ((pos & 1) << 3) | (v & 0xFF) << ((~pos & 1) << 3));
            }
            ++pos;
        }
    }

    /**
     * Unpack values from quick map structure.
     *
     * @param row          Row to unpack, brought into range first.
     * @param values       Values buffer
     * @param valuesOffset Offset in values to write the first value to.
     * @param ar           Container: row count, values per row, value width
     *                     in bytes (1, 2 or 4), keys from index 7.
     */
    public static void unpackRow(
        final int row, final int[] values, final int valuesOffset,
        final short[] ar)
    {
        final short rowCount = ar[0];
        final short byteWidth = ar[2];
        final short valueCount = ar[1];
        int dataStart = 7 + rowCount;
        // The row is clamped or wrapped by wrapIndex before use, so an out-of-range row never
        // reads outside the table.
        int pos = AppState.wrapIndex(row, ar) * byteWidth * valueCount;

        if (byteWidth > 1) {
            pos = (pos >> 1) + dataStart;
        }

        for (int i = 0; i < valueCount; ++i) {
            int v;

            if (byteWidth == 4) {
                final int high = ar[pos++];
                final int low = ar[pos];

                // The low half is masked to avoid sign extension; the high half carries the sign.
                v = (high << 16) | (low & 0xFFFF);
            }
            else if (byteWidth == 2) {
                v = ar[pos];
            }
            else {
                // The cast to byte makes one-byte values come back signed, from -128 to 127.
                v = (byte) (ar[dataStart + (pos >> 1)] >> ((~pos & 1) << 3));
            }
            ++pos;

            values[i + valuesOffset] = v;
        }
    }

    /**
     * Low-level insert to node list.
     * @param d Byte stored in the parent's byte slot 5.
     * @param node Node to link.
     * @param depth -2 pushes the node onto the parent's slot 5.
     */
    public static void insertNode(final byte d, Node node, final int depth)
    {
        final Node parent = Storage.getLayer1();

        if (depth == -2) {
            // The previous top is chained below the new node so removeTopNode can restore it
            // later.
            node.objectSlots[4] = ((Node) parent.objectSlots[5]);

            parent.objectSlots[5] = (node);
        }

        parent.byteSlots[5] = (d);

        Storage.getLayer1().refresh(parent);

        Node secondary = AppState.getSecondaryLayer();

        secondary.counter = 0;
        secondary.setMode((byte) 0);

        // Linking uses slot 5 after the push, so with depth -2 the node links to itself as the new
        // top.
        node.link((Node) parent.objectSlots[5], -112, depth);
    }

    /**
     * Crc32 computation.
     */
    public static long crc32(byte[] buf, int off, int len)
    {
        // The table is rebuilt on every call; reusing it would need it held outside the method.
        long[] crc32Table = new long[256];

        for (int i = 0; i < 256; ++i) {
            long r = i;

            for (int j = 0; j < 8; ++j) {
                if (0 != (1 & r)) {
                    r = 0xEDB88320L ^ (r >> 1);
                }
                else {
                    r >>= 1;
                }
            }
            crc32Table[i] = r;
        }

        long value = 0xFFFFFFFFL;

        for (int i = off; i < len + off; ++i) {
            // The byte is masked after the xor, so signed input bytes index 0 to 255.
            value = (crc32Table[(int) (value ^ buf[i]) & 0xFF] ^ (value >> 8));
        }
        // Result is the standard reflected CRC-32, kept in the low 32 bits of a long.
        return (value ^ 0xFFFFFFFFL);
    }

    /**
     * Helper method to copy array.
     */
    public static short[] copyQuad(short[] src)
    {
        short[] result = new short[4];

        for (int i = 0; i < result.length; ++i) {
            result[i] = src[i];
        }
        return result;
    }

    /**
     * @return Node in slot 6 of the root node, created on first use.
     */
    public static Node getCachedLayer()
    {
        if (null == ((Node) AppState.rootLayer.objectSlots[6])) {
            AppState.rootLayer.objectSlots[6] = new Node(59);
        }

        return ((Node) AppState.rootLayer.objectSlots[6]);
    }

    public static void toUpperCase(NullString string)
    {
        for (int i = 0, n = Utils.nullTermLength(string.bytes); i < n; ++i) {
            final byte ch = string.bytes[i];

            if (ch >= 97 && ch <= 122) {
                // Only ASCII a to z change; other bytes, including those above 127, stay as they
                // are.
                string.bytes[i] = (byte) (ch + 65 - 97);
            }
        }
    }

    /**
     * @param node Node holding tile entries.
     * @param index Entry index.
     * @return First value of the entry.
     */
    public static int getTileId(Node node, final int index)
    {
        // Entries are three ints wide; the tile id is the first of them.
        return ((int[]) node.objectSlots[0]) [0 + index * 3];
    }

}
