import javax.microedition.lcdui.Image;

public class ImageResource extends Resource {
    public Image image;

    public static int readInto(ObjectStreamReader inputStream, int length, byte[] dest, int offset) {
        inputStream.input.readBytes(dest, offset, length);
        return offset + length;
    }

    public final void decodeImage(byte[] dest, byte[] compressedData) {
        int footerLen = compressedData.length - 4;
        dest[33] = (byte) 0;
        dest[34] = (byte) 0;
        dest[35] = (byte) (footerLen >>> 8);
        dest[36] = (byte) (footerLen & 255);
        GameBoard.writeUtf16("\u504C\u5445", dest, 37);
        System.arraycopy(compressedData, 0, dest, 41, compressedData.length);
        Image created = Image.createImage(dest, 0, dest.length);
        this.originY = (short) created.getWidth();
        this.originX = (short) created.getHeight();
        this.image = created;
    }

    public void load(ObjectStreamReader inputStream) {
        byte hasExternalData;
        int capacity = inputStream.input.readInt();
        short width = inputStream.readCompactShort();
        short height = inputStream.readCompactShort();
        hasExternalData = inputStream.input.readByte();
        int offset = 33;
        int dataLen = width * 3;
        if (width > 0) {
            dataLen += 12;
            offset = 33 + dataLen;
        }
        if (height > 0) {
            offset += (height + 4) + 8;
            capacity -= height + 4;
        }
        byte[] parsed = new byte[offset + ((((capacity + 4) - 21) + 12) + 4)];
        int pos = readInto(inputStream, 17, parsed, GameBoard.writeUtf16("\u8950\u4E47\u0D0A\u1A0A\u0000\r\u4948\u4452", parsed, 0));
        pos += dataLen;
        if (height > 0) {
            int cursor = pos;
            parsed[cursor++] = (byte) 0;
            parsed[cursor++] = (byte) 0;
            parsed[cursor++] = (byte) (height >>> 8);
            parsed[cursor++] = (byte) (height & 255);
            pos = readInto(inputStream, height + 4, parsed, GameBoard.writeUtf16("\u7452\u4E53", parsed, cursor));
        }
        GameBoard.writeUtf16("\u0000\u0000\u4945\u4E44\uAE42\u6082", parsed, readInto(inputStream, capacity - 21, parsed, GameBoard.writeUtf16("\u4944\u4154", parsed, readInto(inputStream, 4, parsed, pos))));
        decodeImage(parsed, (byte[]) inputStream.readObject((byte) 33, false, false));
        if (hasExternalData == (byte) 0) {
            parsed = null;
        }
        this.data = parsed;
    }
}
