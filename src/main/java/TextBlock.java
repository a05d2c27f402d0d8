/**
 * Lays out and draws byte text with a font layer, either as one measured line or, when wrapEnabled
 * is set, as several lines broken to fit the current width. layoutLines is the hub: load, setText,
 * setFont and refresh call it. It fills the lineRanges, lineWidths and lineCount that draw reads,
 * and when wrapping it also records cachedLayoutWidth and resizes the block to the height of its
 * lines. Each lineRanges entry packs a line's first byte in its low 16 bits and its inclusive last
 * byte in its high 16 bits.
 */
public final class TextBlock extends Layer
{
    public ByteString text;
    public short lineCount;
    public short[] lineWidths;
    /**
     * Index of the first line draw shows.
     */
    public short firstLine;
    public int[] lineRanges;
    public boolean wrapEnabled;
    /**
     * Bytes drawn when unwrapped; measure shortens it by the trailing bytes it drops.
     */
    public int textLength;
    public short cachedLayoutWidth;
    /**
     * When set, measure keeps trailing spaces and byte 29.
     */
    public boolean trimTrailing;
    public Layer font;
    public byte style = 0;
    
    public TextBlock() {
        super(19);
        this.text = new ByteString();
        this.lineCount = 1;
    }
    
    public final void draw(final Layer layer) {
        final ByteString text = this.text;
        final Layer font = this.font;
        int empty;
        if (text.bytes[0] == 0) {
            empty = 1;
        }
        else {
            empty = 0;
        }
        if (empty != 0 || font == null) {
            return;
        }
        // Unwrapped or single-line text takes one drawText call; otherwise the lines are walked
        // from the first visible one.
        if (!this.wrapEnabled || this.lineCount <= 1) {
            final short x = this.x;
            final short y = this.y;
            final short width = this.width;
            final short height = this.height;
            final byte style = this.style;
            final int textLength = this.textLength;
            final short lineWidth = this.lineWidths[0];
            if (text.bytes[0] == 0) {
                return;
            }
            final short parentX = layer.offsetX;
            final short parentY = layer.offsetY;
            final short drawX = (short)(x + parentX);
            final short drawY = (short)(y + parentY);
            // The clip rectangle is read from the parent's y, width, clipWidth and x as left, top,
            // width and height; the wrapped path uses the same fields.
            final short clipX = layer.y;
            final short clipY = layer.width;
            final short clipW = layer.clipWidth;
            final short clipH = layer.x;
            // A block wholly inside the clip sets layer.inside, one that misses it is skipped, and
            // a partial overlap draws with inside left at 0.
            if (drawX >= clipX && drawY >= clipY && (short)(drawX + width - 1) <= (short)(clipX + clipW - 1) && (short)(drawY + height - 1) <= (short)(clipY + clipH - 1)) {
                layer.inside = 1;
            }
            else if (!Util.intersects(clipX, clipY, clipW, clipH, drawX, drawY, width, height)) {
                return;
            }
            // Shifts the text by Markup.glyphOffset of the style, box width and measured width,
            // and draws textLength bytes from byte 0.
            font.drawText(layer, text, (short)(x + Markup.glyphOffset(style, width, lineWidth)), y, 0, textLength);
            layer.inside = 0;
            return;
        }
        final int[] lineRanges = this.lineRanges;
        final short lineCount = this.lineCount;
        final short x = this.x;
        final short y = this.y;
        final short width = this.width;
        final short height = this.height;
        final short firstLine = this.firstLine;
        final byte style = this.style;
        final short[] lineWidths = this.lineWidths;
        if (font == null) {
            return;
        }
        final int lineHeight = font.getLineHeight();
        // firstLineHeight is the visible height of the first drawn line: the line height less the
        // font margin.
        int firstLineHeight = lineHeight - font.getMargin();
        final short drawX = (short)(x + layer.offsetX);
        final short offsetY = layer.offsetY;
        final short drawY = (short)(y + offsetY);
        int insideX;
        // Horizontal containment is decided once, because every line shares x and width.
        if (drawX >= layer.y && (short)(drawX + width - 1) <= (short)(layer.y + layer.clipWidth - 1)) {
            insideX = 1;
        }
        else {
            insideX = 0;
        }
        final short clipTop = layer.width;
        final short clipBottom = (short)(layer.width + layer.x - 1);
        final short bottom = (short)(drawY + height - 1);
        final int hiddenAbove = clipTop - drawY;
        int startLine = firstLine;
        int visibleTop = drawY;
        // skip the lines that lie above the clip area
        if (hiddenAbove > 0) {
            visibleTop = drawY + hiddenAbove;
            if (hiddenAbove > firstLineHeight) {
                startLine = firstLine + 1 + (hiddenAbove - firstLineHeight) / lineHeight;
                firstLineHeight = lineHeight;
            }
        }
        if (startLine > lineCount - 1) {
            return;
        }
        short visibleBottom = bottom;
        if (bottom > clipBottom) {
            visibleBottom = clipBottom;
        }
        final int skippedHeight = (startLine - firstLine) * lineHeight;
        // lineY and the bounds below are in the parent's local space, the same as y, so they
        // compare with lineTop and lineBottom.
        short lineY = (short)(drawY - layer.offsetY + skippedHeight);
        final int localTop = visibleTop - offsetY;
        final int localBottom = visibleBottom - offsetY;
        int line = startLine;
        int lineTop = y + skippedHeight;
        int lineBottom = lineTop + firstLineHeight;
        // Draws at least one line and stops after the last one or once a line's top passes the
        // visible bottom.
        do {
            short inside;
            if (insideX != 0 && lineTop >= localTop && lineBottom - 1 <= localBottom) {
                inside = 1;
            }
            else {
                inside = 0;
            }
            layer.inside = inside;
            final int lastByte = lineRanges[line] >> 16;
            final int firstByte = lineRanges[line] & 0xFFFF;
            // The count adds one because the packed last byte is inclusive.
            font.drawText(layer, text, (short)(x + Markup.glyphOffset(style, width, lineWidths[line])), lineY, firstByte, lastByte - firstByte + 1);
            lineY += lineHeight;
            ++line;
            lineTop = lineBottom;
            lineBottom += lineHeight;
        } while (line < lineCount && lineTop <= localBottom);
        layer.inside = 0;
    }
    
