import javax.microedition.lcdui.Graphics;

public final class ColorPanel extends Element
{

    public short[] color = new short[3];

    public ColorPanel() {
        super(27);
    }

    /**
     * invalidate runs only when a component actually changes.
     */
    public final void setColor2(short[] rgb) {
        short[] c = this.color;
        boolean same = c[0] == rgb[0] && c[1] == rgb[1] && c[2] == rgb[2];
        if (!same) {
            short[] dest = this.color;
            dest[0] = rgb[0];
            dest[1] = rgb[1];
            dest[2] = rgb[2];
            invalidate();
        }
    }

    /**
     * ll.slots[7] holds the Graphics. The rectangle is shifted by ll's offsetX and offsetY.
     */
    public final void paint(Element ll) {
        short x = this.x;
        short y = this.y;
        short w = this.width;
        short h = this.height;
        Graphics g = (Graphics) ll.slots[7];
        g.setColor(color[0], color[1], color[2]);
        ll.fillRect((short)(x + ll.offsetX), (short)(y + ll.offsetY), w, h);
    }

    public final void load(Element ll) {
        super.load(ll);
        Globals.readRgb(ll, color);
    }

    /**
     * Param 8 with direction true builds the color from params 0-2. When visibility is nonzero, it
     * adds params 4-6, wrapping modulo 256: 200 + 100 gives 44. With direction false, the current
     * color is saved into params 4-6.
     */
    public final void syncState(int param, boolean direction, Actor src) {
        switch (param) {
            case 8: {
                if (direction) {
                    int[] p = src.params;
                    short[] rgb = new short[3];
                    if (src.visibility != 0) {
                        rgb[0] = (short)((byte)(p[0] + p[4]) & 0xFF);
                        rgb[1] = (short)((byte)(p[1] + p[5]) & 0xFF);
                        rgb[2] = (short)((byte)(p[2] + p[6]) & 0xFF);
                    } else {
                        rgb[0] = (short)((byte) p[0] & 0xFF);
                        rgb[1] = (short)((byte) p[1] & 0xFF);
                        rgb[2] = (short)((byte) p[2] & 0xFF);
                    }
                    setColor2(rgb);
                } else {
                    short[] c = this.color;
                    int[] p = src.params;
                    p[4] = c[0];
                    p[5] = c[1];
                    p[6] = c[2];
                }
                break;
            }
            default:
                super.syncState(param, direction, src);
                break;
        }
    }
}
