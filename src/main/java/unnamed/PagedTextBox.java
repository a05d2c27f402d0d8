package unnamed;

public final class PagedTextBox extends Entity { // a wrapped text box that can scroll
    public CharBuffer text; // the text to display
    public short[] lineStarts; // offsets of wrapped line starts
    public short lineCount; // number of wrapped lines
    public short[] lineWidths; // per-line visible width
    public short firstLine; // first (top) line to display
    public boolean ready; // true when the text is wrapped into several lines
    public short cachedWidth; // width the lines were laid out for
    public Entity font; // font used for text layout
    public byte alignment; // horizontal alignment mode

    public PagedTextBox() {
        super(13);
        alignment = 0;
        text = new CharBuffer();
        lineCount = 1;
    }

    public final void update() {
        if (isVisible() && ready)
            refreshLayout();
        super.update();
    }

    public final void validate() {
        if (ready && cachedWidth != width)
            layoutLines(); //rebuild layout on resize
    }

    public final void setFont(Entity newFont) {
        if (this.font != newFont) {
            this.font = newFont;
            layoutLines();
            if (!ready)
                measureFirstLine(true);
            refreshLayout();
        }
    }

    public final void draw(Entity target) {
        CharBuffer text = this.text;
        Entity font = this.font;
        boolean frameClipped = ((text.chars[0] == 0) ? 1 : 0) != 0; //check if text is empty
        if (frameClipped || font == null)
            return;

        if (!ready || lineCount <= 1) { //single buffer
            short x = this.x; //x_pos
            short y = this.y; //y_pos
            short width = this.width; //width
            short height = this.height; //height
            byte align = this.alignment;
            int rightLen = Shared.lengthOf(this.text.chars); //text length
            short firstWidth = this.lineWidths[0];
            if (text.chars[0] == 0)
                return;

            //get offset
            short px = (short) (x + target.offsetX); // int x = base coord + offset
            short py = (short) (y + target.coords[0]); // int y = pos coord + scrolloffset
            short clipX = target.y;
            short clipY = target.width;
            short clipW = target.extentX;
            short clipH = target.x;
            if (px < clipX || py < clipY || (short) ((px + width) - 1) > (short) ((clipX + clipW) - 1) || (short) ((py + height) - 1) > (short) ((clipY + clipH) - 1)) {
                if (!Shared.rectsOverlap(clipX, clipY, clipW, clipH, px, py, width, height))
                    return;
            } else {
                target.flag = 1; // fully inside the clip area
            }
            font.drawSegment(target, text, (short) (x + TimelineUtils.computeDelta(align, width, firstWidth)), y, 0, rightLen);
            target.flag = 0;
        } else { //multi buffer
            short[] starts = this.lineStarts;
            short count = this.lineCount;
            short x = this.x; //x_pos
            short y = this.y; //y_pos
            short width = this.width; //width
            short height = this.height; //height
            short firstLine = this.firstLine; //firstLine
            byte align = this.alignment;
            short[] widths = this.lineWidths;
            if (font == null)
                return;
            int segWidth = font.getGlyphWidth();
            int segStep = segWidth + (byte) font.flag; //offset layout position
            short x0 = (short) (x + target.offsetX); // int x = base coord + offset
            short baseY = target.coords[0];
            short rowY = (short) (y + baseY); // int y = pos coord + scrolloffset
            boolean inside = x0 >= target.y
                    && (short) (x0 + width - 1) <= (short) ((target.y + target.extentX) - 1);

            short clipTop = target.width;
            short clipBottom = (short) ((clipTop + target.x) - 1);
            short rowEnd = (short) (rowY + height - 1);
            int lineStart = rowY;

            int line = firstLine;
            // skip the lines hidden above the clip area
            int hidden = clipTop - rowY;
            if (hidden > 0) {
                lineStart = rowY + hidden;

                if (hidden > segWidth) {
                    line = firstLine + 1 + (hidden - segWidth) / segStep;
                    segWidth = segStep;
                }
            }
            if (line > count - 1)
                return;

            short end = rowEnd;
            if (rowEnd > clipBottom)
                end = clipBottom;

            int offset = (line - firstLine) * segStep;
            short sx = (short) (rowY - target.coords[0] + offset);
            int visibleTop = lineStart - baseY;
            int visibleBottom = end - baseY;

            int i = line;
            int cs = y + offset;
            int ce = cs + segWidth;
            do {
                target.flag = (short) ((inside && cs >= visibleTop && ce - 1 <= visibleBottom) ? 1 : 0);
                font.drawSegment(target, text,
                        (short) (x + TimelineUtils.computeDelta(align, width, widths[i])),
                        sx,
                        starts[i],
                        starts[i + 1] - starts[i]);
                sx += segStep;
                ++i;
                cs = ce;
                ce += segStep;
            } while (i < count && cs <= visibleBottom);
            target.flag = 0; //end loop
        }
    }

