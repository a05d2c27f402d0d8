package unnamed;

// Text that can be automatically wrapped over multiple lines.
public final class WrappedText extends Widget {
    // The actual text string to render.
    public ShortString text;

    // Start indices for each wrapped line in text[], followed by the end index.
    public short[] lineStarts;

    // Number of lines this text wraps into (1 = single-line).
    public short lineCount;

    // Pixel width of each line (for alignment)
    public short[] lineWidths;

    // Horizontal alignment, passed to Engine.alignOffset.
    public byte alignment;

    // Index of the topmost visible line.
    public short firstLine;

    // If true, text wraps when exceeding width.
    public boolean wrapping;

    // Width constraint when wrapping (used to detect changes).
    public short wrapWidth;

    // Font used to measure text width and calculate wrapping.
    public Widget font;

    /**
     * Type 10 goes to the Widget constructor. A fresh instance holds an empty string and counts as
     * one line, so measureFirstLine always has a lineWidths[0] slot to fill.
     */
    public WrappedText() {
        super(10);
        alignment = 0;
        text = new ShortString();
        lineCount = 1;
    }

    // Sets the text to render and prepares it for drawing.
    // Also clears the scroll offset and triggers a repaint.
    public final void setText(ShortString text) {
        this.text = text;
        // Lines are recomputed first. The unwrapped path then measures the whole string as line 0,
        // and that step sizes its array from the lineCount just set.
        computeLines();
        if (!wrapping) {
            measureFirstLine(true);
        }
        short num;
        if (0 >= lineCount && lineCount > 0) {
            num = (short) (lineCount - 1);
        } else {
            num = 0;
        }
        firstLine = num;
        invalidate();
    }

    /**
     * Does nothing until both a width and a font exist. Without wrapping it only forces one line
     * and leaves lineStarts untouched. With wrapping it rebuilds lineStarts and lineWidths,
     * records wrapWidth and resizes the height.
     */
    private void computeLines() {
        short width = this.width;
        Widget font = this.font;
        if (width == 0 || font == null) {
            return;
        }
        if (!wrapping) {
            lineCount = 1;
        } else {
            short[] str = text.chars;
            short numLines = 1;
            int currentLineWidth = 0;
            // Line width at the last word break.
            int breakWidth = 0;
            short breakPos = -1;
            short iChar = 0;

            // Room for one line per eight chars, plus some slack.
            short[] linePositions = new short[32 + (Engine.stringLength(str) >> 3)];
            short[] lineWidthsBuf = new short[32 + (Engine.stringLength(str) >> 3)];
            linePositions[0] = 0;

            // Scans up to the zero terminator, so iChar ends equal to the string length.
            while (str[iChar] != 0) {
                // Is current char a word break?
                if (str[iChar] == 13 || str[iChar] == 32) {
                    // A carriage return (13) or a space (32) is a break point. The break char
                    // stays at the end of the line it closes.
                    breakPos = iChar;
                    breakWidth = currentLineWidth;
                }

                // Should we move to the next line? The first char of a line always fits.
                if ((str[iChar] == 13)
                        || currentLineWidth > 0 && currentLineWidth
                                + font.charWidth(str[iChar], currentLineWidth == 0, true) > width) {
                    // Move back to the previous word.
                    short ch = 0;
                    // The kept width is the width up to the break. ch is the char just before the
                    // break, whose two charWidth variants (last argument true versus false) are
                    // swapped below.
                    if (breakPos != -1) {
                        if (breakPos > 0) {
                            ch = str[breakPos - 1];
                        }
                    } else {
                        // No word break on this line: split before the current char.
                        breakPos = (short) (iChar - 1);
                        breakWidth = currentLineWidth;
                        ch = str[breakPos];
                    }

                    // Compute total width of current line.
                    int lineWidth =
                            breakWidth
                                    + (font.charWidth(ch, breakWidth == 0, true)
                                            - font.charWidth(ch, breakWidth == 0, false));
                    // Full buffers grow by 32 lines, keeping the lines so far.
                    if (numLines == linePositions.length) {
                        short[] oldPositions = linePositions;
                        short[] oldWidths = lineWidthsBuf;
                        linePositions = new short[numLines + 32];
                        lineWidthsBuf = new short[numLines + 32];
                        for (int i = 0; i < numLines; i++) {
                            linePositions[i] = oldPositions[i];
                            lineWidthsBuf[i] = oldWidths[i];
                        }
                    }
                    lineWidthsBuf[numLines - 1] = (short) lineWidth;
                    // The next line starts right after the break char.
                    linePositions[numLines++] = (short) (breakPos + 1);
                    // Continue right after the break.
                    iChar = breakPos;
                    breakPos = -1;
                    currentLineWidth = 0;
                } else {
                    int glyphWidth =
                            currentLineWidth == 0
                                    ? font.charWidth(str[iChar], true, false)
                                    : font.charWidth(str[iChar], false, false);
                    currentLineWidth += glyphWidth;
                }

                iChar++;
            }

            // One extra slot holds the end index, so line i spans lineStarts[i] up to lineStarts[i
            // + 1]. Example: "ab cd" broken after the space gives {0, 3, 5}.
            short[] packedLinePositions = new short[1 + numLines];
            short[] packedLineWidths = new short[numLines];

            // Copy line start position to buffer of exact size
            int i;
            for (i = 0; i < numLines; i++) {
                packedLinePositions[i] = linePositions[i];
                packedLineWidths[i] = lineWidthsBuf[i];
            }

            // Applies the same charWidth correction as at a break to the final char of the last
            // line. It is skipped for an empty string.
            if (iChar > 0) {
                int lastLineWidth =
                        currentLineWidth
                                + font.charWidth(str[iChar - 1], currentLineWidth == 0, true)
                                - font.charWidth(str[iChar - 1], currentLineWidth == 0, false);

                currentLineWidth = lastLineWidth;
            }

            // End position of the last line
            packedLinePositions[numLines] = iChar;
            packedLineWidths[numLines - 1] = (short) currentLineWidth;
            lineStarts = packedLinePositions;
            lineWidths = packedLineWidths;
            lineCount = numLines;
            // rewrapIfWidthChanged compares against this value to avoid rewrapping at an unchanged
            // width.
            wrapWidth = width;
            // The first line takes lineHeight, and each later line adds lineHeight plus the signed
            // spacing in font.param. Example: 3 lines, height 10, spacing 2 gives 2 * 12 + 10 =
            // 34.
            setSize(
                    width,
                    (short)
                            ((numLines - 1) * (font.lineHeight() + (byte) font.param)
                                    + font.lineHeight()));
        }
    }

