/**
 * Fills its rectangle with an RGB color, intersected with the current graphics clip. The color is
 * loaded from a stream after the base fields, and under sync key 8 it is copied to or from a
 * MovableObject's stats array.
 */
public final class ColorRect extends Widget3
{

    public short color[];

    public final void paint(Graphics2 g)
    {
        short x = posX;
        short y = posY;
        short width = this.width;
        short height = this.height;
        g.graphics.setColor(color[0], color[1], color[2]);
        // Widget coordinates are shifted by the graphics origin so they can be compared with the
        // clip rectangle.
        short left = (short) (x + g.originX);
        short top = (short) (y + g.originY);
        short x0 = left;
        short y0 = top;
        int clipRight = g.clipX + g.clipWidth;
        int right = left + width;
        int clipBottom = g.clipY + g.clipHeight;
        int bottom = top + height;
        // The rectangle is intersected with the clip. Example: left 10, width 50 and clip x 20,
        // width 20 give x0 = 20, right = 40 and clipW = 20.
        if (g.clipX > left)
            x0 = g.clipX;
        if (g.clipY > top)
            y0 = g.clipY;
        if (clipRight < right)
            right = clipRight;
        if (clipBottom < bottom)
            bottom = clipBottom;
        short clipW = (short) (right - x0);
        short clipH = (short) (bottom - y0);
        g.graphics.setClip(x0, y0, clipW, clipH);
        g.graphics.fillRect(x0, y0, clipW, clipH);
    }

    public final void setColor(short colorRGB[])
    {
        // The values are copied rather than the array kept, and invalidate runs only when a
        // component actually changes.
        boolean sameColor = color[0] == colorRGB[0] && color[1] == colorRGB[1] && color[2] == colorRGB[2];
        if (!sameColor)
        {
            color[0] = colorRGB[0];
            color[1] = colorRGB[1];
            color[2] = colorRGB[2];
            invalidate();
        }
    }

    public final void syncProperty(int key, boolean pressed, MovableObject channel)
    {
        switch (key)
        {
        case 8: // '\b'
            if (pressed)
            {
                int srcColor[] = channel.stats;
                short newColor[] = new short[3];
                // With visibleFlag set, stats[4..6] are added to stats[0..2], and the byte cast
                // wraps each sum into 0..255. For example, 200 + 100 = 300 becomes 44.
                if (channel.visibleFlag != 0)
                {
                    newColor[0] = (short) ((byte) (srcColor[0] + srcColor[4]) & 0xff);
                    newColor[1] = (short) ((byte) (srcColor[1] + srcColor[5]) & 0xff);
                    newColor[2] = (short) ((byte) (srcColor[2] + srcColor[6]) & 0xff);
                } else
                {
                    newColor[0] = (short) ((byte) srcColor[0] & 0xff);
                    newColor[1] = (short) ((byte) srcColor[1] & 0xff);
                    newColor[2] = (short) ((byte) srcColor[2] & 0xff);
                }
                setColor(newColor);
            } else
            {
                // When key 8 is not pressed, the direction reverses: the current color is written
                // into stats[4..6].
                short c[] = color;
                int dstColor[] = channel.stats;
                dstColor[4] = c[0];
                dstColor[5] = c[1];
                dstColor[6] = c[2];
            }
            break;

        default:
            super.syncProperty(key, pressed, channel);
            break;
        }
    }

    public final void load(ObjectStreamReader reader)
    {
        super.load(reader);
        GameBoard.readHeader(reader, color);
    }

    public ColorRect()
    {
        color = new short[3];
    }
}
