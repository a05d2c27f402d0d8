/**
 * Builds byte-string tags for the words static, wap, wapstatic and NULL each time an instance is
 * created, for comparisons elsewhere.
 */
public final class NetworkTags {
    public ByteString staticTag = new ByteString(GameBoard.stringToBytes("static"));
    public ByteString wapStaticTag;
    public ByteString wapTag = new ByteString(GameBoard.stringToBytes("wap"));
    public ByteString nullTag;

    public NetworkTags() {
        this.wapStaticTag = new ByteString(GameBoard.stringToBytes("wapstatic"));
        new ByteString(GameBoard.stringToBytes(""));
        this.nullTag = new ByteString(GameBoard.stringToBytes("NULL"));
    }
}