    /**
     * Reads in a fixed stream order: base layer, text, font, style byte, one skipped item and the
     * wrap flag; layout runs last, once all three are known.
     */
    public final void load(final Layer layer) {
        super.load(layer);
        this.text = null;
        this.text = (ByteString)layer.readObject((byte)1, false, false);
        this.textLength = Bytes.length(this.text.bytes);
        this.font = (Layer)layer.readObject((byte)5, false, false);
        this.style = layer.readByte();
        layer.skip();
        this.wrapEnabled = layer.readBoolean();
        this.layoutLines();
    }
    
    public final void update() {
        if (this.inside != 0 && this.wrapEnabled) {
            this.invalidate();
        }
        super.update();
    }
    
    /**
     * Only wrapped text depends on width, so only it is laid out again, and only when the width
     * changed.
     */
    public final void refresh() {
        if (this.wrapEnabled && this.cachedLayoutWidth != this.width) {
            this.layoutLines();
        }
    }
    
    public final byte getMargin() {
        return this.font.getMargin();
    }
    
    public final void setText(final ByteString text) {
        this.text = text;
        this.textLength = Bytes.length(this.text.bytes);
        this.layoutLines();
        // For every lineCount this gives 0, so new text is drawn from its first line.
        short firstLine;
        if (0 >= this.lineCount && this.lineCount > 0) {
            firstLine = (short)(this.lineCount - 1);
        }
        else {
            firstLine = 0;
        }
        this.firstLine = firstLine;
        this.invalidate();
    }
    
    /**
     * Measures the text as one line: unless trimTrailing is set, trailing spaces and byte 29 are
     * dropped, so "ab  " gives textLength 2 and lineWidths[0] holds the width of "ab". With no
     * font, textLength is left as it is; with no text it becomes 0.
     */
    public final void measure(final boolean b) {
        final ByteString text = this.text;
        final int textLength = this.textLength;
        if (text != null && this.font != null) {
            int length;
            for (length = textLength; !this.trimTrailing && length > 0 && (text.bytes[length - 1] == 32 || text.bytes[length - 1] == 29); --length) {}
            this.textLength = length;
            final short[] lineWidths = new short[1];
            lineWidths[0] = (short)this.font.measureText(text, 0, length, b);
            this.lineWidths = lineWidths;
            return;
        }
        if (text == null) {
            this.textLength = 0;
        }
    }
    
