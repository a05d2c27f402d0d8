/*
 * Paints a filled rectangle in one color, kept in rgb as three channels from 0 to 255. loadFrom
 * reads the channels from layer data and setRgb changes them. Command 8 from an Actor either sets
 * them from the actor's params or saves the current color back into those params.
 */
import javax.microedition.lcdui.Graphics;

public final class ColorLayer extends Layer {

    public short[] rgb;

    public ColorLayer() {
        super((byte) 24);

        rgb = new short[3];
    }

    public final void setRgb(final short[] c) {
        // Redraws only on a real change; setting the same color doesn't call invalidate.
        if (rgb[0] != c[0] || rgb[1] != c[1] || rgb[2] != c[2]) {
            rgb[0] = c[0];
            rgb[1] = c[1];
            rgb[2] = c[2];
            invalidate();
        }
    }

    @Override
    public final void loadFrom(final Layer l) {
        super.loadFrom(l);
        DataUtil.readBytes3(l, rgb);
    }

    @Override
    public final void applyCommand(final int cmd, final boolean apply,
            final Actor actor) {
        switch (cmd) {
            case 8:
                if (apply) {
                    final int[] p = actor.params;
                    // With hiddenState set, params 4 to 6 are added as offsets and the sum wraps
                    // at 256: p[0]=250 plus p[4]=10 gives 4.
                    setRgb(actor.hiddenState != 0 ? new short[] {
                        (short) ((p[0] + p[4]) & 255),
                        (short) ((p[1] + p[5]) & 255),
                        (short) ((p[2] + p[6]) & 255)
                    } : new short[] {
                        (short) (p[0] & 255),
                        (short) (p[1] & 255),
                        (short) (p[2] & 255)
                    });
                } else {
                    final int[] p = actor.params;
                    // Saves the current color into params 4 to 6, which a later apply with
                    // hiddenState set adds in as offsets.
                    p[4] = rgb[0];
                    p[5] = rgb[1];
                    p[6] = rgb[2];
                }
                break;
            default:
                super.applyCommand(cmd, apply, actor);
                break;
        }
    }

    @Override
    public final void paint(final Layer g) {
        final short ox = x;
        final short oy = y;
        final short w = width;
        final short h = height;
        ((Graphics) g.slots[7]).setColor(rgb[0], rgb[1], rgb[2]);
        g.fillRect((short) (ox + g.offsetX), (short) (oy + g.offsetY), w, h);
    }

}
