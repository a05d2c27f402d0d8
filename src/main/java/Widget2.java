/**
 * Container widget: a linked list of children (firstChild, then Widget3.nextSibling; later ones
 * are drawn on top) shown through a scroll offset.
 */
public class Widget2 extends Widget3
{
    public Widget3 firstChild;

    /**
     * Scroll offset: the content point shown at the container's top-left corner.
     */
    public short offsetX;
    public short offsetY;

    /**
     * Links child as the last (topmost) child. Called by setParent.
     */
    public void addChild(Widget3 child)
    {
        child.nextSibling = null;
        if (firstChild == null)
        {
            firstChild = child;
            return;
        }
        Widget3 c = firstChild;
        while (c.nextSibling != null)
        {
            c = c.nextSibling;
        }
        c.nextSibling = child;
    }

    /**
     * Unlinks child. Called by setParent.
     */
    public void removeChild(Widget3 child)
    {
        if (firstChild == child)
        {
            firstChild = child.nextSibling;
        }
        else
        {
            Widget3 c = firstChild;
            while (c != null && c.nextSibling != child)
            {
                c = c.nextSibling;
            }
            if (c == null)
                return;
            c.nextSibling = child.nextSibling;
        }
        child.nextSibling = null;
    }

    /**
     * The child at index i, or null.
     */
    public final Widget3 getChild(int i)
    {
        Widget3 c = firstChild;
        while (c != null && i > 0)
        {
            c = c.nextSibling;
            i--;
        }
        return c;
    }

    /**
     * Moves child to the end of the list, on top of the others.
     */
    public final void append(Widget3 child)
    {
        removeChild(child);
        addChild(child);
        child.invalidate();
    }

    /**
     * Moves child to the front of the list, below the others.
     */
    public final void prepend(Widget3 child)
    {
        removeChild(child);
        child.nextSibling = firstChild;
        firstChild = child;
        child.invalidate();
    }

    /**
     * Moves child just before ref, so ref is drawn over it; to the end when ref is not a child.
     */
    public final void insertBefore(Widget3 child, Widget3 ref)
    {
        if (child == ref)
            return;
        removeChild(child);
        if (ref == null || ref.parent != this)
        {
            addChild(child);
        }
        else if (firstChild == ref)
        {
            child.nextSibling = ref;
            firstChild = child;
        }
        else
        {
            Widget3 c = firstChild;
            while (c.nextSibling != ref)
            {
                c = c.nextSibling;
            }
            c.nextSibling = child;
            child.nextSibling = ref;
        }
        child.invalidate();
    }

    public final void scrollTo(short x, short y)
    {
        if (x != offsetX || y != offsetY)
        {
            offsetX = x;
            offsetY = y;
            invalidate();
        }
    }

    public final void scrollBy(short dx, short dy)
    {
        scrollTo((short) (offsetX + dx), (short) (offsetY + dy));
    }

    /**
     * Scrolls by the least amount that brings item (a descendant) into view; see getOffset.
     */
    public final void scrollToItem(Widget3 item, boolean alignEnd)
    {
        short[] d = new short[2];
        getOffset(d, item, alignEnd);
        scrollBy(d[0], d[1]);
    }

    /**
     * Puts into out[0] and out[1] the scroll (x, y) that brings item, a descendant, into view:
     * negative when it lies before the view, positive after it, 0 when it is inside. When it
     * sticks out on both sides, alignEnd picks its end edge, else its start edge.
     */
    public final void getOffset(short[] out, Widget3 item, boolean alignEnd)
    {
        int start = item.getAbsX() - getAbsX();
        out[0] = (short) fit(start, start + item.width, width, alignEnd);
        start = item.getAbsY() - getAbsY();
        out[1] = (short) fit(start, start + item.height, height, alignEnd);
    }

    private static int fit(int start, int end, int size, boolean alignEnd)
    {
        boolean before = start < 0;
        boolean after = end > size;
        if (after && (alignEnd || !before))
            return end - size;
        if (before)
            return start;
        return 0;
    }

    /**
     * Draws the visible children, moved by this container's position less its offset and cut to
     * its area.
     */
    public void paint(Graphics2 g)
    {
        short x = (short) (posX + g.originX);
        short y = (short) (posY + g.originY);
        short cx = g.clipX, cy = g.clipY, cw = g.clipWidth, ch = g.clipHeight;
        short ox = g.originX, oy = g.originY;
        int x2 = Math.min(x + width, cx + cw);
        int y2 = Math.min(y + height, cy + ch);
        int nx = Math.max(x, cx);
        int ny = Math.max(y, cy);
        if (x2 <= nx || y2 <= ny)
            return;

        g.clipX = (short) nx;
        g.clipY = (short) ny;
        g.clipWidth = (short) (x2 - nx);
        g.clipHeight = (short) (y2 - ny);
        g.originX = (short) (x - offsetX);
        g.originY = (short) (y - offsetY);
        for (Widget3 c = firstChild; c != null; c = c.nextSibling)
        {
            if (c.visible)
                c.paint(g);
        }
        g.clipX = cx;
        g.clipY = cy;
        g.clipWidth = cw;
        g.clipHeight = ch;
        g.originX = ox;
        g.originY = oy;
    }

    /**
     * A container leaving the screen sends itself the close event -122 (a screen then releases
     * itself).
     */
    public void updateFocus(boolean focus)
    {
        super.updateFocus(focus);
        if (!focus)
            dispatchEvent(this, -122, 0);
    }

    /**
     * After the base fields, an int count and that many children.
     */
    public void load(ObjectStreamReader st)
    {
        super.load(st);
        int n = st.input.readInt();
        for (int i = 0; i < n; i++)
        {
            ((Widget3) st.readObject((byte) 67, true, false)).setParent(this);
        }
    }
}
