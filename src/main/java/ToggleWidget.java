/**
 * A widget with enabled, active and pressed flags. Each change is announced through dispatchEvent
 * with its own type: -126 enabled, -125 active, -127 pressed, and -124 for an animated press
 * request. Activation and focus requests do nothing while the widget is disabled. getDisplayed
 * returns shape in place of the widget only while it is enabled.
 */
public final class ToggleWidget extends Widget2
{

    public boolean pressed;
    public Widget3 shape;
    public boolean enabled;
    public boolean active;
    public byte kind;
    /**
     * Command value read from the stream. SelectionMenu assigns its own values to it and compares
     * incoming commands against it.
     */
    public short state;

    public final boolean onEvent(Widget3 sender, int type, int data)
    {
        // -121 deactivates, -120 and -119 activate. This applies only with data 5, and the event is
        // consumed.
        if (type >= -121 && type <= -119 && data == 5)
        {
            setActive(type != -121);
            return true;
        } else
        {
            return super.onEvent(sender, type, data);
        }
    }

    public final void setEnabled(boolean enable)
    {
        if (enable != enabled)
        {
            // active and pressed are dropped before enabled becomes false, because setFocus
            // ignores requests once the widget is disabled. -125 is sent here with data 3, not 0.
            if (!enable)
            {
                if (active)
                {
                    active = false;
                    dispatchEvent(this, -125, 3);
                }
                setFocus(false, false, true);
            }
            enabled = enable;
            dispatchEvent(this, -126, enable ? 1 : 0);
            // If the disabled widget contains the renderer's root, the root is moved up to this
            // widget.
            if (!enabled && isAncestorOf(GameBoard.context.renderer.root))
                GameBoard.context.renderer.setRoot(this);
        }
    }

    public final void setActive(boolean activate)
    {
        if (enabled && activate != active)
        {
            active = activate;
            dispatchEvent(this, -125, activate ? 1 : 0);
        }
    }

    public final Widget3 getDisplayed()
    {
        if (enabled && shape != null)
            return shape;
        else
            return this;
    }

    public final void load(ObjectStreamReader reader)
    {
        super.load(reader);
        shape = (Widget3)reader.readObject((byte)67, true, false);
        enabled = reader.input.readByte() != 0;
        kind = reader.input.readByte();
        state = reader.readCompactShort();
    }

    public final void setFocus(boolean press, boolean animate, boolean notify)
    {
        if (enabled)
        {
            if (press != pressed)
            {
                pressed = press;
                dispatchEvent(this, -127, press ? 1 : 0);
            }
            // -124 fires on every request with animate, even if the widget is already pressed.
            if (press && animate)
                dispatchEvent(this, -124, notify ? 1 : 0);
        }
    }

    public ToggleWidget()
    {
        // -1 is the kind until load reads one from the stream.
        kind = -1;
    }
}
