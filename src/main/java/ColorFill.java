/*
 * Fills a rectangle in a three-component color that an Animation can drive. paint fills this
 * node's bounds shifted by the passed node's offsets, using the Graphics held in that node's
 * children slot 2; applyState state 8 saves the color into frameData or sets it from frameData.
 */
import javax.microedition.lcdui.Graphics;

public final class ColorFill extends Node
{
    public short[] color;

    public ColorFill()
    {
        super(1);
        color = new short[3];
    }

    public final void paint(Node node)
    {
        short x0 = x;
        short y0 = y;
        short w = width;
        short h = height;

        Graphics g = (Graphics)node.children[2];
        g.setColor(color[0], color[1], color[2]);
        x0 = (short)(x0 + node.offsetX);
        y0 = (short)(y0 + node.offsetY);

        node.fillRect(x0, y0, w, h);
    }

    public final void readState(Node node)
    {
        super.readState(node);
        Util.readHeader(node, color);
    }

    public final void setColorValues(short[] values)
    {
        boolean sameR = color[0] == values[0];
        boolean sameG = color[1] == values[1];
        boolean sameB = color[2] == values[2];

        // An unchanged color returns early, so no redraw is requested.
        if (sameR && sameG && sameB)
        {
            return;
        }

        color[0] = values[0];
        color[1] = values[1];
        color[2] = values[2];

        // The root is flagged dirty only when isChanged reports true after the new color is
        // stored.
        if (isChanged())
        {
            Util.getRootNode().setDirty(true);
        }
    }

    public final void applyState(int state, boolean active, Animation anim)
    {
        switch (state)
        {
        case 8:
            if (active)
            {
                int[] values = anim.frameData;

                short[] c = new short[3];

                // A nonzero direction adds the values in frameData 4 to 6 to the base in 0 to 2,
                // wrapping to 0..255: 250 plus 10 gives 4.
                if (anim.direction != 0)
                {
                    c[0] = (short)((byte)(values[0] + values[4]) & 0xFF);
                    c[1] = (short)((byte)(values[1] + values[5]) & 0xFF);
                    c[2] = (short)((byte)(values[2] + values[6]) & 0xFF);
                }
                else
                {
                    c[0] = (short)((byte)values[0] & 0xFF);
                    c[1] = (short)((byte)values[1] & 0xFF);
                    c[2] = (short)((byte)values[2] & 0xFF);
                }

                setColorValues(c);
            }
            else
            {
                int[] values = anim.frameData;

                values[4] = color[0];
                values[5] = color[1];
                values[6] = color[2];
            }
            break;
        default:
            super.applyState(state, active, anim);
            break;
        }
    }
}
