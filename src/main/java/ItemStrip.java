/**
 * Children sit in fixed slots. Slot i has a start at bounds[2i] and a length at bounds[2i + 1]; a
 * length of 32767 means the slot never ends. add and compact do nothing, so use addItem.
 */
public final class ItemStrip extends Layer
{
	public ItemStrip()
	{
		bounds = null;
	}
	
	public ItemStrip(int n)
	{
		bounds = new short[n * 2];
		children.setSize(n);
	}
	
	@Override
	public final void add(Widget widget)
	{
	}
	
	@Override
	public final void compact()
	{
	}
	
	@Override
	public final void remove(Widget widget)
	{
		for (int i = 0; i < children.size(); i++)
		{
			if ((Widget) children.elementAt(i) == widget)
			{
				// The slot is nulled rather than removed, so indices stay aligned with bounds.
				children.setElementAt(null, i);
			}
		}
	}

	@Override
	public final void advanceChildren(int time, int delta)
	{
		// With no slots, this behaves like a plain Layer.
		if (bounds.length == 0)
		{
			super.advanceChildren(time, delta);
			return;
		}

		for (int i = 0; i < children.size(); i++)
		{
			Widget widget = (Widget) children.elementAt(i);
			if (widget == null) continue;
			short start = bounds[i * 2];
			short length = bounds[i * 2 + 1];
			short end = (length != 32767) ? (short) (start + length) : 32767;
			// The step covers delta units ending at time.
			int from = time - delta;
			int to = time;

			// run the widget over the part of the step that overlaps its slot; 32767 marks an open end
			if (time >= start && (from <= end || end == 32767)
					|| from >= start && (time <= end || end == 32767))
			{
				if (start > from)
					from = start;
				if (end != 32767 && end < time)
					to = end;
				// The widget gets its time since the slot start and the overlapped length. A slot
				// at 100 of length 50, stepped from 90 to 120, gets onChange(20, 20).
				widget.onChange(to - start, to - from);
			}
		}
	}

	@Override
	public final void readState(ObjectStreamReader reader)
	{
		super.readState(reader);
		short wordCount = reader.readCompactShort();
		// The count is in shorts, two per slot.
		bounds = reader.readShortArray(wordCount);
		children.setSize(wordCount / 2);
	}
	
	/**
	 * Fills the first null slot with the given start and length. With no free slot, setElementAt
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public final void addItem(Widget widget, int start, int length)
	{
		int i = 0;
		for (; ((i < children.size()) && ((Widget) children.elementAt(i) != null)); i++)
		{
		}
		children.setElementAt(widget, i);
		bounds[i * 2] = (short) start;
		bounds[i * 2 + 1] = (short) length;
	}

	public short[] bounds;
}
