public final class ToggleWidget extends Widget2
{

    public boolean pressed;
    public Widget3 shape;
    public boolean enabled;
    public boolean active;
    public byte kind;
    public short state;

    public final boolean onEvent(Widget3 lat, int i, int j)
    {
        // -121 deactivates, -120 and -119 activate. This applies only with j 5, and the event is
        // consumed.
        if (i >= -121 && i <= -119 && j == 5)
        {
            setActive(i != -121);
            return true;
        } else
        {
            return super.onEvent(lat, i, j);
        }
    }

    public final void setEnabled(boolean flag)
    {
        if (flag != enabled)
        {
            // Focus is dropped before enabled turns false because setFocus ignores a disabled
            // widget. Deactivation here reports 3, not 0.
            if (!flag)
            {
                if (active)
                {
                    active = false;
                    dispatchEvent(this, -125, 3);
                }
                setFocus(false, false, true);
            }
            enabled = flag;
            dispatchEvent(this, -126, flag ? 1 : 0);
            // When the screen root lies inside this widget, the root moves up to it.
            if (!enabled && isAncestorOf(GameBoard.context.renderer.root))
                GameBoard.context.renderer.setRoot(this);
        }
    }

    public final void setActive(boolean flag)
    {
        if (enabled && flag != active)
        {
            active = flag;
            dispatchEvent(this, -125, flag ? 1 : 0);
        }
    }

    public final Widget3 getDisplayed()
    {
        if (enabled && shape != null)
            return shape;
        else
            return this;
    }

    public final void load(ObjectStreamReader lbl)
    {
        super.load(lbl);
        shape = (Widget3)lbl.readObject((byte)67, true, false);
        enabled = lbl.input.readByte() != 0;
        kind = lbl.input.readByte();
        // Read order must match the stream: shape, enabled byte, kind byte, compact short.
        state = lbl.readCompactShort();
    }

    public final void setFocus(boolean flag, boolean flag1, boolean flag2)
    {
        if (enabled)
        {
            if (flag != pressed)
            {
                pressed = flag;
                dispatchEvent(this, -127, flag ? 1 : 0);
            }
            // -124 fires on every request with flag1, even if the widget is already pressed.
            if (flag && flag1)
                dispatchEvent(this, -124, flag2 ? 1 : 0);
        }
    }

    public ToggleWidget()
    {
        kind = -1;
    }
}
