/**
 * Shows a list of Widget3 items through a scrolling container, with optional up and down
 * ToggleWidget arrows. load reads the arrows, the container, two flags, count, capacity and the
 * items, then lays them out. layoutItems scrolls the container to centre the items or align them
 * to the first visible item, then updateArrows sets the arrows' visibility and refreshArrows sets
 * whether they are enabled. onEvent turns direction input into moveCursor, which scrolls by one
 * text line or to the next item that lies partly outside the view, then refreshes the arrows.
 * downArrow is assumed present whenever upArrow is.
 */
public class ScrollList extends Widget2 {
	
	public Widget2 container;
	public Widget3[] items;
	public int count;
    public int capacity;
	public ToggleWidget upArrow;
	public ToggleWidget downArrow;
	public boolean vertical = true;	
	public boolean wrap;
	
	
    public final void layoutItems() {
        // With no items the scroll position is left alone and only the arrows are updated.
        if(count > 0) {
        	
            Widget3 firstItem = firstVisibleItem();
            Widget3 lastItem = lastVisibleItem();
			
            boolean tooBig = false;  // Whether content exceeds view area
            Widget2 view = container; // View container
            short offsetX = view.offsetX;
            short offsetY = view.offsetY;
            
            if(vertical) {
                // For vertical scrolling: check if list height exceeds view height
                Widget3 last = lastVisibleItem();
                int bottom = last.getAbsY() + last.height;
                Widget3 first = firstVisibleItem();
                int top = first.getAbsY();
                // The span runs from the first visible item's top to the last one's bottom in
                // absolute coordinates, cast to short. For example, a top of 10 and a last item at
                // 90 with height 30 give 110, which exceeds a view height of 100 and sets tooBig.
                if((short)(bottom - top) > view.height) {
                    tooBig = true;
                }
            } else {
                // Horizontal scrolling: check if list width exceeds view width
                Widget3 last = lastVisibleItem();
                int right = last.getAbsX() + last.width;
                Widget3 first = firstVisibleItem();
                int left = first.getAbsX();
                if((short)(right - left) > view.width) {
                    tooBig = true;
                }
            }

            // Position items:
            if(wrap && !tooBig) {
                // Center items when wrapping is enabled and content is smaller than view
                if(vertical) {
                    // Vertical centering: Calculate center position
                    int bottomBound = (short)(lastItem.posY + lastItem.height - 1);
                    int topBound = firstItem.posY;
                    // If the view height is 100, the first posY is 0 and the last posY is 40 with
                    // height 20, then bottomBound is 59 and offsetY is -(100+0-59)/2, which is
                    // -41/2 and so -20 after integer division toward zero.
                    offsetY = (short)(-(view.height + topBound - bottomBound) / 2);
                } else {
                    // Horizontal centering: Align items against container
                    int rightBound = (short)(lastItem.posX + lastItem.width - 1);
                    int leftBound = firstItem.posX;
                    offsetX = (short)(-(view.width + leftBound - rightBound) / 2);
                }
            } else {
                // Align to the first visible item
                if(vertical)
                    offsetY = firstItem.posY; 
                else
                    offsetX = firstItem.posX; 
            }
            
            // Apply final positioning:
            view.scrollTo(offsetX, offsetY);
        }

        // Update scroll indicators:
        updateArrows();     
        // updateArrows decides whether the arrows are shown, and refreshArrows decides which of
        // them are enabled.
        refreshArrows();
    }

    /**
     * The index is not checked against count, so slots from count up to capacity-1 return null.
     */
    public final Widget3 getItem(int index) {
        return items[index];
    }

    
    public void load(ObjectStreamReader reader) {
              super.load(reader);
              upArrow = (ToggleWidget)reader.readObject((byte)97, true, false);
              downArrow = (ToggleWidget)reader.readObject((byte)97, true, false);
              container = (Widget2)reader.readObject((byte)68, true, false);
              vertical = reader.input.readByte() != 0; // Boolean read
              wrap = reader.input.readByte() != 0;     // Boolean read
              count = reader.input.readInt();          // Item count
              capacity = reader.input.readInt();       // Max capacity
              // The array is sized by capacity, and only the first count slots are filled.
              items = new Widget3[capacity];  // Initialize item array

              for(int i = 0; i < count; i++) {
                          Widget3 item = (Widget3)reader.readObject((byte)67, true, false);
                          items[i] = item;
              }

              // Layout runs after the container and items are read, since it measures them.
              layoutItems();
     }    
    
    public void refreshArrows() {
        if(upArrow != null) {
            if(count > 0) {
                short[] offset = new short[2];
                container.getOffset(offset, firstVisibleItem(), false);
                // A negative y offset for the first visible item enables downArrow, and a positive
                // y offset for the last item enables upArrow.
                boolean allow = offset[1] < 0;
                downArrow.setEnabled(allow);
                container.getOffset(offset, lastVisibleItem(), true);
                allow = offset[1] > 0;
                upArrow.setEnabled(allow);
            }
        }
    }
    
