import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One sound channel: plays the MediaTrack of its MediaInfo through a JSR-135 Player at its volume
 * scaled by the AudioManager level. Player access locks GameBoard.getOptions().
 */
public final class Channel
{
    public Channel()
    {
        volume = 255;
    }

    /**
     * Stops the current sound and takes the new one (null leaves the channel empty), rewound so
     * play() starts it from the beginning; a track without a player gets one built.
     */
    public final void setTarget(MediaInfo info)
    {
        synchronized (GameBoard.getOptions())
        {
            halt();
            source = info;
            if (source != null && source.track != null && source.track.player == null)
                source.track.createPlayer();
            rewind();
        }
    }

    public final void play()
    {
        synchronized (GameBoard.getOptions())
        {
            Player player = getPlayer();
            if (player == null)
                return;
            try
            {
                applyLevel();
                player.setLoopCount(looping ? -1 : 1);
                player.start();
            }
            catch (Throwable throwable)
            {
            }
        }
    }

    public final void halt()
    {
        synchronized (GameBoard.getOptions())
        {
            Player player = getPlayer();
            if (player == null)
                return;
            try
            {
                if (player.getState() == Player.STARTED)
                    player.stop();
            }
            catch (Throwable throwable)
            {
            }
        }
    }

    public final void rewind()
    {
        synchronized (GameBoard.getOptions())
        {
            Player player = getPlayer();
            if (player == null)
                return;
            try
            {
                player.setMediaTime(0);
            }
            catch (Throwable throwable)
            {
            }
        }
    }

    /**
     * Stops and closes the track's player, freeing it; setTarget builds a new one.
     */
    public final void flush()
    {
        synchronized (GameBoard.getOptions())
        {
            halt();
            if (source != null && source.track != null)
                source.track.close();
        }
    }

    /**
     * Sets the player's volume to volume times the manager's level, both 0..255, as 0..100.
     */
    public final void applyLevel()
    {
        synchronized (GameBoard.getOptions())
        {
            Player player = getPlayer();
            if (player == null)
                return;
            try
            {
                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                if (control != null)
                    control.setLevel(volume * GameBoard.getOptions().level * 100 / (255 * 255));
            }
            catch (Throwable throwable)
            {
            }
        }
    }

    public final void setLooping(boolean looping)
    {
        this.looping = looping;
    }

    public final boolean isLooping()
    {
        return looping;
    }

    private Player getPlayer()
    {
        if (source == null || source.track == null)
            return null;
        return source.track.player;
    }

    public short volume;
    public MediaInfo source;
    public boolean looping;
}
