/**
 * Lays out and draws a zero-terminated byte string in one font, either as a single line or, when
 * ready is set, wrapped to the widget width. load, setText and setFont feed wrapText, which either
 * measures one line through layout or splits the text. For each line it stores the packed start
 * and end in lineRanges and the width in lineWidths, then resizes the widget. paint draws from
 * firstLine, skips lines above the clip area, and places each line by align and its width.
 */
public final class WrappedText extends Widget3
{	public WrappedText()
	{
		align = 0;
		text = new ByteString();
		lineCount = 1;
	}
	
	public final void paint(Graphics2 g)
	{
		ResourceEntry font = this.font;
		boolean empty = text.data[0] == 0;
		if (empty || font == null)
			return;

		// A wrapped text of one line takes the single-line path below, which draws length bytes
		// aligned by lineWidths[0].
		if (ready && (lineCount > 1))
		{
			if (font == null)
				return;

			int lineHeight = font.lineHeight();
			// The first line is shorter than the others by the font's lineMetrics[2]. setSize
			// subtracts the same amount.
			int firstHeight = lineHeight - ((FontMetrics) font.handler).lineMetrics[2];
			short left = (short) (posX + g.originX);
			short originY = g.originY;
			short top = (short) (posY + originY);
			boolean insideX = left >= g.clipX && (short) (left + width - 1) <= (short) (g.clipX + g.clipWidth - 1);
			short clipTop = g.clipY;
			short clipBottom = (short) (g.clipY + g.clipHeight - 1);
			short bottom = (short) (top + height - 1);
			// hidden counts widget pixels above the clip top; at zero or below, drawing starts at
			// firstLine.
			int hidden = clipTop - top;
			int line = firstLine;
			int visibleTop = top;
			// skip the lines above the clip area
			if (hidden > 0)
			{
				visibleTop = top + hidden;
				if (hidden > firstHeight)
				{
					// With lineHeight 12 and lineMetrics[2] 2, firstHeight is 10, so hidden 25
					// gives firstLine + 1 + 15 / 12 = firstLine + 2.
					line = firstLine + 1 + (hidden - firstHeight) / lineHeight;
					firstHeight = lineHeight;
				}
			}
			if (line > lineCount - 1)
				return;

			short visibleBottom = bottom;
			if (bottom > clipBottom)
				visibleBottom = clipBottom;
			int offset = (line - firstLine) * lineHeight;
			short drawY = (short) (top - g.originY + offset);
			int rangeTop = visibleTop - originY;
			int rangeBottom = visibleBottom - originY;
			int lineTop = posY + offset;
			int lineBottom = lineTop + firstHeight;
			do
			{
				g.unclipped = insideX && lineTop >= rangeTop && lineBottom - 1 <= rangeBottom;
				// The high 16 bits hold the last byte index and the low 16 the first, both
				// inclusive, so 9 << 16 | 5 draws five bytes.
				int end = lineRanges[line] >> 16;
				int start = lineRanges[line] & 0xffff;
				// lineWidths holds each line's pixel width, which is used for alignment.
				font.draw(g, text, (short) (posX + GameBoard.computeOffset(align, width, lineWidths[line])), drawY, start, end - start + 1);
				drawY += lineHeight;
				line++;
				lineTop = lineBottom;
				lineBottom += lineHeight;
			}
			while (line < lineCount && lineTop <= rangeBottom);
			g.unclipped = false;
			return;
		}

		short lineWidth = lineWidths[0];
		if (text.data[0] == 0)
			return;

		short left = (short) (posX + g.originX);
		short top = (short) (posY + g.originY);
		// Wholly inside the clip sets unclipped; partly inside draws without it; outside draws
		// nothing.
		if (left >= g.clipX && top >= g.clipY && (short) (left + width - 1) <= (short) (g.clipX + g.clipWidth - 1)
				&& (short) (top + height - 1) <= (short) (g.clipY + g.clipHeight - 1))
			g.unclipped = true;
		else if (!GameBoard.rectsOverlap(g.clipX, g.clipY, g.clipWidth, g.clipHeight, left, top, width, height))
			return;

		font.draw(g, text, (short) (posX + GameBoard.computeOffset(align, width, lineWidth)), posY, 0, length);
		g.unclipped = false;
	}
	
	public final void load(ObjectStreamReader reader)
	{
		super.load(reader);
		text = null;
		// Reads follow the stream order: text, font, align, a discarded compact short, then ready;
		// wrapText runs last because it needs them all.
		text = (ByteString) reader.readObject((byte) 35, false, false);
		length = GameBoard.cstrLength(text.data);
		font = (ResourceEntry) reader.readObject((byte) 36, false, false);
		align = reader.input.readByte();
		reader.readCompactShort();
		ready = reader.input.readByte() != 0;
		wrapText();
	}
	
