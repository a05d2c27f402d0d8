import java.util.Vector;

/**
 * Holds the shared game objects; loadQueue starts empty and grows 32 slots at a time.
 */
public final class GameContext {

   public int randomSeed;
    public Setting options;
    public BaseScreen renderer;
    public AudioManager audioManager;
    public Settings settings;
    public Vector loadQueue = new Vector(0, 0x20);
}
