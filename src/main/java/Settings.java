/**
 * The two on/off switches kept in GameContext.settings: sound and music.
 */
public final class Settings
{
    public boolean soundOn;
    public boolean musicOn;
}
