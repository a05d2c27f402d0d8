/**
 * Draws a horizontal bar with an icon at each end that marks a span taken from a focused item,
 * with an optional second span. placeAt records the span and centers the bar vertically on it. It
 * also queues particle events 4 pixels left of the span and 3 pixels right of it, or right of the
 * second span if there is one. reset places four sprites, gives them keyframe shifts toward those
 * same edges, restarts the buttons and starts the animator at phase 1. onChange moves through
 * phases 1 to 4 on accumulated time and returns to 0. dispose detaches everything and drops its
 * references.
 */
public final class MenuPanel extends SpriteObject {
    /**
     * 0 means idle; onChange advances 1 through 4 and then sets it back to 0.
     */
    public int phase;
    /**
     * Sum of the delta values since reset. The phases compare it with cumulative thresholds of
     * 200, 300, 500 and 1100.
     */
    public int elapsed;
    public CurveSprite[] buttons;
    public SpriteObject[] items;
    public short[][] offsets;
    /**
     * Absolute x, y, width and height of the focused item. A height of 0 makes paint skip the
     * markers and the left line.
     */
    public short[] bounds;
    /**
     * The second item's rectangle. With no second item only the width and height are zeroed, and
     * isEmptyRect then treats it as absent.
     */
    public short[] altBounds;
    public Resource cursorIcon;
    public Resource leftIcon;
    public Resource rightIcon;
    /**
     * The constructor adds it to the renderer stream stopped. reset starts it, and phase 4 and
     * dispose stop it again.
     */
    public Layer animator;

    public final void placeAt(Widget3 item, Widget3 altItem, int width, int altWidth, boolean centered) {
        short[] pair = GameBoard.newShortPair(item.getAbsX(), item.getAbsY());
        this.bounds[0] = pair[0];
        this.bounds[1] = pair[1];
        this.bounds[2] = item.width;
        this.bounds[3] = item.height;
        if (altItem != null) {
            pair = GameBoard.newShortPair(altItem.getAbsX(), altItem.getAbsY());
            this.altBounds[0] = pair[0];
            this.altBounds[1] = pair[1];
            this.altBounds[2] = altItem.width;
            this.altBounds[3] = altItem.height;
        } else {
            this.altBounds[2] = 0;
            this.altBounds[3] = 0;
        }
        short[] box = GameBoard.copyShorts4(getBounds());
        // Centers the bar on the item. For an item at y 100 and 20 tall with a bar 31 tall, (21 -
        // 31) >> 1 is -5, giving y 95.
        box[1] = (short) (this.bounds[1] + (((this.bounds[3] + 1) - box[3]) >> 1));
        setBoundsFrom(box);
        // A negative width keeps the item's own width. With centered set, x moves by half of the
        // shrink: an item 100 wide narrowed to 60 moves right by 20.
        if (width >= 0) {
            if (centered) {
                this.bounds[0] = (short) (this.bounds[0] + ((this.bounds[2] - width) >> 1));
            }
            bounds[2] = (short) width;
        }
        if (altWidth >= 0) {
            altBounds[2] = (short) altWidth;
        }
        SoundEngine soundEngine = ((BejeweledScreen) GameBoard.context.renderer).particles;
        soundEngine.resetEvents();
        // The left event sits 4 pixels before the span. The right one sits 3 pixels past the
        // second span's right edge when that span is present, and past the main span otherwise.
        int leftX = bounds[0] - 4;
        int rightX = (bounds[0] + bounds[2]) + 3;
        int midY = bounds[1] + (bounds[3] >> 1);
        soundEngine.queueEvent(1, leftX, midY, 800);
        if (!GameBoard.isEmptyRect(altBounds)) {
            soundEngine.queueEvent(1, altBounds[0] + altBounds[2] + 3, midY, 800);
        } else {
            soundEngine.queueEvent(1, rightX, midY, 800);
        }
    }

