import java.util.Vector;

/**
 * Holds the shared game objects; listeners starts empty and grows 32 slots at a time.
 */
public final class GameContext {

   public int frameCount;
    public Setting options;
    public BaseScreen renderer;
    public AudioManager input;
    public Settings level;
    public Vector listeners = new Vector(0, 0x20);
}
