public final class MenuPanel extends SpriteObject {
    public int phase;
    public int elapsed;
    public CurveSprite[] buttons;
    public SpriteObject[] items;
    public short[][] offsets;
    public short[] bounds;
    public short[] altBounds;
    public Resource cursorIcon;
    public Resource leftIcon;
    public Resource rightIcon;
    public Layer animator;

    public final void placeAt(Widget3 item, Widget3 altItem, int width, int altWidth, boolean centered) {
        short[] pair = GameBoard.newShortPair(item.getAbsX(), item.getAbsY());
        this.bounds[0] = (short) pair[0];
        this.bounds[1] = (short) pair[1];
        this.bounds[2] = (short) item.width;
        this.bounds[3] = (short) item.height;
        if (altItem != null) {
            pair = GameBoard.newShortPair(altItem.getAbsX(), altItem.getAbsY());
            this.altBounds[0] = (short) pair[0];
            this.altBounds[1] = (short) pair[1];
            this.altBounds[2] = (short) altItem.width;
            this.altBounds[3] = (short) altItem.height;
        } else {
            this.altBounds[2] = (short) 0;
            this.altBounds[3] = (short) 0;
        }
        short[] shorts4 = GameBoard.copyShorts4(getBounds());
        shorts4[1] = (short) (this.bounds[1] + (((this.bounds[3] + 1) - shorts4[3]) >> 1));
        setBoundsFrom(shorts4);
        if (width >= 0) {
            if (centered) {
                this.bounds[0] = (short) (this.bounds[0] + ((this.bounds[2] - width) >> 1));
            }
            bounds[2] = (short) width;
        }
        if (altWidth >= 0) {
            altBounds[2] = (short) altWidth;
        }
        SoundEngine soundEngine = ((BejeweledScreen) GameBoard.context.renderer).boardModel;
        soundEngine.resetEvents();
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

    public final void reset() {
        int i = 0;
        while (i < 4) {
            SpriteObject spriteObject = this.items[i];
            short[] shorts4 = GameBoard.copyShorts4(spriteObject.getBounds());
            int left = i < 2 ? 26 : 290;
            shorts4[0] = (short) left;
            shorts4[1] = (short) (getBounds()[1] + 13);
            spriteObject.setBoundsFrom(shorts4);
            i++;
        }
        int index = 0;
        int[] v = new int[2];
        v[1] = 0;
        v[0] = ((this.bounds[0] - 4) - (this.rightIcon.originY >> 1)) - this.items[0].getAbsX();
        GameBoard.packSamples(1, (short) 300, v, this.offsets[0]);
        GameBoard.packSamples(2, (short) 500, v, this.offsets[1]);
        v[0] = (((this.bounds[0] + this.bounds[2]) + 3) - (this.rightIcon.originY >> 1)) - this.items[2].getAbsX();
        GameBoard.packSamples(1, (short) 300, v, this.offsets[2]);
        GameBoard.packSamples(2, (short) 500, v, this.offsets[3]);
        while (true) {
            int current = index;
            if (current < 4) {
                CurveSprite curveSprite = this.buttons[current];
                curveSprite.setActive(true);
                curveSprite.setActive(false);
                curveSprite.onChange(0, 0);
                index = current + 1;
            } else {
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
            short originY = this.leftIcon.originY;
            short originX = this.leftIcon.originX;
            short leftHalf = (short) (originY >> 1);
            short originY2 = this.rightIcon.originY;
            short originX2 = this.rightIcon.originX;
            short rightHalf = (short) (originY2 >> 1);
            short[] shorts4 = getBounds();
            short left = shorts4[0];
            short top = shorts4[1];
            short boxHeight = shorts4[3];
            short right = (short) ((shorts4[0] + shorts4[2]) - 1);
            short barStart = this.bounds[0];
            short barEnd = (short) (this.bounds[0] + this.bounds[2]);
            short lineY = (short) (top + ((boxHeight - 1) >> 1));
            short[] shades = new short[3];
            shades[0] = (short) 123;
            shades[1] = (short) 150;
            shades[2] = (short) 173;
            short leftInner = (short) (left + leftHalf);
            short rightInner = (short) (right - leftHalf);
            short iconY = (short) (top + ((boxHeight - originX) >> 1));
            short markerY = (short) (top + ((boxHeight - originX2) >> 1));
            short firstMarkerX = (short) ((barStart - rightHalf) - 4);
            boolean hasBar = this.bounds[3] > 0;
            if (hasBar) {
                g.drawResource(this.rightIcon, firstMarkerX, markerY, (short) 0, (short) 0, originY2, originX2);
                g.drawFrames((short) (left + originY), lineY, (short) ((barStart - 4) - 1), lineY, shades);
            }
            g.drawResource(this.leftIcon, left, iconY, (short) 0, (short) 0, originY, originX);
            short altStart = this.altBounds[0];
            if (GameBoard.isEmptyRect(this.altBounds)) {
                lineStart = hasBar ? (short) (barEnd + 3) : leftInner;
                markerX = (short) (lineStart - rightHalf);
            } else {
                markerX = (short) ((this.altBounds[2] + altStart) + 3);
                lineStart = markerX;
                markerX = (short) (markerX - rightHalf);
            }
            if (hasBar) {
                g.drawResource(this.rightIcon, markerX, markerY, (short) 0, (short) 0, originY2, originX2);
            }
            lineStart = (short) ((lineStart + (hasBar ? 0 : leftHalf)) + 1);
            g.drawFrames((short) lineStart, lineY, (short) (rightInner - leftHalf), lineY, shades);
            g.drawResource(this.cursorIcon, (short) (right - originY), iconY, (short) 0, (short) 0, originY, originX);
        }
    }

    public final void setParent(Widget2 widget2) {
        super.setParent(widget2);
        for (int i = 0; i < 4; i++) {
            this.items[i].setParent(widget2);
        }
    }

    public MenuPanel(int variant) {
        this.items = new SpriteObject[4];
        this.offsets = new short[4][];
        this.buttons = new CurveSprite[4];
        this.phase = 0;
        this.bounds = new short[4];
        this.altBounds = new short[4];
        ObjectStreamReader inputStream = ((BejeweledScreen) GameBoard.context.renderer).getResource((byte) 6, true);
        this.cursorIcon = (Resource) inputStream.getObject(2);
        this.leftIcon = (Resource) inputStream.getObject(1);
        this.rightIcon = (Resource) inputStream.getObject(0);
        this.animator = (Layer) inputStream.getObject(3);
        GameBoard.context.renderer.stream.add(this.animator);
        this.animator.position = 0;
        this.animator.stopped = true;
        for (int i = 0; i < 4; i++) {
            this.items[i] = (SpriteObject) inputStream.getObject(12 + i);
            this.offsets[i] = (short[]) inputStream.getObject(4 + i);
            this.buttons[i] = (CurveSprite) inputStream.getObject(8 + i);
        }
        short[] tmp = new short[4];
        switch (variant) {
            case -1:
                tmp[0] = 13;
                tmp[2] = 295;
                break;
            case 1:
            case 2:
                tmp[0] = 37;
                tmp[1] = -10;
                tmp[2] = 247;
                break;
            default:
                break;
        }
        tmp[3] = 31;
        setBoundsFrom(tmp);
        removeFromScreen();
    }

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
                        int leftX = this.bounds[0] - 4;
                        int rightX = (this.bounds[0] + this.bounds[2]) + 3;
                        int midY = this.bounds[1] + (this.bounds[3] >> 1);
                        SoundEngine soundEngine = ((BejeweledScreen) GameBoard.context.renderer).boardModel;
                        soundEngine.resetEvents();
                        soundEngine.playNote(3, leftX, midY, 2, 15, 0, 72, 1);
                        soundEngine.playNote(3, rightX, midY, 2, 15, 0, 72, 1);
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
        setParent(null);
        this.animator.position = 0;
        this.animator.stopped = true;
        GameBoard.context.renderer.stream.remove(this.animator);
        this.animator = null;
        while (true) {
            int current = index;
            if (current < 4) {
                this.items[current] = null;
                this.offsets[current] = null;
                this.buttons[current] = null;
                index = current + 1;
            } else {
                GameBoard.context.renderer.stream.remove(this);
                ((BejeweledScreen) GameBoard.context.renderer).boardModel.resetEvents();
                this.cursorIcon = null;
                this.leftIcon = null;
                this.rightIcon = null;
                return;
            }
        }
    }
}
