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
        boolean empty = ((text.chars[0] == 0) ? 1 : 0) != 0; //check if text is empty
        if (empty || font == null)
            return;

        if (!ready || lineCount <= 1) { //single buffer
            short x = this.x; //x_pos
            short y = this.y; //y_pos
            short width = this.width; //width
            short height = this.height; //height
            byte align = this.alignment;
            int length = Shared.lengthOf(this.text.chars); //text length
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
            font.drawSegment(target, text, (short) (x + TimelineUtils.computeDelta(align, width, firstWidth)), y, 0, length);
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
            int lineHeight = font.getGlyphWidth();
            int lineStep = lineHeight + (byte) font.flag; //offset layout position
            short screenX = (short) (x + target.offsetX); // int x = base coord + offset
            short baseY = target.coords[0];
            short screenY = (short) (y + baseY); // int y = pos coord + scrolloffset
            boolean inside = screenX >= target.y
                    && (short) (screenX + width - 1) <= (short) ((target.y + target.extentX) - 1);

            short clipTop = target.width;
            short clipBottom = (short) ((clipTop + target.x) - 1);
            short screenBottom = (short) (screenY + height - 1);
            int visibleStart = screenY;

            int line = firstLine;
            // skip the lines hidden above the clip area
            int hidden = clipTop - screenY;
            if (hidden > 0) {
                visibleStart = screenY + hidden;

                if (hidden > lineHeight) {
                    line = firstLine + 1 + (hidden - lineHeight) / lineStep;
                    lineHeight = lineStep;
                }
            }
            if (line > count - 1)
                return;

            short end = screenBottom;
            if (screenBottom > clipBottom)
                end = clipBottom;

            int offset = (line - firstLine) * lineStep;
            short lineY = (short) (screenY - target.coords[0] + offset);
            int visibleTop = visibleStart - baseY;
            int visibleBottom = end - baseY;

            int i = line;
            int lineTop = y + offset;
            int lineBottom = lineTop + lineHeight;
            do {
                target.flag = (short) ((inside && lineTop >= visibleTop && lineBottom - 1 <= visibleBottom) ? 1 : 0);
                font.drawSegment(target, text,
                        (short) (x + TimelineUtils.computeDelta(align, width, widths[i])),
                        lineY,
                        starts[i],
                        starts[i + 1] - starts[i]);
                lineY += lineStep;
                ++i;
                lineTop = lineBottom;
                lineBottom += lineStep;
            } while (i < count && lineTop <= visibleBottom);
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
        int lineWidth = 0; // width of the current line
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
                breakWidth = lineWidth;
            }
            if (ch != 13 && (lineWidth == 0 || lineWidth + font.measureChar(ch, lineWidth == 0, true) <= lineWidthLimit)) { //first char of a line always fits
                lineWidth += font.measureChar(ch, lineWidth == 0, false);
            } else {
                short lastChar = 0;
                if (breakPos == -1) { //no space in line -> cut off
                    breakPos = (short) (linePos - 1);
                    breakWidth = lineWidth;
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
                lineWidth = 0;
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
            boolean lineEmpty = lineWidth == 0;
            lineWidth += font.measureChar(lastChar, lineEmpty, true) - font.measureChar(lastChar, lineEmpty, false);
        }

        starts[linesCount] = linePos;
        widths[linesCount - 1] = (short) lineWidth;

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
