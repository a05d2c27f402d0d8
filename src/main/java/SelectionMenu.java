/*
 * Drives a store screen. enter reads entry ids, texts and images from screenData and keeps only
 * the ids the purchase info lists, in its order. It then lays out a horizontal matcher strip with
 * side arrows and a vertical action list. When a matcher item gains focus, onEvent shows its texts
 * and rebuilds the action list with buy and play buttons whose states come from the purchase
 * catalog. handleCommand records the chosen entry and forwards the selected action's state to the
 * renderer.
 */
import java.util.Vector;

public final class SelectionMenu extends GameScreen
{

    public final boolean handleCommand(int command)
    {
        boolean handled = false;
        ToggleWidget buyButton = (ToggleWidget)screenData.getObject(6);
        ToggleWidget playButton = (ToggleWidget)screenData.getObject(7);
        // Command 0 is excluded, because a button whose state is 0 was not inserted and must not
        // match. -122 is accepted whatever the button states are.
        if (command != 0 && (command == -122 || command == buyButton.state || command == playButton.state))
        {
            ((BejeweledScreen)GameBoard.context.renderer).purchases.record(matches[matcher.selectedIndex].first);
            SelectionList actionList = (SelectionList)screenData.getObject(5);
            if (actionList.count > 0)
            {
                ToggleWidget selected = actionList.getItem2(actionList.selectedIndex);
                // Setting dirty makes the next init fetch the matcher again from screenData.
                dirty = true;
                short state = selected.state;
                ((BejeweledScreen)GameBoard.context.renderer).handleCommand(state);
            }
        } else
        {
            // Only commands passed on to the parent can return true. The branch above always
            // returns false.
            handled = super.handleCommand(command);
        }
        return handled;
    }

    public boolean dirty;
    public SelectionList matcher;
    public Match matches[] = null;
    public int matchCount;

    public final boolean onEvent(Widget3 sender, int type, int data)
    {
        boolean handled = super.onEvent(sender, type, data);
        // Type -127 with data 1 is what ToggleWidget.setFocus sends when an item becomes pressed.
        // Only the matcher's selected item triggers the rebuild.
        if (type == -127 && data == 1)
        {
            int index = matcher.selectedIndex;
            if (index != -1 && sender == matcher.getItem2(index))
            {
                Match match = matches[index];
                ((WrappedText)screenData.getObject(9)).setText(new ByteString(match.third));
                ((WrappedText)screenData.getObject(10)).setText(new ByteString(match.second));
                SelectionList actionList = (SelectionList)screenData.getObject(5);
                ToggleWidget buyButton = (ToggleWidget)screenData.getObject(6);
                ToggleWidget playButton = (ToggleWidget)screenData.getObject(7);
                PurchaseInfo purchasestore = ((BejeweledScreen)GameBoard.context.renderer).purchases;
                // A visible button is assumed to have been inserted at the front earlier, so
                // removing index 0 once for each clears both.
                if (buyButton.visible)
                    GameBoard.removeSprite(actionList, 0);
                if (playButton.visible)
                    GameBoard.removeSprite(actionList, 0);
                int l = 0;
                // Buy gets state -125 only when purchases have matched, are ready and the entry's
                // catalog slot is selected. Otherwise its state is 0 and it is not inserted.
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
                buyButton.state = (byte)l;
                int j1 = 0;
                if (l != 0)
                {
                    j1 = 1;
                    GameBoard.insertSprite(actionList, buyButton, 0);
                }
                int k1 = 0;
                // Play gets -126 when the entry's slot is visible. Otherwise it gets 0 if
                // matchedState is 2, and -127 for any other nonzero matchedState.
                if (purchasestore.matchedState != 0)
                {
                    boolean flag2 = false;
                    if (purchasestore.isReady())
                    {
                        int l1 = purchasestore.indexOf(match.first);
                        if (l1 != -1)
                            flag2 = purchasestore.catalog.slots[l1].visible;
                    }
                    if (flag2)
                    {
                        k1 = -126;
                    } else
                    if (purchasestore.matchedState == 2)
                        k1 = 0;
                    else
                        k1 = -127;
                }
                playButton.state = (byte)k1;
                if (k1 != 0)
                    GameBoard.insertSprite(actionList, playButton, j1);
                if (actionList.count > 0)
                {
                    actionList.setSelected(0, false, false, true);
                    actionList.getItem2(0).setFocus(true, false, true);
                    if (actionList.count > 1)
                        actionList.getItem2(1).setFocus(false, false, true);
                    actionList.layoutItems();
                    leftPanel.setEnabled(true);
                } else
                {
                    leftPanel.setEnabled(false);
                }
            }
        }
        return handled;
    }

