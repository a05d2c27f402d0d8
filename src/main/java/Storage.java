import javax.microedition.rms.RecordStore;

/**
 * Record store and node helpers.
 */
public final class Storage
{
    public static short[] makeQuad(
        final short v0, final short v1, final short v2, final short v3)
    {
        return new short[] { v0, v1, v2, v3 };
    }

    public static NullString newSingleByteString(final byte c)
    {
        final byte[] buf = new byte[2];

        buf[0] = c;
        buf[1] = 0;
        return new NullString(buf);
    }

    /**
     * @return Node in slot 1 of the root node.
     */
    public static Node getLayer1()
    {
        return ((Node) AppState.rootLayer.objectSlots[1]);
    }

    /**
     * Splits a packed key.
     *
     * @param key       Packed key.
     * @return Column and row.
     */
    public static short[] unpackKey(final int key)
    {
        // Both fields are read as 14 bits, matching packKey's layout.
        return Utils.makePair(
            (short) (((key) >> 18) & ((1 << 14) - 1)),
            (short) (((key) >> 4 ) & ((1 << 14) - 1)));
    }

    /**
     * Find the row for a key in a "quick map" container. The found index is
     * cached in ar[6].
     *
     * @param key Key to find.
     * @param ar Container; keys start at index 7.
     * @return Index of the row or -1 if none.
     */
    public static int findKeyIndex(final int key, final short[] ar)
    {
        // ar[6] caches the last match; the cached row and the one after it are checked before
        // searching.
        if (-1 != ar[6]) {
            final short cached = ar[6];
            final short next = (cached < ar[0] - 1 ? (short) (cached + 1) : 0);
            final short afterNext = (next < ar[0] - 1 ? (short) (next + 1) : 0);

            // The cached row holds key when its key is at or below key and the next key is above
            // it, or it is the last row.
            if (ar[7 + cached] <= key && (0 == next || ar[7 + next] > key)) {
                return cached;
            }
            else if (ar[7 + next] <= key && (0 == afterNext || ar[7 + afterNext] > key)) {
                ar[6] = next;
                return next;
            }
        }

        int i = ar[0] >> 1;
        int idMin = 0;
        int idMax = ar[0] - 1;

        /*
         * Basic binary search.
         */
        while (idMax != idMin) {
            final short x = ar[7 + i];

            if (x < key) {
                idMin = i;
                // Rows hold ascending keys, and the search gives the last row whose key is at or
                // below key.
                i += Math.max(1, (idMax - i) >> 1);
            }
            else if (x > key) {
                idMax = i - 1;
                i = idMax - ((idMax - idMin) >> 1);
            }
            else {
                ar[6] = (short) i;
                return i;
            }
        }

        i = -1;

        if (0 == idMin && ar[7] > key) {
            ar[6] = (short) i;
            // Below the first key, the lookup falls back to ar[5] as a default key; if none
            // matches, -1.
            return (0 != ar[5] && ar[5] != key) ? findKeyIndex(ar[5], ar) : i;
        }
        ar[6] = (short) idMin;
        return idMin;
    }

    /**
     * Reads three unsigned bytes from the node into ar.
     */
    public static void readHeader(final Node node, final short[] ar)
    {
        // Each byte is masked, so values run from 0 to 255.
        ar[0] = ((short) (node.readByte() & 0xFF));
        ar[1] = ((short) (node.readByte() & 0xFF));
        ar[2] = ((short) (node.readByte() & 0xFF));
    }

    /**
     * Classify character.
     *
     * @param c Instance of char to classify.
     * @return Bitfield with characteristics of this character.
     */
    public static int classifyChar(byte c)
    {
        final int unsigned = c & 255;

        int result;

        if (c == 0) {
            result = 14;
        }
        else if (c == 32 || c == 29 || c == -83 || c == 9) {
            result = 14;
        }
        else if (c == 13 || c == 10) {
            result = 30;
        }
        else if (c == 31) {
            result = 32;
        }
        else if (c == 13) {
            result = 30;
        }
        else if (unsigned <= 47) {
            result = 2180;
        }
        else if (unsigned <= 57) {
            result = 1156;
        }
        else if (unsigned <= 64) {
            result = 2180;
        }
        else if (unsigned <= 90) {
            result = 644;
        }
        else if (unsigned <= 96) {
            result = 2180;
        }
        else if (unsigned <= 122) {
            result = 644;
        }
        else if (unsigned <= 191) {
            result = 2180;
        }
        else if (unsigned <= 255) {
            result = 644;
        }
        else {
            result = 2180;
        }

        return result;
    }

