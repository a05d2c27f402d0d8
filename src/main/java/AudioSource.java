/**
 * Base for sources that fill a byte buffer with audio data; reacting to level changes is optional
 * and does nothing by default.
 */
public abstract class AudioSource {

    public abstract int readBytes(byte[] buffer, int length);

    public void onLevelChanged(short level) {
    }
}
