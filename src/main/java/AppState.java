/**
 * Shared application state and helpers.
 */
public final class AppState
{
    public static boolean gSoftKeyTrigger = true;
    public static Object moveThreadWakeUpArg = new Object();
    public static int[] gRandomSeed = new int[8];

    public static boolean sRunning = true;

    public static int timeoutMs = 2 * 1000;

    /** Lock guarding timeoutMs. */
    public static Object lock = new Object();

    public static Bejeweled gm;
    public static Bejeweled game;
    public static Widget pMoreGamesInstance;

    public static Node gameLayer;
    public static Node menuLayer;
    public static Node rootLayer;

    public static byte[] nstable = new byte[]{
//0      1            2            3            4            5
        0x41,       -1,          -1,          -1,          -1,          -1,
//6      7            8            9            10           11
        -1,         -1,          -1,          -1,          16,          -1,
//12     13           14           15           16           17
        -1,         -1,          -1,          16,          24,          29,
//18     19           20           21           22           23
        24,         -1,          0x45,        18,          16,          -1,
//24     25           26           27           28           29
        19,         0x41,        -1,          21,          -1,          19,
//30     31           32           33           34           35
        -1,         25,          19,          1,           22,          25,
//36     37           38           39           40           41
        -1,         -1,          -1,          -1,          -1,          -1,
//42     43           44           45           46           47
        55,         0x41,        -1,          -1,          -1,          -1,
//48     49           50           51           52           53
        0x41,       25,          -1,          8,           -1,          -1,
//54     55           56           57           58           59
        18,         -1,          10,          16,          -1,          -1,
//60     61           62           63           64           65
        -1,         16,          -1,          -1,          55,          15,
//66     67           68           69           70           71
        51,         0x41,        -1,          -1,          -1,          -1,
//72     73           74           75           76           77
        0x41,       -1,          -1,          -1,          -1,          -1,
//78     79
        -1,         0x41};

    /**
     * @return Node in slot 5 of the root node, created on first use.
     */
    public static Node getSecondaryLayer()
    {
        final Node rootNode = AppState.rootLayer;

        if (null == ((Node) rootNode.objectSlots[5])) {
            rootNode.objectSlots[5] = new Node(9);
        }

        return ((Node) rootNode.objectSlots[5]);
    }

    /**
     * Correct index if out of range.
     *
     * @param index         Initial index.
     * @param arr           Boundary data.
     */
    public static int wrapIndex(int index, final short[] arr)
    {
        final short rowCount = arr[0];

        if (index < 0) {
            // With arr[5] set the index wraps: -1 goes to the last row, rowCount goes to row 0;
            // otherwise it is clamped.
            index = (arr[5] != 0 ? rowCount - 1 : 0);
        }
        else if (index >= rowCount) {
            index = (arr[5] != 0 ? 0 : rowCount - 1);
        }
        return index;
    }

    /**
     * NullString to java.lang.String.
     */
    public static String bytesToString(final NullString string, int off, int len)
    {
        // Each byte maps to the char of the same unsigned value, so no platform charset is
        // involved.
        final char[] chars = new char[len];

        for (int i = 0; i < chars.length; ++i) {
            chars[i] = (char) (string.bytes[off++] & 0xff);
        }

        return new String(chars);
    }

    /**
     * Format a decimal (base-10) value into the supplied byte array.
     *
     * @param v Value to convert
     *
     * @return Index at which the first character was inserted.
     */
    public static int formatInt(final byte[] buf, int v)
    {
        boolean negative = false;

        if (v < 0) {
            negative = true;
            // Negating Integer.MIN_VALUE leaves it negative, so its digits would come out wrong.
            v = -v;
        }

        // The buffer must be at least 16 bytes; digits fill backward from index 14 ahead of the
        // terminator at 15.
        int pos = 16 - 1;

        buf[pos  ] = 0;

        do {
            --pos;
            // For -42 the digits go to 14 and 13, the sign to 12, and 12 is returned.
            buf[pos] = (byte) (48 + (v % 10));
            v /= 10;
        }
        while (0 != v);

        if (negative) {
            --pos;
            buf[pos] = 45;
        }

        return pos;
    }