    /**
     * Reconfigure layer.
     *
     * @param node Layer to configure.
     * @param sz New tile grid capacity.
     */
    public static void ensureCapacity(final Node node, int sz)
    {
        int newSz = null == ((int[]) node.objectSlots[0]) ? 0 : ((int[]) node.objectSlots[0]).length;

        // Capacity only grows, three ints per tile; a smaller request keeps the current size.
        newSz = (newSz > sz * 3 ? newSz : sz * 3);
        node.allocate(newSz);
        node.intSlots[1] = newSz;
    }

    /**
     * Read/write named storage object from/to RMS.
     * @param name Resource name.
     * @param data Data to write; ignored on read.
     * @param len Length to write, -1 for the whole array.
     * @param write True to replace the store with data.
     * @return Record read, or data after a write (null if the write failed).
     */
    public static byte[] accessRecordStore(final NullString name, byte[] data, int len, final boolean write)
    {
        final String sName =
            AppState.bytesToString(name, 0, Utils.nullTermLength(name.bytes));
        RecordStore rs = null;

        if (write) {
            try {
                // A write replaces the whole store; a missing store makes the delete fail, which
                // is ignored.
                RecordStore.deleteRecordStore(sName);
            }
            catch (Exception ex) {}
        }

        try {
            rs = RecordStore.openRecordStore(sName, write);

            if (write) {
                len = (-1 != len ? len : data.length);
                rs.addRecord(data, 0, len);
            }
            else {
                // Only the newest record is read.
                data = rs.getRecord(rs.getNextRecordID() - 1);
            }
        }
        catch (Exception ex) {
            // A failed read returns data unchanged; a failed write returns null.
            data = (write ? null : data);
        }

        try {
            if (null != rs) {
                rs.closeRecordStore();
            }
        }
        catch (Exception ex) {}

        return data;
    }

    /**
     * @return Node in slot 7 of the root node, created on first use.
     */
    public static Node getLayer7()
    {
        if (null == ((Node) AppState.rootLayer.objectSlots[7])) {
            AppState.rootLayer.objectSlots[7] = new Node(39);
        }

        return ((Node) AppState.rootLayer.objectSlots[7]);
    }

    /**
     * @return Node in slot 3 of the root node, created on first use.
     */
    public static Node getLayer3()
    {
        final Node rootNode = AppState.rootLayer;

        if (null == ((Node) rootNode.objectSlots[3])) {
            rootNode.objectSlots[3] = new Node(63);
        }

        return ((Node) rootNode.objectSlots[3]);
    }

    /**
     * Wrapper method for the MIDP platform.
     *
     * @param appPropertyType Name of a Java MIDlet property.
     * @return App attribute inquired or "NULL" if missing.
     */
    public static NullString getAppProperty2(final NullString appPropertyType)
    {
        final String name = AppState.bytesToString(
            appPropertyType, 0, Utils.nullTermLength(appPropertyType.bytes));
        String result = "NULL";

        try {
            result =
                ((Bejeweled) AppState.rootLayer.objectSlots[0]).getAppProperty(name);
        }
        catch (final NullPointerException ex) {}

        // getAppProperty returns null for missing attributes, which maps to the same "NULL" as a
        // missing root.
        result = (null != result ? result : "NULL");
        return AppState.toByteString(result);
    }

    /**
     * Sets the second value of a tile entry.
     *
     * @param node      Node holding tile entries.
     * @param index     Entry index.
     * @param newFlags  Value to set.
     */
    public static void setTileFlag(final Node node, int index, int newFlags)
    {
        ((int[]) node.objectSlots[0]) [index * 3 + 1] = newFlags;
    }

}
