/**
 * Static helpers for nodes and packed short tables from Globals.newShortArray. writeRow stores one
 * frame key and its row of values, clampIndex keeps a row index in range by clamping or wrapping,
 * and randomRange draws numbers from a generator whose seed lives in rootNode.ints[0]. moveNode
 * and getNode6 act on shared nodes held in children slots of the root nodes.
 */
public final class Tools
{
    /**
     * Copies up to count bytes and stops right after a zero byte, which is still copied.
     */
    public static void copyBytes(byte[] dst, byte[] src, int dstOffset, int srcOffset, int count)
    {
        for (int i = 0; i < count; i++)
        {
            dst[dstOffset + i] = src[srcOffset + i];
            if (src[srcOffset + i] == 0)
                break;
        }
    }

    public static short[] newShortArray4(short a, short b, short c, short d)
    {
        short[] arr = new short[4];
        arr[0] = a;
        arr[1] = b;
        arr[2] = c;
        arr[3] = d;
        return arr;
    }

    public static boolean createNode(int[] ints) {
        Node n = new Node(ints, 25);
        Globals.saveBuffer = null;
        Globals.saveBuffer = n;
        return Globals.saveBuffer != null;
    }

    public static int[] newIntArray3(int a, int b, int c)
    {
        int[] arr = new int[3];
        arr[0] = a;
        arr[1] = b;
        arr[2] = c;
        return arr;
    }

    /**
     * Values are shifted right in place by -table[3], changing the caller's array: table[3] of -2
     * stores 12 as 3.
     */
    public static void writeRow(int row, short key, int[] values, short[] table)
    {
        table[7 + row] = key;
        int shift = -table[3];
        for (int i = 0; i < table[1]; i++)
        {
            values[i] >>= shift;
        }

        short frameCount = table[0];
        short bytesPerItem = table[2];
        int base = 7 + frameCount;
        // Same addressing as Globals.readRow, but the row is used without clamping.
        int pos = row * (bytesPerItem * table[1]);

        if (bytesPerItem > 1)
        {
            pos = base + (pos >> 1);
        }

        for (int i = 0; i < table[1]; i++)
        {
            int val = values[i];
            
            if (bytesPerItem == 4)
            {
                table[pos++] = (short)(val >> 16);
                table[pos] = (short)val;
            }
            else if (bytesPerItem == 2)
            {
                table[pos] = (short)val;
            }
            else
            {
                // single bytes are packed two per short, high byte first
                int idx = base + (pos >> 1);
                // Keeps the other byte of the short: an even pos writes the high byte, an odd pos
                // the low byte.
                table[idx] = (short)((table[idx] & (0xFF << (((pos & 1)) << 3))) | ((val & 0xFF) << (((~pos & 1)) << 3)));
            }

            pos++;
        }
    }

    public static void moveNode(byte mode, Node node, int index)
    {
        Node root = Util.getRootNode();
        
        // Index -2 first pushes node onto the list headed in slot 5 of Util.getRootNode's
        // children, linking the old head through the node's slot 4.
        if (index == -2)
        {
            Node head = (Node)root.children[5];
            node.children[4] = head;
            root.children[5] = node;
        }

        root.bytes[6] = mode;
        Util.getRootNode().addChild(root);
        Node fresh = Util.getNode5();
        fresh.state = 0;
        fresh.setMode((byte)0);
        Node head = (Node)root.children[5];
        node.linkTo(head, -112, index);
    }

    public static short computeDelta(byte mode, short from, short to)
    {
        short delta = 0;
        
        // Mode 0 gives 0, mode 1 half the difference, other modes all of it: from 10 to 3 gives 3
        // or 7.
        if (mode != 0)
        {
            delta = (short)(from - to);
            
            if (mode == 1)
            {
                delta = (short)(delta >> 1);
            }
        }

        return delta;
    }

    public static short[] newShortArray2(short a, short b)
    {
        short[] arr = new short[2];
        arr[0] = a;
        arr[1] = b;
        return arr;
    }

    public static void resizeIntArray(Node node, int count)
    {
        int size = 0;
        
        if ((int[])node.children[0] != null)
        {
            int[] array = (int[])node.children[0];
            size = array.length;
        }

        // Three ints per entry, and the array never shrinks: 4 entries on a 15-int array stay at
        // 15.
        int needed = count * 3;
        
        if (size > needed)
        {
            needed = size;
        }

        node.resize(needed);
        node.ints[1] = needed;
    }

    public static Node getNode6()
    {
        if ((Node)Globals.rootNode.children[6] == null)
        {
            Node root = Globals.rootNode;
            Node n = new Node(70);
            root.children[6] = n;
        }

        return (Node)Globals.rootNode.children[6];
    }

    public static ByteBuffer getAppProperty2(ByteBuffer buffer)
    {
        String name = Globals.bytesToString(buffer, 0, Util.strlen(buffer.data));
        String result = "NULL";

        try
        {
            Bejeweled game = (Bejeweled)Globals.rootNode.children[0];
            result = game.getAppProperty(name);
        }
        catch (NullPointerException e)
        {
        }

        // A missing property, or a missing game object caught as NullPointerException, both yield
        // the text NULL.
        if (result == null)
        {
            result = "NULL";
        }

        return Globals.toBytes(result);
    }

    public static void setIntAtIndex(Node node, int index, int value)
    {
        int[] array = (int[])node.children[0];
        array[index * 3 + 0] = value;
    }

    public static int[] copyInts3(int[] src)
    {
        int[] copy = new int[3];
        copy[0] = src[0];
        copy[1] = src[1];
        copy[2] = src[2];
        return copy;
    }

    public static int clampIndex(int index, short[] table)
    {
        short count = table[0];
        
        // A nonzero table[5] wraps to the other end, zero clamps to the nearest: with 5 frames, -1
        // gives 4 or 0 and 5 gives 0 or 4.
        if (index < 0)
        {
            if (table[5] != 0)
            {
                index = count - 1;
            }
            else
            {
                index = 0;
            }
        }
        else if (index >= count)
        {
            if (table[5] != 0)
            {
                index = 0;
            }
            else
            {
                index = count - 1;
            }
        }

        return index;
    }

    public static short randomRange(short min, short max)
    {
        if (max == min)
        {
            return min;
        }

        // linear congruential generator, seed kept in the root node
        int rand = Globals.rootNode.ints[0] * 0x343FD + 0x269EC3;
        Globals.rootNode.ints[0] = rand;
        // Bits 16 to 30 of the new seed give 0 to 32767, taken modulo the range size so both min
        // and max can occur.
        int shifted = (rand >> 16) & 0x7FFF;
        
        return (short)(min + (shifted % (max - min + 1)));
    }
}