	public final void onShow()
	{
		if (visible && ready)
			invalidate();

		super.onShow();
	}
	
	public final void onBoundsChanged()
	{
		// wrapText records the width it used in wrapWidth, so bounds changes that keep the width
		// do not rewrap.
		if (ready && wrapWidth != width)
			wrapText();
	}
	
	public final void setText(ByteString newText)
	{
		text = newText;
		length = GameBoard.cstrLength(text.data);
		wrapText();
		// lineCount cannot be both at most 0 and above 0, so firstLine is always reset to 0.
		firstLine = 0 >= lineCount && lineCount > 0 ? (short) (lineCount - 1) : (short) 0;
		invalidate();
	}
	
	public final void setFont(ResourceEntry fontResource)
	{
		if (font == fontResource)
			return;

		font = fontResource;
		if (fontResource == null)
			return;

		wrapText();
		invalidate();
	}
	
	/**
	 * Single-line layout: unless the wrapped field is set, trailing bytes 32 and 29 are trimmed
	 * from length. The measured width goes to lineWidths[0].
	 */
	public final void layout(boolean whole)
	{
		ByteString data = this.text;
		if (data == null || font == null)
		{
			if (data == null)
				length = 0;

			return;
		}

		int length = this.length;
		if (!this.wrapped)
		{
			while (length > 0 && (data.data[length - 1] == 32 || data.data[length - 1] == 29))
			{
				length--;
			}
			this.length = length;
		}
		lineWidths = new short[1];
		lineWidths[0] = (short) font.measure(data, 0, length, whole);
	}
	
