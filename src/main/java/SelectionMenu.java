import java.util.Vector;

/**
 * A horizontal strip of store entries (the matcher) beside a vertical action list whose buy and
 * play buttons follow the picked entry.
 */
public final class SelectionMenu extends GameScreen
{

    public final boolean handleCommand(int i)
    {
        boolean flag = false;
        ToggleWidget togglewidget = (ToggleWidget)screenData.getObject(6);
        ToggleWidget togglewidget1 = (ToggleWidget)screenData.getObject(7);
        // A zero code never triggers the action; -122 or either toggle's state does. It records
        // the picked entry's id, applies the state of the list's current item, and marks the
        // matcher for re-fetch in init.
        if (i != 0 && (i == -122 || i == togglewidget.state || i == togglewidget1.state))
        {
            ((BejeweledScreen)GameBoard.context.renderer).purchases.record(matches[matcher.selectedIndex].first);
            SelectionList selectionlist = (SelectionList)screenData.getObject(5);
            if (selectionlist.count > 0)
            {
                ToggleWidget togglewidget2 = selectionlist.getItem2(selectionlist.selectedIndex);
                dirty = true;
                short state = togglewidget2.state;
                ((BejeweledScreen)GameBoard.context.renderer).handleCommand(state);
            }
        } else
        {
            flag = super.handleCommand(i);
        }
        return flag;
    }

    public boolean dirty;
    public SelectionList matcher;
    public Match matches[] = null;
    public int matchCount;

    public final boolean onEvent(Widget3 lat, int i, int j)
    {
        boolean flag = super.onEvent(lat, i, j);
        // -127 with 1 is what ToggleWidget.setFocus sends on press, so this runs when the selected
        // matcher item becomes pressed.
        if (i == -127 && j == 1)
        {
            int k = matcher.selectedIndex;
            if (k != -1 && lat == matcher.getItem2(k))
            {
                Match match = matches[k];
                ((WrappedText)screenData.getObject(9)).setText(new ByteString(match.third));
                ((WrappedText)screenData.getObject(10)).setText(new ByteString(match.second));
                SelectionList selectionlist = (SelectionList)screenData.getObject(5);
                ToggleWidget togglewidget = (ToggleWidget)screenData.getObject(6);
                ToggleWidget togglewidget1 = (ToggleWidget)screenData.getObject(7);
                PurchaseInfo purchasestore = ((BejeweledScreen)GameBoard.context.renderer).purchases;
                // Visible toggles are expected at the front of the list, so each is removed from
                // index 0 before being re-added.
                if (togglewidget.visible)
                    GameBoard.removeSprite(selectionlist, 0);
                if (togglewidget1.visible)
                    GameBoard.removeSprite(selectionlist, 0);
                int l = 0;
                if (purchasestore.matchedState != 0 && purchasestore.isReady())
                {
                    int i1 = purchasestore.indexOf(match.first);
                    boolean flag1 = false;
                    if (i1 != -1)
                        flag1 = purchasestore.catalog.slots[i1].selected;
                    if (flag1)
                    {
                        l = -125;
                    }
                }
                // Buy (-125) appears only for a buyable entry in a ready store, and it goes first.
                togglewidget.state = (byte)l;
                int j1 = 0;
                if (l != 0)
                {
                    j1 = 1;
                    GameBoard.insertSprite(selectionlist, togglewidget, 0);
                }
                int k1 = 0;
                if (purchasestore.matchedState != 0)
                {
                    boolean flag2 = false;
                    if (purchasestore.isReady())
                    {
                        int l1 = purchasestore.indexOf(match.first);
                        if (l1 != -1)
                            flag2 = purchasestore.catalog.slots[l1].visible;
                    }
                    // Play shows -126 when playable, is hidden in mode 2, and shows -127
                    // otherwise. It follows the buy button when that is present.
                    if (flag2)
                    {
                        k1 = -126;
                    } else
                    if (purchasestore.matchedState == 2)
                        k1 = 0;
                    else
                        k1 = -127;
                }
                togglewidget1.state = (byte)k1;
                if (k1 != 0)
                    GameBoard.insertSprite(selectionlist, togglewidget1, j1);
                if (selectionlist.count > 0)
                {
                    selectionlist.setSelected(0, false, false, true);
                    selectionlist.getItem2(0).setFocus(true, false, true);
                    if (selectionlist.count > 1)
                        selectionlist.getItem2(1).setFocus(false, false, true);
                    selectionlist.layoutItems();
                    leftPanel.setEnabled(true);
                } else
                {
                    // With no buttons left, the action panel fades out.
                    leftPanel.setEnabled(false);
                }
            }
        }
        return flag;
    }

