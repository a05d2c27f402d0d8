/**
 * Holds a copied byte-string label with selected and visible flags, or the word empty by default.
 */
public final class TextSlot {

    public ByteString text;
    public boolean selected;
    public boolean visible;

    public TextSlot() {
        text = new ByteString(GameBoard.stringToBytes("empty"));
    }

    public TextSlot(ByteString byteString, boolean selected, boolean visible) {
        text = new ByteString(byteString);
        this.selected = selected;
        this.visible = visible;
    }
}