    /**
     * Sprites 0 and 1 start at x 26 and sprites 2 and 3 at x 290, all 13 pixels below the bar's
     * top.
     */
    public final void reset() {
        int i = 0;
        while (i < 4) {
            SpriteObject item = this.items[i];
            short[] box = GameBoard.copyShorts4(item.getBounds());
            int left = i < 2 ? 26 : 290;
            box[0] = (short) left;
            box[1] = (short) (getBounds()[1] + 13);
            item.setBoundsFrom(box);
            i++;
        }
        int index = 0;
        int[] shift = new int[2];
        shift[1] = 0;
        // The horizontal shift that centers item 0 on the left marker position, the same x that
        // paint uses as firstMarkerX. The same shift goes into two keyframes, 300 and 500, for the
        // offsets of items 0 and 1.
        shift[0] = ((this.bounds[0] - 4) - (this.rightIcon.width >> 1)) - this.items[0].getAbsX();
        GameBoard.setKeyframe(1, (short) 300, shift, this.offsets[0]);
        GameBoard.setKeyframe(2, (short) 500, shift, this.offsets[1]);
        // The right target uses the main span's right edge even when a second span exists. This
        // matches paint's right marker only when there is no second span.
        shift[0] = (((this.bounds[0] + this.bounds[2]) + 3) - (this.rightIcon.width >> 1)) - this.items[2].getAbsX();
        GameBoard.setKeyframe(1, (short) 300, shift, this.offsets[2]);
        GameBoard.setKeyframe(2, (short) 500, shift, this.offsets[3]);
        while (true) {
            if (index < 4) {
                CurveSprite curveSprite = this.buttons[index];
                // Each button is switched on and then off before onChange(0, 0) updates it.
                curveSprite.setActive(true);
                curveSprite.setActive(false);
                curveSprite.onChange(0, 0);
                index++;
            } else {
                // Only sprites 0 and 2 are visible at the start. Sprites 1 and 3 appear in phase 1
                // once elapsed reaches 200.
                this.items[0].setVisibility(true);
                this.items[2].setVisibility(true);
                this.elapsed = 0;
                this.animator.stopped = false;
                this.phase = 1;
                return;
            }
        }
    }

    public final void paint(Graphics2 g) {
        if (!this.visible) {
            return;
        }
        short markerX;
        short absX = getAbsX();
        short absY = getAbsY();
        if (GameBoard.rectsOverlap(g.clipX, g.clipY, g.clipWidth, g.clipHeight, absX, absY, this.width, this.height)) {
            int lineStart;
            short iconWidth = this.leftIcon.width;
            short iconHeight = this.leftIcon.height;
            short leftHalf = (short) (iconWidth >> 1);
            short markerWidth = this.rightIcon.width;
            short markerHeight = this.rightIcon.height;
            short rightHalf = (short) (markerWidth >> 1);
            short[] box = getBounds();
            short left = box[0];
            short top = box[1];
            short boxHeight = box[3];
            short right = (short) ((box[0] + box[2]) - 1);
            short barStart = this.bounds[0];
            short barEnd = (short) (this.bounds[0] + this.bounds[2]);
            // The line runs through the bar's middle row. A 31-pixel bar at top 0 gives lineY 15.
            short lineY = (short) (top + ((boxHeight - 1) >> 1));
            short[] shades = new short[3];
            shades[0] = 123;
            shades[1] = 150;
            shades[2] = 173;
            short leftInner = (short) (left + leftHalf);
            short rightInner = (short) (right - leftHalf);
            short iconY = (short) (top + ((boxHeight - iconHeight) >> 1));
            short markerY = (short) (top + ((boxHeight - markerHeight) >> 1));
            short firstMarkerX = (short) ((barStart - rightHalf) - 4);
            // With no span height, the markers and the line left of the span are left out, and the
            // right line starts from the left icon.
            boolean hasBar = this.bounds[3] > 0;
            if (hasBar) {
                g.drawResource(this.rightIcon, firstMarkerX, markerY, (short) 0, (short) 0, markerWidth, markerHeight);
                g.drawLine((short) (left + iconWidth), lineY, (short) ((barStart - 4) - 1), lineY, shades);
            }
            g.drawResource(this.leftIcon, left, iconY, (short) 0, (short) 0, iconWidth, iconHeight);
            short altStart = this.altBounds[0];
            // The right line starts 3 pixels past the right edge of the second span, or of the
            // main span. With no bar it starts at leftInner.
            if (GameBoard.isEmptyRect(this.altBounds)) {
                lineStart = hasBar ? (short) (barEnd + 3) : leftInner;
                markerX = (short) (lineStart - rightHalf);
            } else {
                markerX = (short) ((this.altBounds[2] + altStart) + 3);
                lineStart = markerX;
                markerX = (short) (markerX - rightHalf);
            }
            if (hasBar) {
                g.drawResource(this.rightIcon, markerX, markerY, (short) 0, (short) 0, markerWidth, markerHeight);
            }
            // Without a bar, half an icon width is added, so the line clears the left icon. For
            // left 0 and an icon 20 wide, the line starts at 10 + 10 + 1 = 21.
            lineStart = (short) ((lineStart + (hasBar ? 0 : leftHalf)) + 1);
            g.drawLine((short) lineStart, lineY, (short) (rightInner - leftHalf), lineY, shades);
            // The right-end icon is drawn with the left icon's size, right-aligned to the bar's
            // last pixel.
            g.drawResource(this.cursorIcon, (short) (right - iconWidth), iconY, (short) 0, (short) 0, iconWidth, iconHeight);
        }
    }

