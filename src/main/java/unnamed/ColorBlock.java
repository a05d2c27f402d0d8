package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ColorBlock extends Entity
{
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
                short[] color = new short[3];
                if (track.direction != 0) {
                    r = (values[0] + values[4] & 0xFF);
                    g = (values[1] + values[5] & 0xFF);
                    b = (values[2] + values[6] & 0xFF);
                }else {
                    r = values[0] & 0xFF;
                    g = values[1] & 0xFF;
                    b = values[2] & 0xFF;
                }
                color[0] = (short)r;
                color[1] = (short)g;
                color[2] = (short)b;

                short[] callerColor = this.color;
                int cs0 = callerColor[0];
                int cs1 = callerColor[1];
                int cs2 = callerColor[2];

                boolean bs = cs0 == color[0] && cs1 == color[1] && cs2 == color[2];
                if (!bs) {
                    TimelineUtils.copyTriple(color, callerColor);
                    markDirty();
                }
            } else {
                short[] color = this.color;
                int[] values = track.values;

                values[4] = color[0];
                values[5] = color[1];
                values[6] = color[2];
            }
        }else
        super.sync(propId, isRead, track);
    }

    public final void draw(Entity parent)
    {
        short x = this.x;
        short y = this.y;
        short width = this.width;
        short height = this.height;

        Graphics g = (Graphics)parent.slots[7];

        g.setColor(color[0], color[1], color[2]);
        parent.fillRect((short)(x + parent.flipY), (short)(y + parent.offset[0]), width, height);
    }

    public final void init(Entity resources)
    {
        super.init(resources);
        short color15 = resources.readShort();
        // RGB565 to 8-bit channels
        int r = (color15 & 0xF800) >> 8 | 7;
        int g = (color15 & 0x7E0) >> 3 | 3;
        int b = (color15 & 0x1F) << 3 | 7;
        short[] color888 = Shared.makeShortTriple((short)r, g, (short)b);
        short[] target = this.color;
        TimelineUtils.copyTriple(color888, target);
    }
}
