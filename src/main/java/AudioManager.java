/**
 * Holds a single audio channel, keeps an output level clamped to 0..255 and pushes level changes
 * and flushes to that channel.
 */
public final class AudioManager
{

    public MediaEventListener mixer;
    public Channel channels[];
    public short targetLevel;
    public boolean muted;
    public short level;
    

    /**
     * Registers itself as the context's audioManager, so a later instance replaces this one there.
     */
    public AudioManager()
    {
        // The level starts at full scale, 255, and targetLevel mirrors it.
        level = 255;
        channels = null;
        mixer = new MediaEventListener();
        targetLevel = level;
        GameBoard.context.audioManager = this;
        Channel ch[] = new Channel[1];
        for(int i = 0; i < ch.length; i++)
            ch[i] = new Channel();
            channels = ch;
    }

    public final void setLevel(short level)
    {
        // Out-of-range values are clamped before they are stored, so 300 becomes 255 and -4
        // becomes 0.
        if(level > 255)
            level = 255;
        if(level < 0)
            level = 0;
        this.level = level;
        targetLevel = this.level;
        // The loop bound is the fixed count 1, which matches the single channel the constructor
        // creates.
        for(int i = 0; i < 1; i++)
            channels[i].applyLevel();
    }

    public final void flushChannels()
    {
        // The flush runs while holding the lock of the options object, so it cannot overlap other
        // code that locks the same object.
        synchronized(GameBoard.getOptions())
        {
            for(int i = 0; i < 1; i++)
                channels[i].flush();    
        }
        
    }
}
