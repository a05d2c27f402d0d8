/**
 * One particle of the SoundEngine: an Image2 part that moves, slows down and expires.
 */
public final class Voice
{
    /**
     * Type -1 frees the slot. Group 0 (type-1 events) drifts without damping; other groups burst
     * out and come to rest after dampSteps steps. Velocities are added by the caller.
     */
    public final void init(int type, int delay, Image2 image)
    {
        this.type = type;
        this.delay = delay;
        this.image = image;
        velX = 0;
        velY = 0;
        dampX = 0;
        dampY = 0;
        frameTimer = 0;
        if (image == null)
        {
            size = 0;
            frame = -1;
            frameCount = 0;
            dampSteps = 0;
            gravity = 0;
            life = 0;
            animStart = 0;
            frameDuration = 0;
            return;
        }
        // The width of part 0 gives the size; a sheet of one part is not animated.
        size = (short) image.partWidth(0);
        frameCount = image.data.length >> 3;
        frame = frameCount > 1 ? 0 : -1;
        frameDuration = 60;
        if (type == 0)
        {
            dampSteps = 0;
            gravity = 0;
            life = 600;
            animStart = 600;
        } else
        {
            dampSteps = 8;
            gravity = 1;
            life = 750;
            animStart = 450;
        }
    }

    public int type = -1;
    public int delay;
    public short x;
    public short y;
    public short size;
    public Image2 image;
    public int frame = -1;
    public int velX;
    public int velY;
    public int dampX;
    public int dampY;
    public int dampSteps;
    public int gravity;
    public int life;
    public int animStart;
    public int frameTimer;
    public int frameDuration;
    public int frameCount;
}
