package unnamed;

public final class FrameSprite extends Entity {
    public int currentFrame;
    public Entity sheetNode;
    public int[] valueBuffer;

    public FrameSprite() {
        super(39);
        this.valueBuffer = new int[1];
    }

    public final void sync(final int propertyId, final boolean sourceIsProperty, final Track track) {
        if (propertyId != 7) {
            super.sync(propertyId, sourceIsProperty, track);
            return;
        }
        if (sourceIsProperty) {
            final int[] array = this.valueBuffer;
            for (int i = 0; i < 1; ++i) {
                array[i] = track.values[i];
                if (track.direction != 0) {
                    final int[] values;
                    final int n = 4 + i;
                    values = array;
                    final int n2 = i;
                    values[n2] += track.values[n];
                }
            }
            final int n3 = array[0];
            this.setFrame(n3);
            return;
        }
        final int[] array2 = new int[1];
        array2[0] = this.currentFrame;
        for (int j = 0; j < 1; ++j) {
            track.values[4 + j] = array2[j];
        }
    }
    
    

    public final void setFrame(final int newFrame) {
        final Entity linkedClip = this.sheetNode;
        if (linkedClip != null) {
            // each frame takes 8 shorts; width and height sit at offsets 6 and 7
            final int frameCount = ((short[]) linkedClip.slots[1]).length >> 3;
            final int normalized = (newFrame % frameCount + frameCount) % frameCount;
            this.currentFrame = normalized;
            final short sprW = ((short[]) linkedClip.slots[1])[(normalized << 3) + 6];
            final short sprH = ((short[]) linkedClip.slots[1])[(normalized << 3) + 7];
            final short dstW = (this.flipX != 0) ? this.width : sprW;
            final short dstH = (this.flipY != 0) ? this.height : sprH;
            this.setSize(dstW, dstH);
        }
    }

    public final void draw(final Entity parent) {
        final Entity sheetNode = this.sheetNode;
        if (sheetNode != null) {
            sheetNode.drawFrame(this.currentFrame, parent, this.x, this.y, this.width, this.height, this.flipX != 0, this.flipY != 0);
        }
    }

    public final void init(final Entity parent) {
        this.slots[2] = null;
        super.init(parent);

        this.sheetNode = (Entity) parent.resolve((byte) (-59), true, false);
        this.currentFrame = parent.readInt();
        this.setFrame(this.currentFrame);
    }
}
