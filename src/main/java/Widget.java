/**
 * Base type with no-op syncProperty and onChange hooks, plus removal from the renderer stream.
 */
public class Widget {
    public void syncProperty(int type, boolean set, MovableObject obj) {
    }

    public void onChange(int i, int delta) {
    }

    public final void removeFromScreen() {
        GameBoard.context.renderer.stream.remove(this);
    }
}
