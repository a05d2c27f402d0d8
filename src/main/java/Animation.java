/**
 * Keeps an animation's target node, position, direction (0 means forward), timer, phase and a
 * twelve-int frameData scratch array; readState loads target, position and direction from a stream
 * node in that order, and subclasses supply update.
 */
public abstract class Animation extends Node
{
    public byte direction;
    public int position;
    public byte timer;
    public byte phase;
    public int[] frameData;
    public Node target;

    public Animation()
    {
        super(60);
        frameData = new int[12];
    }

    public final void setDirection(boolean forward)
    {
        boolean currentlyForward = (direction == 0);

        // The timer restarts only on a real change of direction, so repeating the current
        // direction keeps progress.
        if (forward != currentlyForward)
        {
            direction = (byte)(forward ? 0 : 1);
            timer = 0;
        }
    }

    public void readState(Node node)
    {
        target = (Node)node.getChild((byte)0, true, false);
        position = node.readInt();
        setDirection(node.readBoolean());
    }

    public abstract void update(int a, int b);

    public final void setTarget(Node node, int pos)
    {
        target = node;
        position = pos;
        timer = 0;
        phase = 0;
    }
}
