/**
 * Static helpers for text in zero-terminated byte arrays, hit testing, keyed frame lookup in
 * packed short tables, a CRC-32 checksum, and lazy creation of shared nodes in root children
 * slots. findFrameIndex keeps its last hit in table[6], so a key in the cached frame or the one
 * after skips the binary search. releaseNode and Tools.moveNode both work on the list headed in
 * slot 5 of getRootNode's children.
 */
public final class Util
{
    public static int writeDecimal(byte[] buf, int value)
    {
        boolean negative = false;
        if (value < 0)
        {
            negative = true;
            value = -value;
        }

        // Digits go backwards from a zero at index 15, so buf needs 16 bytes; -42 fills 12 to 14
        // with '-', '4', '2' and returns 12.
        int pos = 15;
        buf[pos] = 0;
        do
        {
            pos--;
            buf[pos] = (byte)(48 + (value % 10));
            value /= 10;
        } 
        while (value != 0);

        if (negative)
        {
            pos--;
            buf[pos] = 45;
        }

        return pos;
    }

    public static boolean isPointInRect(short x, short y, short w, short h, short px, short py)
    {
        // Width and height are inclusive counts: x 10 with w 5 covers 10 to 14.
        if ((x <= px) && (px <= (x + w - 1)) && (y <= py) && (py <= (y + h - 1)))
        {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isZeroSize(short[] table)
    {
        if (table[2] > 0 && table[3] > 0)
        {
            return false;
        }
        return true;
    }

    public static ByteBuffer newByteBuffer(byte value)
    {
        byte[] bytes = new byte[2];
        bytes[0] = value;
        bytes[1] = 0;
        return new ByteBuffer(bytes);
    }

    public static boolean isReachable(byte from, byte to)
    {
        byte[] codes = Globals.codeTable;

        // Each codeTable entry gives the next index to visit; reaching to returns true, reaching
        // -1 returns false.
        while (from != to)
        {
            if (from == -1)
            {
                return false;
            }

            from = codes[from];
        }

        return true;
    }

    public static Node getRootNode()
    {
        return (Node)Globals.rootNode.children[1];
    }

    public static int strlen(byte[] bytes)
    {
        int len = 0;
        // The array must hold a zero byte, or the scan runs past its end.
        while (bytes[len] != 0)
        {
            len++;
        }
        return len;
    }

    public static int findFrameIndex(int key, short[] table)
    {
        // table[6] caches the last found index; try it and the one after it first
        if (table[6] != -1)
        {
            short current = table[6];
            // The last frame's successor is 0, which the checks treat as having no upper key.
            short next = (current < table[0] - 1) ? (short)(current + 1) : 0;
            
            if (table[7 + current] <= key && (next == 0 || table[7 + next] > key))
            {
                return current;
            }
            
            short next2 = (next < table[0] - 1) ? (short)(next + 1) : 0;
            
            if (table[7 + next] <= key && (next2 == 0 || table[7 + next2] > key))
            {
                table[6] = next;
                return next;
            }
        }
        
        // binary search over the sorted keys starting at table[7]
        int mid = table[0] >> 1;
        int high = table[0] - 1;
        int low = 0;

        // Going up, mid advances by at least one; going down, high drops below mid; the loop stops
        // when high meets low or on an exact match.
        while (high != low)
        {
            if (table[7 + mid] < key)
            {
                low = mid;
                int h = (high - mid) >> 1;
                if (h <= 0) h = 1;
                mid += h;
            }
            else if (table[7 + mid] > key)
            {
                high = mid - 1;
                int h = (high - low) >> 1;
                mid = high - h;
            }
            else
            {
                table[6] = (short)mid;
                return mid;
            }
        }

        // A key below the first key clears the cache and returns -1, unless a nonzero table[5]
        // differs from the key, which is then looked up instead.
        if (low == 0 && table[7] > key)
        {
            table[6] = -1;
            if (table[5] != 0 && table[5] != key)
            {
                return findFrameIndex(table[5], table);
            }
            return -1;
        }

        table[6] = (short)low;
        return low;
    }

    public static void readHeader(Node node, short[] table)
    {
        // Each of the three bytes lands in table[0] to table[2] as 0 to 255.
        table[0] = (short)(node.readUnsignedByte() & 0xFF);
        table[1] = (short)(node.readUnsignedByte() & 0xFF);
        table[2] = (short)(node.readUnsignedByte() & 0xFF);
    }

    public static int getCharClass(byte b)
    {
        int ub = b & 0xFF;

        // Zero, space, tab, 29 and 0xAD give 14, CR and LF 30, and 31 gives 32; others give 1156
        // for digits, 644 for letters and bytes from 192, and 2180 otherwise.
        if (b == 0) return 14;
        if (b == 32 || b == 29 || b == (byte)0xAD || b == 9) return 14;
        if (b == 13 || b == 10) return 30;
        if (b == 31) return 32;
        if (b == 13) return 30;

        if (ub <= 47) return 2180;
        if (ub <= 57) return 1156;
        if (ub <= 64) return 2180;
        if (ub <= 90) return 644;
        if (ub <= 96) return 2180;
        if (ub <= 122) return 644;
        if (ub <= 191) return 2180;
        if (ub <= 255) return 644;

        return 2180;
    }

    public static void releaseNode(int index)
    {
        Node root = Util.getRootNode();
        Node head = (Node)root.children[5];
        Node second = (Node)head.children[4];

        // With a second list entry, held in the head's slot 4, it moves through Tools.moveNode;
        // otherwise the list is emptied and the head unlinked.
        if (second != null)
        {
            Tools.moveNode((byte)1, second, index);
        }
        else
        {
            Util.getRootNode().addChild(root);
            Node fresh = Util.getNode5();
            fresh.state = 0;
            fresh.setMode((byte)0);
            root.children[5] = null;
            head.setNext(null);
        }
    }

    public static long crc32(byte[] data, int offset, int length)
    {
        long[] table = new long[256];

        // The reflected CRC-32 table for polynomial 0xEDB88320 is rebuilt on every call before the
        // usual bytewise update.
        for (int i = 0; i < 256; i++)
        {
            long crc = i;
            for (int j = 0; j < 8; j++)
            {
                if ((crc & 1L) != 0)
                    crc = 0xEDB88320L ^ (crc >> 1);
                else
                    crc >>= 1;
            }
            table[i] = crc;
        }

        long crc32 = 0xFFFFFFFFL;

        for (int i = offset; i < length + offset; i++)
        {
            // Only the low 8 bits matter, so the sign of data[i] has no effect.
            int idx = (int)(crc32 ^ data[i]) & 0xFF;
            crc32 = table[idx] ^ (crc32 >> 8);
        }

        return crc32 ^ 0xFFFFFFFFL;
    }

    public static Node getNode7()
    {
        if ((Node)Globals.rootNode.children[7] == null)
        {
            Node root = Globals.rootNode;
            Node node = new Node(49);
            root.children[7] = node;
        }
        return (Node)Globals.rootNode.children[7];
    }

    public static ByteBuffer loadFile(byte b)
    {
        ByteBuffer buffer = new ByteBuffer(new ByteBuffer());
        
        // Codes 0 to 2 pick the file name put into the buffer; any other code leaves it as
        // constructed.
        switch (b)
        {
        case 0:
            buffer.setData(Globals.toBytes("app.bin").data);
            break;
        case 1:
            buffer.setData(Globals.toBytes("n.bin").data);
            break;
        case 2:
            buffer.setData(Globals.toBytes("t.bin").data);
            break;
        }

        return buffer;
    }

    public static void toUpperCase(ByteBuffer buffer)
    {
        int len = strlen(buffer.data);
        
        for (int i = 0; i < len; i++)
        {
            byte ch = buffer.data[i];
            // Only ASCII a to z change; subtracting 32 maps 97 to 65.
            if (ch >= 97 && ch <= 122)
            {
                buffer.data[i] = (byte)(ch - 32);
            }
        }
    }

    /**
     * Entries span three ints: this writes slot 1, while getIntAt and Tools.setIntAtIndex use slot
     * 0.
     */
    public static void setIntAt(Node node, int index, int value)
    {
        ((int[])node.children[0])[index * 3 + 1] = value;
    }

    public static int getIntAt(Node node, int index)
    {
        return ((int[])node.children[0])[index * 3 + 0];
    }

    public static Node getNode5()
    {
        Node root = Globals.rootNode;
        
        if ((Node)root.children[5] == null)
        {
            Node node = new Node(13);
            root.children[5] = node;
        }

        return (Node)root.children[5];
    }
}