	private void wrapText()
	{
		if (!ready)
		{
			lineCount = 1;
			layout(true);
			return;
		}

		short width = this.width;
		ResourceEntry fontResource = font;
		if (width == 0 || fontResource == null)
			return;

		// lines keeps three ints per line: the start written by setLineStart, the end at i*3+1 and
		// the width at i*3+2.
		IntList lines = new IntList(192, 192);
		ByteString data = text;
		short newLineCount = 1;
		// mode ranks the best wrap point seen on the line: 4 none, 3 class bit 32, 2 a bit-4 byte
		// before a bit-2 byte, 1 class bit 8, 0 class bit 16 or end of text. A kind is taken only
		// when mode is at or above its rank, so a weaker kind never displaces a stronger one, and
		// mode 0 closes the line at once.
		int mode = 4;
		short lastWrapPoint = -1;
		int currentLineWidth = 0;
		int widthAtWrapPoint = 0;
		boolean skippedReturn = false;
		// Counts break bytes ending at lastWrapPoint that are cut from the line's end yet still
		// skipped before the next line starts.
		short consecutiveWrapPoints = 0;
		GameBoard.ensureCapacity(lines, 2);
		GameBoard.setLineStart(lines, 0, 0);
		short charIndex = 0;
		byte first = data.data[0];
		byte nextChar = first;
		int nextClass = GameBoard.charClass(first);
		if (first == 0)
		{
			GameBoard.setLineEnd(lines, 0, 0);
			GameBoard.setLineStart(lines, 1, 1);
			newLineCount = 2;
		}
		while (nextChar != 0)
		{
			byte ch = nextChar;
			int charClass = nextClass;
			byte following = data.data[charIndex + 1];
			nextChar = following;
			nextClass = GameBoard.charClass(following);
			boolean fitsOnLine = true;
			int w = currentLineWidth + fontResource.measureChar(ch, currentLineWidth == 0, true, true);
			// A character ending exactly at the width fits only if the next character has class
			// bit 8. The first character of a line always fits, however wide.
			if (currentLineWidth == 0)
				fitsOnLine = true;
			else if (w > width)
				fitsOnLine = false;
			else if (w == width)
				fitsOnLine = (nextClass & 8) != 0;

			currentLineWidth += fontResource.measureChar(ch, currentLineWidth == 0, false, true);
			boolean isSoftWrapPoint = false;
			// The 13 is skipped, and if the 10 after it has class bit 16, that break counts 2 so
			// both bytes are cut.
			if (ch == 13 && following == 10)
				skippedReturn = true;
			else
			{
				if ((charClass & 16) != 0)
				{
					short count = (short) (1 + (skippedReturn ? 1 : 0));
					if (mode == 1 && lastWrapPoint == charIndex - count)
						consecutiveWrapPoints += count;
					else
						consecutiveWrapPoints = count;
					mode = 0;
					isSoftWrapPoint = true;
				}
				else if (mode >= 1 && (charClass & 8) != 0)
				{
					// Byte -83 becomes a wrap point only when it fits, and it counts 0, so it
					// stays on the line.
					if (ch != -83 || fitsOnLine)
					{
						int count = 1;
						if (ch == -83)
							count = 0;
						if (mode == 1 && lastWrapPoint == charIndex - 1)
							consecutiveWrapPoints += count;
						else
							consecutiveWrapPoints = (short) count;
						mode = 1;
						isSoftWrapPoint = true;
					}
				}
				else if (mode >= 3 && (charClass & 32) != 0)
				{
					mode = 3;
					consecutiveWrapPoints = 1;
					isSoftWrapPoint = true;
				}
				if (fitsOnLine)
				{
					if (mode >= 2 && (charClass & 4) != 0 && (nextClass & 2) != 0)
					{
						mode = 2;
						consecutiveWrapPoints = 0;
						isSoftWrapPoint = true;
					}
					if (mode != 0 && following == 0)
					{
						mode = 0;
						if (!isSoftWrapPoint)
							consecutiveWrapPoints = 0;
						isSoftWrapPoint = true;
					}
				}
				else if (mode == 4)
				{
					// With no wrap point yet, an overflowing byte breaks the line just before
					// itself, and its advance is left out of the width.
					lastWrapPoint = (short) (charIndex - 1);
					widthAtWrapPoint = currentLineWidth - fontResource.measureChar(ch, currentLineWidth == 0, false, true);
				}
				if (isSoftWrapPoint)
				{
					lastWrapPoint = charIndex;
					widthAtWrapPoint = currentLineWidth;
				}
				// close the current line at the last wrap point
				if (mode == 0 || !fitsOnLine)
				{
					// charIndex++ at the loop end resumes at lastWrapPoint + 1, and nextChar is
					// reloaded, so bytes read past the break are scanned again for the next line.
					charIndex = lastWrapPoint;
					byte last = data.data[lastWrapPoint];
					// Steps back consecutiveWrapPoints bytes, subtracting each advance; a count of
					// 2 at index 9 ends the line at 7.
					while (charIndex - consecutiveWrapPoints < lastWrapPoint)
					{
						widthAtWrapPoint -= fontResource.measureChar(last, widthAtWrapPoint == 0, false, true);
						lastWrapPoint--;
						if (lastWrapPoint >= 0)
							last = data.data[lastWrapPoint];
					}
					// Past a line's first byte, the last byte's advance is swapped for its measure
					// with the third argument true, as the fit test uses.
					if (lastWrapPoint > GameBoard.getLineStart(lines, newLineCount - 1))
					{
						int trimmed = widthAtWrapPoint - fontResource.measureChar(last, widthAtWrapPoint == 0, false, true);
						widthAtWrapPoint = trimmed + fontResource.measureChar(last, trimmed == 0, true, true);
					}
					GameBoard.ensureCapacity(lines, newLineCount + 1);
					lines.data[(newLineCount - 1) * 3 + 2] = widthAtWrapPoint;
					GameBoard.setLineEnd(lines, newLineCount - 1, lastWrapPoint);
					GameBoard.setLineStart(lines, newLineCount, charIndex + 1);
					newLineCount++;
					nextChar = data.data[charIndex + 1];
					nextClass = GameBoard.charClass(nextChar);
					lastWrapPoint = -1;
					currentLineWidth = 0;
					skippedReturn = false;
					mode = 4;
					consecutiveWrapPoints = 0;
				}
			}
			charIndex++;
		}
		// A sentinel entry after the last closed line holds end -1; because it is counted in
		// newLineCount, lastLine equals the real number of lines.
		GameBoard.ensureCapacity(lines, newLineCount + 1);
		GameBoard.setLineStart(lines, newLineCount, charIndex);
		GameBoard.setLineEnd(lines, newLineCount, -1);

		int lastLine = newLineCount - 1;
		int[] ranges = new int[lastLine + 1];
		for (int i = 0; i <= lastLine; i++)
		{
			// ranges keeps the sentinel entry; widths has one entry per real line.
			ranges[i] = ranges[i] & ~65535 | (short) GameBoard.getLineStart(lines, i);
			ranges[i] = ranges[i] & 65535 | lines.data[i * 3 + 1] << 16;
		}

		short[] widths = new short[lastLine];
		for (int i = 0; i < lastLine; i++)
			widths[i] = (short) lines.data[i * 3 + 2];

		this.lineRanges = ranges;
		this.lineWidths = widths;
		wrapWidth = width;
		lineCount = (short) lastLine;
		// Height is lines times lineHeight, minus lineMetrics[2]. Three lines of 12 with 2 extra
		// give 34.
		setSize(width, (short) (lastLine * (short) font.lineHeight() - ((FontMetrics) font.handler).lineMetrics[2]));
	}

	public short firstLine;
	public short lineCount;
	public int[] lineRanges;
	public int length;
	public ResourceEntry font;
	public ByteString text;
	public short wrapWidth;
	public boolean ready;
	public short[] lineWidths;
	public boolean wrapped;
	public byte align;
}
