/**
 * Base class for drawable objects that can respond to input events.
 */
public abstract class Widget3 extends Widget {

    /**
     * The containing widget; may be null.
     */
    public Widget2 parent;

    public Widget3 nextSibling;

    /**
     * Relative position of the top-left corner of the object.
     * For objects nested at some depth, the values are relative to the parent.
     */
    public short posX;
    public short posY;

    public short width;
    public short height;

    /**
     * Whether this object is shown.
     */
    public boolean visible = true;

    /**
     * Also true when obj is this object itself.
     */
    public final boolean isAncestorOf(Widget3 obj) {

        while (obj != null) {
            if (obj == this) {
                return true;
            }
            obj = obj.parent;
        }

        return false;
    }


    /**
     * Called when this object gains or loses focus.
     *
     * @param focus true if this object receives focus
     */
    public void updateFocus(boolean focus) {
        // On losing focus, if this object is the scene's root,
        // reset the root to the scene itself.
        if (!focus) {
            // Losing focus hands the scene's root back to the scene itself.
            BaseScreen screen = GameBoard.context.renderer;
            if (screen.root == this) {
                GameBoard.context.renderer.setRoot(screen);
            }
        }
    }

    /**
     * Send an event to this object, then to its ancestors in turn,
     * until one of them consumes it.
     */
    public final void dispatchEvent(Widget3 sender, int message, int arg) {
        // Each object gets onEvent and then onEventBubble before the event moves to its parent.
        // The walk stops at the first true, or after the topmost ancestor.
        Widget3 widget = this;

        while (true) {

            // Give this object the first chance to handle the event.
            if (widget.onEvent(sender, message, arg)) {
                break;
            }

            // Otherwise propagate to the parent, if any.
            if (widget.onEventBubble(sender, message, arg)) {
                break;
            } else {
                widget = widget.parent;
                if (widget == null) {
                    return;
                }
            }
        }

        // The current object consumed the event.  Exit here.
    }

    /**
     * Called on each object the event reaches.
     * If consumed, return true.
     */
    public boolean onEvent(Widget3 sender, int message, int arg) {
        return false;
    }

    /**
     * Called on each object the event reaches, after onEvent.
     * If it returns true, the object consumes the event.
     */
    public boolean onEventBubble(Widget3 sender, int message, int arg) {
        return false;
    }

    public final void setVisibleFlag(boolean flag) {
        // Sends event -128 with 1 for true and 0 for false, starting at this object.
        dispatchEvent(this, -128, flag ? 1 : 0);
    }

    /**
     * coords must hold at least four values in the order x, y, width, height.
     */
    public final void setBoundsFrom(short[] coords) {
        setBounds(coords[0], coords[1], coords[2], coords[3]);
    }

    public final void setBounds(short x, short y, short w, short h) {
        // Invalidating before and after the change covers both the old and the new area.
        invalidate();
        posX = x;
        posY = y;
        width = w;
        height = h;
        onBoundsChanged();
        invalidate();
    }

    public final short[] getBounds() {
        return GameBoard.newShortQuad(posX, posY, width, height);
    }

    public final void setPosition(short x, short y) {
        invalidate();
        posX = x;
        posY = y;
        onBoundsChanged();
        invalidate();
    }

    public final void setSize(short w, short h) {
        invalidate();
        width = w;
        height = h;
        onBoundsChanged();
        invalidate();
    }

    /**
     * Called to notify the object of a change in bounds.
     */
    public void onBoundsChanged() {
    }

    public Widget3 asWidget() {
        return this;
    }

    public final short getAbsX() {
        Widget2 p = parent;
        if(p==null) {
            return posX;
        } else {
            // The absolute position adds the parent's absolute position minus its scroll offset.
            // For example, posX 10 inside a parent at 50 with offsetX 5 gives 55. The short cast
            // wraps on overflow.
            return (short) (posX + p.getAbsX() - p.offsetX);
        }
    }

    public final short getAbsY() {
        Widget2 p = parent;
        if(p==null) {
            return posY;
        } else {
            return (short) (posY + p.getAbsY() - p.offsetY);
        }
    }

    /**
     * Passes the absolute area of this object, clipped to its parent's
     * area, to the graphics' addDirtyRect.  Nothing happens unless this object
     * and all its ancestors are visible and the topmost ancestor is the
     * current scene.
     */
    public final void invalidate() {
        if (visible) {
            Graphics2 g2 = GameBoard.graphics;
            short x = posX, y = posY, w = width, h = height;

            short dx = 0, dy = 0;

            Widget2 p = parent;
            if (p != null) {
                // Walk the hierarchy upward.
                Widget3 top = this;
                while (p != null) {
                    if (!p.visible) {
                        // Some ancestor is invisible.
                        return;
                    }
                    // dx and dy collect each ancestor's position minus its offset, which turns
                    // this object's position into screen coordinates.
                    dx += p.posX - p.offsetX;
                    dy += p.posY - p.offsetY;
                    top = p;
                    p = p.parent;
                }

                // top is now the topmost ancestor. Nothing is clipped unless it is the current
                // scene, even when every ancestor is visible.
                if (GameBoard.context.renderer != top) {
                    // The start of the hierarchy is not linked to the context.
                    return;
                } else {
                    // Coordinates are relative from this point downward.
                    x += dx;
                    y += dy;

                    // Origin of the parent's visible area.
                    dx += parent.offsetX;
                    dy += parent.offsetY;
                    // Clip to the parent's area.
                    int parentRight = dx + parent.width;
                    int right = x + w;
                    int parentBottom = dy + parent.height;
                    int bottom = y + h;
                    if (dx > x) {
                        x = dx;
                    }
                    if (dy > y) {
                        y = dy;
                    }
                    if (parentRight < right) {
                        right = parentRight;
                    }
                    if (parentBottom < bottom) {
                        bottom = parentBottom;
                    }
                    // An area wholly outside the parent gives a zero or negative width or height,
                    // which is passed on unchanged.
                    w = (short) (right - x);
                    h = (short) (bottom - y);
                }
            } else {
                // No parent.  Update on this object only, if it is linked
                // to the current context.
                if (this != GameBoard.context.renderer) {
                    return;
                }
            }

            g2.addDirtyRect(x, y, w, h);
        }
    }

