/**
 * A GameScreen whose content is a SelectionList. In mode 20, with the purchases state 0, enter
 * hides row 6 and moves the later rows up one slot at 19-pixel spacing. It then optionally
 * highlights and selects row 0. It may also grow the first row toward the last one, then refreshes
 * the arrows and runs the base enter last.
 */
public class ScriptedActor extends GameScreen {
    public boolean animateSelection;

    public final void flush() {
    }

    public ScriptedActor(byte mode, boolean animateSelection) {
        super(mode);
        this.animateSelection = animateSelection;
    }

    public void enter() {
        if (this.mode == 20) {
            int flagSet = 0;
            if (((BejeweledScreen) GameBoard.context.renderer).purchases.matchedState != 0) {
                flagSet = 1;
            }
            if (flagSet == 0) {
                SelectionList somScreenListSelect = (SelectionList) this.content;
                somScreenListSelect.getItem(6).setVisibility(false);
                int count = somScreenListSelect.count;
                int i = 6;
                // With 9 items, items 7 and 8 move into slots 6 and 7 at y 114 and 133, and count
                // drops to 8.
                while (i < count - 1) {
                    Widget3 somButton = somScreenListSelect.getItem(i + 1);
                    somScreenListSelect.items[i] = somButton;
                    somScreenListSelect.getItem(i).setPosition((short) 0, (short) (i * 19));
                    i++;
                }
                somScreenListSelect.count = count - 1;
                somScreenListSelect.updateArrows();
                somScreenListSelect.refreshArrows();
            }
        }
        if (this.animateSelection) {
            ensureHighlight();
            this.hasPendingInput = true;
        }
        SelectionList list = (SelectionList) this.content;
        list.setSelected(0, false, false, true);
        Widget2 firstRow = list.getItem2(0);
        short[] fit = new short[2];
        // The first row grows by fit[1] only when that amount is positive and the new height still
        // fits within the list's height.
        firstRow.getOffset(fit, list.getItem(list.count - 1), true);
        short newHeight = (short) (firstRow.height + fit[1]);
        if (fit[1] > 0 && newHeight <= list.height) {
            firstRow.setSize(firstRow.width, newHeight);
        }
        list.updateArrows();
        list.refreshArrows();
        // Runs after the list is adjusted, so the base enter sees the final rows.
        super.enter();
    }

    public void release() {
        super.release();
    }
}
