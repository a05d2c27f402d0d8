/**
 * Scene showing a menu with selectable items.
 */
public final class MenuScene extends GameScreen {

    /**
     * Index of the entry selected in the SelectionList when the scene is entered.
     */
    public int initialAnswer;
    /**
     * Object numbers in screenData of the two answer texts; the constructor fixes them at 16 and
     * 15, and enter copies them into labels 9 and 10.
     */
    public int leftAnswerTextId;
    /**
     * Object number in screenData of the title, used only while titleOverride is empty.
     */
    public int titleId;
    /**
     * Written, cut to its low byte, into toggle 8 (right) and toggle 7 (left); enter replaces both
     * with leftKeyCommand when showAnswers is false.
     */
    public int rightAnswerCommand;
    public int leftAnswerCommand;
    /**
     * Starts empty, so the title comes from titleId unless text is appended before enter runs.
     */
    public ByteString titleOverride;
    /**
     * Command values passed with the right and left soft-key labels in onShown.
     */
    public int rightKeyCommand;
    public int messageId;
    /**
     * Object numbers in resource 12 for the soft-key labels, not in the scene's own data.
     */
    public int leftKeyLabelId;
    public int rightKeyLabelId;
    /**
     * Controls whether the answer list is shown and whether the answer commands are kept.
     */
    public boolean showAnswers;
    public int rightAnswerTextId;
    public int leftKeyCommand;
    public ByteString messageOverride;

    /**
     * Chains to the private form with a false flag, which then adds fromMenu true.
     */
    public MenuScene(
                       byte resId,
                       int titleId,
                       int messageId,
                       int leftKeyLabelId,
                       int leftKeyCommand,
                       int rightKeyLabelId,
                       int rightKeyCommand,
                       boolean showAnswers,
                       int leftAnswerCommand,
                       int rightAnswerCommand,
                       int initialAnswer) {
        this(resId, titleId, messageId, leftKeyLabelId, leftKeyCommand, rightKeyLabelId, rightKeyCommand, showAnswers, leftAnswerCommand, rightAnswerCommand, initialAnswer, false);
    }

    private MenuScene(
                       byte resId,
                       int titleId,
                       int messageId,
                       int leftKeyLabelId,
                       int leftKeyCommand,
                       int rightKeyLabelId,
                       int rightKeyCommand,
                       boolean showAnswers,
                       int leftAnswerCommand,
                       int rightAnswerCommand,
                       int initialAnswer,
                       boolean ignored) {
        this(resId, titleId, messageId, leftKeyLabelId, leftKeyCommand, rightKeyLabelId, rightKeyCommand, showAnswers, leftAnswerCommand, rightAnswerCommand, initialAnswer, ignored, true);
    }

    public MenuScene(
                       byte resId,
                       int titleId,
                       int messageId,
                       int leftKeyLabelId,
                       int leftKeyCommand,
                       int rightKeyLabelId,
                       int rightKeyCommand,
                       boolean showAnswers,
                       int leftAnswerCommand,
                       int rightAnswerCommand,
                       int initialAnswer,
                       boolean ignored,
                       boolean fromMenu) {
        // The resource id and fromMenu go to the base screen; the rest is only stored here and
        // read in enter and onShown.
        super(resId, fromMenu);

        this.titleId = titleId;
        this.messageId = messageId;
        this.leftKeyLabelId = leftKeyLabelId;
        this.leftKeyCommand = leftKeyCommand;
        this.rightKeyLabelId = rightKeyLabelId;
        this.rightKeyCommand = rightKeyCommand;
        this.showAnswers = showAnswers;
        this.leftAnswerCommand = leftAnswerCommand;
        this.rightAnswerCommand = rightAnswerCommand;
        this.initialAnswer = initialAnswer;

        // Fixed defaults; no constructor parameter sets them.
        leftAnswerTextId = 16;
        rightAnswerTextId = 15;
        titleOverride = new ByteString();
        messageOverride = new ByteString();

        // The scene is marked modal in every construction path.
        modal = true;
    }

    public final void loadData() {
        super.loadData();
    }

