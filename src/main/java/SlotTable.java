/**
 * Holds TextSlot entries, with a count and a capacity that starts at 32.
 */
public final class SlotTable {
    public TextSlot[] slots = null;
    public int count;
    public int capacity = 32;
}
