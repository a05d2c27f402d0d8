/**
 * Zero-terminated byte string.
 */
public final class NullString
{
    /**
     * Creates an empty string.
     */
    public NullString()
    {
        setBytes(new byte[]{0}, 0, 0);
    }

    /**
     * Create a new NullString with the same character sequence as the provided
     * one.
     */
    public NullString(final NullString other)
    {
        setBytes(other.bytes, 0, Utils.nullTermLength(other.bytes));
    }

    /**
     * Constructs a NullString from len bytes of other starting at sIdx.
     */
    public NullString(final NullString other, final int sIdx, final int len)
    {
        setBytes(other.bytes, sIdx, len);
    }

    public NullString(final byte value)
    {
        final byte[] buf = new byte[16];
        final int start = AppState.formatInt(buf, value);

        // Length 16 - start counts the terminator; copying stops at it.
        setBytes(buf, start, 16 - start);
    }

    /**
     * Compares contents with another NullString.
     */
    public final boolean equals(final Object obj)
    {
        final boolean result;

        if (obj instanceof NullString) {
            final NullString other = (NullString) obj;
            result = contentEquals(other);
        }
        else {
            result = false;
        }

        return result;
    }

    /**
     * Replaces the contents with a copy of other.
     */
    public final NullString append(final NullString other)
    {
        // Despite the name, the old contents are replaced, not extended.
        setBytes(other.bytes, 0, Utils.nullTermLength(other.bytes));

        return this;
    }

    public final NullString appendBytes(final byte[] bytes_)
    {
        // Appending a string to itself leaves it as it is.
        if (bytes == bytes_) {
            return this;
        }

        final int len1 = Utils.nullTermLength(bytes);
        final int len2 = Utils.nullTermLength(bytes_);

        ensureCapacity(len1 + len2);

        // len2 + 1 copies the terminator too.
        AppState.copyBytes(bytes, bytes_, len1, 0, len2 + 1);

        return this;
    }

    /**
     * @return A new string holding this string followed by bytes_.
     */
    public final NullString concatBytes(final byte[] bytes_)
    {
        final NullString string = new NullString(this.bytes);

        string.appendBytes(bytes_);

        return string;
    }

    /**
     * Constructs a NullString from a zero-terminated byte array.
     */
    public NullString(final byte[] bytes)
    {
        setBytes(bytes, 0, Utils.nullTermLength(bytes));
    }

    /**
     * @return {@code true} if the specified NullString is equal to this NullString;
     *         {@code false} otherwise.
     */
    public final boolean contentEquals(final NullString string)
    {
        final int len = Utils.nullTermLength(bytes);
        final boolean result;

        if (Utils.nullTermLength(string.bytes) != len) {
            result = false;
        }
        else {
            final byte[] stringBytes = string.bytes;

            boolean matching = true;
            for (int i = 0; i < len; ++i) {
                if (bytes[i] != stringBytes[i]) {
                    matching = false;
                    break;
                }
            }

            result = matching;
        }

        return result;
    }

    /**
     * Parses the string as a decimal integer.
     */
    public final int toInt()
    {
        final int len = Utils.nullTermLength(bytes);

        if (len == 0) {
            return 0;
        }

        boolean negative = false;
        {
            // d starts at 10 to the power of len, so each digit gets its place value; a leading
            // '-' takes a place of its own.
            long d = 1;

            for (int i = 0; i < len; ++i) {
                d *= 10;
            }

            int offset = 0;
            int value = 0;

            while (true) {
                final byte b = bytes[offset++];

                d /= 10;
                if (b == '-') {
                    negative = true;
                }
                else {
                    // Other non-digit bytes are added with odd weights, not rejected.
                    value += d * (b - '0');
                }

                if (1 == d) {
                    break;
                }
            }

            return negative ? -value : value;
        }
    }

    /**
     * Constructs a NullString that contains a subsequence of characters
     * currently contained in this one; a negative or too large len takes
     * the rest of the string.
     */
    public final NullString substring(final int sIdx, int len)
    {
        final int len0 = Utils.nullTermLength(bytes);

        if (sIdx >= len0) {
            return new NullString();
        }

        final int maxLen = len0 - sIdx;

        if (len < 0 || len > maxLen) {
            len = maxLen;
        }

        return new NullString(this, sIdx, len);
    }

    /**
     * Removes len bytes starting at sIdx by shifting the rest down.
     * @param sIdx Start byte inclusive.
     * @param len Number of bytes to remove.
     */
    public final void removeRange(int sIdx, final int len)
    {
        do {
            // Shifting stops after the terminator moves; len past the end reads outside the
            // string.
            bytes[sIdx] = bytes[sIdx + len];
        }
        while (0 != bytes[sIdx++]);
    }

    /**
     * Inserts the byte <code>b</code> into this NullString at the position
     * <code>pos</code>. Characters at this position and successive
     * position (if any) are shifted up. If {@code pos} equals the
     * current length of this NullString, the string is extended.
     */
    public final void insertByte(final int pos, final byte b)
    {
        final int len = Utils.nullTermLength(bytes);

        // A position past the end is ignored.
        if (pos <= len) {
            ensureCapacity(len + 1);
            // Starts at len + 1 so the terminator moves up too.
            for (int i = len + 1; i > pos; --i) {
                bytes[i] = bytes[i - 1];
            }
            bytes[pos] = b;
        }
    }

    public final void setBytes(final byte[] bytes_, final int sIdx, final int len)
    {
        if (bytes == bytes_) {
            return;
        }

        // A zero-length source still gives a one-byte array holding the terminator.
        bytes = null;
        bytes = new byte[len + 1];

        AppState.copyBytes(bytes, bytes_, 0, sIdx, len);
        bytes[bytes.length - 1] = 0;
    }

    public NullString(final int value)
    {
        final byte[] buf = new byte[16];
        final int start = AppState.formatInt(buf, value);

        setBytes(buf, start, 16 - start);
    }

    public NullString(final short value)
    {
        final byte[] buf = new byte[16];
        final int start = AppState.formatInt(buf, value);

        setBytes(buf, start, 16 - start);
    }

    private void ensureCapacity(int minimumCapacity)
    {
        if (minimumCapacity + 1 > bytes.length) {
            /*
             * Room for the terminator.
             */
            ++minimumCapacity;

            final byte[] old = bytes;
            // Size rounds up to the next multiple of 16: 20 bytes needed gives 32.
            final int newSize = (((minimumCapacity >> 4) + 1) << 4);

            bytes = new byte[newSize];

            int i = -1;
            // Old bytes are copied up to and including the terminator.
            do { bytes[++i] = old[i]; } while (0 != old[i]);
        }
    }

    public byte[] bytes;
}
