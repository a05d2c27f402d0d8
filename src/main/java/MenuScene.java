/**
 * Scene showing a menu with selectable items.
 */
public final class MenuScene extends GameScreen {

    public int mode2;
    public int pageSize;
    public int itemSlot;
    public int rightValue;
    public int leftValue;
    public ByteString leftBuffer;
    public int speed;
    public int itemIndex;
    public int valueIndex;
    public int speedSlot;
    public boolean animated;
    public int pageLimit;
    public int startValue;
    public ByteString rightBuffer;

    public MenuScene(
                       byte resId,
                       int btnIdx,
                       int leftIdx,
                       int rightIdx,
                       int initVal,
                       int speedIdx,
                       int minVal,
                       boolean animate,
                       int leftLoop,
                       int rightLoop,
                       int mode) {
        this(resId, btnIdx, leftIdx, rightIdx, initVal, speedIdx, minVal, animate, leftLoop, rightLoop, mode, false);
    }

    private MenuScene(
                       byte resId,
                       int btnIdx,
                       int leftIdx,
                       int rightIdx,
                       int initVal,
                       int speedIdx,
                       int minVal,
                       boolean animate,
                       int leftLoop,
                       int rightLoop,
                       int mode,
                       boolean ignored) {
        this(resId, btnIdx, leftIdx, rightIdx, initVal, speedIdx, minVal, animate, leftLoop, rightLoop, mode, ignored, true);
    }

    public MenuScene(
                       byte resId,
                       int btnIdx,
                       int leftIdx,
                       int rightIdx,
                       int initVal,
                       int speedIdx,
                       int minVal,
                       boolean animate,
                       int leftLoop,
                       int rightLoop,
                       int mode,
                       boolean ignored,
                       boolean transparent) {
        super(resId, transparent);

        itemSlot = btnIdx;
        itemIndex = leftIdx;
        valueIndex = rightIdx;
        startValue = initVal;
        speedSlot = speedIdx;
        speed = minVal;
        animated = animate;
        leftValue = leftLoop;
        rightValue = rightLoop;
        mode2 = mode;

        // Both values are used below as object numbers in screenData.
        pageSize = 16;
        pageLimit = 15;
        leftBuffer = new ByteString();
        rightBuffer = new ByteString();

        modal = true;
    }

    public final void loadData() {
        super.loadData();
    }

    public final void enter() {
        super.enter();

        SelectionList list = (SelectionList) content;
        list.setSelected(mode2, false, false, true);

        Widget2 label = (Widget2) screenData.getObject(13);
        {
            ScrollList menu = (ScrollList) screenData.getObject(4);
            WrappedText footer = (WrappedText) screenData.getObject(5);
            ByteString title;
            // A nonempty leftBuffer replaces the title at object itemSlot with an uppercase
            // version built in a new ByteString.
            if (GameBoard.cstrLength(leftBuffer.data) > 0) {
                title = new ByteString();
                title.appendString(leftBuffer);
                GameBoard.toUpperAscii(title);
                footer.setText(title);
            } else {
                title = (ByteString) screenData.getObject(itemSlot);
                footer.setText(new ByteString(title));
            }

            int height = footer.height;
            // The title's data needs at least one byte; a zero first byte means there is no title.
            boolean hasTitle = (title.data[0] != '\0') ? true : false;
            short p;

            // Without a title, the layout takes over the title's row.
            if (!hasTitle) {
                // Without a title, the menu moves up 19 and grows by 19, while the arrow's
                // container and the list move down 19 and the label grows by 19.
                menu.setPosition(menu.posX, (short) (menu.posY - 19));

                p = menu.height;
                menu.setSize(menu.width, (short) (p + 19));

                Widget3 vdir = menu.upArrow;
                Widget2 parent1 = vdir.parent;
                p = parent1.posY;
                parent1.setPosition(parent1.posX, (short) (p + 19));

                p = (short) (list.posY + 19);
                list.setPosition(list.posX, p);

                p = (short) (label.height + 19);
                label.setSize(label.width, p);
            }

            WrappedText description = (WrappedText) screenData.getObject(6);
            ByteString desc;
            // The same rule applies to the description: a nonempty rightBuffer takes precedence
            // over object itemIndex.
            if (GameBoard.cstrLength(rightBuffer.data) > 0) {
                desc = new ByteString();
                desc.appendString(rightBuffer);
                GameBoard.toUpperAscii(desc);
                description.setText(desc);
            } else {
                desc = new ByteString();
                desc.appendBytes(((ByteString) screenData.getObject(itemIndex)).data);
                description.setText(desc);
            }

            if (!animated) {
                // Without animation, both toggles start at startValue, replacing leftLoop and
                // rightLoop.
                leftValue = startValue;
                rightValue = startValue;
            }

            ToggleWidget leftToggle = (ToggleWidget) screenData.getObject(7);
            // The byte cast keeps the low 8 bits with sign, so 200 becomes -56.
            leftToggle.state = (short) ((byte) leftValue);

            ToggleWidget rightToggle = (ToggleWidget) screenData.getObject(8);
            rightToggle.state = (short) ((byte) rightValue);

            int itemY = 115;
            if (!hasTitle) {
                // height was taken after the footer text was set, so it reflects the new text.
                itemY += height;
            }

            int descHeight = description.height;
            short label_h = label.height;

            // The label grows to itemY only when the description outgrows it and still fits within
            // itemY.
            if ((descHeight > label_h) && (itemY >= descHeight)) {
                label.setSize(label.width, (short) itemY);
                if (animated) {
                    list.setPosition(list.posX, (short) (menu.height - list.height));
                }
            }

            if (animated) {
                WrappedText wrapped = (WrappedText) screenData.getObject(9);
                wrapped.setText(new ByteString((ByteString) screenData.getObject(pageSize)));
                wrapped = (WrappedText) screenData.getObject(10);
                wrapped.setText(new ByteString((ByteString) screenData.getObject(pageLimit)));
                ensureTitle();

                hasPendingInput = true;

                int wdh = measureWidest(list);
                wdh = layoutItems(list, wdh, 246, 0);
                Widget3 ret = list.downArrow;

                scroller.placeAt(ret, null, wdh, -1, false);

                menu.layoutItems();
                list.setVisibility(animated);
            } else {
                // This adds another 19 on top of any earlier growth, so without a title the label
                // grows by 38 in total.
                p = (short) (label.height + 19);
                label.setSize(label.width, p);

                menu.layoutItems();
                list.setVisibility(animated);
            }
        }
    }

    public final void onShown() {
        ObjectStreamReader sceneData = ((BejeweledScreen) GameBoard.context.renderer).getResource((byte) 12, true);
        // Object numbers valueIndex and speedSlot refer to resource 12.
        updateValue(5, (ByteString) sceneData.getObject(valueIndex), startValue);
        updateValue(6, (ByteString) sceneData.getObject(speedSlot), speed);
    }

}