    /**
     * Measures the whole text as a single run into lineWidths[0], passing firstColor on to
     * rangeWidth. The new array has lineCount entries, and only the first is set. Returns early
     * without text or font, or when wrapping is on but no lines exist yet.
     */
    public final void measureFirstLine(boolean firstColor) {
        Widget font = this.font;
        ShortString text = this.text;
        if (text == null
                || font == null
                || (wrapping && lineStarts == null)) {
            return;
        }
        short[] widths = new short[lineCount];
        widths[0] = (short) font.rangeWidth(text, 0, Engine.stringLength(text.chars), firstColor);
        lineWidths = widths;
    }

    // Sets the font and recalculates wrapping if needed.
    public final void setFont(Widget font) {
        // Setting the same font again does nothing: no recompute and no repaint.
        if (this.font != font) {
            this.font = font;
            computeLines();
            if (!wrapping) {
                measureFirstLine(true);
            }
            invalidate();
        }
    }

    /**
     * Fields are read in a fixed stream order: base widget, text reference, font reference,
     * alignment, one skipped value, then the wrapping flag. Layout is recomputed here because
     * setText and setFont are bypassed.
     */
    public final void readFields(Widget in) {
        super.readFields(in);
        text = null;
        text = (ShortString) in.readReference((short) 1, false, false);
        font = (Widget) in.readReference((short) 8, false, false);
        alignment = in.readByte();
        in.skipValue();
        wrapping = in.readBoolean();
        computeLines();
        if (!wrapping) {
            measureFirstLine(true);
        }
    }

    public final void refreshLayout() {
        if (param != 0 && wrapping) {
            invalidate();
        }
        super.refreshLayout();
    }

    /**
     * Call after a resize. It does nothing when wrapping is off or the width is unchanged.
     */
    public final void rewrapIfWidthChanged() {
        if (wrapping && wrapWidth != width) {
            computeLines();
        }
    }