    /**
     * Layout depends on the title and message text, so it runs on each entry after super.enter has
     * loaded screenData.
     */
    public final void enter() {
        super.enter();

        SelectionList list = (SelectionList) content;
        // Selects the initial answer before any layout, so the list state is set even when the
        // list is hidden later.
        list.setSelected(initialAnswer, false, false, true);

        // Object 13 is the panel whose height grows with the missing title, the message and the
        // hidden list.
        Widget2 panel = (Widget2) screenData.getObject(13);
        {
            ScrollList textScroll = (ScrollList) screenData.getObject(4);
            WrappedText titleLabel = (WrappedText) screenData.getObject(5);
            ByteString title;
            // A nonempty titleOverride replaces the title at object titleId with an uppercase
            // version built in a new ByteString.
            if (GameBoard.cstrLength(titleOverride.data) > 0) {
                // A copy is uppercased so that titleOverride itself keeps its case.
                title = new ByteString();
                title.appendString(titleOverride);
                GameBoard.toUpperAscii(title);
                titleLabel.setText(title);
            } else {
                title = (ByteString) screenData.getObject(titleId);
                titleLabel.setText(new ByteString(title));
            }

            int titleHeight = titleLabel.height;
            // The title counts as present when its first byte is nonzero, whichever source it came
            // from.
            boolean hasTitle = (title.data[0] != '\0') ? true : false;
            short p;

            // Without a title, the layout takes over the title's row.
            if (!hasTitle) {
                // Without a title, the text scroller moves up 19 and grows by 19, while the arrow's
                // container and the list move down 19 and the panel grows by 19.
                textScroll.setPosition(textScroll.posX, (short) (textScroll.posY - 19));

                p = textScroll.height;
                textScroll.setSize(textScroll.width, (short) (p + 19));

                // The arrow's parent container, not the arrow, is the widget that moves.
                Widget3 upArrow = textScroll.upArrow;
                Widget2 arrowPanel = upArrow.parent;
                p = arrowPanel.posY;
                arrowPanel.setPosition(arrowPanel.posX, (short) (p + 19));

                p = (short) (list.posY + 19);
                list.setPosition(list.posX, p);

                p = (short) (panel.height + 19);
                panel.setSize(panel.width, p);
            }

            WrappedText messageLabel = (WrappedText) screenData.getObject(6);
            ByteString message;
            // The same rule applies to the message: a nonempty messageOverride takes precedence
            // over object messageId.
            if (GameBoard.cstrLength(messageOverride.data) > 0) {
                message = new ByteString();
                message.appendString(messageOverride);
                GameBoard.toUpperAscii(message);
                messageLabel.setText(message);
            } else {
                // Copies the bytes of object messageId so the stored resource string is not shared
                // with the label.
                message = new ByteString();
                message.appendBytes(((ByteString) screenData.getObject(messageId)).data);
                messageLabel.setText(message);
            }

            if (!showAnswers) {
                // Without answers, both toggles start at leftKeyCommand, replacing leftAnswerCommand
                // and rightAnswerCommand.
                leftAnswerCommand = leftKeyCommand;
                rightAnswerCommand = leftKeyCommand;
            }

            ToggleWidget leftToggle = (ToggleWidget) screenData.getObject(7);
            // The command is cast through byte, so values above 127 become negative, e.g. 200
            // becomes -56.
            leftToggle.state = (short) ((byte) leftAnswerCommand);

            ToggleWidget rightToggle = (ToggleWidget) screenData.getObject(8);
            rightToggle.state = (short) ((byte) rightAnswerCommand);

            // Upper limit on the panel height after the title has been handled.
            int maxPanelHeight = 115;
            if (!hasTitle) {
                // titleHeight was taken after the title text was set, so it reflects the new text.
                maxPanelHeight += titleHeight;
            }

            // Read after any title-related growth, so panelHeight already includes those 19
            // pixels.
            int messageHeight = messageLabel.height;
            short panelHeight = panel.height;

            // The panel grows to maxPanelHeight only when the message outgrows it and still fits
            // within maxPanelHeight.
            if ((messageHeight > panelHeight) && (maxPanelHeight >= messageHeight)) {
                // The list is moved to sit at the bottom of the text scroller.
                panel.setSize(panel.width, (short) maxPanelHeight);
                if (showAnswers) {
                    list.setPosition(list.posX, (short) (textScroll.height - list.height));
                }
            }

            // Fills both answer labels, readies the highlight and lays out the answers within a
            // width of 246 before placing the highlight at the list's down arrow.
            if (showAnswers) {
                WrappedText answerLabel = (WrappedText) screenData.getObject(9);
                answerLabel.setText(new ByteString((ByteString) screenData.getObject(leftAnswerTextId)));
                answerLabel = (WrappedText) screenData.getObject(10);
                answerLabel.setText(new ByteString((ByteString) screenData.getObject(rightAnswerTextId)));
                ensureHighlight();

                // Set only when answers are shown.
                hasPendingInput = true;

                int answerWidth = measureWidest(list);
                answerWidth = layoutItems(list, answerWidth, 246, 0);
                Widget3 arrow = list.downArrow;

                highlight.placeAt(arrow, null, answerWidth, -1, false);

                textScroll.layoutItems();
                // showAnswers is true in this branch, so the list ends up visible.
                list.setVisibility(showAnswers);
            } else {
                // This adds another 19 on top of any earlier growth, so without a title the panel
                // grows by 38 in total.
                p = (short) (panel.height + 19);
                panel.setSize(panel.width, p);

                textScroll.layoutItems();
                // showAnswers is false here, so the list is hidden.
                list.setVisibility(showAnswers);
            }
        }
    }

    public final void onShown() {
        // Soft keys are set when the scene is shown, from resource 12 rather than from the scene's
        // own data.
        ObjectStreamReader sceneData = ((BejeweledScreen) GameBoard.context.renderer).getResource((byte) 12, true);
        // Object numbers leftKeyLabelId and rightKeyLabelId refer to resource 12.
        setSoftKey(5, (ByteString) sceneData.getObject(leftKeyLabelId), leftKeyCommand);
        setSoftKey(6, (ByteString) sceneData.getObject(rightKeyLabelId), rightKeyCommand);
    }

}
