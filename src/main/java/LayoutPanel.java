/**
 * Draws a frame around its owner in one of two ways. Modes 0 and 5 draw it from nine parts of an
 * image, and modes 1 to 4 draw it as stacked coloured rectangles. The constructor colours the
 * rectangles from resource 10 and sizes them to the owner with layoutFrom. It then attaches to the
 * owner, sets the part order and calls recalc, which turns image part sizes and the panel box into
 * cached positions. paint reads only those cached values. onChange repeats layoutFrom then recalc,
 * so a change in the parent's size reaches the drawing.
 */
public class LayoutPanel extends SpriteObject {
    /**
     * Modes 0 and 5 draw image parts and modes 1 to 4 draw rectangles. Any other value leaves
     * count at 0, so nothing is drawn.
     */
    public int mode;
    public Image2 layout;
    /**
     * There are always nine rectangles, but paint draws only the first count of them.
     */
    public ColorRect[] slots;
    public int count;
    /**
     * The constructor sets this to true. When true, recalc moves the side edges inward by the
     * difference between corner width and side width.
     */
    public boolean ready;
    /**
     * When true, recalc places a center part and paint draws it.
     */
    public boolean hasExtra;
    /**
     * Maps the nine roles to image part indices: 0 top-left, 1 top, 2 top-right, 3 left, 4 center,
     * 5 right, 6 bottom-left, 7 bottom, 8 bottom-right. The constructor sets it to the identity.
     */
    public int[] order;
    /**
     * This field and those below it are computed in recalc from image part sizes and the panel
     * box. paint reads them without recomputing, so recalc must run after any size change.
     */
    public short topRightWidth;
    public short topRightHeight;
    public short leftWidth;
    public short topLeftHeight;
    public short topLeftWidth;
    public short topHeight;
    public short leftInset;
    public short centerWidth;
    public short rightFill;
    public short bottomLeftWidth;
    public short bottomHeight;
    public short bottomFill;
    public short topRightX;
    public short rightWidth;
    public short bottomX;
    public short topFill;
    public short bottomY;
    public short rightX;
    public short leftFill;
    public short bottomRightWidth;
    public short centerX;
    public short bottomRightX;
    public short bottomLeftHeight;
    public short bottomLeftY;
    public short rightInset;
    public short bottomRightHeight;
    public short bottomRightY;

    /**
     * Sets only the rectangles that the mode uses. Every mode then moves the panel to the owner's
     * origin with the owner's size.
     */
    public final void layoutFrom(Widget2 owner) {
        if (this.mode != 0 && this.mode != 5) {
            switch (this.mode) {
                case 1:
                    // In mode 1, slots 0 to 3 are full-height strips inset 3 to 6 pixels on each
                    // side. Slots 4 and 5 form an 8-pixel band at the top, and slots 6 to 8 are
                    // 2-pixel stripes at y 1, 3 and 5.
                    this.slots[0].setBounds((short) 3, (short) 0, (short) (owner.width - 6), owner.height);
                    this.slots[1].setBounds((short) 4, (short) 0, (short) (owner.width - 8), owner.height);
                    this.slots[2].setBounds((short) 5, (short) 0, (short) (owner.width - 10), owner.height);
                    this.slots[3].setBounds((short) 6, (short) 0, (short) (owner.width - 12), owner.height);
                    this.slots[4].setBounds((short) 1, (short) 0, (short) (owner.width - 2), (short) 8);
                    this.slots[5].setBounds((short) 0, (short) 1, owner.width, (short) 6);
                    this.slots[6].setBounds((short) 1, (short) 1, (short) (owner.width - 2), (short) 2);
                    this.slots[7].setBounds((short) 1, (short) 3, (short) (owner.width - 2), (short) 2);
                    this.slots[8].setBounds((short) 1, (short) 5, (short) (owner.width - 2), (short) 2);
                    break;
                case 2:
                    // In mode 2, slots 0 to 4 pair different insets on the x and y axes, which
                    // cuts off the corners of the rim.
                    this.slots[0].setBounds((short) 2, (short) 0, (short) (owner.width - 4), owner.height);
                    this.slots[1].setBounds((short) 1, (short) 1, (short) (owner.width - 2), (short) (owner.height - 2));
                    this.slots[2].setBounds((short) 0, (short) 2, owner.width, (short) (owner.height - 4));
                    this.slots[3].setBounds((short) 2, (short) 1, (short) (owner.width - 4), (short) (owner.height - 2));
                    this.slots[4].setBounds((short) 1, (short) 2, (short) (owner.width - 2), (short) (owner.height - 4));
                    // Each band below is half as tall as the one before. For an owner height of
                    // 40, half is 20 at y 10, quarter is 10 at y 15, and the eighth band is 5 tall
                    // at y 17.
                    short half = (short) (owner.height / 2);
                    short halfY = (short) (half / 2);
                    this.slots[5].setBounds((short) 1, halfY, (short) (owner.width - 2), half);
                    short quarter = (short) (half / 2);
                    short quarterY = (short) (halfY + quarter / 2);
                    this.slots[6].setBounds((short) 1, quarterY, (short) (owner.width - 2), quarter);
                    short eighth = (short) (quarter / 2);
                    this.slots[7].setBounds((short) 1, (short) (quarterY + eighth / 2), (short) (owner.width - 2), eighth);
                    break;
                case 3:
                    this.slots[0].setBounds((short) 1, (short) 0, (short) (owner.width - 2), owner.height);
                    this.slots[1].setBounds((short) 0, (short) 1, owner.width, (short) (owner.height - 2));
                    break;
                case 4:
                    // In mode 4 there is one rectangle, inset 6 on the left and right and 8 from
                    // the top, with its bottom edge at the owner's height.
                    this.slots[0].setBounds((short) 6, (short) 8, (short) (owner.width - 12), (short) (owner.height - 8));
                    break;
            }
        }
        // This runs for every mode, so the nine-part modes are also sized to the owner before
        // recalc reads the box.
        this.posY = (short) 0;
        this.posX = (short) 0;
        this.width = owner.width;
        this.height = owner.height;
    }

