import java.util.Vector;

/**
 * Lays out children kept in the slots[0] Vector, each paired with a (start, length) window in
 * ranges. Each child gets the part of the span chX - chY to chX that overlaps its window. addChild
 * fills the first empty slot and removeChild empties slots, so a slot's position keeps matching
 * its range pair.
 */
public final class RangeLayout extends Element {
	public short[] ranges;

	public RangeLayout(int numRanges) {
		super(25);

		this.ranges = new short[numRanges * 2]; // start, length pairs
		((Vector) slots[0]).setSize(numRanges);
	}

	public RangeLayout() {
		super(25);

		ranges = null;
	}

	public void load(Element e) {
		super.load(e);

		short len = e.readShort();
		ranges = e.readShorts(len);

		((Vector) slots[0]).setSize(len / 2);
	}

	public void onStart() {

	}

	public void layoutChildren(int chX, int chY) {
		if (ranges.length == 0) {
			super.layoutChildren(chX, chY);
			return;
		}

		for (int i = 0; i < ((Vector) slots[0]).size(); i++) {
			Element child = (Element) ((Vector) slots[0]).elementAt(i);

			if (child == null)
				continue;

			short from = ranges[i * 2];
			short len = ranges[i * 2 + 1];
			// 0x7FFF marks an open-ended range
			int limit = (short) (len == 0x7FFF ? 0x7FFF : from + len);

			int top = chX - chY;
			int end = chX;

			// Skips the child when the span and the window do not overlap. For example, from 10,
			// limit 15, chX 20 and chY 8 give top 12, which overlaps.
			if ((chX < from || (top > limit && limit != 0x7FFF)) && (top < from || (chX > limit && limit != 0x7FFF)))
				continue;

			if (from > top)
				top = from;

			if (limit != 0x7FFF && limit < chX)
				end = limit;

			// Continuing the example, end is clipped to 15 and setBounds gets 5 and 3.
			child.setBounds(end - from, end - top);
		}
	}

	public void addChild(Element e, int from, int length) {
		Vector children = (Vector) slots[0];

		int i = 0;

		for (; i < children.size(); i++) {
			Element elem = (Element) children.elementAt(i);
			if (elem == null)
				break;
		}

		// If no slot is empty, i equals the size and setElementAt throws
		// ArrayIndexOutOfBoundsException.
		children.setElementAt(e, i);
		// from and length make a (start, length) pair like those that load reads; a length of
		// 0x7FFF leaves the window open.
		ranges[i * 2] = (short) from;
		ranges[i * 2 + 1] = (short) length;
	}

	public void removeChild(Element e) {
		Vector children = (Vector) slots[0];

		for (int i = 0; i < children.size(); i++) {
			Element elem = (Element) children.elementAt(i);

			if (elem == e) {
				// Leaves the range pair in place; the emptied slot is reused by the next addChild.
				children.setElementAt(null, i);
			}
		}
	}

	public void onAttach(Element parent) {

	}
}
