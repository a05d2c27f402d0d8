/**
 * Bytes end at the first zero, and the array may be longer than the text.
 */
public final class ByteString
{
    public byte[] data;
    
    public final boolean equals(final Object o) {
        return o instanceof ByteString && this.equalsBytes((ByteString)o);
    }
    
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
    
    public final ByteString appendBytes(final byte[] array) {
        final int length = GameBoard.cstrLength(this.data);
        final int length2 = GameBoard.cstrLength(array);
        this.ensureCapacity(length + length2);
        // Copying length2 + 1 bytes includes the terminator.
        GameBoard.copyCString(this.data, array, length, 0, length2 + 1);
        return this;
    }
    
    public final ByteString concatenate(final byte[] array) {
        // The append works on a copy, so this string is unchanged.
        final ByteString byteString = new ByteString(this.data);
        byteString.appendBytes(array);
        return byteString;
    }
    
    public final void copyFrom(final byte[] array, final int n, final int n2) {
        this.data = null;
        this.data = new byte[n2 + 1];
        GameBoard.copyCString(this.data, array, 0, n, n2);
        this.data[this.data.length - 1] = 0;
    }
    
    /**
     * Grows to the next multiple of 16 above n: n = 20 gives 32, n = 14 gives 16. Old bytes are
     * copied up to and including the terminator.
     */
    public void ensureCapacity(final int n) {
        if (n + 1 > this.data.length) {
            final byte[] bytes = this.data;
            this.data = new byte[(n + 1 >> 4) + 1 << 4];
            int n2 = 0;
            byte b;
            do {
                final byte[] bytes2 = this.data;
                final int n3 = n2;
                b = bytes[n2];
                bytes2[n3] = b;
                ++n2;
            } while (b != 0);
        }
    }
    
    public ByteString(final byte[] array) {
        this.copyFrom(array, 0, GameBoard.cstrLength(array));
    }
    
    public ByteString(final ByteString byteString) {
        this.copyFrom(byteString.data, 0, GameBoard.cstrLength(byteString.data));
    }
    
    public ByteString(final ByteString byteString, final int n, final int n2) {
        this.copyFrom(byteString.data, n, n2);
    }
    
    public ByteString(final byte b) {
        final byte[] array = new byte[16];
        final int formatInt = GameBoard.intToAscii(array, b);
        // The copied span includes the zero that intToAscii writes at 15.
        this.copyFrom(array, formatInt, 16 - formatInt);
    }
    
    public ByteString(final short n) {
        final byte[] array = new byte[16];
        final int formatInt = GameBoard.intToAscii(array, n);
        this.copyFrom(array, formatInt, 16 - formatInt);
    }
    
    /**
     * Replaces the content with a copy of the argument; nothing of the old content is kept.
     */
    public final ByteString appendString(final ByteString byteString) {
        this.copyFrom(byteString.data, 0, GameBoard.cstrLength(byteString.data));
        return this;
    }
    
    public final boolean equalsBytes(final ByteString byteString) {
        final int length = GameBoard.cstrLength(this.data);
        if (GameBoard.cstrLength(byteString.data) != length) {
            return false;
        }
        final byte[] bytes = byteString.data;
        for (int i = 0; i < length; ++i) {
            if (this.data[i] != bytes[i]) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Starts from 10 to the power of the length and divides by 10 per byte; a leading '-' uses one
     * place. For "-42": 100 for '-', 10 for '4', 1 for '2', giving -42. Bytes are not checked to
     * be digits.
     */
    public final int parseInt() {
        final int length = GameBoard.cstrLength(this.data);
        long n = 1;
        int pos = 0;
        int value = 0;
        int negative = 0;
        if (length == 0) {
            return 0;
        }
        for (int i = 0; i < length; ++i) {
            n *= 10;
        }
        do {
            final byte b = this.data[pos++];
            n /= 10;
            if (b == 45) {
                negative = 1;
            }
            else {
                value += n * (b - 48);
            }
        } while (n != 1);
        if (negative != 0) {
            value = -value;
        }
        return value;
    }
    
    public final int indexOf(final byte b, int n) {
        for (int length = GameBoard.cstrLength(this.data); n < length; ++n) {
            if (this.data[n] == b) {
                return n;
            }
        }
        return -1;
    }
    
    /**
     * A start at or past the end gives an empty string. A negative or too long count is cut to the
     * rest: "abcdef".substring(2, -1) is "cdef".
     */
    public final ByteString substring(final int n, int n2) {
        final int length = GameBoard.cstrLength(this.data);
        if (n >= length) {
            return new ByteString();
        }
        final int n3 = length - n;
        if (n2 < 0 || n2 > n3) {
            n2 = n3;
        }
        return new ByteString(this, n, n2);
    }
    
    /**
     * Only ASCII A-Z change, in place.
     */
    public final void toLowerCase() {
        for (int length = GameBoard.cstrLength(this.data), i = 0; i < length; ++i) {
            final byte b = this.data[i];
            if (b >= 65 && b <= 90) {
                this.data[i] = (byte)(b - 65 + 97);
            }
        }
    }
    
    /**
     * Deletes n2 bytes at n by moving the rest, terminator included, to the left.
     */
    public final void shiftLeft(int n, final int n2) {
        do {
            this.data[n] = this.data[n + n2];
        } while (this.data[n++] != 0);
    }
    
    /**
     * A position past the end is ignored. Otherwise the terminator moves one place right along
     * with the rest.
     */
    public final void insert(final int n, final byte b) {
        final int length = GameBoard.cstrLength(this.data);
        if (n <= length) {
            this.ensureCapacity(length + 1);
            for (int i = length + 1; i > n; --i) {
                this.data[i] = this.data[i - 1];
            }
            this.data[n] = b;
        }
    }
    
    public ByteString(int n) {
        final byte[] array = new byte[16];
        final int formatInt = GameBoard.intToAscii(array, n);
        this.copyFrom(array, formatInt, 16 - formatInt);
    }
}