    private Match findMatch(Match amatch[], int i, ByteString bytestring)
    {
        for (int j = 0; j < i; j++)
        {
            Match match = amatch[j];
            if (match != null && match.first.equalsBytes(bytestring))
                return match;
        }

        return null;
    }

    public final void enter()
    {
        super.enter();
        // Slot 11 holds the count; ids start at 12, seconds at 15, thirds at 18 and animators at
        // 21, so more than three entries would overlap.
        int i = ((Integer)screenData.getObject(11)).intValue();
        matches = new Match[i];
        matchCount = i;
        ByteString bytestring = new ByteString();
        for (int j = 0; j < matchCount; j++)
        {
            ByteString bytestring1 = (ByteString)screenData.getObject(12 + j);
            ByteString bytestring2 = (ByteString)screenData.getObject(15 + j);
            ByteString bytestring3 = (ByteString)screenData.getObject(18 + j);
            Resource resource = ((SpriteObject)screenData.getObject(21 + j)).frame;
            matches[j] = new Match(bytestring1, bytestring, bytestring3, bytestring, bytestring2, resource);
        }

        // Keep only the entries the store lists, in the store's order.
        PurchaseInfo purchasestore = ((BejeweledScreen)GameBoard.context.renderer).purchases;
        Vector ids = purchasestore.purchasedIds;
        int k = purchasestore.idCount;
        Match amatch[] = new Match[matchCount];
        int l = 0;
        for (int i1 = 0; i1 < k; i1++)
        {
            // Entries take the store's order. Ids without an entry are skipped, and amatch keeps
            // null slots past l.
            ByteString bytestring4 = (ByteString)ids.elementAt(i1);
            Match match = findMatch(matches, matchCount, bytestring4);
            if (match != null)
                amatch[l++] = match;
        }

        for (int j1 = 0; j1 < matchCount; j1++)
            if (findMatch(amatch, matchCount, matches[j1].first) == null)
                matches[j1] = null;

        matches = null;
        matches = amatch;
        matchCount = l;
        SelectionList selectionlist = matcher;
        Match amatch1[] = matches;
        int k1 = matchCount;
        int l1 = selectionlist.count;
        // Walks the larger of list size and entry count, and surplus items are removed from the
        // end. With 3 items and 2 entries, index 2 is removed.
        int i2 = l1 <= k1 ? k1 : l1;
        int j2 = 0;
        for (int k2 = 0; k2 < i2; k2++)
            if (k2 < k1)
            {
                SpriteObject animator = (SpriteObject)selectionlist.getItem2(k2).getChild(0);
                animator.frame = amatch1[k2].resource;
                // Flipped animators keep their size.
                if (animator.frame != null && !animator.flipX && !animator.flipY)
                    animator.setSize(animator.frame.originY, animator.frame.originX);
            } else
            {
                GameBoard.removeSprite(selectionlist, l1 - j2 - 1);
                j2++;
            }

        selectionlist.count = k1;
        SelectionList selectionlist1 = (SelectionList)screenData.getObject(5);
        Widget2 container = (Widget2)selectionlist1.getChild(0);
        Widget2 container1 = (Widget2)selectionlist1.getChild(1);
        ToggleWidget togglewidget = (ToggleWidget)container1.getChild(0);
        ToggleWidget togglewidget1 = (ToggleWidget)container1.getChild(1);
        int l2 = selectionlist1.width;
        int i3 = selectionlist1.height;
        int j3 = i3;
        int k3 = container1.height;
        selectionlist1.upArrow = togglewidget1;
        selectionlist1.downArrow = togglewidget;
        selectionlist1.container = container;
        int l3 = selectionlist1.count;
        // The list needs at least one item here.
        int i4 = selectionlist1.getItem2(0).height;
        // When the items do not fit, room is kept for the arrows and the height is rounded down to
        // whole items. With height 100, arrows 20, items 25 and five items: 80, then 75, with the
        // arrows moved to y 80.
        if (l3 * i4 + (l3 - 1) * 0 > i3)
        {
            i3 -= k3;
            int j4 = i4 + 0;
            i3 = (i3 / j4) * j4;
            container1.setPosition(container1.posX, (short)(j3 - k3));
        }
        container.setSize((short)l2, (short)i3);
        int l4 = 0;
        for (int i5 = 0; i5 < l3; i5++)
        {
            ToggleWidget togglewidget2 = selectionlist1.getItem2(i5);
            // Only enabled items are stacked; disabled ones keep their place and parent.
            if (togglewidget2.enabled)
            {
                togglewidget2.setPosition((short)0, (short)l4);
                togglewidget2.setParent(container);
                l4 += i4 + 0;
            }
        }

        selectionlist1.layoutItems();
        selectionlist1.setSelected(0, false, false, true);

        // Lay the matcher out as a horizontal strip with arrows on both sides. With no entry left
        // there is no strip to lay out, and nothing to select.
        if (selectionlist.count == 0)
        {
            leftPanel.setEnabled(false);
            content = selectionlist;
            return;
        }
        Widget2 itemPanel = (Widget2)selectionlist.getChild(0);
        Widget3 firstItem = selectionlist.getItem2(0);
        short listWidth = selectionlist.width;
        short listHeight = selectionlist.height;
        short itemWidth = firstItem.width;
        short itemHeight = firstItem.height;
        short itemY = firstItem.posY;
        // Centres one item. A list 240 wide with an item 100 wide gives left 70, the prev arrow
        // ending at 70 and the next arrow starting at 170.
        int left = (listWidth - itemWidth) / 2;
        Widget2 arrows = (Widget2)selectionlist.getChild(1);
        ToggleWidget prevArrow = (ToggleWidget)arrows.getChild(0);
        ToggleWidget nextArrow = (ToggleWidget)arrows.getChild(1);
        short prevWidth = prevArrow.width;
        int arrowY = itemY + (itemHeight - prevArrow.height) / 2;
        selectionlist.upArrow = nextArrow;
        selectionlist.downArrow = prevArrow;
        arrows.setSize((short)listWidth, (short)listHeight);
        arrows.setPosition((short)0, (short)0);
        prevArrow.setPosition((short)(left - prevWidth), (short)arrowY);
        nextArrow.setPosition((short)(left + itemWidth), (short)arrowY);
        itemPanel.setPosition((short)left, (short)0);
        // Items sit side by side at multiples of itemWidth within a panel one item wide.
        itemPanel.setSize((short)itemWidth, (short)itemHeight);
        selectionlist.container = itemPanel;
        int itemTotal = selectionlist.count;
        int offset = 0;
        for (int n = 0; n < itemTotal; n++)
        {
            ToggleWidget item = selectionlist.getItem2(n);
            item.setParent(itemPanel);
            item.setPosition((short)offset, (short)itemY);
            offset += itemWidth;
            if (item.getChild(0) instanceof WrappedText)
            {
                Widget3 label = (WrappedText)item.getChild(0);
                label.setPosition(label.posX, (short)((itemHeight - label.height) / 2));
            }
        }

        selectionlist.layoutItems();
        selectionlist.setSelected(0, false, false, true);
        content = selectionlist;
    }

    private SelectionMenu(byte byte0, boolean flag)
    {
        super(byte0, flag);
    }

    public final void init()
    {
        super.init();
        // dirty is set after a mode is applied, which forces a fresh matcher lookup.
        if (matcher == null || dirty)
        {
            matcher = (SelectionList)screenData.getObject(4);
            dirty = false;
        }
    }

    public SelectionMenu(byte byte0)
    {
        this(byte0, true);
    }

    public final void release()
    {
        if (matches != null)
        {
            for (int i = 0; i < matchCount; i++)
                matches[i] = null;

        }
        matches = null;
        matchCount = 0;
        super.release();
    }
}