    public static void copyBytes(
        final byte[] dst, final byte[] src,
        final int dstPos, final int srcPos, final int count)
    {
        for (int i = 0; i < count; ++i) {
            dst[dstPos + i] = src[srcPos + i];

            // Copying stops after the first zero, which is still copied, so count is only an upper
            // bound.
            if (0 == src[srcPos + i]) {
                break;
            }
        }
    }

    public static int writeUtf16(final String s, byte buf[], int idx)
    {
        for (int i = 0, n = s.length(); i < n; ++i) {
            final char code = s.charAt(i);

            // Each char becomes two bytes, high byte first; the caller must leave room for 2 bytes
            // per char.
            buf[idx++] = (byte) (code >>> 8);
            buf[idx++] = (byte) (code & 255);
        }

        return idx;
    }

    /**
     * Follows the state table from state until target or -1 is reached.
     */
    public static boolean reachesState(byte state, final byte target)
    {
        // A table entry of -1 ends the walk; a cycle that misses target would never end.
        for (; state != target; state = nstable[state]) {
            if (state == -1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Helps to assemble key.
     *
     * @param col       Grid column.
     * @param row       Grid row.
     * @param typeIndex Type index.
     * @return Packed key.
     */
    public static int packKey(final short col, final short row, final byte typeIndex)
    {
        // Fields are not masked: typeIndex needs 4 bits and row 14, or they spill into the next
        // field.
        final int key = (typeIndex << 0) | (row << 4) | (col << 18);

        return key;
    }

    public static NullString toByteString(final String s)
    {
        final byte[] bytes = s.getBytes();
        final NullString result = new NullString();

        result.setBytes(bytes, 0, bytes.length);
        return result;
    }

    /**
     * Pseudo-random value in [min, max], seeded from the root node.
     */
    public static short randomRange(final short min, final short max)
    {
        if (max == min) {
            return min;
        }

        // A linear congruential step; bits 16 to 30 of the new seed give a value from 0 to 32767.
        final int seed = rootLayer.intSlots[0] * 214013 + 2531011;

        rootLayer.intSlots[0] = seed;
        // The modulo gives a small bias when the range does not divide 32768, and a reversed range
        // misbehaves.
        return (short) (min + ((seed >> 16) & 0x7FFF) % (max - min + 1));
    }

    /**
     * Removes the top node of slot 5, relinking the one beneath if any.
     */
    public static void removeTopNode(final int depth)
    {
        final Node parent = Storage.getLayer1();
        final Node top = (Node) parent.objectSlots[5];
        // The top node of slot 5 must exist, or this throws.
        final Node below = (Node) top.objectSlots[4];

        if (null != below) {
            // With a node below, it becomes the new top and nothing is cleared.
            Utils.insertNode((byte) 1, below, depth);
            return;
        }

        Storage.getLayer1().refresh(parent);

        final Node secondary = getSecondaryLayer();

        secondary.counter = 0;
        secondary.setMode((byte) 0);
        parent.objectSlots[5] = null;
        top.setOwner(null);
    }

    /**
     * Walks the chain between from and to, disabling and enabling nodes
     * depending on the sign of dir.
     */
    public static void updateChain(Node from, Node to, final int dir)
    {
        if (from == to) {
            return;
        }

        int nextDir = dir;
        Node last = null;

        // A non-positive dir moves from forward and disables it; a non-negative one moves to
        // forward and enables it after the recursion.
        if (dir <= 0) {
            from.setEnabled(false);
            from = from.next();
            nextDir = dir + 1;
            if (from == to) {
                to.setEnabled(true);
            }
        }
        if (dir >= 0) {
            last = to;
            to = to.next();
            --nextDir;
        }

        // Each call steps one or both ends, so from must reach to along next() or recursion never
        // ends.
        updateChain(from, to, nextDir);

        if (null != last) {
            last.setEnabled(true);
        }
    }

    /**
     * @return Resource file name for the given index, empty if unknown.
     */
    public static NullString loadResource(final byte idx)
    {
        final NullString name = new NullString(new NullString());

        switch (idx) {
        case 0:
            name.appendBytes(toByteString("app.bin").bytes);
            break;

        case 1:
            name.appendBytes(toByteString("n.bin").bytes);
            break;

        case 2:
            name.appendBytes(toByteString("t.bin").bytes);
            break;

        default:
            break;
        }

        return name;
    }

    public static void setTileId(final Node node, final int idx, final int value)
    {
        ((int[]) node.objectSlots[0]) [0 + idx * 3] = value;
    }
}
