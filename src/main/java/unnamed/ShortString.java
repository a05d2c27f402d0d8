/*
 * Keeps UTF-16 code units in a short[] ending in 0, with lengths from Engine.stringLength and
 * copies through AppState.copyShorts, which stops after a terminator. Constructors and assign copy
 * into a fresh exact-size array, while append and insertAt grow it in steps of eight, so
 * chars.length may exceed length plus one.
 */
package unnamed;

// Mutable UCS-2 string type with backing array of chars and null terminator.
public final class ShortString {
    public short[] chars;

    public ShortString() {
        setChars(new short[]{0}, 0, 0);
    }

    /**
     * Allocates exactly len + 1 slots; the copy stops early at a 0 in the source, and the last
     * slot is always 0.
     */
    private void setChars(short[] newChars, int index, int len) {
        chars = null;
        chars = new short[len + 1];
        AppState.copyShorts(chars, newChars, 0, index, len);
        // Null-terminate string.
        chars[chars.length - 1] = 0;
    }

    /**
     * Grows to a multiple of eight above capacity + 1: capacity 9 needs 10 slots and gets ((10 >>
     * 3) + 1) << 3 = 16. Only content through the terminator is copied.
     */
    private void ensureCapacity(int capacity) {
        if (capacity + 1 > chars.length) {
            short[] current = chars;
            chars = new short[((capacity + 1) >> 3) + 1 << 3];

            int i = 0;
            for (; ; ++i) {
                chars[i] = current[i];
                if (current[i] == 0) {
                    break;
                }
            }
        }
    }

    /**
     * Shifts everything after index left through the terminator; index must lie before the
     * terminator.
     */
    public final void removeAt(int index) {
        short ch;
        do {
            chars[index] = chars[index + 1];
            ch = chars[index++];
        } while (ch != 0);
    }

    public ShortString(int value) {
        setInt(value);
    }

    public ShortString(ShortString str) {
        setChars(str.chars, 0, Engine.stringLength(str.chars));
    }

    public ShortString(ShortString source, int start, int len) {
        setChars(source.chars, start, len);
    }

    public ShortString(byte value) {
        setInt(value);
    }

    public ShortString(short value) {
        setInt(value);
    }

    public final ShortString assign(ShortString source) {
        setChars(source.chars, 0, Engine.stringLength(source.chars));
        return this;
    }

    public final ShortString append(ShortString right) {
        return appendChars(right.chars);
    }

    public final ShortString concat(ShortString right) {
        ShortString result = new ShortString(this.chars);
        result.appendChars(right.chars);
        return result;
    }

    public final boolean contentEquals(ShortString other) {
        int length = Engine.stringLength(chars);
        if (Engine.stringLength(other.chars) != length) {
            return false;
        }

        int i = 0;
        while (i < length) {
            if (this.chars[i] != other.chars[i]) {
                return false;
            }
            i++;
        }

        return true;
    }

    /**
     * Writes digits right to left ending before slot 15; -42 puts '4','2' in slots 13..14 and '-'
     * in 12, then copies from 12.
     */
    public final void setInt(int value) {
        boolean isNegative = value < 0;
        short[] buffer = new short[16];

        if (isNegative) {
            value = -value;
        }
        buffer[15] = 0;
        int i = 15;
        do {
            i--;
            buffer[i] = (short) (48 + (value % 10));
            value = value / 10;
        } while (value != 0);
        if (isNegative) {
            i--;
            buffer[i] = 45;
        }

        setChars(buffer, i, 16 - i);
    }

    public final void insertAt(int index, short ch) {
        int contentLength = Engine.stringLength(chars);
        // Insert position must not be past the content length.
        if (index <= contentLength) {
            ensureCapacity(contentLength + 1);

            int j = contentLength + 1;
            int i = contentLength + 1;
            // Moving from the end down keeps each char from being overwritten before it moves.
            while (i > index) {
                this.chars[j] = this.chars[j - 1];
                --i;
                --j;
            }
            chars[index] = ch;
        }
    }

    public final boolean equals(Object o) {
        return (o instanceof ShortString b) && contentEquals(b);
    }

    public ShortString(short[] newChars) {
        setChars(newChars, 0, Engine.stringLength(newChars));
    }

    private ShortString appendChars(short[] newChars) {
        ensureCapacity(Engine.stringLength(this.chars) + Engine.stringLength(newChars));
        // Copies the source's terminator too, starting over this string's old terminator.
        AppState.copyShorts(this.chars, newChars, Engine.stringLength(this.chars), 0, Engine.stringLength(newChars) + 1);
        return this;
    }
}
