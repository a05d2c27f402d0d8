/**
 * Holds copies of three strings and an image resource for one selectable entry. first is the key
 * used to match the entry against store ids.
 */
public final class Match
{

    public ByteString first;
    public ByteString third;
    public ByteString second;
    public Resource resource;

    public Match(ByteString bytestring, ByteString bytestring1, ByteString bytestring2, ByteString bytestring3, ByteString bytestring4, Resource resource)
    {
        first = new ByteString(bytestring);
        new ByteString(bytestring1);
        second = new ByteString(bytestring4);
        new ByteString(bytestring3);
        third = new ByteString(bytestring2);
        this.resource = resource;
    }
}
