/**
 * Keeps items in a chain through nextItem and makes one of them the root of the renderer.
 * onEventBubble handles four negative codes and returns false for any other. For -116 it walks
 * from the sender to this item and cuts each link. For -115 it forwards along the chain to the
 * last item, which takes over the active screen. select reads the renderer state: in state 1 it
 * replaces the active screen, otherwise it replaces nextItem.
 */
public class FocusItem extends Widget2 {
    public FocusItem nextItem;

    public final boolean onEventBubble(Widget3 sender, int message, int arg) {
        BaseScreen baseScreen;
        switch (message) {
            case -118:
                sender.setParent(null);
                return true;
            case -117:
                select();
                return true;
            case -116:
                FocusItem item = (FocusItem) sender;
                // This item must be reachable from the sender by following nextItem, or next
                // becomes null. Each link is cleared before -118 is sent, so the chain is cut
                // behind the walk.
                while (item != this) {
                    FocusItem next = item.nextItem;
                    item.nextItem = null;
                    next.dispatchEvent(item, -118, -1);
                    item = next;
                }
                return true;
            case -115:
                if (nextItem != null) {
                    setParent(null);
                    nextItem.dispatchEvent(sender, message, arg);
                } else {
                    // Only the last item in the chain gets here. It unwinds from the current
                    // active screen, installs itself and resets the state to 0 before popping.
                    baseScreen = GameBoard.context.renderer;
                    dispatchEvent(baseScreen.activeScreen, -116, -1);
                    baseScreen.activeScreen = this;
                    baseScreen.state = 0;
                    GameBoard.popScreen(-3);
                }
                return true;
            default:
                return false;
        }
    }

    public final void select() {
        BaseScreen baseScreen = GameBoard.context.renderer;
        byte state = baseScreen.state;
        Widget3 next = state == 1 ? baseScreen.activeScreen : nextItem;
        if (next != null) {
            Widget2 newParent = null;
            // Only a parentless item inherits the parent of the item it replaces. That parent is
            // read before state 2 detaches that item.
            if (parent == null) {
                newParent = next.parent;
            }
            if (state == 1) {
                dispatchEvent(next, -116, -1);
                baseScreen.activeScreen = this;
            } else if (state == 2) {
                next.setParent(null);
            }
            if (newParent != null) {
                setParent(newParent);
            }
        } else if (parent == null) {
            // The first screen has no screen below it to take the place of.
            setParent(baseScreen);
        }
        // The pressed key and the state are cleared around setRoot, so the new root starts with no
        // pending key and with state 0.
        baseScreen.pressedKey = 0;
        GameBoard.context.renderer.setRoot(this);
        baseScreen.state = 0;
    }
}