    /**
     * Draws nothing for an empty string or without a font. The single-line path is used when not
     * wrapping or with one line. Otherwise only lines overlapping the clip rectangle are drawn,
     * counting from firstLine.
     */
    public final void paint(Widget deviceContext) {
        boolean empty;
        ShortString text = this.text;
        Widget font = this.font;
        if (text.chars[0] == 0) {
            empty = true;
        } else {
            empty = false;
        }
        if (empty || font == null) {
            return;
        }
        if (!wrapping || lineCount <= 1) {
            // Single line
            short left = x;
            short top = y;
            short width = this.width;
            short height = this.height;
            byte alignment = this.alignment;

            int len = Engine.stringLength(text.chars);
            short textWidth = lineWidths[0];

            if (text.chars[0] == 0) {
                return;
            }

            // Position of the text, in screen coordinates
            short currentLeft = (short) (left + deviceContext.originX);
            short currentTop = (short) (top + deviceContext.originY);

            // The device context keeps its clip rectangle in these fields.
            short clipLeft = deviceContext.y;
            short clipTop = deviceContext.width;
            short clipWidth = deviceContext.clipWidth;
            short clipHeight = deviceContext.x;

            // A box entirely inside the clip sets param 1 on the device context for this draw, and
            // it is reset to 0 afterwards. A box with no overlap draws nothing.
            if (currentLeft >= clipLeft
                    && currentTop >= clipTop
                    && (short) (currentLeft + width - 1) <= (short) (clipLeft + clipWidth - 1)
                    && (short) (currentTop + height - 1) <= (short) (clipTop + clipHeight - 1)) {
                // Fully inside the clip area.
                deviceContext.param = 1;
            } else if (!Engine.intersects(clipLeft, clipTop, clipWidth, clipHeight,
                    currentLeft, currentTop, width, height)) {
                return;
            }
            // alignOffset positions the measured width lineWidths[0] inside the widget width.
            font.drawText(deviceContext, text,
                    (short) (left + Engine.alignOffset(alignment, width, textWidth)), top, 0, len);
            deviceContext.param = 0;
        } else {
            short[] lineOffsets = lineStarts;
            short numLines = lineCount;
            short left = x;
            short top = y;
            short width = this.width;
            short height = this.height;
            short scrollOffset = firstLine;
            byte alignment = this.alignment;
            short[] lineWidths = this.lineWidths;
            if (font == null) {
                return;
            }

            // The first line takes lineHeight. Each following line takes lineHeight plus the
            // spacing in font.param, read as a signed byte.
            int firstLineHeight = font.lineHeight();
            int lineStep = firstLineHeight + (byte) font.param;

            // Position of first line being rendered, in screen coordinates
            short leftScreen = (short) (left + deviceContext.originX);
            short topScreen = (short) (top + deviceContext.originY);

            // Whether the text fits horizontally inside the clip area
            // (the device context keeps its clip rectangle in these fields).
            boolean fitsHorizontally = leftScreen >= deviceContext.y
                    && (short) (leftScreen + width - 1)
                            <= (short) (deviceContext.y + deviceContext.clipWidth - 1);

            short clipTop = deviceContext.width;
            short clipBottom = (short) (deviceContext.width + deviceContext.x - 1);
            short bottomScreen = (short) (topScreen + height - 1);

            // Compute current offset to apply, if scrolling
            int hiddenHeight = clipTop - topScreen;
            int startLine = scrollOffset;
            int visibleTop;
            if (hiddenHeight > 0) {
                visibleTop = topScreen + hiddenHeight;
                // Scrolling by at least one line?
                if (hiddenHeight > firstLineHeight) {
                    startLine = scrollOffset + 1;
                    startLine +=
                            (hiddenHeight - firstLineHeight) / lineStep;
                    // Once lines are skipped, the first drawn line is a later one, so its height
                    // includes spacing.
                    firstLineHeight = lineStep;
                }
            } else {
                visibleTop = topScreen;
            }

            // Don't render anything when scrolled too far
            if (startLine > numLines - 1) {
                return;
            }

            // Don't draw lines past the bottom of the clip area
            short visibleBottom = bottomScreen;
            if (bottomScreen > clipBottom) {
                visibleBottom = clipBottom;
            }

            int scrolledHeight = (startLine - scrollOffset) * lineStep;
            // Converts from screen coordinates back to the coordinates passed to drawText by
            // removing the origin.
            short drawTop = (short) (topScreen - deviceContext.originY + scrolledHeight);
            visibleTop -= deviceContext.originY;
            int bottomLimit = visibleBottom - deviceContext.originY;
            // The do-while always draws the first line once the scroll check passed. It stops
            // after the last line or once a line starts below the visible bottom.
            int iLine = startLine;
            int lineTop = top + scrolledHeight;
            int lineBottom = lineTop + firstLineHeight;

            // Show all lines that fit
            do {
                // Lines fully inside the clip area are flagged on the device context
                boolean inside = fitsHorizontally
                        && lineTop >= visibleTop
                        && lineBottom - 1 <= bottomLimit;
                // The flag is set for each line because lines near the clip edges may be only
                // partly inside.
                deviceContext.param = (short) (inside ? 1 : 0);

                // Render line
                int lineLength = lineOffsets[iLine + 1] - lineOffsets[iLine];
                font.drawText(deviceContext, text,
                        (short) (left
                                + Engine.alignOffset(alignment, width, lineWidths[iLine])),
                        drawTop, lineOffsets[iLine], lineLength);
                drawTop += lineStep;
                iLine++;
                lineTop = lineBottom;
                lineBottom += lineStep;
            } while (iLine < numLines && lineTop <= bottomLimit);
            deviceContext.param = 0;
        }
    }
}
