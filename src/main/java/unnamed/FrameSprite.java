/*
 * Entity that shows one frame from a sheet entity resolved during init. setFrame wraps a requested
 * index into the sheet's frame count and resizes the entity to that frame, and draw hands the
 * current frame to the sheet. sync lets an animation track set or read the frame through property
 * 7; other properties go to Entity.sync.
 */
package unnamed;

public final class FrameSprite extends Entity {
    public int currentFrame;
    /**
     * While null, setFrame and draw do nothing.
     */
    public Entity sheetNode;
    public int[] valueBuffer;

    public FrameSprite() {
        super(39);
        this.valueBuffer = new int[1];
    }

    public final void sync(final int propertyId, final boolean isRead, final Track track) {
        if (propertyId != 7) {
            super.sync(propertyId, isRead, track);
            return;
        }
        if (isRead) {
            final int[] frame = this.valueBuffer;
            for (int i = 0; i < 1; ++i) {
                frame[i] = track.values[i];
                if (track.direction != 0) {
                    // A nonzero direction adds the offset in values[4] to the base value.
                    frame[i] += track.values[4 + i];
                }
            }
            this.setFrame(frame[0]);
            return;
        }
        final int[] current = new int[1];
        current[0] = this.currentFrame;
        for (int j = 0; j < 1; ++j) {
            // Stores the current frame as the offset that the read path adds.
            track.values[4 + j] = current[j];
        }
    }
    
    

    public final void setFrame(final int newFrame) {
        final Entity sheet = this.sheetNode;
        if (sheet != null) {
            // each frame takes 8 shorts; width and height sit at offsets 6 and 7
            final int frameCount = ((short[]) sheet.slots[1]).length >> 3;
            // Wraps in both directions: with 4 frames, -1 becomes 3 and 6 becomes 2.
            final int normalized = (newFrame % frameCount + frameCount) % frameCount;
            this.currentFrame = normalized;
            final short sprW = ((short[]) sheet.slots[1])[(normalized << 3) + 6];
            final short sprH = ((short[]) sheet.slots[1])[(normalized << 3) + 7];
            // A nonzero flipX keeps the entity's own width, otherwise the frame's width is used;
            // height follows flipY the same way.
            final short dstW = (this.flipX != 0) ? this.width : sprW;
            final short dstH = (this.flipY != 0) ? this.height : sprH;
            this.setSize(dstW, dstH);
        }
    }

    public final void draw(final Entity target) {
        final Entity sheetNode = this.sheetNode;
        if (sheetNode != null) {
            sheetNode.drawFrame(this.currentFrame, target, this.x, this.y, this.width, this.height, this.flipX != 0, this.flipY != 0);
        }
    }

    public final void init(final Entity stream) {
        this.slots[2] = null;
        super.init(stream);

        this.sheetNode = (Entity) stream.resolve((byte) (-59), true, false);
        // Applied through setFrame so the stored index is wrapped and the size matches that frame.
        this.currentFrame = stream.readInt();
        this.setFrame(this.currentFrame);
    }
}
