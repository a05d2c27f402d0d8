import java.util.Vector;

public class Layer extends Widget
{

    public Layer()
    {
        // rate is 16.16 fixed point; 65536 runs at normal speed.
        rate = 65536;
        fraction = 0;
        children = new Vector(0, 32);
    }

    public final void setRate(int i)
    {
        rate = i >> 0;
    }

    public void onChange(int i, int j)
    {
        if (!isPaused())
        {
            // Scale the step by the 16.16 fixed-point rate, carrying the remainder.
            if (rate != 65536)
            {
                // At rate 32768 (0.5) and j = 3, 98304 gives a step of 1 and keeps 32768 for the
                // next tick. j << 16 limits j to below 32768.
                int k = (int)(((long)(j << 16) * rate) >> 16) + fraction;
                j = k >> 16;
                fraction = k - (j << 16);
            }
            position += j;
            advanceChildren(position, j);
        }
        // Runs even while paused, so removals are still compacted.
        compact();
    }

    public void add(Widget lat)
    {
        if (!contains(lat))
            children.addElement(lat);
    }

    public void remove(Widget lat)
    {
        int i = children.indexOf(lat);
        if (i >= 0)
        {
            // Removal leaves a null so indices stay valid mid-pass. compact later fills gaps with
            // the last child, which changes the order.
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

    public final boolean contains(Widget lat)
    {
        return children.indexOf(lat) >= 0;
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
                children.setElementAt((Widget)children.elementAt(children.size() - 1), i);
                children.removeElementAt(children.size() - 1);
            }
            dirty = false;
        }
    }

    public void advanceChildren(int i, int j)
    {
        int k = children.size();
        for (int l = 0; l < children.size(); l++)
        {
            Widget lat = (Widget)children.elementAt(l);
            if (lat != null)
            {
                // Children added during the pass get a step of 0.
                if (l >= k)
                    j = 0;
                lat.onChange(i, j);
            }
        }

    }

    public void readState(ObjectStreamReader lbl)
    {
        position = lbl.input.readInt();
        stopped = lbl.input.readByte() != 0;
        rate = lbl.input.readInt();
        int size = lbl.input.readInt();
        children.removeAllElements();
        children.ensureCapacity(size);
        for (int i = 0; i < size; i++)
            children.addElement((Widget)lbl.readObject((byte)0, true, false));

        dirty = false;
    }

    public Vector children;
    public boolean stopped;
    public boolean dirty;
    public int position;
    public int rate;
    public int fraction;
}
