public class ScriptedActor extends GameScreen {
    public boolean loop;

    public final void flush() {
    }

    public ScriptedActor(byte type, boolean loop) {
        super(type);
        this.loop = loop;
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
        if (this.loop) {
            ensureTitle();
            this.hasPendingInput = true;
        }
        SelectionList somScreenListSelect2 = (SelectionList) this.content;
        somScreenListSelect2.setSelected(0, false, false, true);
        Widget2 somScreenOption = (Widget2) somScreenListSelect2.getItem2(0);
        short[] fit = new short[2];
        somScreenOption.getOffset(fit, somScreenListSelect2.getItem(somScreenListSelect2.count - 1), true);
        short newHeight = (short) (somScreenOption.height + fit[1]);
        if (fit[1] > (short) 0 && newHeight <= somScreenListSelect2.height) {
            somScreenOption.setSize(somScreenOption.width, newHeight);
        }
        somScreenListSelect2.updateArrows();
        somScreenListSelect2.refreshArrows();
        super.enter();
    }

    public void release() {
        super.release();
    }
}
