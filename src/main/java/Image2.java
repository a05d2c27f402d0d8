/**
 * Sprite or glyph sheet over an image resource: 8 shorts per part in data, [0] source x, [1]
 * source y, [2] source width, [3] source height, [4] x and [5] y offset inside the part, [6] part
 * width, [7] part height (for fonts [7] holds the character code).
 */
public final class Image2
{
    public short[] data;

    /**
     * The sheet's image (an ImageResource, tag 91 or 43).
     */
    public Resource resource;

    /**
     * Draws part frame at (x, y), relative to the origin of g. fillX / fillY repeat it over the
     * width w / height h instead of drawing it once.
     */
    public final void draw(int frame, Graphics2 g, short x, short y, short w, short h, boolean fillX, boolean fillY)
    {
        short[] d = data;
        int p = frame << 3;
        if (!fillX && !fillY)
        {
            g.drawResource(resource, (short) (x + d[p + 4]), (short) (y + d[p + 5]), d[p], d[p + 1], d[p + 2], d[p + 3]);
            return;
        }
        g.drawResourceRegion(resource, d[p + 2], d[p + 3], d[p], d[p + 1], d[p + 4], d[p + 5],
                d[p + 6], d[p + 7], x, y, fillX ? w : d[p + 6], fillY ? h : d[p + 7]);
    }

    /**
     * Width of part i.
     */
    public final int partWidth(int i)
    {
        return data[(i << 3) + 6];
    }

    /**
     * Height of part i.
     */
    public final int partHeight(int i)
    {
        return data[(i << 3) + 7];
    }
}
