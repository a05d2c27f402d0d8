/*
 * Static helpers that walk a linked node chain, build and read packed short-array keyframe tables,
 * pop the screen stack kept on the root node, and build or convert null-terminated CharBuffer
 * text. newKeyframeTable writes the header that clampIndex and readRow read back: slot 0 is the
 * key count, slot 1 the values per row, slot 2 the value size in bytes and slot 5 the wrap flag.
 */
package unnamed;

// Node, bitmap and string helpers.
public final class ArrayUtils {
    /**
     * Recurses, moving node and target forward with next() until the two meet. A non-positive
     * count fires event -128 with 0 on node before the recursive call. A non-negative count holds
     * target back and fires -128 with 1 on it after the call returns, so target-side events run
     * innermost first. Count moves one step toward zero per call; at 0 both steps run and
     * remaining stays 0.
     */
    public static void moveNodes(Entity node, Entity target, int count) {
        if (node == target) {
            return;
        }

        int remaining = count;
        Entity pending = null;
        if (count <= 0) {
            node.dispatch(node, (byte) -128, 0);
            node = node.next();
            remaining = count + 1;
        }

        if (count >= 0) {
            pending = target;
            target = target.next();
            --remaining;
        }

        moveNodes(node, target, remaining);
        if (pending != null) {
            pending.dispatch(pending, (byte) -128, 1);
        }
    }

    public static short[] newKeyframeTable(short keyCount, byte valueSize, byte shift, byte valueCount) // create a keyframe table: 7-short header, one time per keyframe, packed values
    {
        // The table is a 7-short header, then keyCount slots, then value bytes rounded up to whole
        // shorts: keyCount 3, valueSize 1 and valueCount 2 give 7 + 3 + (6 + 1 >> 1) = 13 shorts.
        short[] table = new short[7 + keyCount + ((keyCount * valueSize * valueCount + 1) >> 1)];
        table[0] = keyCount;
        table[2] = valueSize;
        table[3] = shift;
        table[1] = valueCount;
        table[4] = 1;
        // Slot 5 is the wrap flag read by clampIndex; zero means out-of-range rows clamp.
        table[5] = 0;
        table[6] = -1;
        return table;
    }

    public static void readRow(int row, int[] out, int offset, short[] table) {
        short keyCount = table[0];
        short valueSize = table[2];
        short valueCount = table[1];
        int dataBase = 7 + keyCount;
        // pos starts as the row's byte offset. For 2- and 4-byte values it becomes a short index
        // into the data area. For 1-byte values it stays a byte offset, and dataBase is added on
        // each read.
        int pos = clampIndex(row, table) * valueSize * valueCount;
        if (valueSize > 1) {
            pos = (pos >> 1) + dataBase;
        }

        for (int i = 0; i < valueCount; ++i) {
            int value;
            switch (valueSize) {
                case 4:
                    // Four-byte values span two shorts, high half first; together with the ++pos
                    // below, pos advances by two shorts.
                    value = table[pos++] << 16 | table[pos] & 65535;
                    break;
                case 2:
                    value = table[pos];
                    break;
                default:
                    // Even byte offsets take the high byte and odd ones the low byte,
                    // sign-extended by the cast: offset 0 shifts right by 8, offset 1 by 0.
                    value = (byte) (table[dataBase + (pos >> 1)] >> ((~pos & 1) << 3));
            }

            ++pos;
            out[i + offset] = value;
        }
    }

    public static int clampIndex(int index, short[] table) {
        short count = table[0];
        // An out-of-range index moves to one end and is not reduced modulo the count. With count
        // 5, -1 gives 4 when slot 5 is set and 0 otherwise; 5 or 12 give 0 when set and 4
        // otherwise.
        if (index < 0) {
            index = table[5] != 0 ? count - 1 : 0;
        } else if (index >= count) {
            index = table[5] != 0 ? 0 : count - 1;
        }

        return index;
    }

    public static void popScreen(int param) { // pop the top of the screen stack
        Entity root = Shared.getRootNode();
        Entity top = (Entity) root.links[5];
        // The root's links[5] holds the top screen, and each screen pushed with -2 keeps the one
        // beneath it in links[4].
        Entity below = (Entity) top.links[4];
        if (below != null) {
            // Hands the lower screen to pushScreen with mode 1; unless param is -2, this leaves
            // the stack links as they are.
            Shared.pushScreen((byte) 1, below, param);
        } else {
            // With nothing below, the root unlinks, the stack slot is cleared and the last screen
            // detaches.
            Shared.getRootNode().removeLink(root);
            root.links[5] = null;
            top.detach(null);
        }
    }

    public static String charsToString(CharBuffer cb) {
        char[] chars = new char[Shared.lengthOf(cb.chars)];

        // Each short is cast to a char, stopping before the null terminator.
        for (int i = 0; i < Shared.lengthOf(cb.chars); ++i)
            chars[i] = (char) cb.chars[i];

        return new String(chars);
    }

    /**
     * source needs at least four entries.
     */
    public static short[] copyOfFour(short[] source) {
        short[] copy = new short[4];
        copy[0] = source[0];
        copy[1] = source[1];
        copy[2] = source[2];
        copy[3] = source[3];
        return copy;
    }

    public static short[] makeShortQuad(short a, short b, short c, short d) { // create short[4] quad
        short[] quad = new short[4];
        quad[0] = a;
        quad[1] = b;
        quad[2] = c;
        quad[3] = d;
        return quad;
    }

    public static void copyChars(short[] dest, short[] src, int destPos, int srcPos, int length) { // copy characters, stopping after a null
        for (int i = 0; i < length; ++i) {
            dest[destPos + i] = src[srcPos + i];

            // The terminator is copied before stopping, so a length past the text's end still
            // leaves a terminated copy.
            if (src[srcPos + i] == 0)
                return;
        }
    }

    public static short[] makeShortPair(short a, short b) { // create short[2] pair
        short[] pair = new short[2];
        pair[0] = a;
        pair[1] = b;
        return pair;
    }

    public static CharBuffer createStorageName(byte slot) {
        CharBuffer name = new CharBuffer(new CharBuffer());
        // Any other slot returns an empty buffer.
        switch (slot) {
            case 0:
                name.append(TimelineUtils.toShortText("app.bin").chars);
                break;
            case 1:
                name.append(TimelineUtils.toShortText("n.bin").chars);
                break;
            case 2:
                name.append(TimelineUtils.toShortText("t.bin").chars);
                break;
        }
        return name;
    }
}
