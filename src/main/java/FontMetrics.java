public final class FontMetrics extends InputHandler {
	public short[] glyphTable;
	public short[] charMap = null;
	public byte[] lineMetrics = null;

    public final int process(Image2 image, byte ch, boolean noSpacing, boolean lineEnd, boolean whole) {
        int width;
        short[] glyphs = image.data;
        ch = normalizeChar(ch, lineEnd);
        int index = mapCharIndex(ch);
        if(index == 255)
            width = 0;
        else
        {
            int base = index << 3;  // Multiply by 8 to get base index
            if(lineEnd && whole)
                width = glyphs[base + 2];
            else
                width = glyphs[base + 6];
            
            if(!noSpacing)
               width += glyphs[base + 4];
        }
        return width;
    }
	
   public final int mapCharIndex(byte ch){
      int c = ((short) ((ch & 0xff) - (charMap[0] & 0xff)));
      if ((c>=0) && (c < (charMap[1] & 0xff)))
         return (charMap[2 + c] & 0xff);
      return 0xff;
   }
   
   public final byte normalizeChar(byte ch, boolean keepHyphen) {
        int code = ch & 0xff;  // Unsigned conversion

        // Remove control characters & special cases
        if(code == '\n' || code == '\r' ||
           code == 0x1F || code == 0x1D ||
           code == 0xFF)
            ch = '\u0000';  // Null character
        else if(code == 0xA0 || code == 0x1E)
            ch = ' ';  // Non-breaking space → normal space
        else if(code == 0xAD)  // Soft hyphen
        {
            if(keepHyphen)
                ch = '-';  // Keep as visible hyphen
            else
                ch = '\u0000';
        }

        return ch;
    }
}
