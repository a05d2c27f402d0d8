/*
 * Holds process-wide static state, such as the root node whose children slots keep shared objects,
 * plus helpers for packed short tables, record store persistence and byte and string conversion. A
 * table from newShortArray has a seven-short header, one key per frame, then row data that readRow
 * and Tools.writeRow address the same way. The static block fills the byte table that
 * Util.isReachable walks, and creates the lock and the eight-int key array.
 */
import javax.microedition.rms.RecordStore;

public final class Globals
{
    public static short cellSize;
    public static boolean soundOn;
    public static byte[] codeTable;
    public static Node rootNode;
    public static Handler handler;
    public static Node saveBuffer;
    public static Node tempNode;
    public static Bejeweled midlet;
    public static Object lock;
    public static int[] keys;
    public static Bejeweled game;
    public static boolean active = true;

    /**
     * Writes each char as two bytes, high first, with no terminator, and returns the offset just
     * past the last byte.
     */
    public static int writeString(String s, byte[] bytes, int offset)
    {
        int length = s.length();
        for (int i = 0; i < length; i++)
        {
            char c = s.charAt(i);
            bytes[offset++] = (byte)(c >>> 8);
            bytes[offset++] = (byte)(c & 0xFF);
        }
        return offset;
    }

    public static short[] copyPair(short[] table)
    {
        short[] copy = new short[2];
        copy[0] = table[0];
        copy[1] = table[1];
        return copy;
    }

    /**
     * a fills bits 18 and up, b starts at bit 4 and c at bit 0, so b needs at most 14 bits and c 4
     * to stay apart: 1, 2, 3 gives 262179.
     */
    public static int packKey(short a, short b, byte c)
    {
        return (a << 18) | (b << 4) | (c << 0);
    }

    public static ByteBuffer toBytes(String s)
    {
        byte[] bytes = s.getBytes();
        ByteBuffer buffer = new ByteBuffer();
        buffer.writeBytes(bytes, 0, bytes.length);
        return buffer;
    }

    public static void readRow(int row, int[] values, int outOffset, short[] table)
    {
        short frameCount = table[0];
        short bytesPerItem = table[2];
        short count = table[1];

        int base = 7 + frameCount;
        // The row is clamped or wrapped first; pos is a byte offset that, for wider items, becomes
        // a short index past the frame keys: 2 bytes, 3 items, row 1 gives 6, then base+3.
        int pos = Tools.clampIndex(row, table) * bytesPerItem * count;
        
        if (bytesPerItem > 1)
        {
            pos = base + (pos >> 1);
        }

        for (int i = 0; i < count; i++)
        {
            int value;
            
            // Four-byte values use two shorts, high first, so pos advances twice.
            if (bytesPerItem == 4)
            {
                value = (table[pos++] << 16) | (table[pos] & 0xFFFF);
            }
            else if (bytesPerItem == 2)
            {
                value = table[pos];
            }
            else
            {
                // single bytes are packed two per short, high byte first
                value = ((byte)(table[base + (pos >> 1)] >> (((~pos & 1)) << 3)));
            }

            pos++;
            values[i + outOffset] = value;
        }
    }

    public static byte[] storeRecord(ByteBuffer buffer, byte[] bytes, int length, boolean store)
    {
        String name = bytesToString(buffer, 0, Util.strlen(buffer.data));
        RecordStore rs = null;

        // Storing first deletes any store of that name, so the new record is its only one; a
        // missing store throws and is ignored.
        if (store)
        {
            try
            {
                RecordStore.deleteRecordStore(name);
            }
            catch (Exception e)
            {
            }
        }

        try
        {
            rs = RecordStore.openRecordStore(name, store);
            
            if (store)
            {
                if (length == -1)
                {
                    length = bytes.length;
                }
                rs.addRecord(bytes, 0, length);
            }
            else
            {
                // Loading returns the record whose ID is one below getNextRecordID, the most
                // recent ID handed out.
                int id = rs.getNextRecordID() - 1;
                bytes = rs.getRecord(id);
            }
        }
        catch (Exception e)
        {
            // A failed store returns null; a failed load returns the passed array unchanged.
            if (store)
            {
                bytes = null;
            }
        }

        try
        {
            if (rs != null)
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }

        return bytes;
    }

