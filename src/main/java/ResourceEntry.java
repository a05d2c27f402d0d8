/**
 * Bitmap font (resource tag 36): handler measures and maps characters (FontMetrics), image holds
 * the glyphs, one Image2 part per glyph.
 */
public final class ResourceEntry
{
    public InputHandler handler;
    public Image2 image;

    /**
     * Width of ch. lineStart: first on its line (no spacing before it); lineEnd: last on its line
     * (a soft hyphen shows); the last flag picks the glyph's own width for a last character.
     */
    public final int measureChar(byte ch, boolean lineStart, boolean lineEnd, boolean whole)
    {
        return handler.process(image, ch, lineStart, lineEnd, whole);
    }

    /**
     * Width of len bytes of text from start; with whole set the last one ends the line.
     */
    public final int measure(ByteString text, int start, int len, boolean whole)
    {
        byte[] data = text.data;
        int w = 0;
        int last = start + len - 1;
        for (int i = start; i <= last; i++)
        {
            w += measureChar(data[i], w == 0, whole && i == last, true);
        }
        return w;
    }

    /**
     * Width of the whole zero-terminated text.
     */
    public final int textWidth(ByteString text)
    {
        return measure(text, 0, GameBoard.cstrLength(text.data), true);
    }

    /**
     * Distance between two lines; the last line is lineMetrics[2] shorter.
     */
    public final int lineHeight()
    {
        return ((FontMetrics) handler).lineMetrics[0];
    }

    /**
     * Draws len bytes of text from start with the top-left corner at (x, y), relative to the
     * origin of g.
     */
    public final void draw(Graphics2 g, ByteString text, short x, short y, int start, int len)
    {
        FontMetrics metrics = (FontMetrics) handler;
        short[] glyphs = image.data;
        byte[] data = text.data;
        int pen = x;
        int height = lineHeight();
        int last = start + len - 1;
        for (int i = start; i <= last; i++)
        {
            byte ch = data[i];
            boolean lineStart = pen == x;
            int index = metrics.mapCharIndex(metrics.normalizeChar(ch, i == last));
            if (index != 255)
            {
                // The spacing before a glyph is left out at the start of the line.
                int left = lineStart ? pen - glyphs[(index << 3) + 4] : pen;
                image.draw(index, g, (short) left, y, glyphs[(index << 3) + 6], (short) height, false, false);
            }
            pen += measureChar(ch, lineStart, i == last, false);
        }
    }
}
