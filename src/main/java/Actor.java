/**
 * Base for elements that run on a timer against a target element: subclasses implement tick, load
 * restores target, timer and visibility, and both a real visibility change and attachTo reset
 * phase to 0.
 */
public abstract class Actor extends Element
{

    public int      timer;
    public byte     visibility;
    public byte     phase;
    public byte     subPhase;
    public Element  target;
    public int[]    params = new int[12];

    public Actor() {
        super(35);
    }

    public void load(Element in) {
        target = (Element) in.readElement((byte)-1, true, false);
        timer  = in.readInt();
        setVisible(in.readBoolean());
    }

    public abstract void tick(int op, int param);

    public final void setVisible(boolean visible) {
        // visibility 0 means visible, so phase resets only when the state actually flips.
        if (visible != (visibility == 0)) {
            visibility = (byte)(visible ? 0 : 1);
            phase = 0;
        }
    }

    public final void attachTo(Element el, int value) {
        target = el;
        timer  = value;
        phase  = 0;
        subPhase = 0;
    }
}