    /**
     * Set the visibility of this object.
     */
    public final void setVisibility(boolean v) {
        if (visible != v) {

            // An invisible object does not invalidate, so the first call covers the area being
            // hidden and the second covers the area being shown.
            invalidate();

            visible = v;

            onShow();

            invalidate();
        }
    }

    /**
     * Called when setVisibility changes the visibility of this object.
     */
    public void onShow() {
    }

    /**
     * Returns true if the topmost ancestor of this object is the current scene.
     */
    public final boolean isOnScreen() {
        // Unlike invalidate, this ignores visibility.
        Widget3 top = this;
        while (true) {
            Widget3 p = top.parent;
            if (p == null) {
                break;
            } else {
                top = p;
            }
        }

        return top == GameBoard.context.renderer;
    }

    public abstract void paint(Graphics2 g2);

    public void load(ObjectStreamReader st) {
        posX = st.readCompactShort();
        posY = st.readCompactShort();
        width = st.readCompactShort();
        height = st.readCompactShort();
        // Only bit 0 of the flag byte is used.
        int flag = st.input.readByte() & 1;
        visible = flag != 0;
    }

    public void setParent(Widget2 newParent) {
        Widget2 oldParent = parent;
        if (oldParent != null) {
            // The old area and focus are released while the old parent is still linked, since
            // isOnScreen walks the parent chain.
            if (isOnScreen()) {
                invalidate();
                updateFocus(false);
            }

            oldParent.removeChild(this);
        }

        // parent is set before addChild, so the on-screen check below walks the new chain.
        parent = newParent;

        if (newParent != null) {

            newParent.addChild(this);

            if (isOnScreen()) {
                invalidate();
                updateFocus(true);
            }
        }
    }

    /**
     * With set true, values come from stats[0..3], and stats[4..7] are added to them when
     * visibleFlag is nonzero. With set false, the current values are written to stats[4..7].
     */
    public void syncProperty(int type, boolean set, MovableObject obj) {
        short x, y;

        switch (type) {
            case 1: {

                if (set) {
                    // Set position
                    x = 0;
                    y = 0;
                    if (obj.visibleFlag != 0) {
                        int[] stats = obj.stats;
                        x = (short) (stats[0] + stats[4]);
                        y = (short) (stats[1] + stats[5]);
                    } else {
                        x = (short) obj.stats[0];
                        y = (short) obj.stats[1];
                    }
                    setPosition(x, y);
                } else {
                    // Get position.
                    obj.stats[4] = posX;
                    obj.stats[5] = posY;
                }
                break;
            }
            case 2: {
                if (set) {
                    // Set size
                    x = 0;
                    y = 0;
                    if (obj.visibleFlag != 0) {
                        int[] st = obj.stats;
                        x = (short) (st[0] + st[4]);
                        y = (short) (st[1] + st[5]);
                    } else {
                        x = (short) obj.stats[0];
                        y = (short) obj.stats[1];
                    }
                    setSize(x, y);

                } else {
                    // Get size
                    obj.stats[4] = width;
                    obj.stats[5] = height;
                }

                break;
            }
            case 3: {
                if (set) {
                    x = 0;
                    y = 0;
                    if (obj.visibleFlag != 0) {
                        int[] st = obj.stats;
                        x = (short) (st[0] + st[4]);
                        y = (short) (st[1] + st[5]);
                    } else {
                        x = (short) obj.stats[0];
                        y = (short) obj.stats[1];
                    }
                    // Set the new size, keeping the center
                    setBounds((short) (posX + (width >> 1) - (x >> 1)),
                            (short) (posY + (height >> 1) - (y >> 1)), x, y);
                } else {
                    // Get size
                    obj.stats[4] = width;
                    obj.stats[5] = height;
                }
                break;
            }
            case 4: {
                if (set) {
                    short[] bounds = null;
                    int dx = 0, dy = 0, dw = 0, dh = 0;
                    if (obj.visibleFlag != 0) {
                        int[] st = obj.stats;
                        dx = st[0] + st[4];
                        dy = st[1] + st[5];
                        dw = st[2] + st[6];
                        dh = st[3] + st[7];
                        bounds = GameBoard.newShortQuad((short) (dx), (short) (dy),
                                (short) (dw), (short) (dh));
                    } else {
                        int[] st = obj.stats;
                        bounds = GameBoard.newShortQuad((short) (st[0]), (short) (st[1]),
                                (short) (st[2]), (short) (st[3]));
                    }
                    setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
                } else {
                    obj.stats[4] = posX;
                    obj.stats[5] = posY;
                    obj.stats[6] = width;
                    obj.stats[7] = height;
                }
                break;
            }
            case 5: {
                if (set) {
                    boolean show = false;
                    int flag = 1;
                    if (obj.visibleFlag != 0) {
                        int[] st = obj.stats;
                        flag = st[0] + st[4];
                    } else {
                        flag = obj.stats[0];
                    }
                    // Only the low bit decides visibility, so 2 hides and 3 shows.
                    flag = flag & 1;
                    show = flag != 0;
                    setVisibility(show);
                } else {
                    obj.stats[4] = visible ? 1 : 0;
                }
                break;
            }
            default: {
                super.syncProperty(type, set, obj);
                break;
            }
        }
    }
}
