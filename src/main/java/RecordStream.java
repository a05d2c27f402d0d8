/**
 * A record store file as a stream: mode 0 reads the whole record up front, mode 1 collects
 * writes and stores them on close(). Numbers are big-endian.
 */
public final class RecordStream
{
    public RecordStream(ByteString name, byte mode)
    {
        this.name = name;
        this.mode = mode;
        buffer = new byte[4];
        position = 0;
        if (mode == 0)
        {
            // readWriteRecord returns the array passed in (null) when the read fails.
            data = GameBoard.readWriteRecord(name, null, 0, false);
        } else
        {
            data = new byte[96];
        }
        valid = data != null;
    }

    public final int readInt()
    {
        int v = (data[position] & 0xFF) << 24 | (data[position + 1] & 0xFF) << 16
                | (data[position + 2] & 0xFF) << 8 | (data[position + 3] & 0xFF);
        position += 4;
        return v;
    }

    public final short readShort()
    {
        short v = (short) ((data[position] & 0xFF) << 8 | (data[position + 1] & 0xFF));
        position += 2;
        return v;
    }

    public final byte readByte()
    {
        return data[position++];
    }

    /**
     * Appends the first length bytes of bytes, growing the data as needed.
     */
    public final void writeBytes(byte[] bytes, int length)
    {
        if (position + length > data.length)
        {
            byte[] grown = new byte[position + length + 64];
            System.arraycopy(data, 0, grown, 0, position);
            data = grown;
        }
        System.arraycopy(bytes, 0, data, position, length);
        position += length;
    }

    public final void writeInt(int v)
    {
        buffer[0] = (byte) (v >> 24);
        buffer[1] = (byte) (v >> 16);
        buffer[2] = (byte) (v >> 8);
        buffer[3] = (byte) v;
        writeBytes(buffer, 4);
    }

    public final void writeShort(short v)
    {
        buffer[0] = (byte) (v >> 8);
        buffer[1] = (byte) v;
        writeBytes(buffer, 2);
    }

    /**
     * In mode 1 stores what was written as the store's only record.
     */
    public final void close()
    {
        if (mode == 1 && valid)
            GameBoard.readWriteRecord(name, data, position, true);
        data = null;
        valid = false;
    }

    public ByteString name;
    public byte mode;
    public boolean valid;
    public byte[] data;
    public int position;
    public byte[] buffer;
}