    /**
     * Moves the four sprites with the bar, which requires items to be filled. dispose therefore
     * calls this before clearing them.
     */
    public final void setParent(Widget2 newParent) {
        super.setParent(newParent);
        for (int i = 0; i < 4; i++) {
            this.items[i].setParent(newParent);
        }
    }

    public MenuPanel(int variant) {
        this.items = new SpriteObject[4];
        this.offsets = new short[4][];
        this.buttons = new CurveSprite[4];
        this.phase = 0;
        this.bounds = new short[4];
        this.altBounds = new short[4];
        // Resource 6 supplies the icons and the animator at entries 0 to 3, the offsets at 4 to 7,
        // the buttons at 8 to 11 and the sprites at 12 to 15.
        ObjectStreamReader reader = ((BejeweledScreen) GameBoard.context.renderer).getResource((byte) 6, true);
        this.cursorIcon = (Resource) reader.getObject(2);
        this.leftIcon = (Resource) reader.getObject(1);
        this.rightIcon = (Resource) reader.getObject(0);
        this.animator = (Layer) reader.getObject(3);
        GameBoard.context.renderer.stream.add(this.animator);
        this.animator.position = 0;
        this.animator.stopped = true;
        for (int i = 0; i < 4; i++) {
            this.items[i] = (SpriteObject) reader.getObject(12 + i);
            this.offsets[i] = (short[]) reader.getObject(4 + i);
            this.buttons[i] = (CurveSprite) reader.getObject(8 + i);
        }
        short[] box = new short[4];
        // Variant -1 gives x 13 and width 295. Variants 1 and 2 give x 37, y -10 and width 247.
        // Other values leave x, y and width at 0. The height is always 31.
        switch (variant) {
            case -1:
                box[0] = 13;
                box[2] = 295;
                break;
            case 1:
            case 2:
                box[0] = 37;
                box[1] = -10;
                box[2] = 247;
                break;
            default:
                break;
        }
        box[3] = 31;
        setBoundsFrom(box);
        removeFromScreen();
    }

    /**
     * Each phase checks total elapsed time, so the switches happen at 200, 300, 500 and 1100 after
     * reset however the deltas are split.
     */
    public final void onChange(int i, int delta) {
        if (this.phase != 0) {
            this.elapsed += delta;
            switch (this.phase) {
                case 1:
                    if (this.elapsed >= 200) {
                        this.items[1].setVisibility(true);
                        this.items[3].setVisibility(true);
                        this.phase = 2;
                        return;
                    }
                    return;
                case 2:
                    if (this.elapsed >= 300) {
                        // The voices are spawned at the same two x positions that placeAt used for
                        // its events.
                        int leftX = this.bounds[0] - 4;
                        int rightX = (this.bounds[0] + this.bounds[2]) + 3;
                        int midY = this.bounds[1] + (this.bounds[3] >> 1);
                        SoundEngine soundEngine = ((BejeweledScreen) GameBoard.context.renderer).particles;
                        soundEngine.resetEvents();
                        soundEngine.spawnVoices(3, leftX, midY, 2, 15, 0, 72, 1);
                        soundEngine.spawnVoices(3, rightX, midY, 2, 15, 0, 72, 1);
                        this.items[0].setVisibility(false);
                        this.items[2].setVisibility(false);
                        this.phase = 3;
                        ((BejeweledScreen) GameBoard.context.renderer).playSound(2, true);
                        return;
                    }
                    return;
                case 3:
                    if (this.elapsed >= 500) {
                        this.items[1].setVisibility(false);
                        this.items[3].setVisibility(false);
                        this.phase = 4;
                        return;
                    }
                    return;
                case 4:
                    // Once the animator is stopped and the phase is 0, later deltas are ignored
                    // until the next reset.
                    if (this.elapsed >= 1100) {
                        this.animator.position = 0;
                        this.animator.stopped = true;
                        this.phase = 0;
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    public final void dispose() {
        int index = 0;
        // Must run before the loop nulls items, because the overridden setParent reparents each of
        // them.
        setParent(null);
        this.animator.position = 0;
        this.animator.stopped = true;
        GameBoard.context.renderer.stream.remove(this.animator);
        this.animator = null;
        while (true) {
            if (index < 4) {
                this.items[index] = null;
                this.offsets[index] = null;
                this.buttons[index] = null;
                index++;
            } else {
                GameBoard.context.renderer.stream.remove(this);
                ((BejeweledScreen) GameBoard.context.renderer).particles.resetEvents();
                this.cursorIcon = null;
                this.leftIcon = null;
                this.rightIcon = null;
                return;
            }
        }
    }
}
