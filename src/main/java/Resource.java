/**
 * Base for an image holding its size and raw byte data, which starts as null.
 */
public abstract class Resource
{

    public Resource()
    {
        data = null;
    }

    public short height;
    public short width;
    public byte data[];
}
