/**
 * Draws an optional frame resource, and load reads the base fields, then the frame and a flag
 * byte. Bit 0 of that byte sets flipX and bit 1 sets flipY.
 */
public class SpriteObject extends Widget3 {
    public boolean flipY;
    public boolean flipX;
    public Resource frame;

    public void paint(Graphics2 g) {
        Resource res = frame;
        // A missing frame draws nothing.
        if (res == null) {
        } else if (flipX || flipY) {
            // Either flip flag sends drawing through the region call with the full resource size.
            g.drawResourceRegion(res, res.width, res.height, (short) 0, (short) 0, (short) 0, (short) 0, res.width, res.height, posX, posY, width, height);
        } else {
            g.drawResource(res, posX, posY, (short) 0, (short) 0, width, height);
        }
    }

    public void load(ObjectStreamReader reader) {
        super.load(reader);
        frame = (Resource) reader.readObject((byte) 21, true, false);
        byte flags = reader.input.readByte();
        flipX = (flags & 1) != 0;
        flipY = (flags & 2) != 0;
    }
}
