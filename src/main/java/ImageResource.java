import javax.microedition.lcdui.Image;

public class ImageResource extends Resource {
    public Image image;

    public static int readInto(ObjectStreamReader reader, int length, byte[] dest, int offset) {
        reader.input.readBytes(dest, offset, length);
        return offset + length;
    }

    public final void decodeImage(byte[] png, byte[] palette) {
        int paletteLength = palette.length - 4;
        png[33] = 0;
        png[34] = 0;
        png[35] = (byte) (paletteLength >>> 8);
        png[36] = (byte) (paletteLength & 255);
        GameBoard.writeUtf16("\u504C\u5445", png, 37);
        System.arraycopy(palette, 0, png, 41, palette.length);
        Image created = Image.createImage(png, 0, png.length);
        this.width = (short) created.getWidth();
        this.height = (short) created.getHeight();
        this.image = created;
    }

    public void load(ObjectStreamReader reader) {
        byte keepData;
        int capacity = reader.input.readInt();
        short paletteEntries = reader.readCompactShort();
        short transparencyLength = reader.readCompactShort();
        keepData = reader.input.readByte();
        int idatOffset = 33;
        int paletteChunk = paletteEntries * 3;
        if (paletteEntries > 0) {
            paletteChunk += 12;
            idatOffset = 33 + paletteChunk;
        }
        if (transparencyLength > 0) {
            idatOffset += (transparencyLength + 4) + 8;
            capacity -= transparencyLength + 4;
        }
        byte[] png = new byte[idatOffset + ((((capacity + 4) - 21) + 12) + 4)];
        int pos = readInto(reader, 17, png, GameBoard.writeUtf16("\u8950\u4E47\u0D0A\u1A0A\u0000\r\u4948\u4452", png, 0));
        pos += paletteChunk;
        if (transparencyLength > 0) {
            int cursor = pos;
            png[cursor++] = 0;
            png[cursor++] = 0;
            png[cursor++] = (byte) (transparencyLength >>> 8);
            png[cursor++] = (byte) (transparencyLength & 255);
            pos = readInto(reader, transparencyLength + 4, png, GameBoard.writeUtf16("\u7452\u4E53", png, cursor));
        }
        GameBoard.writeUtf16("\u0000\u0000\u4945\u4E44\uAE42\u6082", png, readInto(reader, capacity - 21, png, GameBoard.writeUtf16("\u4944\u4154", png, readInto(reader, 4, png, pos))));
        decodeImage(png, (byte[]) reader.readObject((byte) 33, false, false));
        if (keepData == 0) {
            png = null;
        }
        this.data = png;
    }
}
