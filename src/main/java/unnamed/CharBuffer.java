package unnamed;

// Null-terminated short array wrapper used for text strings.
public final class CharBuffer {
    public short[] chars; // null-terminated char array

    public CharBuffer(int value) { // create CharBuffer from integer value
        short[] digits = new short[16];
        int start = Shared.writeDigits(digits, value);
        this.setChars(digits, start, 16 - start);
    }

    public CharBuffer() { // create empty CharBuffer
        this.setChars(new short[]{0}, 0, 0);
    }

    public final boolean equals(Object other) { // compare with another CharBuffer by content
        return other instanceof CharBuffer && this.contentEquals((CharBuffer) other);
    }

    public CharBuffer(short[] source) { // create from null-terminated short array
        this.setChars(source, 0, Shared.lengthOf(source));
    }

    public final CharBuffer append(short[] suffix) { // append short array to buffer
        this.ensureCapacity(Shared.lengthOf(this.chars) + Shared.lengthOf(suffix));
        ArrayUtils.copyChars(this.chars, suffix, Shared.lengthOf(this.chars), 0, Shared.lengthOf(suffix) + 1);
        return this;
    }

    public final CharBuffer concat(short[] suffix) { // concatenate short array, return new buffer
        CharBuffer result = new CharBuffer(this.chars);
        result.append(suffix);
        return result;
    }

    public final void setChars(short[] source, int offset, int length) { // populate internal chars from offset/length
        this.chars = null;
        this.chars = new short[length + 1];
        ArrayUtils.copyChars(this.chars, source, 0, offset, length);
        this.chars[this.chars.length - 1] = 0;
    }

    private void ensureCapacity(int length) { // grow backing array if needed, preserving content
        if (length + 1 > this.chars.length) {
            short[] old = this.chars;
            int i = 0;
            this.chars = new short[((length + 1 >> 4) + 1) << 4];

            short ch;
            do {
                ch = old[i];
                this.chars[i++] = ch;
            } while (ch != 0);
        }
    }

    public CharBuffer(CharBuffer source) { // copy constructor
        this.setChars(source.chars, 0, Shared.lengthOf(source.chars));
    }

    public CharBuffer(CharBuffer src, int offset, int length) // substring from another CharBuffer
    {
        this.setChars(src.chars, offset, length);
    }

    public CharBuffer(byte value) { // create CharBuffer from byte value
        short[] digits = new short[16];
        int start = Shared.writeDigits(digits, value);
        this.setChars(digits, start, 16 - start);
    }

    public CharBuffer(short value) { // create CharBuffer from short value
        short[] digits = new short[16];
        int start = Shared.writeDigits(digits, value);
        this.setChars(digits, start, 16 - start);
    }

    public final CharBuffer assign(CharBuffer other) { // replace contents with a copy of another CharBuffer
        this.setChars(other.chars, 0, Shared.lengthOf(other.chars));
        return this;
    }

    public final boolean contentEquals(CharBuffer other) { // character-by-character comparison
        int len = Shared.lengthOf(this.chars);
        if (Shared.lengthOf(other.chars) != len)
            return false;
        for (int i = 0; i < len; ++i)
            if (this.chars[i] != other.chars[i])
                return false;
        return true;
    }

    public final void removeAt(int index, int count) { // remove count characters starting at index
        do {
            this.chars[index] = this.chars[index + count];
        } while (this.chars[index++] != 0);
    }

    public final void insertChar(int index, short ch) { // insert character at position
        int length = Shared.lengthOf(this.chars);
        if (index > length)
            return;

        this.ensureCapacity(length + 1);

        for (int i = length + 1; i > index; --i)
            this.chars[i] = this.chars[i - 1];

        this.chars[index] = ch;
    }
}
