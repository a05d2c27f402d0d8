/**
 * A sound loaded from tag 83: the track holding its bytes and content type.
 */
public final class MediaInfo
{
    public MediaTrack track;
}
