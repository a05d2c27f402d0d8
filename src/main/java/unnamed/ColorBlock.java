/*
 * Entity that fills its rectangle with one solid color. init reads the color as a packed RGB565
 * short and widens it to three 8-bit channels. sync lets an animation track drive that color
 * through property 8 or read it, marking the entity dirty only when the value really changes;
 * every other property goes to Entity.sync.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ColorBlock extends Entity
{
    /**
     * Red, green and blue, each 0 to 255.
     */
    public short[] color;

    public ColorBlock()
    {
        super(13);
        color = new short[3];
    }

    public final void sync(int propId, boolean isRead, Track track)
    {
        if (propId == 8)
        {
            if (isRead)
            {
                int[] values = track.values;
                int r, g, b;
                short[] newColor = new short[3];
                if (track.direction != 0) {
                    // + binds before &, so the offset is added and then wrapped: 250 + 10 = 260
                    // becomes 4.
                    r = (values[0] + values[4] & 0xFF);
                    g = (values[1] + values[5] & 0xFF);
                    b = (values[2] + values[6] & 0xFF);
                }else {
                    r = values[0] & 0xFF;
                    g = values[1] & 0xFF;
                    b = values[2] & 0xFF;
                }
                newColor[0] = (short)r;
                newColor[1] = (short)g;
                newColor[2] = (short)b;

                short[] current = this.color;
                boolean unchanged = current[0] == newColor[0] && current[1] == newColor[1] && current[2] == newColor[2];
                // Skips the copy and the redraw when the track yields the current color.
                if (!unchanged) {
                    TimelineUtils.copyTriple(newColor, current);
                    markDirty();
                }
            } else {
                short[] color = this.color;
                int[] values = track.values;

                // Writes the current color into slots 4 to 6, the offset that the read path adds.
                values[4] = color[0];
                values[5] = color[1];
                values[6] = color[2];
            }
        }else
        super.sync(propId, isRead, track);
    }

    public final void draw(Entity target)
    {
        short x = this.x;
        short y = this.y;
        short width = this.width;
        short height = this.height;

        // The target keeps its lcdui Graphics in slots[7].
        Graphics g = (Graphics)target.slots[7];

        g.setColor(color[0], color[1], color[2]);
        target.fillRect((short)(x + target.flipY), (short)(y + target.offset[0]), width, height);
    }

    public final void init(Entity stream)
    {
        super.init(stream);
        short rgb565 = stream.readShort();
        // RGB565 to 8-bit channels
        int r = (rgb565 & 0xF800) >> 8 | 7;
        int g = (rgb565 & 0x7E0) >> 3 | 3;
        int b = (rgb565 & 0x1F) << 3 | 7;
        short[] color888 = Shared.makeShortTriple(r, g, b);
        TimelineUtils.copyTriple(color888, this.color);
    }
}
