import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Render context over the lcdui Graphics: translation origin, current clip, and the list of dirty
 * screen rectangles that addDirtyRect adds to and the canvas repaints.
 */
public final class Graphics2
{
    /**
     * Current clip in screen coordinates (set by the canvas per dirty rectangle, narrowed by
     * Widget2.paint); nothing is drawn outside it.
     */
    public short clipX;
    public short clipY;
    public short clipWidth;
    public short clipHeight;

    /**
     * Screen area: x, y, width, height.
     */
    public short[] bounds;

    /**
     * Added to the coordinates passed to the drawing methods.
     */
    public short originX;
    public short originY;

    public Graphics graphics;

    /**
     * Set by a caller whose whole drawing lies inside the clip, so glyphs skip the clip test.
     */
    public boolean unclipped;

    /**
     * Dirty rectangles in screen coordinates, dirtyCount of them.
     */
    public short[] dirtyX;
    public short[] dirtyY;
    public short[] dirtyWidth;
    public short[] dirtyHeight;
    public int[] dirtyArea;
    public int dirtyCount;

    /**
     * Two dirty rectangles are merged when their union is at most this many pixels larger.
     */
    public int mergeSlack;

    public Graphics2(short x, short y, short w, short h)
    {
        bounds = GameBoard.newShortQuad(x, y, w, h);
        dirtyX = new short[16];
        dirtyY = new short[16];
        dirtyWidth = new short[16];
        dirtyHeight = new short[16];
        dirtyArea = new int[16];
        mergeSlack = 1024;
    }

    /**
     * Marks a screen rectangle dirty: it is cut to the bounds and added to the list (empty ones
     * are dropped). A full list collapses to one rectangle, the bounds.
     */
    public final void addDirtyRect(short x, short y, short w, short h)
    {
        short[] b = bounds;
        int x2 = x + w;
        int y2 = y + h;
        if (x < b[0])
            x = b[0];
        if (y < b[1])
            y = b[1];
        if (x2 > b[0] + b[2])
            x2 = b[0] + b[2];
        if (y2 > b[1] + b[3])
            y2 = b[1] + b[3];
        if (x2 <= x || y2 <= y)
            return;

        int i = dirtyCount;
        if (i == dirtyX.length)
        {
            i = 0;
            x = b[0];
            y = b[1];
            x2 = b[0] + b[2];
            y2 = b[1] + b[3];
        }
        dirtyX[i] = x;
        dirtyY[i] = y;
        dirtyWidth[i] = (short) (x2 - x);
        dirtyHeight[i] = (short) (y2 - y);
        dirtyArea[i] = (x2 - x) * (y2 - y);
        dirtyCount = i + 1;
    }

    /**
     * Cuts the lcdui clip to the given screen rectangle and the current clip. Returns false when
     * nothing is left to draw.
     */
    private boolean clipTo(int x, int y, int w, int h)
    {
        int x2 = x + w;
        int y2 = y + h;
        if (x < clipX)
            x = clipX;
        if (y < clipY)
            y = clipY;
        if (x2 > clipX + clipWidth)
            x2 = clipX + clipWidth;
        if (y2 > clipY + clipHeight)
            y2 = clipY + clipHeight;
        if (x2 <= x || y2 <= y)
            return false;
        graphics.setClip(x, y, x2 - x, y2 - y);
        return true;
    }

    /**
     * Fills a rectangle, relative to the origin, with the current colour.
     */
    public final void fillRect(short x, short y, short w, short h)
    {
        int sx = x + originX;
        int sy = y + originY;
        if (clipTo(sx, sy, w, h))
            graphics.fillRect(sx, sy, w, h);
    }

    /**
     * Draws the w x h area at (sx, sy) of the resource's image at (x, y), relative to the origin.
     */
    public final void drawResource(Resource res, short x, short y, short sx, short sy, short w, short h)
    {
        Image img = ((ImageResource) res).image;
        int dx = x + originX;
        int dy = y + originY;
        if (img == null)
            return;
        // Unclipped drawing lies inside the clip, so only the area itself is cut.
        if (unclipped)
            graphics.setClip(dx, dy, w, h);
        else if (!clipTo(dx, dy, w, h))
            return;
        graphics.drawImage(img, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Tiles the srcW x srcH area at (srcX, srcY) of the resource's image over the rectangle
     * (x, y, w, h), relative to the origin: the first tile sits at (startX, startY) inside the
     * rectangle and the next ones follow every stepX / stepY pixels. Tiles are cut to the
     * rectangle.
     */
    public final void drawResourceRegion(Resource res, short srcW, short srcH, short srcX, short srcY,
            short startX, short startY, short stepX, short stepY, short x, short y, short w, short h)
    {
        Image img = ((ImageResource) res).image;
        int dx = x + originX;
        int dy = y + originY;
        if (img == null || stepX <= 0 || stepY <= 0 || !clipTo(dx, dy, w, h))
            return;
        // The lcdui clip now holds the rectangle cut to the current clip.
        int cx = graphics.getClipX();
        int cy = graphics.getClipY();
        int cx2 = cx + graphics.getClipWidth();
        int cy2 = cy + graphics.getClipHeight();
        for (int ty = dy + startY; ty < cy2; ty += stepY)
        {
            if (ty + srcH <= cy)
                continue;
            for (int tx = dx + startX; tx < cx2; tx += stepX)
            {
                if (tx + srcW <= cx)
                    continue;
                graphics.setClip(cx, cy, cx2 - cx, cy2 - cy);
                graphics.clipRect(tx, ty, srcW, srcH);
                graphics.drawImage(img, tx - srcX, ty - srcY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws a line from (x1, y1) to (x2, y2), relative to the origin, in the colour rgb (three
     * shorts 0-255).
     */
    public final void drawLine(short x1, short y1, short x2, short y2, short[] rgb)
    {
        int ax = x1 + originX;
        int ay = y1 + originY;
        int bx = x2 + originX;
        int by = y2 + originY;
        if (!clipTo(Math.min(ax, bx), Math.min(ay, by), Math.abs(bx - ax) + 1, Math.abs(by - ay) + 1))
            return;
        graphics.setColor(rgb[0], rgb[1], rgb[2]);
        graphics.drawLine(ax, ay, bx, by);
    }
}
