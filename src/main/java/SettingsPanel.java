/**
 * Sets up a list of rows, each with a label at child 0 and an option list at child 1. enter()
 * selects row 0, takes the widest option text from the lists in rows 0 and 1, and selects entry 0
 * or 1 in those lists from the screen's musicOn and soundOn. Every kind-13 row's list is laid out
 * at that width within 108 and shifted left by (108 - width - 26) / 2, so width 40 gives -21. The
 * highlight is placed on the selected row before the inherited enter(). Command 4 sets
 * skipAnimation when the selected row is kind 13; releasing button 18 changes to state 10.
 */
public final class SettingsPanel extends ScriptedActor {

    public final boolean pressButton(int button, final boolean released) {
        // Releasing key 18 switches to state 10 and is consumed.
        if (released && button == 18) {
            changeState(10);
            return true;
        }
        return super.pressButton(button, released);
    }

    public SettingsPanel(final byte mode) {
        super(mode, true);
    }

    public final boolean handleCommand(int command) {
        if (command == 4) {
            SelectionList list = (SelectionList)this.content;
            this.skipAnimation = (list.getItem2(list.selectedIndex).kind == 13);
        }
        return super.handleCommand(command);
    }
        
    public final void enter() {
        this.ensureHighlight();
        ((SelectionList)this.content).setSelected(0, false, false, true);
        int biggestTextWidth = 0;
        BejeweledScreen screen = (BejeweledScreen)GameBoard.context.renderer;
        SelectionList list;
        int width;
        list = (SelectionList)((SelectionList)this.content).getItem2(0).getChild(1);
        width = measureWidest(list);
        if(width > biggestTextWidth){
        	biggestTextWidth = width;
        }
        list.setSelected((screen.musicOn)?0:1, false, false, true);
        
        list = (SelectionList)((SelectionList)this.content).getItem2(1).getChild(1);
        width = measureWidest(list);
        if(width > biggestTextWidth){
        	biggestTextWidth = width;
        }
        list.setSelected((screen.soundOn)?0:1, false, false, true);
        
        SelectionList items = (SelectionList)this.content;
        for (int i = 0; i < items.count; ++i) {
            ToggleWidget item = items.getItem2(i);
            if (item.kind == 13) {
                list = (SelectionList)item.getChild(1);
                layoutItems(list, biggestTextWidth, 108, 0);
                list.setPosition((short)(-((108 - biggestTextWidth - 26) / 2)),(short)0);
            }
        }
        Widget2 row = items.getItem2(items.selectedIndex);
        WrappedText label = (WrappedText)row.getChild(0);
        int stringWidth = label.font.textWidth(label.text);
        list = (SelectionList)row.getChild(1);
        int widest = measureWidest(list);
        ToggleWidget topToggle = list.downArrow;
        this.highlight.placeAt(label, topToggle, stringWidth, widest + 26,false);
        super.enter();
    }
}
