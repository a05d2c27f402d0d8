package unnamed;

// Node, bitmap and string helpers.
public final class ArrayUtils {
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

    public static short[] newKeyframeTable(short width, byte bpp, byte transparentFlag, byte height) // create a keyframe table: 7-short header, one time per keyframe, packed values
    {
        short[] header = new short[7 + width + ((width * bpp * height + 1) >> 1)];
        header[0] = width;
        header[2] = bpp;
        header[3] = transparentFlag;
        header[1] = height;
        header[4] = 1;
        header[5] = 0;
        header[6] = -1;
        return header;
    }

    public static void readRow(int frame, int[] out, int offset, short[] data) {
        short count = data[0];
        short valueSize = data[2];
        short length = data[1];
        int base = 7 + count;
        int pos = clampIndex(frame, data) * valueSize * length;
        if (valueSize > 1) {
            pos = (pos >> 1) + base;
        }

        for (int i = 0; i < length; ++i) {
            int value;
            switch (valueSize) {
                case 4:
                    value = data[pos++] << 16 | data[pos] & 65535;
                    break;
                case 2:
                    value = data[pos];
                    break;
                default:
                    value = (byte) (data[base + (pos >> 1)] >> ((~pos & 1) << 3));
            }

            ++pos;
            out[i + offset] = value;
        }
    }

    public static int clampIndex(int index, short[] anim) {
        short count = anim[0];
        if (index < 0) {
            index = anim[5] != 0 ? count - 1 : 0;
        } else if (index >= count) {
            index = anim[5] != 0 ? 0 : count - 1;
        }

        return index;
    }

    public static void popScreen(int position) { // pop the top of the screen stack
        Entity root = Shared.getRootNode();
        Entity top = (Entity) root.links[5];
        Entity below = (Entity) top.links[4];
        if (below != null) {
            Shared.pushScreen((byte) 1, below, position);
        } else {
            Shared.getRootNode().removeLink(root);
            root.links[5] = null;
            top.detach(null);
        }
    }

    public static String charsToString(CharBuffer cb) {
        char[] chars = new char[Shared.lengthOf(cb.chars)];

        for (int i = 0; i < Shared.lengthOf(cb.chars); ++i)
            chars[i] = (char) cb.chars[i];

        return new String(chars);
    }

    public static short[] copyOfFour(short[] source) {
        short[] copy = new short[4];
        copy[0] = source[0];
        copy[1] = source[1];
        copy[2] = source[2];
        copy[3] = source[3];
        return copy;
    }

    public static short[] makeShortQuad(short a, short b, short c, short d) { // create short[4] quad
        short[] ss = new short[4];
        ss[0] = a;
        ss[1] = b;
        ss[2] = c;
        ss[3] = d;
        return ss;
    }

    public static void copyChars(short[] dest, short[] src, int destPos, int srcPos, int length) { // copy characters, stopping after a null
        for (int i = 0; i < length; ++i) {
            dest[destPos + i] = src[srcPos + i];

            if (src[srcPos + i] == 0)
                return;
        }
    }

    public static short[] makeShortPair(short a, short b) { // create short[2] pair
        short[] ss = new short[2];
        ss[0] = a;
        ss[1] = b;
        return ss;
    }

    public static CharBuffer createStorageName(byte resId) {
        CharBuffer result = new CharBuffer(new CharBuffer());
        switch (resId) {
            case 0:
                result.append(TimelineUtils.toShortText("app.bin").chars);
                break;
            case 1:
                result.append(TimelineUtils.toShortText("n.bin").chars);
                break;
            case 2:
                result.append(TimelineUtils.toShortText("t.bin").chars);
                break;
        }
        return result;
    }
}