    public final void readState(Entity source) { // Restore serialized state with rebuilt layout.
        super.readState(source);
        text = null;
        text = (CharBuffer) source.readField((byte) 1, false, false);
        font = (Entity) source.readField((byte) 8, false, false);
        alignment = source.readByte();
        source.readPadding();
        ready = source.readBoolean();
        layoutLines();
        if (!ready)
            measureFirstLine(true);
    }

    public final void setText(CharBuffer text) {
        this.text = text;
        layoutLines();
        if (!ready) measureFirstLine(true);
        short first = 0;
        if (first >= lineCount && lineCount > 0)
            first = (short) (lineCount - 1);
        firstLine = first;
        refreshLayout();
    }

    /**
     * Computes and caches wrapped line starts for current size and font.
     */
    private void layoutLines() { // Layout text into wrapped lines based on width and font.
        short lineWidthLimit = width;
        Entity font = this.font;
        if (lineWidthLimit == 0 || font == null)
            return;

        if (!ready) { //pre-init
            lineCount = 1;
            return;
        }

        CharBuffer text = this.text;
        short linePos = 0; // current character index
        short breakPos = -1; // index of the last space or line break
        int wc = 0; // width of the current line
        int breakWidth = 0; // line width at breakPos
        int capacity = (Shared.lengthOf(text.chars) >> 3) + 32;
        short[] startsBuf = new short[capacity];
        short[] widthsBuf = new short[capacity];
        short linesCount = 1;
        startsBuf[0] = 0;

        while (true) {
            short ch = text.chars[linePos];
            if (ch == 0) //EOS
                break;
            if (ch == 13 || ch == 32) { //space or line break
                breakPos = linePos;
                breakWidth = wc;
            }
            if (ch != 13 && (wc == 0 || wc + font.measureChar(ch, wc == 0, true) <= lineWidthLimit)) { //first char of a line always fits
                wc += font.measureChar(ch, wc == 0, false);
            } else {
                short lastChar = 0;
                if (breakPos == -1) { //no space in line -> cut off
                    breakPos = (short) (linePos - 1);
                    breakWidth = wc;
                    lastChar = text.chars[breakPos];
                } else if (breakPos > 0) //space exists
                    lastChar = text.chars[breakPos - 1];
                boolean lineEmpty = breakWidth == 0;
                breakWidth += font.measureChar(lastChar, lineEmpty, true) - font.measureChar(lastChar, lineEmpty, false);

                if (linesCount == startsBuf.length) { //buffers full -> grow by 32 lines
                    short[] oldStarts = startsBuf;
                    short[] oldWidths = widthsBuf;
                    startsBuf = new short[linesCount + 32];
                    widthsBuf = new short[linesCount + 32];
                    for (int i = 0; i < linesCount; ++i) {
                        startsBuf[i] = oldStarts[i];
                        widthsBuf[i] = oldWidths[i];
                    }
                }
                widthsBuf[linesCount - 1] = (short) breakWidth; //store line width
                startsBuf[linesCount++] = (short) (breakPos + 1); //store next line start
                linePos = breakPos;
                breakPos = -1;
                wc = 0;
            }
            ++linePos;
        }

        short[] starts = new short[linesCount + 1];
        short[] widths = new short[linesCount];
        for (int i = 0; i < linesCount; ++i) {
            starts[i] = startsBuf[i];
            widths[i] = widthsBuf[i];
        }

        if (linePos > 0) {
            short lastChar = text.chars[linePos - 1];
            boolean lineEmpty = wc == 0;
            wc += font.measureChar(lastChar, lineEmpty, true) - font.measureChar(lastChar, lineEmpty, false);
        }

        starts[linesCount] = linePos;
        widths[linesCount - 1] = (short) wc;

        lineStarts = starts; //assign line starts and line widths
        lineWidths = widths;
        lineCount = linesCount;
        cachedWidth = lineWidthLimit;
        setSize(lineWidthLimit, (short) (((linesCount - 1) * ((byte) (font.flag) + font.getGlyphWidth())) + font.getGlyphWidth()));
    }

    public final void measureFirstLine(boolean first) {
        Entity font = this.font;
        CharBuffer text = this.text;
        if (text == null)
            return;
        if (font == null)
            return;
        if (ready && lineStarts == null)
            return;

        short[] widths = new short[lineCount];
        widths[0] = (short) font.measureText(text, 0, Shared.lengthOf(text.chars), first);
        lineWidths = widths;
    }

}