    public static short[] copyShorts4(short[] table)
    {
        short[] copy = new short[4];
        copy[0] = table[0];
        copy[1] = table[1];
        copy[2] = table[2];
        copy[3] = table[3];
        return copy;
    }

    public static void swapNodes(Node n1, Node n2, int count)
    {
        if (n1 == n2)
        {
            return;
        }

        int remaining = count;
        Node savedN2 = null;
        
        // A count at or below zero clears n1's flip and steps n1 on; at or above zero steps n2 on
        // and flips the saved n2 after the recursion returns, so zero does both.
        if (count <= 0)
        {
            n1.setFlipped(false);
            n1 = n1.getNextSibling();
            remaining = count + 1;
            if (n1 == n2)
            {
                n2.setFlipped(true);
            }
        }

        if (count >= 0)
        {
            savedN2 = n2;
            n2 = n2.getNextSibling();
            remaining--;
        }

        swapNodes(n1, n2, remaining);

        if (savedN2 != null)
        {
            savedN2.setFlipped(true);
        }
    }

    public static Node getNode3()
    {
        // Slot 3 of the root's children is created on first use and reused after that.
        if ((Node)Globals.rootNode.children[3] == null)
        {
            Node root = Globals.rootNode;
            Node n = new Node(68);
            root.children[3] = n;
        }

        return (Node)Globals.rootNode.children[3];
    }

    public static void copyShorts2(short[] src, short[] dst)
    {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    public static short[] newShortArray(short count, byte bytesPerItem, byte bits, byte items)
    {
        // Data size is count*bytesPerItem*items bytes, rounded up to shorts. Example: 3, 1, 3 gives
        // 9 bytes, so 5 shorts, and the array totals 7+3+5=15.
        int size = (count * bytesPerItem * items + 1) >> 1;
        short[] table = new short[7 + count + size];
        // table[5] of 0 turns off wrapping in clampIndex and table[6] of -1 empties the cache of
        // Util.findFrameIndex.
        table[0] = count;
        table[2] = bytesPerItem;
        table[3] = bits;
        table[1] = items;
        table[4] = 1;
        table[5] = 0;
        table[6] = -1;
        return table;
    }

    public static String bytesToString(ByteBuffer buffer, int offset, int length)
    {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++)
        {
            // Bytes are widened without sign, so 0x80 to 0xFF become chars 128 to 255.
            chars[i] = (char)(buffer.data[offset++] & 0xFF);
        }
        return new String(chars);
    }

    static {
        cellSize = 16;
        soundOn = true;

        short[] codes = new short[] {
            0x47, 0x3C, 0xFF, 0xFF, 0x3F, 0xFF, 0xFF, 0xFF,
            0xFF, 0xFF, 0x36, 0xFF, 0xFF, 0xFF, 0x49, 0xFF,
            0xFF, 0xFF, 0x36, 0x15, 0x36, 0x01, 0x15, 0x3C,
            0x36, 0x10, 0xFF, 0xFF, 0x42, 0x26, 0x36, 0xFF,
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x51, 0x01, 0x3C,
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x15, 0x51, 0x42,
            0x27, 0xFF, 0xFF, 0x00, 0xFF, 0x36, 0x13, 0xFF,
            0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x16, 0x15,
            0x36, 0xFF, 0x36, 0x0C, 0xFF, 0xFF, 0xFF, 0xFF,
            0xFF, 0x26, 0xFF, 0xFF, 0xFF, 0x42, 0x3C, 0x15,
            0xFF, 0xFF
        };
        // Narrowing to byte turns each 0xFF entry into -1, the value Util.isReachable stops on.
        byte[] convArr = new byte[codes.length];
        for (int i = 0; i < codes.length; i++) {
            convArr[i] = (byte)codes[i];
        }
        codeTable = convArr;
        
        lock = new Object();
        keys = new int[8];
    }
}
