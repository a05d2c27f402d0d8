/*
 * A solid rectangle element whose RGB color comes from load, setColor2 or an actor's params. A
 * color change invalidates the element, and paint fills its bounds in that color through dest's
 * Graphics.
 */
import javax.microedition.lcdui.Graphics;

public final class ColorPanel extends Element
{

    /**
     * Red, green and blue, handed to Graphics.setColor, which takes each in 0-255.
     */
    public short[] color = new short[3];

    public ColorPanel() {
        super(27);
    }

    /**
     * Copies rgb by value and invalidates only when some component differs, so repeating the
     * current color does not invalidate again.
     */
    public final void setColor2(short[] rgb) {
        boolean same = color[0] == rgb[0] && color[1] == rgb[1] && color[2] == rgb[2];
        if (!same) {
            color[0] = rgb[0];
            color[1] = rgb[1];
            color[2] = rgb[2];
            invalidate();
        }
    }

    /**
     * dest.slots[7] holds the Graphics. The rectangle is shifted by dest's offsetX and offsetY.
     */
    public final void paint(Element dest) {
        short x = this.x;
        short y = this.y;
        short w = this.width;
        short h = this.height;
        Graphics g = (Graphics) dest.slots[7];
        g.setColor(color[0], color[1], color[2]);
        dest.fillRect((short)(x + dest.offsetX), (short)(y + dest.offsetY), w, h);
    }

    public final void load(Element in) {
        // The base element state is read before the RGB triple, so the input must hold them in
        // that order.
        super.load(in);
        Globals.readRgb(in, color);
    }

    /**
     * Param 8 with apply true builds the color from params 0-2. When visibility is nonzero, it
     * adds params 4-6, wrapping modulo 256: 200 + 100 gives 44. With apply false, the current
     * color is saved into params 4-6.
     */
    public final void syncState(int param, boolean apply, Actor actor) {
        switch (param) {
            case 8: {
                if (apply) {
                    int[] p = actor.params;
                    short[] rgb = new short[3];
                    if (actor.visibility != 0) {
                        rgb[0] = (short)((byte)(p[0] + p[4]) & 0xFF);
                        rgb[1] = (short)((byte)(p[1] + p[5]) & 0xFF);
                        rgb[2] = (short)((byte)(p[2] + p[6]) & 0xFF);
                    } else {
                        // The byte cast followed by & 0xFF keeps only the low eight bits, so 256
                        // gives 0 and -1 gives 255.
                        rgb[0] = (short)((byte) p[0] & 0xFF);
                        rgb[1] = (short)((byte) p[1] & 0xFF);
                        rgb[2] = (short)((byte) p[2] & 0xFF);
                    }
                    setColor2(rgb);
                } else {
                    int[] p = actor.params;
                    // The saved color becomes the offset that a later apply adds to params 0-2
                    // when visibility is nonzero.
                    p[4] = color[0];
                    p[5] = color[1];
                    p[6] = color[2];
                }
                break;
            }
            default:
                super.syncState(param, apply, actor);
                break;
        }
    }
}
