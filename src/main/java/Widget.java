public class Widget {
    public void handleKey(int i, boolean flag, MovableObject movableObject) {
    }

    public void onChange(int i, int delta) {
    }

    public final void removeFromScreen() {
        GameBoard.context.renderer.stream.remove(this);
    }
}