    public final void paint(Graphics2 g) {
        int i = 0;
        short absX = getAbsX();
        short absY = getAbsY();
        // Nothing is drawn when the panel's absolute rectangle misses the clip.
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
                // Corners are drawn at their natural size with both flags false. The top and
                // bottom edges pass their fill lengths with the first flag set, and the side edges
                // do the same with the second flag set.
                layout.draw(topLeft, g, (short) 0, (short) 0, this.topLeftWidth, this.topLeftHeight, false, false);
                layout.draw(top, g, this.topLeftWidth, (short) 0, this.topFill, this.topHeight, true, false);
                layout.draw(topRight, g, this.topRightX, (short) 0, this.topRightWidth, this.topRightHeight, false, false);
                layout.draw(leftSide, g, this.leftInset, this.topLeftHeight, this.leftWidth, this.leftFill, false, true);
                layout.draw(rightSide, g, this.rightX, this.topRightHeight, this.rightWidth, this.rightFill, false, true);
                layout.draw(bottomLeft, g, this.leftInset, this.bottomLeftY, this.bottomLeftWidth, this.bottomLeftHeight, false, false);
                layout.draw(bottom, g, this.bottomX, this.bottomY, this.bottomFill, this.bottomHeight, true, false);
                layout.draw(bottomRight, g, this.bottomRightX, this.bottomRightY, this.bottomRightWidth, this.bottomRightHeight, false, false);
                if (this.hasExtra) {
                    // The center uses centerX and centerWidth from recalc. It borrows
                    // topLeftHeight as its y and rightFill as its height.
                    layout.draw(center, g, this.centerX, topLeftHeight, centerWidth, rightFill, true, true);
                }
                return;
            }
            // Only the rectangle modes check visible; the nine-part branch above draws without it.
            if (this.visible) {
                while (i < this.count) {
                    this.slots[i].paint(g);
                    i++;
                }
            }
        }
    }

    /**
     * Reads entry idx + 33 of resource 10 and recolours slot 0 only, so idx 0 reads entry 33.
     */
    public final void applyStyle(int idx) {
        short[] rgb = (short[]) ((BejeweledScreen) GameBoard.context.renderer).getResource((byte) 10, true).getObject(idx + 33);
        slots[0].setColor(rgb);
        invalidate();
    }

    /**
     * The rectangle modes keep no part geometry, so this returns at once for them.
     */
    public final void recalc() {
        if (this.mode != 0) {
            if (this.mode != 5) {
                return;
            }
        }
        int topLeft = this.order[0];
        int top = this.order[1];
        int topRight = this.order[2];
        int leftSide = this.order[3];
        int rightSide = this.order[5];
        int bottomLeft = this.order[6];
        int bottom = this.order[7];
        int bottomRight = this.order[8];
        this.topLeftWidth = (short) this.layout.partWidth(topLeft);
        this.topLeftHeight = (short) this.layout.partHeight(topLeft);
        this.topHeight = (short) this.layout.partHeight(top);
        this.topRightWidth = (short) this.layout.partWidth(topRight);
        this.topRightHeight = (short) this.layout.partHeight(topRight);
        this.leftWidth = (short) this.layout.partWidth(leftSide);
        this.rightWidth = (short) this.layout.partWidth(rightSide);
        this.bottomLeftWidth = (short) this.layout.partWidth(bottomLeft);
        this.bottomLeftHeight = (short) this.layout.partHeight(bottomLeft);
        this.bottomHeight = (short) this.layout.partHeight(bottom);
        this.bottomRightWidth = (short) this.layout.partWidth(bottomRight);
        this.bottomRightHeight = (short) this.layout.partHeight(bottomRight);
        this.leftInset = (short) 0;
        this.rightInset = (short) 0;
        // The sides are moved in so their inner edges line up with the corners. For a top-left
        // corner 10 wide and a left edge 6 wide, leftInset is 4 and the left edge is drawn at x 4.
        if (this.ready) {
            this.leftInset = (short) (this.topLeftWidth - this.leftWidth);
            this.rightInset = (short) (this.topRightWidth - this.rightWidth);
        }
        short[] box = getBounds();
        short boxWidth = box[2];
        short boxHeight = box[3];
        // The edges fill what the corners leave. For a box 100 wide with top corners 10 and 12
        // wide, topFill is 78 and the top-right corner sits at x 88.
        this.topFill = (short) ((boxWidth - this.topLeftWidth) - this.topRightWidth);
        this.topRightX = (short) (boxWidth - this.topRightWidth);
        this.leftFill = (short) (((short) (boxHeight - this.topLeftHeight)) - this.bottomLeftHeight);
        this.rightX = (short) ((boxWidth - this.rightWidth) - this.rightInset);
        this.rightFill = (short) ((boxHeight - this.topRightHeight) - this.bottomRightHeight);
        this.bottomLeftY = (short) (boxHeight - this.bottomLeftHeight);
        this.bottomX = (short) (this.bottomLeftWidth + this.leftInset);
        this.bottomY = (short) (boxHeight - this.bottomHeight);
        // The bottom edge loses both insets as well as both bottom corners, so it stays between
        // the moved side edges.
        this.bottomFill = (short) ((((boxWidth - this.leftInset) - this.bottomLeftWidth) - this.bottomRightWidth) - this.rightInset);
        this.bottomRightX = (short) ((boxWidth - this.bottomRightWidth) - this.leftInset);
        this.bottomRightY = (short) (boxHeight - this.bottomRightHeight);
        // The center spans the gap between the inner edges of the two sides. paint gives it a
        // height of rightFill.
        if (this.hasExtra) {
            this.centerX = (short) (this.leftInset + this.leftWidth);
            this.centerWidth = (short) ((((boxWidth - this.leftInset) - this.leftWidth) - this.rightWidth) - this.rightInset);
        }
    }

    /**
     * Defaults to drawing the center part.
     */
    public LayoutPanel(Widget2 owner, Image2 image, int mode) {
        this(owner, image, mode, true);
    }

    public LayoutPanel(Widget2 owner, Image2 image, int mode, boolean hasExtra) {
        int n;
        this.slots = new ColorRect[9];
        this.order = new int[9];
        this.mode = mode;
        this.layout = image;
        this.ready = true;
        this.hasExtra = hasExtra;
        for (n = 0; n < 9; n++) {
            this.slots[n] = new ColorRect();
        }
        // The image modes use no rectangles, so count stays 0.
        if (this.mode == 0 || this.mode == 5) {
            n = 0;
        } else {
            // Each rectangle mode reads colours at fixed indices of resource 10. Several slots
            // share an entry, such as 26.
            ObjectStreamReader reader = ((BejeweledScreen) GameBoard.context.renderer).getResource((byte) 10, true);
            short[] color;
            switch (mode) {
                case 1:
                    color = (short[]) reader.getObject(28);
                    this.slots[0].setColor(color);
                    color = (short[]) reader.getObject(27);
                    this.slots[1].setColor(color);
                    color = (short[]) reader.getObject(28);
                    this.slots[2].setColor(color);
                    color = (short[]) reader.getObject(32);
                    this.slots[3].setColor(color);
                    color = (short[]) reader.getObject(26);
                    this.slots[4].setColor(color);
                    this.slots[5].setColor(color);
                    color = (short[]) reader.getObject(29);
                    this.slots[6].setColor(color);
                    color = (short[]) reader.getObject(30);
                    this.slots[7].setColor(color);
                    color = (short[]) reader.getObject(31);
                    this.slots[8].setColor(color);
                    n = 9;
                    break;
                case 2:
                    color = (short[]) reader.getObject(26);
                    this.slots[0].setColor(color);
                    this.slots[1].setColor(color);
                    this.slots[2].setColor(color);
                    color = (short[]) reader.getObject(22);
                    this.slots[3].setColor(color);
                    this.slots[4].setColor(color);
                    color = (short[]) reader.getObject(23);
                    this.slots[5].setColor(color);
                    color = (short[]) reader.getObject(24);
                    this.slots[6].setColor(color);
                    color = (short[]) reader.getObject(25);
                    this.slots[7].setColor(color);
                    n = 8;
                    break;
                case 3:
                    color = (short[]) reader.getObject(26);
                    this.slots[0].setColor(color);
                    this.slots[1].setColor(color);
                    n = 2;
                    break;
                case 4:
                    color = (short[]) reader.getObject(36);
                    this.slots[0].setColor(color);
                    n = 1;
                    break;
                default:
                    n = 0;
                    break;
            }
        }
        // The part order is filled only after layoutFrom and attaching, but it must come before
        // recalc, which reads it. Left unset, every entry would be 0, so all nine roles would use
        // part 0.
        this.count = n;
        layoutFrom(owner);
        setParent(owner);
        this.parent.append(this);
        invalidate();
        for (n = 0; n < 9; n++) {
            this.order[n] = n;
        }
        recalc();
    }

    /**
     * Both arguments are ignored. The panel is refitted to its current parent, so it must be
     * attached.
     */
    public void onChange(int i, int delta) {
        layoutFrom(this.parent);
        recalc();
    }

    public final void detach() {
        setParent(null);
    }
}