    private Match findMatch(Match amatch[], int i, ByteString bytestring)
    {
        // Linear search over the first i slots. Null slots are skipped and the first entry whose
        // key matches wins.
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
        // Entry j reads its fields from object ids 12+j, 15+j, 18+j and 21+j.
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
            // Entries with no key in purchasedIds are dropped below, and the rest follow the
            // store's order. Example: ids [B, A] with entries [A, B, C] give [B, A] and a count of
            // 2.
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
        SelectionList strip = matcher;
        Match entries[] = matches;
        int entryCount = matchCount;
        int itemCount = strip.count;
        int larger = itemCount <= entryCount ? entryCount : itemCount;
        int removed = 0;
        // Items beyond the kept entries are removed from the end. Example: 5 items and 3 entries
        // remove index 4 and then index 3.
        for (int n = 0; n < larger; n++)
            if (n < entryCount)
            {
                SpriteObject animator = (SpriteObject)strip.getItem2(n).getChild(0);
                animator.frame = entries[n].resource;
                // Each image sets its item's size, except when it is flipped.
                if (animator.frame != null && !animator.flipX && !animator.flipY)
                    animator.setSize(animator.frame.width, animator.frame.height);
            } else
            {
                GameBoard.removeSprite(strip, itemCount - removed - 1);
                removed++;
            }

        strip.count = entryCount;
        SelectionList actionList = (SelectionList)screenData.getObject(5);
        Widget2 container = (Widget2)actionList.getChild(0);
        Widget2 arrowPanel = (Widget2)actionList.getChild(1);
        ToggleWidget downArrow = (ToggleWidget)arrowPanel.getChild(0);
        ToggleWidget upArrow = (ToggleWidget)arrowPanel.getChild(1);
        int actionWidth = actionList.width;
        int viewHeight = actionList.height;
        int fullHeight = viewHeight;
        int arrowHeight = arrowPanel.height;
        actionList.upArrow = upArrow;
        actionList.downArrow = downArrow;
        actionList.container = container;
        int actionCount = actionList.count;
        // Reading item 0 here requires the action list to hold at least one item.
        int rowHeight = actionList.getItem2(0).height;
        // If the rows do not fit, arrowHeight is taken from the view and the result rounded down
        // to whole rows. Example: 4 rows of 30 in 100 with 20 for arrows gives 80, then 60. The
        // arrow panel then moves to the bottom.
        if (actionCount * rowHeight + (actionCount - 1) * 0 > viewHeight)
        {
            viewHeight -= arrowHeight;
            int rowStep = rowHeight + 0;
            viewHeight = (viewHeight / rowStep) * rowStep;
            arrowPanel.setPosition(arrowPanel.posX, (short)(fullHeight - arrowHeight));
        }
        container.setSize((short)actionWidth, (short)viewHeight);
        int rowY = 0;
        for (int n = 0; n < actionCount; n++)
        {
            ToggleWidget row = actionList.getItem2(n);
            // Only enabled rows are stacked in the container. Disabled rows keep their old parent
            // and position.
            if (row.enabled)
            {
                row.setPosition((short)0, (short)rowY);
                row.setParent(container);
                rowY += rowHeight + 0;
            }
        }

        actionList.layoutItems();
        actionList.setSelected(0, false, false, true);

        // Lay the matcher out as a horizontal strip with arrows on both sides. With no entry left
        // there is no strip to lay out, and nothing to select.
        if (strip.count == 0)
        {
            leftPanel.setEnabled(false);
            content = strip;
            return;
        }
        Widget2 itemPanel = (Widget2)strip.getChild(0);
        Widget3 firstItem = strip.getItem2(0);
        short listWidth = strip.width;
        short listHeight = strip.height;
        short itemWidth = firstItem.width;
        short itemHeight = firstItem.height;
        short itemY = firstItem.posY;
        // The visible item is centred. Example: listWidth 200 and itemWidth 120 give left 40, so
        // the previous arrow sits at 40 minus its width and the next arrow at 160.
        int left = (listWidth - itemWidth) / 2;
        Widget2 arrows = (Widget2)strip.getChild(1);
        ToggleWidget prevArrow = (ToggleWidget)arrows.getChild(0);
        ToggleWidget nextArrow = (ToggleWidget)arrows.getChild(1);
        short prevWidth = prevArrow.width;
        int arrowY = itemY + (itemHeight - prevArrow.height) / 2;
        // The next arrow is given the list's up role and the previous arrow the down role.
        strip.upArrow = nextArrow;
        strip.downArrow = prevArrow;
        arrows.setSize(listWidth, listHeight);
        arrows.setPosition((short)0, (short)0);
        prevArrow.setPosition((short)(left - prevWidth), (short)arrowY);
        nextArrow.setPosition((short)(left + itemWidth), (short)arrowY);
        itemPanel.setPosition((short)left, (short)0);
        itemPanel.setSize(itemWidth, itemHeight);
        strip.container = itemPanel;
        int itemTotal = strip.count;
        int offset = 0;
        for (int n = 0; n < itemTotal; n++)
        {
            ToggleWidget item = strip.getItem2(n);
            item.setParent(itemPanel);
            // Items sit side by side at offsets 0, itemWidth, 2*itemWidth inside a panel one item
            // wide.
            item.setPosition((short)offset, (short)itemY);
            offset += itemWidth;
            if (item.getChild(0) instanceof WrappedText)
            {
                Widget3 label = (WrappedText)item.getChild(0);
                label.setPosition(label.posX, (short)((itemHeight - label.height) / 2));
            }
        }

        strip.layoutItems();
        strip.setSelected(0, false, false, true);
        content = strip;
    }

    private SelectionMenu(byte mode, boolean fromMenu)
    {
        super(mode, fromMenu);
    }

    public final void init()
    {
        super.init();
        // The matcher is fetched on first use, or again after handleCommand set dirty.
        if (matcher == null || dirty)
        {
            matcher = (SelectionList)screenData.getObject(4);
            dirty = false;
        }
    }

    public SelectionMenu(byte mode)
    {
        this(mode, true);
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