    public void moveSelection(int direction, boolean select) {
        int pos = -1;
        short[] offset = new short[2];
        // Direction 1 searches forward for the first visible item whose offset on the scroll axis
        // is positive; any other direction searches backward for a negative offset.
        if(direction == 1)
        {
            for(int i = 0; i < count; i++) {
                container.getOffset(offset, items[i], true);
                if((vertical && offset[1] > 0 || !vertical && offset[0] > 0) && items[i].visible) {
                    pos = i;
                    break;
                }
            }
        } else {
        	
        	for(int i = count - 1; i >= 0; i--) {
                container.getOffset(offset, items[i], false);
                if((vertical && offset[1] < 0 || !vertical && offset[0] < 0) && items[i].visible) {
                    pos = i;
                    break;
                }
            }
        }
        // If no item qualifies, nothing scrolls and no event is sent.
        if(pos >= 0) {
            
        	if(items[pos] instanceof WrappedText) {
                // Text items scroll by one font line times the direction, so a line height of 12
                // with direction -1 scrolls by -12.
                short ty = (short)((WrappedText)items[pos]).font.lineHeight();
                ty = (short)(ty * direction);
                container.scrollBy((short)0, ty);
            } else
            {
                boolean moveDown = direction == 1;
                container.scrollToItem(items[pos], moveDown);
            } 
            refreshArrows();
            // Every successful move sends event -111 with data 0.
            dispatchEvent(this, -111, 0);
        }
    }
    
    public void moveCursor(int direction) {
        moveSelection(direction, true);
    }   
    
    /**
     * A hook that returns false here, so unhandled keys fall through to super.onEvent.
     */
    public boolean handleKey(int key, int modifier) {
        return false;
    }  
    
    public boolean onEvent(Widget3 sender, int type, int data) {
		// Event -114 triggers a fresh layout and is consumed.
		if(type == -114)
        {
            layoutItems();
            return true;
        }

		// Event -128 passes data as the focus flag to both arrows and returns false without
		// calling super.
		if(type == -128)
        {
            if(upArrow != null)
            {
                boolean active = data != 0;
                upArrow.setFocus(active, false, true);
                downArrow.setFocus(active, false, true);
            }
            return false;
        }
        if(type == -125)
        {
            boolean fromUp = upArrow != null && upArrow.isAncestorOf(sender);
            boolean fromDown = downArrow != null && downArrow.isAncestorOf(sender);
            // Data 0 or 3 coming from inside either arrow sends event -111 with data 1.
            if((data == 0 || 3 == data) && (fromUp || fromDown))
                dispatchEvent(this, -111, 1);
        } else
        if(type == -121 || type == -120 || type == -119)
        {
            int direction = 0;
            // When vertical, data 1 maps to -1 and data 2 to +1; when horizontal, data 3 maps to
            // -1 and data 4 to +1; any other data gives 0.
            if(vertical)
            {
                if(data == 1)
                    direction = -1;
                else
                if(data == 2)
                    direction = 1;
            } else
            if(data == 3)
                direction = -1;
            else
            if(data == 4)
                direction = 1;
            if(direction != 0)
            {
                // Direction input on an empty list is consumed without doing anything.
                if(count <= 0)
                    return true;
                if(upArrow != null)
                {
                    // Direction +1 picks upArrow and -1 picks downArrow; the arrow is set active
                    // for -120 and -119 and inactive for -121.
                    ToggleWidget arrow = direction != 1 ? downArrow : upArrow;
                    arrow.setActive(-121 != type);
                } else
                if(-121 == type)
                    dispatchEvent(this, -111, 1);
                // Only type -119 actually moves the list.
                if(type == -119)
                    moveCursor(direction);
                return true;
            }
            // Data that is not a direction for these types goes to handleKey, then to super.
            if(handleKey(type, data))
                return true;
        }
        return super.onEvent(sender, type, data);
	}
    
    public final Widget3 firstVisibleItem() {
        for(int i = 0; i < count; i++)
            if(items[i].visible && container.isAncestorOf(items[i].parent))
                return items[i];

        return items[0];
    }  
    
    public final Widget3 lastVisibleItem() {
        for(int i = count - 1; i >= 0; i--)
            if(items[i].visible && container.isAncestorOf(items[i].parent))
                return items[i];

        // Callers check count > 0 first, since with no items this index would be -1.
        return items[count - 1];
    }   

    public final void updateArrows() {
        if(upArrow != null) {
            boolean disable = true;

            if(count > 0)
            {
                short[] offset = new short[2];
                container.getOffset(offset, firstVisibleItem(),false);
                boolean firstInX = offset[0] == 0;
                boolean firstInY = offset[1] == 0;
                container.getOffset(offset, lastVisibleItem(),true);
                boolean lastInX = offset[0] == 0;
                boolean lastInY = offset[1] == 0;
                // The arrows are hidden only when the first and last items both report zero offset
                // on both axes, or when there are no items.
                disable = firstInX && firstInY && lastInX && lastInY;
            }
            upArrow.setVisibility(!disable);
            downArrow.setVisibility(!disable);
        }
    }
}
