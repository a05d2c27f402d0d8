import java.util.Vector;

/**
 * The store's cross-sell catalogue: the products of MG_PRODUCTS with their buy/play URIs, the ids
 * listed by resource 15, and the product picked in the store.
 */
public final class PurchaseInfo
{
    public PurchaseInfo()
    {
        catalog = new SlotTable();
    }

    /**
     * A property value counts when it is not "NULL" and not empty.
     */
    public static boolean exists(ByteString value)
    {
        if (value == null || value.data[0] == 0)
            return false;
        return !value.equalsBytes(GameBoard.stringToBytes("NULL"));
    }

    /**
     * Cuts the matcher's haystack at each needle into count ByteStrings.
     */
    public final Vector splitList(PatternMatcher matcher, int count)
    {
        Vector list = new Vector(count);
        byte[] text = matcher.haystack.data;
        int length = GameBoard.cstrLength(text);
        int needleLength = GameBoard.cstrLength(matcher.needle.data);
        int start = 0;
        int pos = 0;
        while (list.size() < count)
        {
            if (pos >= length)
            {
                list.addElement(new ByteString(matcher.haystack, start, pos - start));
                break;
            }
            if (needleLength > 0 && pos + needleLength <= length && matcher.matchesAt(text, pos, needleLength))
            {
                list.addElement(new ByteString(matcher.haystack, start, pos - start));
                pos += needleLength;
                start = pos;
            } else
            {
                pos++;
            }
        }
        return list;
    }

    /**
     * True once the check has built the catalogue.
     */
    public final boolean isReady()
    {
        return checked && products != null;
    }

    /**
     * Position of the product in the catalogue, -1 when it is not there.
     */
    public final int indexOf(ByteString id)
    {
        for (int i = 0; i < catalog.count; i++)
            if (catalog.slots[i].text.equalsBytes(id))
                return i;
        return -1;
    }

    /**
     * Remembers the product picked in the store; Buy and Get read its URIs.
     */
    public final void record(ByteString id)
    {
        selectedProduct = id;
    }

    public ObjectStreamReader list;
    public boolean checked;
    public int matchedState;
    public Vector products;
    public int productCount;
    public Vector purchasedIds;
    public int idCount;
    public SlotTable catalog;
    public ByteString selectedProduct;
}
