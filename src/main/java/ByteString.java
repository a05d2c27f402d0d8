/**
 * Bytes end at the first zero, and the array may be longer than the text.
 */
public final class ByteString
{
    public byte[] bytes;
    
    public final boolean equals(final Object o) {
        return o instanceof ByteString && this.contentEquals((ByteString)o);
    }
    
    public ByteString() {
        this.set(new byte[] { 0 }, 0, 0);
    }
    
    public final ByteString append(final byte[] array) {
        final int length = Bytes.length(this.bytes);
        final int length2 = Bytes.length(array);
        this.ensureCapacity(length + length2);
        // Copying length2 + 1 bytes includes the terminator.
        Bytes.copy(this.bytes, array, length, 0, length2 + 1);
        return this;
    }
    
    public final ByteString concat(final byte[] array) {
        // The append works on a copy, so this string is unchanged.
        final ByteString byteString = new ByteString(this.bytes);
        byteString.append(array);
        return byteString;
    }
    
    public final void set(final byte[] array, final int n, final int n2) {
        this.bytes = null;
        this.bytes = new byte[n2 + 1];
        Bytes.copy(this.bytes, array, 0, n, n2);
        this.bytes[this.bytes.length - 1] = 0;
    }
    
    /**
     * Grows to the next multiple of 16 above n: n = 20 gives 32, n = 14 gives 16. Old bytes are
     * copied up to and including the terminator.
     */
    private void ensureCapacity(final int n) {
        if (n + 1 > this.bytes.length) {
            final byte[] bytes = this.bytes;
            this.bytes = new byte[(n + 1 >> 4) + 1 << 4];
            int n2 = 0;
            byte b;
            do {
                final byte[] bytes2 = this.bytes;
                final int n3 = n2;
                b = bytes[n2];
                bytes2[n3] = b;
                ++n2;
            } while (b != 0);
        }
    }
    
    public ByteString(final byte[] array) {
        this.set(array, 0, Bytes.length(array));
    }
    
    public ByteString(final ByteString byteString) {
        this.set(byteString.bytes, 0, Bytes.length(byteString.bytes));
    }
    
    public ByteString(final ByteString byteString, final int n, final int n2) {
        this.set(byteString.bytes, n, n2);
    }
    
    public ByteString(final byte b) {
        final byte[] array = new byte[16];
        final int formatInt = Util.formatInt(array, b);
        // The copied span includes the zero that formatInt writes at 15.
        this.set(array, formatInt, 16 - formatInt);
    }
    
    public ByteString(final short n) {
        final byte[] array = new byte[16];
        final int formatInt = Util.formatInt(array, n);
        this.set(array, formatInt, 16 - formatInt);
    }
    
    /**
     * Replaces the content with a copy of the argument; nothing of the old content is kept.
     */
    public final ByteString appendText(final ByteString byteString) {
        this.set(byteString.bytes, 0, Bytes.length(byteString.bytes));
        return this;
    }
    
    public final boolean contentEquals(final ByteString byteString) {
        final int length = Bytes.length(this.bytes);
        if (Bytes.length(byteString.bytes) != length) {
            return false;
        }
        final byte[] bytes = byteString.bytes;
        for (int i = 0; i < length; ++i) {
            if (this.bytes[i] != bytes[i]) {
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
    public final int toInt() {
        final int length = Bytes.length(this.bytes);
        int n = 1;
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
            final byte b = this.bytes[pos++];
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
        for (int length = Bytes.length(this.bytes); n < length; ++n) {
            if (this.bytes[n] == b) {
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
        final int length = Bytes.length(this.bytes);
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
        for (int length = Bytes.length(this.bytes), i = 0; i < length; ++i) {
            final byte b = this.bytes[i];
            if (b >= 65 && b <= 90) {
                this.bytes[i] = (byte)(b - 65 + 97);
            }
        }
    }
    
    /**
     * Deletes n2 bytes at n by moving the rest, terminator included, to the left.
     */
    public final void shiftBytes(int n, final int n2) {
        do {
            this.bytes[n] = this.bytes[n + n2];
        } while (this.bytes[n++] != 0);
    }
    
    /**
     * A position past the end is ignored. Otherwise the terminator moves one place right along
     * with the rest.
     */
    public final void insert(final int n, final byte b) {
        final int length = Bytes.length(this.bytes);
        if (n <= length) {
            this.ensureCapacity(length + 1);
            for (int i = length + 1; i > n; --i) {
                this.bytes[i] = this.bytes[i - 1];
            }
            this.bytes[n] = b;
        }
    }
    
    public ByteString(int n) {
        final byte[] array = new byte[16];
        final int formatInt = Util.formatInt(array, n);
        this.set(array, formatInt, 16 - formatInt);
    }
}
