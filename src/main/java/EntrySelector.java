/**
 * Shows one entry of a table of shorts held by a source element and resizes itself to that entry's
 * width and height, unless a fixed width or height overrides it. Drawing is handed to the source's
 * updateEntry with the current index. Loading reads the source and a stored index, then reselects
 * so the index is wrapped and the size is set. State 7 either takes a new index from an actor's
 * params or writes the current index back.
 */
public final class EntrySelector extends Element {
	public int[] values;
	public Element source;
	public int index;

	public EntrySelector() {
		super(39);

		values = new int[1];
	}

	public void selectEntry(int newIndex) {
		if (source != null) {
			// Each entry takes 8 shorts, with width and height at offsets 6 and 7; with 40 shorts
			// there are 5 entries, index 7 wraps to 2 and index -1 to 4.
			int count = ((short[]) source.slots[1]).length >> 3;
			index = (newIndex % count + count) % count;

			short width = ((short[]) source.slots[1])[index * 8 + 6];
			short height = ((short[]) source.slots[1])[index * 8 + 7];

			if (hasFixedWidth != 0)
				width = fixedWidth;
			if (hasFixedHeight != 0)
				height = fixedHeight;

			setFrom(width, height);
		}
	}

	public void render(Element dest) {
		if (source == null)
			return;

		source.updateEntry(index, dest, x, y, fixedWidth, fixedHeight, hasFixedWidth != 0, hasFixedHeight != 0);
	}

	public void load(Element e) {
		slots[2] = null;
		super.load(e);

		source = (Element) e.readRef((byte) 37, true, false);
		index = e.readInt();

		// Reselecting wraps an out-of-range stored index and sets the size from the chosen entry.
		selectEntry(index);
	}

	public void syncState(int stateID, boolean apply, Actor actor) {
		if (stateID == 7) {
			if (apply) {
				for (int i = 0; i < 1; i++) {
					values[i] = actor.params[i];
					// A nonzero visibility adds params[4] as an offset: params[0] of 3 and
					// params[4] of 2 select entry 5.
					if (actor.visibility != 0)
						values[i] += actor.params[4 + i];
				}

				selectEntry(values[0]);
			} else {
				int[] s = new int[1];
				// Writes the wrapped index to params[4], the slot that the apply branch adds as an
				// offset.
				s[0] = index;
				for (int i = 0; i < s.length; i++)
					actor.params[4 + i] = s[i];
			}
		} else
			super.syncState(stateID, apply, actor);
	}
}