    /**
     * Walks the text byte by byte, adding widths and keeping the best break seen on the line; a
     * forced break or an overflowing byte ends the line at that break. breakKind ranks candidates:
     * 0 is a flag 0x10 byte or the text end, 1 follows a flag 0x8 byte, 2 lies between flag 0x4
     * and flag 0x2 bytes, 3 is a flag 0x20 byte and 4 means none yet. A candidate replaces the
     * stored break only if its kind is not above the stored one.
     */
    private void layoutLines() {
        if (!this.wrapEnabled) {
            this.lineCount = 1;
            this.measure(true);
            return;
        }
        final short width = this.width;
        final Layer font = this.font;
        if (width == 0 || font == null) {
            return;
        }
        // slots[0] holds three ints per line; offset 1 is read back as the line's last byte and
        // offset 2 as its width.
        final Layer scratch = new Layer((short)192, (short)192, (short)46);
        final ByteString text = this.text;
        short line = 1;
        int breakKind = 4;
        short breakPos = -1;
        int lineWidth = 0;
        int breakWidth = 0;
        int afterCr = 0;
        short skipCount = 0;
        Markup.resize(scratch, 2);
        Markup.setLine(scratch, 0, 0);
        short pos = 0;
        final byte first = text.bytes[0];
        byte next = first;
        int nextFlags = Markup.flagsOf(first);
        // Empty text still gets one line record, so lineCount ends as 1.
        if (first == 0) {
            Util.setRecordField(scratch, 0, 0);
            Markup.setLine(scratch, 1, 1);
            line = 2;
        }
        while (next != 0) {
            final byte ch = next;
            final int flags = nextFlags;
            final byte following = text.bytes[pos + 1];
            next = following;
            nextFlags = Markup.flagsOf(following);
            int fits = 1;
            // A byte that ends exactly at width fits only when the byte after it has flag 0x8. The
            // first byte of a line always fits, however wide.
            final int extended = lineWidth + font.charWidth(ch, lineWidth == 0, true);
            if (lineWidth == 0) {
                fits = 1;
            }
            else if (extended > width) {
                fits = 0;
            }
            else if (extended == width) {
                if ((nextFlags & 0x8) != 0x0) {
                    fits = 1;
                }
                else {
                    fits = 0;
                }
            }
            lineWidth += font.charWidth(ch, lineWidth == 0, false);
            int found = 0;
            // A CR before an LF is not a break itself; afterCr makes the LF drop both bytes.
            if (ch == 13 && following == 10) {
                afterCr = 1;
            }
            else {
                if ((flags & 0x10) != 0x0) {
                    final short skip = (short)(1 + (afterCr != 0 ? 1 : 0));
                    // When a kind 1 break sits right before this span, skipCount grows instead, so
                    // spaces before a newline are dropped too.
                    if (breakKind == 1 && breakPos == pos - skip) {
                        skipCount += skip;
                    }
                    else {
                        skipCount = skip;
                    }
                    breakKind = 0;
                    found = 1;
                }
                else if (breakKind >= 1 && (flags & 0x8) != 0x0) {
                    // -83 is 0xAD, the soft hyphen; it only breaks where the line is full
                    if (ch != -83 || fits != 0) {
                        int skip = 1;
                        if (ch == -83) {
                            skip = 0;
                        }
                        // Adjacent break bytes add up, so every space between two words is trimmed
                        // from the line end.
                        if (breakKind == 1 && breakPos == pos - 1) {
                            skipCount += skip;
                        }
                        else {
                            skipCount = (short)skip;
                        }
                        breakKind = 1;
                        found = 1;
                    }
                }
                else if (breakKind >= 3 && (flags & 0x20) != 0x0) {
                    breakKind = 3;
                    skipCount = 1;
                    found = 1;
                }
                if (fits != 0) {
                    if (breakKind >= 2 && (flags & 0x4) != 0x0 && (nextFlags & 0x2) != 0x0) {
                        breakKind = 2;
                        skipCount = 0;
                        found = 1;
                    }
                    // The last byte forces a break; skipCount is cleared unless this byte was
                    // itself a candidate, so a trailing space is still trimmed.
                    if (breakKind != 0 && following == 0) {
                        breakKind = 0;
                        if (found == 0) {
                            skipCount = 0;
                        }
                        found = 1;
                    }
                }
                else if (breakKind == 4) {
                    // With no candidate, the line ends before the overflowing byte, and that
                    // byte's width is left out.
                    breakPos = (short)(pos - 1);
                    breakWidth = lineWidth - font.charWidth(ch, lineWidth == 0, false);
                }
                if (found != 0) {
                    breakPos = pos;
                    breakWidth = lineWidth;
                }
                // Example: for "ab cd" with "c" overflowing, the space at 2 is a kind 1 break with
                // skipCount 1; pos becomes 2, the loop removes the space's width and breakPos
                // becomes 1, so the line is "ab" and the next one starts at byte 3.
                if (breakKind == 0 || fits == 0) {
                    // end the line at the break, backing up over the characters that are skipped
                    pos = breakPos;
                    byte last = text.bytes[breakPos];
                    while (pos - skipCount < breakPos) {
                        breakWidth -= font.charWidth(last, breakWidth == 0, false);
                        breakPos--;
                        if (breakPos >= 0) {
                            last = text.bytes[breakPos];
                        }
                    }
                    // If the line keeps bytes past its start, the last byte is measured again with
                    // the third charWidth argument true, the form the fit test uses.
                    if (breakPos > Markup.getLineEnd(scratch, line - 1)) {
                        final int trimmed = breakWidth - font.charWidth(last, breakWidth == 0, false);
                        breakWidth = trimmed + font.charWidth(last, trimmed == 0, true);
                    }
                    Markup.resize(scratch, line + 1);
                    ((int[])scratch.slots[0])[(line - 1) * 3 + 2] = breakWidth;
                    Util.setRecordField(scratch, line - 1, breakPos);
                    Markup.setLine(scratch, line, pos + 1);
                    ++line;
                    // pos moved back to the break, so next is read again; the ++pos below lands on
                    // the next line's first byte.
                    next = text.bytes[pos + 1];
                    nextFlags = Markup.flagsOf(next);
                    breakPos = -1;
                    lineWidth = 0;
                    afterCr = 0;
                    breakKind = 4;
                    skipCount = 0;
                }
            }
            ++pos;
        }
        // A closing record starts at the text end with end -1, so lineRanges gets lineCount + 1
        // entries.
        Markup.resize(scratch, line + 1);
        Markup.setLine(scratch, line, pos);
        Util.setRecordField(scratch, line, -1);
        final int lineCount = line - 1;
        final int[] lineRanges = new int[lineCount + 1];
        for (int i = 0; i <= lineCount; ++i) {
            // The short cast sign-extends starts above 32767, so the next mask clears the high
            // half before the end is ORed in.
            lineRanges[i] = ((lineRanges[i] & 0xFFFF0000) | (short)Markup.getLineEnd(scratch, i));
            lineRanges[i] &= 0xFFFF;
            lineRanges[i] |= ((int[])scratch.slots[0])[i * 3 + 1] << 16;
        }
        final short[] lineWidths = new short[lineCount];
        for (int j = 0; j < lineCount; ++j) {
            lineWidths[j] = (short)((int[])scratch.slots[0])[j * 3 + 2];
        }
        this.lineRanges = lineRanges;
        this.lineWidths = lineWidths;
        this.cachedLayoutWidth = width;
        this.lineCount = (short)lineCount;
        // Height is lineCount line heights less one margin: 3 lines of 12 with margin 2 give 34.
        this.setSize(width, (short)(lineCount * (short)this.font.getLineHeight() - this.getMargin()));
    }
    
    /**
     * A null font is stored without layout; any new non-null font triggers layout and
     * invalidation.
     */
    public final void setFont(final Layer font) {
        if (this.font == font) {
            return;
        }
        this.font = font;
        if (font == null) {
            return;
        }
        this.layoutLines();
        this.invalidate();
    }
}
