/**
 * Keeps a mutable byte string in a zero-terminated array. Its length is the count of bytes before
 * the first zero, as GameBoard.cstrLength finds it, so data.length is not the string length.
 * Constructors and copyFrom allocate exactly length plus one bytes, while appendBytes and insert
 * grow the array through ensureCapacity in 16-byte steps. Equality and hashing look only at bytes
 * before the terminator, and the numeric constructors and parseInt convert to and from decimal
 * text.
 */
public final class ByteString
{
    public byte[] data;
    
    public final boolean equals(final Object o) {
        return o instanceof ByteString && this.equalsBytes((ByteString)o);
    }
    
    /**
     * Folds bytes from last to first, so "ab" hashes as 31*98+97 = 3135; strings equal under
     * equalsBytes get equal hashes.
     */
    public final int hashCode() {
        int hash = 0;
        for (int i = GameBoard.cstrLength(this.data) - 1; i >= 0; --i) {
            hash = 31 * hash + this.data[i];
        }
        return hash;
    }
    
    public ByteString() {
        this.copyFrom(new byte[] { 0 }, 0, 0);
    }
    
    /**
     * Grows the array first, then writes the new bytes and their terminator over the old
     * terminator, changing this string in place.
     */
    public final ByteString appendBytes(final byte[] bytes) {
        final int length = GameBoard.cstrLength(this.data);
        final int addedLength = GameBoard.cstrLength(bytes);
        this.ensureCapacity(length + addedLength);
        // Copying addedLength + 1 bytes includes the terminator.
        GameBoard.copyCString(this.data, bytes, length, 0, addedLength + 1);
        return this;
    }
    
    /**
     * Leaves this string unchanged: the copy gets the appended bytes.
     */
    public final ByteString concatenate(final byte[] bytes) {
        final ByteString result = new ByteString(this.data);
        result.appendBytes(bytes);
        return result;
    }
    
    /**
     * Drops the old array for one of count plus one bytes, holding count bytes of source from
     * start and a forced terminator.
     */
    public final void copyFrom(final byte[] source, final int start, final int count) {
        this.data = null;
        this.data = new byte[count + 1];
        GameBoard.copyCString(this.data, source, 0, start, count);
        this.data[this.data.length - 1] = 0;
    }
    
    /**
     * Grows to the next multiple of 16 above length: length = 20 gives 32, length = 14 gives 16.
     * Old bytes are copied up to and including the terminator.
     */
    public void ensureCapacity(final int length) {
        if (length + 1 > this.data.length) {
            final byte[] oldData = this.data;
            this.data = new byte[(length + 1 >> 4) + 1 << 4];
            int i = 0;
            byte b;
            do {
                b = oldData[i];
                this.data[i] = b;
                ++i;
            } while (b != 0);
        }
    }
    
    public ByteString(final byte[] bytes) {
        this.copyFrom(bytes, 0, GameBoard.cstrLength(bytes));
    }
    
    public ByteString(final ByteString other) {
        this.copyFrom(other.data, 0, GameBoard.cstrLength(other.data));
    }
    
    public ByteString(final ByteString source, final int start, final int count) {
        this.copyFrom(source.data, start, count);
    }
    
    public ByteString(final byte value) {
        final byte[] digits = new byte[16];
        final int start = GameBoard.intToAscii(digits, value);
        // The copied span includes the zero that intToAscii writes at 15.
        this.copyFrom(digits, start, 16 - start);
    }
    
    public ByteString(final short value) {
        final byte[] digits = new byte[16];
        final int start = GameBoard.intToAscii(digits, value);
        this.copyFrom(digits, start, 16 - start);
    }
    
    /**
     * Replaces the contents with a copy of other; the old bytes are not kept in front.
     */
    public final ByteString appendString(final ByteString other) {
        this.copyFrom(other.data, 0, GameBoard.cstrLength(other.data));
        return this;
    }
    
    public final boolean equalsBytes(final ByteString other) {
        final int length = GameBoard.cstrLength(this.data);
        if (GameBoard.cstrLength(other.data) != length) {
            return false;
        }
        final byte[] otherData = other.data;
        for (int i = 0; i < length; ++i) {
            if (this.data[i] != otherData[i]) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Scales each byte by a power of ten set by its position: for "-42", place starts at 1000 and
     * falls to 100, 10 and 1, the minus sets the sign, and 4*10 + 2*1 gives 42, returned as -42.
     * An empty string gives 0.
     */
    public final int parseInt() {
        final int length = GameBoard.cstrLength(this.data);
        long place = 1;
        int pos = 0;
        int value = 0;
        int negative = 0;
        if (length == 0) {
            return 0;
        }
        for (int i = 0; i < length; ++i) {
            place *= 10;
        }
        do {
            final byte b = this.data[pos++];
            place /= 10;
            if (b == 45) {
                negative = 1;
            }
            else {
                value += place * (b - 48);
            }
        } while (place != 1);
        if (negative != 0) {
            value = -value;
        }
        return value;
    }
    
    /**
     * Returns the first match from index up to the terminator, or -1; an index at or past the
     * length returns -1 at once.
     */
    public final int indexOf(final byte b, int index) {
        for (int length = GameBoard.cstrLength(this.data); index < length; ++index) {
            if (this.data[index] == b) {
                return index;
            }
        }
        return -1;
    }
    
    /**
     * Clamps count to the bytes left: with length 10, start 7 and count 5 or -1, three bytes are
     * copied.
     */
    public final ByteString substring(final int start, int count) {
        final int length = GameBoard.cstrLength(this.data);
        if (start >= length) {
            return new ByteString();
        }
        final int rest = length - start;
        if (count < 0 || count > rest) {
            count = rest;
        }
        return new ByteString(this, start, count);
    }
    
    public final void toLowerCase() {
        for (int length = GameBoard.cstrLength(this.data), i = 0; i < length; ++i) {
            final byte b = this.data[i];
            if (b >= 65 && b <= 90) {
                this.data[i] = (byte)(b - 65 + 97);
            }
        }
    }
    
    /**
     * Deletes count bytes at index by moving the rest, terminator included, to the left.
     */
    public final void shiftLeft(int index, final int count) {
        do {
            this.data[index] = this.data[index + count];
        } while (this.data[index++] != 0);
    }
    
    /**
     * Shifts the bytes from the terminator back to index one place right, terminator included;
     * ensureCapacity leaves room for length plus two bytes. An index past the length changes
     * nothing.
     */
    public final void insert(final int index, final byte b) {
        final int length = GameBoard.cstrLength(this.data);
        if (index <= length) {
            this.ensureCapacity(length + 1);
            for (int i = length + 1; i > index; --i) {
                this.data[i] = this.data[i - 1];
            }
            this.data[index] = b;
        }
    }
    
    public ByteString(int value) {
        final byte[] digits = new byte[16];
        final int start = GameBoard.intToAscii(digits, value);
        this.copyFrom(digits, start, 16 - start);
    }
}
