/*
 * A Widget that keeps a list of child widgets and a playback clock. onChange scales each tick by a
 * 16.16 rate, adds the result to position and passes position and step to every child. Removal
 * nulls a slot and sets dirty, so a pass in progress keeps its indices. compact then fills the
 * holes after the pass. readState replaces the clock and the whole child list from a stream.
 */
import java.util.Vector;

public class Layer extends Widget
{

    public Layer()
    {
        // 65536 is a rate of 1.0 in 16.16 fixed point, so ticks pass through unscaled.
        rate = 65536;
        fraction = 0;
        children = new Vector(0, 32);
    }

    public final void setRate(int newRate)
    {
        rate = newRate >> 0;
    }

    public void onChange(int time, int delta)
    {
        if (!isPaused())
        {
            // Scale the step by the 16.16 fixed-point rate, carrying the remainder.
            if (rate != 65536)
            {
                // At rate 32768 (0.5) and delta = 3, 98304 gives a step of 1 and keeps 32768 for
                // the next tick. delta << 16 limits delta to below 32768.
                int scaled = (int)(((long)(delta << 16) * rate) >> 16) + fraction;
                delta = scaled >> 16;
                fraction = scaled - (delta << 16);
            }
            position += delta;
            advanceChildren(position, delta);
        }
        // Compaction runs even while paused, so removals made while stopped are still tidied.
        compact();
    }

    public void add(Widget child)
    {
        // A child already in the list is not added again.
        if (!contains(child))
            children.addElement(child);
    }

    public void remove(Widget child)
    {
        int i = children.indexOf(child);
        if (i >= 0)
        {
            // The slot is nulled rather than removed, so a running advanceChildren loop does not
            // skip or repeat a child.
            children.setElementAt(null, i);
            dirty = true;
        }
    }

    public final void removeAll()
    {
        for (int i = 0; i < children.size(); i++)
            if ((Widget)children.elementAt(i) != null)
                remove((Widget)children.elementAt(i));

    }

    public final boolean contains(Widget child)
    {
        return children.indexOf(child) >= 0;
    }

    public final boolean isPaused()
    {
        return stopped || rate == 0;
    }

    public void compact()
    {
        if (dirty)
        {
            int i;
            while ((i = children.indexOf(null)) != -1) 
            {
                // Each hole is filled with the last element, which changes child order. Example:
                // [A, null, C, D] becomes [A, D, C].
                children.setElementAt((Widget)children.elementAt(children.size() - 1), i);
                children.removeElementAt(children.size() - 1);
            }
            dirty = false;
        }
    }

    public void advanceChildren(int time, int delta)
    {
        // count is taken before the loop. Children added during the pass still run, but with a
        // delta of 0.
        int count = children.size();
        for (int i = 0; i < children.size(); i++)
        {
            Widget child = (Widget)children.elementAt(i);
            if (child != null)
            {
                if (i >= count)
                    delta = 0;
                child.onChange(time, delta);
            }
        }

    }

    public void readState(ObjectStreamReader reader)
    {
        position = reader.input.readInt();
        stopped = reader.input.readByte() != 0;
        rate = reader.input.readInt();
        int size = reader.input.readInt();
        // Existing children are dropped, not merged, before the stored list is read.
        children.removeAllElements();
        children.ensureCapacity(size);
        for (int i = 0; i < size; i++)
            children.addElement((Widget)reader.readObject((byte)0, true, false));

        dirty = false;
    }

    public Vector children;
    public boolean stopped;
    public boolean dirty;
    public int position;
    public int rate;
    public int fraction;
}
