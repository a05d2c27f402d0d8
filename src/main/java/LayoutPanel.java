public class LayoutPanel extends SpriteObject {
    public int mode;
    public Image2 layout;
    public ColorRect[] slots;
    public int count;
    public boolean ready;
    public boolean hasExtra;
    public int[] order;
    public short sizeB;
    public short baseY;
    public short sizeC;
    public short offsetA;
    public short sizeA;
    public short cursorY;
    public short leftSpan;
    public short extraX;
    public short extraY;
    public short leftPad;
    public short midY;
    public short midGap;
    public short gapA;
    public short centerX;
    public short innerX;
    public short spanA;
    public short innerY;
    public short centerY;
    public short bottomGap;
    public short topWidth;
    public short wideX;
    public short rightSpan;
    public short leftEdge;
    public short topEdge;
    public short offsetB;
    public short rightEdge;
    public short rightOffset;

    public final void layoutFrom(Widget2 widget2) {
        if (this.mode != 0 && this.mode != 5) {
            switch (this.mode) {
                case 1:
                    this.slots[0].setBounds((short) 3, (short) 0, (short) (widget2.width - 6), widget2.height);
                    this.slots[1].setBounds((short) 4, (short) 0, (short) (widget2.width - 8), widget2.height);
                    this.slots[2].setBounds((short) 5, (short) 0, (short) (widget2.width - 10), widget2.height);
                    this.slots[3].setBounds((short) 6, (short) 0, (short) (widget2.width - 12), widget2.height);
                    this.slots[4].setBounds((short) 1, (short) 0, (short) (widget2.width - 2), (short) 8);
                    this.slots[5].setBounds((short) 0, (short) 1, widget2.width, (short) 6);
                    this.slots[6].setBounds((short) 1, (short) 1, (short) (widget2.width - 2), (short) 2);
                    this.slots[7].setBounds((short) 1, (short) 3, (short) (widget2.width - 2), (short) 2);
                    this.slots[8].setBounds((short) 1, (short) 5, (short) (widget2.width - 2), (short) 2);
                    break;
                case 2:
                    this.slots[0].setBounds((short) 2, (short) 0, (short) (widget2.width - 4), widget2.height);
                    this.slots[1].setBounds((short) 1, (short) 1, (short) (widget2.width - 2), (short) (widget2.height - 2));
                    this.slots[2].setBounds((short) 0, (short) 2, widget2.width, (short) (widget2.height - 4));
                    this.slots[3].setBounds((short) 2, (short) 1, (short) (widget2.width - 4), (short) (widget2.height - 2));
                    this.slots[4].setBounds((short) 1, (short) 2, (short) (widget2.width - 2), (short) (widget2.height - 4));
                    short half = (short) (widget2.height / 2);
                    short halfY = (short) (half / 2);
                    this.slots[5].setBounds((short) 1, halfY, (short) (widget2.width - 2), half);
                    short quarter = (short) (half / 2);
                    short quarterY = (short) (halfY + quarter / 2);
                    this.slots[6].setBounds((short) 1, quarterY, (short) (widget2.width - 2), quarter);
                    short eighth = (short) (quarter / 2);
                    this.slots[7].setBounds((short) 1, (short) (quarterY + eighth / 2), (short) (widget2.width - 2), eighth);
                    break;
                case 3:
                    this.slots[0].setBounds((short) 1, (short) 0, (short) (widget2.width - 2), widget2.height);
                    this.slots[1].setBounds((short) 0, (short) 1, widget2.width, (short) (widget2.height - 2));
                    break;
                case 4:
                    this.slots[0].setBounds((short) 6, (short) 8, (short) (widget2.width - 12), (short) (widget2.height - 8));
                    break;
            }
        }
        this.posY = (short) 0;
        this.posX = (short) 0;
        this.width = widget2.width;
        this.height = widget2.height;
    }

    public final void paint(Graphics2 g) {
        int i = 0;
        short absX = getAbsX();
        short absY = getAbsY();
        if (GameBoard.rectsOverlap(g.clipX, g.clipY, g.clipWidth, g.clipHeight, absX, absY, this.width, this.height)) {
            if (this.mode == 0 || this.mode == 5) {
                // nine parts: corners, edges and the optional center
                int top = this.order[1];
                int topRight = this.order[2];
                int leftSide = this.order[3];
                int center = this.order[4];
                int rightSide = this.order[5];
                int bottomLeft = this.order[6];
                int bottom = this.order[7];
                int bottomRight = this.order[8];
                int topLeft = this.order[0];
                layout.draw(topLeft, g, (short) 0, (short) 0, this.sizeA, this.offsetA, false, false);
                layout.draw(top, g, this.sizeA, (short) 0, this.spanA, this.cursorY, true, false);
                layout.draw(topRight, g, this.gapA, (short) 0, this.sizeB, this.baseY, false, false);
                layout.draw(leftSide, g, this.leftSpan, this.offsetA, this.sizeC, this.bottomGap, false, true);
                layout.draw(rightSide, g, this.centerY, this.baseY, this.centerX, this.extraY, false, true);
                layout.draw(bottomLeft, g, this.leftSpan, this.topEdge, this.leftPad, this.leftEdge, false, false);
                layout.draw(bottom, g, this.innerX, this.innerY, this.midGap, this.midY, true, false);
                layout.draw(bottomRight, g, this.rightSpan, this.rightOffset, this.topWidth, this.rightEdge, false, false);
                if (this.hasExtra) {
                    layout.draw(center, g, this.wideX, offsetA, extraX, extraY, true, true);
                }
                return;
            }
            if (this.visible) {
                while (i < this.count) {
                    this.slots[i].paint(g);
                    i++;
                }
            }
        }
    }

    public final void applyStyle(int idx) {
        short[] rgb = (short[]) ((BejeweledScreen) GameBoard.context.renderer).getResource((byte) 10, true).getObject(idx + 33);
        slots[0].setColor(rgb);
        invalidate();
    }

    public final void recalc() {
        if (this.mode != 0) {
            if (this.mode != 5) {
                return;
            }
        }
        int curX = this.order[0];
        int outPtr = this.order[1];
        int inPtr = this.order[2];
        int cnt = this.order[3];
        int mode = this.order[5];
        int off = this.order[6];
        int chSet = this.order[7];
        int tabSt = this.order[8];
        this.sizeA = (short) this.layout.partSize(curX);
        this.offsetA = (short) this.layout.partOffset(curX);
        this.cursorY = (short) this.layout.partOffset(outPtr);
        this.sizeB = (short) this.layout.partSize(inPtr);
        this.baseY = (short) this.layout.partOffset(inPtr);
        this.sizeC = (short) this.layout.partSize(cnt);
        this.centerX = (short) this.layout.partSize(mode);
        this.leftPad = (short) this.layout.partSize(off);
        this.leftEdge = (short) this.layout.partOffset(off);
        this.midY = (short) this.layout.partOffset(chSet);
        this.topWidth = (short) this.layout.partSize(tabSt);
        this.rightEdge = (short) this.layout.partOffset(tabSt);
        this.leftSpan = (short) 0;
        this.offsetB = (short) 0;
        if (this.ready) {
            this.leftSpan = (short) (this.sizeA - this.sizeC);
            this.offsetB = (short) (this.sizeB - this.centerX);
        }
        short[] bounds4 = getBounds();
        short rightX = bounds4[2];
        short bY = bounds4[3];
        this.spanA = (short) ((rightX - this.sizeA) - this.sizeB);
        this.gapA = (short) (rightX - this.sizeB);
        this.bottomGap = (short) (((short) (bY - this.offsetA)) - this.leftEdge);
        this.centerY = (short) ((rightX - this.centerX) - this.offsetB);
        this.extraY = (short) ((bY - this.baseY) - this.rightEdge);
        this.topEdge = (short) (bY - this.leftEdge);
        this.innerX = (short) (this.leftPad + this.leftSpan);
        this.innerY = (short) (bY - this.midY);
        this.midGap = (short) ((((rightX - this.leftSpan) - this.leftPad) - this.topWidth) - this.offsetB);
        this.rightSpan = (short) ((rightX - this.topWidth) - this.leftSpan);
        this.rightOffset = (short) (bY - this.rightEdge);
        if (this.hasExtra) {
            this.wideX = (short) (this.leftSpan + this.sizeC);
            this.extraX = (short) ((((rightX - this.leftSpan) - this.sizeC) - this.centerX) - this.offsetB);
        }
    }

    public LayoutPanel(Widget2 widget2, Image2 image2, int mode) {
        this(widget2, image2, mode, true);
    }

    public LayoutPanel(Widget2 widget2, Image2 image2, int mode, boolean hasExtra) {
        int n;
        this.slots = new ColorRect[9];
        this.order = new int[9];
        this.mode = mode;
        this.layout = image2;
        this.ready = true;
        this.hasExtra = hasExtra;
        for (n = 0; n < 9; n++) {
            this.slots[n] = new ColorRect();
        }
        if (this.mode == 0 || this.mode == 5) {
            n = 0;
        } else {
            ObjectStreamReader inputStream = ((BejeweledScreen) GameBoard.context.renderer).getResource((byte) 10, true);
            short[] trgb;
            switch (mode) {
                case 1:
                    trgb = (short[]) inputStream.getObject(28);
                    this.slots[0].setColor(trgb);
                    trgb = (short[]) inputStream.getObject(27);
                    this.slots[1].setColor(trgb);
                    trgb = (short[]) inputStream.getObject(28);
                    this.slots[2].setColor(trgb);
                    trgb = (short[]) inputStream.getObject(32);
                    this.slots[3].setColor(trgb);
                    trgb = (short[]) inputStream.getObject(26);
                    this.slots[4].setColor(trgb);
                    this.slots[5].setColor(trgb);
                    trgb = (short[]) inputStream.getObject(29);
                    this.slots[6].setColor(trgb);
                    trgb = (short[]) inputStream.getObject(30);
                    this.slots[7].setColor(trgb);
                    trgb = (short[]) inputStream.getObject(31);
                    this.slots[8].setColor(trgb);
                    n = 9;
                    break;
                case 2:
                    trgb = (short[]) inputStream.getObject(26);
                    this.slots[0].setColor(trgb);
                    this.slots[1].setColor(trgb);
                    this.slots[2].setColor(trgb);
                    trgb = (short[]) inputStream.getObject(22);
                    this.slots[3].setColor(trgb);
                    this.slots[4].setColor(trgb);
                    trgb = (short[]) inputStream.getObject(23);
                    this.slots[5].setColor(trgb);
                    trgb = (short[]) inputStream.getObject(24);
                    this.slots[6].setColor(trgb);
                    trgb = (short[]) inputStream.getObject(25);
                    this.slots[7].setColor(trgb);
                    n = 8;
                    break;
                case 3:
                    trgb = (short[]) inputStream.getObject(26);
                    this.slots[0].setColor(trgb);
                    this.slots[1].setColor(trgb);
                    n = 2;
                    break;
                case 4:
                    trgb = (short[]) inputStream.getObject(36);
                    this.slots[0].setColor(trgb);
                    n = 1;
                    break;
                default:
                    n = 0;
                    break;
            }
        }
        this.count = n;
        layoutFrom(widget2);
        setParent(widget2);
        this.parent.append(this);
        invalidate();
        for (n = 0; n < 9; n++) {
            this.order[n] = n;
        }
        recalc();
    }

    public void onChange(int i, int delta) {
        layoutFrom(this.parent);
        recalc();
    }

    public final void detach() {
        setParent(null);
    }
}
