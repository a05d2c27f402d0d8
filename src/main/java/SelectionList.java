/**
 * Keeps one selected ToggleWidget among its items. In flags, bit 1 skips disabled items, bit 2
 * wraps at the ends, and bit 4 reroots the screen when a child event selects an item.
 * moveSelection walks the index, and setSelected moves focus, scrolls the item into view,
 * refreshes the arrows and optionally reroots. handleKey selects the item whose kind matches a
 * key.
 */
public final class SelectionList extends ScrollList
{
	public final void moveCursor(int p_offset)
	{ 
		moveSelection(p_offset, true);
	}	

	public final void setSelected(int p_index, boolean p_updateRoot, boolean p_animate, boolean p_notify)
	{		
		int oldIndex = selectedIndex;
		selectedIndex = p_index;
		
		// p_index is not range-checked, so callers must pass a valid index; the old item loses
		// focus only if it was valid and different.
		if(oldIndex >= 0 && oldIndex != p_index && oldIndex < count)
		{
			ToggleWidget oldItem = (ToggleWidget)items[oldIndex];
			oldItem.setFocus(false, false, true);
		}
		
		ToggleWidget newSelectedItem = (ToggleWidget)items[p_index];
		container.scrollToItem(newSelectedItem, false);	
		newSelectedItem.setFocus(true, p_animate, p_notify);	
		
		refreshArrows();		
		if(p_updateRoot)
		{
			GameBoard.context.renderer.setRoot(newSelectedItem);
		}
		
		lastSelected = selectedIndex;
	}		
	
	public final void load(ObjectStreamReader reader)
	{
		super.load(reader);
		
		int index = reader.input.readInt();
		flags = reader.input.readByte();
		
		if(index >= 0)
		{
			setSelected(index, false, false, true);
		}
	}	
	
	public final boolean handleKey(int event, int key)
	{		
		boolean unlockedOnly = (flags & 1) != 0;
		for(int i = 0; i < count; i++)
		{
			ToggleWidget item = (ToggleWidget)items[i];
			// The first matching item wins; event -121 deactivates it and any other event
			// activates it.
			if((!item.enabled && unlockedOnly) || key != item.kind) continue;			
			
			setSelected(i, true, true, true);
			
			boolean active;
			if(event == -121)
				active = false;
			else
				active = true;   
			 
			item.setActive(active);
			
			return true;
		}

		return false;
	}		
	
	public final Widget3 asWidget()
	{
        // Resolution recurses through nested lists down to the selected leaf, or stops at this
        // list when nothing is selected.
        if(selectedIndex == -1)
            return this;
        
        Widget3 widget = getItem(selectedIndex);
        
        return widget.asWidget();
	}	
	
	public SelectionList()
	{
		selectedIndex = -1;
		lastSelected = -1;
		flags = 1;
		vertical = false;
	}
	
	public final boolean onEvent(Widget3 p_node, int p_type, int p_key)
	{			
		if(-124 == p_type)
		{
			for(int i = 0; i < count; i++)
			{
				ToggleWidget item = getItem2(i);
				if(!item.isAncestorOf(p_node))
					continue;
				
				boolean focusRoot = (flags & 4) != 0;
				setSelected(i, focusRoot, false, true);
				
				dispatchEvent(this, -111, p_key);
				
				// Setting i to count ends the loop after the first item containing p_node; the
				// event still goes on to super.onEvent.
				i = count;
			}
		}
		
		return super.onEvent(p_node, p_type, p_key);
	}		
	
	public final void moveSelection(int step, boolean p_select)
	{
		int old_index = selectedIndex;
		int index = old_index;
		int num_items = count;
		boolean wrap = (flags & 2) != 0;
		boolean skip_disabled = (flags & 1) != 0;
		do
		{
			index += step;
			int unclamped = index;
			if(index < 0)
				index = num_items - 1;
			if(index >= num_items)
				index = 0;
			if(wrap)
			{
				// With wrap, the walk stops on reaching the start again, so when every other item
				// is disabled it ends where it began.
				if(index == old_index)
					break;
			} 
			else if(index != unclamped)
			{
				// Without wrap, an overshoot steps back. With count 5, selection 3, step 1 and
				// item 4 disabled: index 5 wraps to 0, goes back to 4, and falls back to 3.
				index = unclamped - step;
				if(skip_disabled && !((ToggleWidget)items[index]).enabled)
					index = selectedIndex;
				break;
			}
		} while(skip_disabled && !((ToggleWidget)items[index]).enabled);
		
		if(p_select)
		{
			// A call with p_select false can move selectedIndex without moving focus, so it is
			// reset to the focused item before setSelected unfocuses that item.
			if(lastSelected != selectedIndex)
			{
				selectedIndex = lastSelected;
			}
			
			setSelected(index, true, true, false); 
		} 
		else
		{
			selectedIndex = index;
		}
	}		
	
	public final void refreshArrows()
	{
		if(upArrow == null)
			return;
		
		if((flags & 2) != 0)
		{
			upArrow.setEnabled(true);
			downArrow.setEnabled(true);
			return;
		}
		
		int cursor = selectedIndex;
		int last = count - 1;
		int first_enabled = -1;
		int last_enabled = -1;
		for(int i = 0; i < count; i++)
		{
			if(first_enabled == -1 && ((ToggleWidget)items[i]).enabled)
				first_enabled = i;
			if(last_enabled == -1 && ((ToggleWidget)items[last - i]).enabled)
				last_enabled = last - i;
			// -1 has every bit set, so the OR differs from -1 only once both an upper and a lower
			// enabled item are found.
			if((first_enabled | last_enabled) != -1)
				break;
		}
		upArrow.setEnabled(cursor < last_enabled);
		downArrow.setEnabled(cursor > first_enabled);
	}
	
	public int selectedIndex;
	public int lastSelected;	
	public byte flags;
	public final ToggleWidget getItem2(int p_index)
	{
		return (ToggleWidget)super.getItem(p_index);
	}		
}
