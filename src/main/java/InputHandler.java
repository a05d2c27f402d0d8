public abstract class InputHandler {
	
	/**
	 * Subclasses return the width of character ch in the glyph sheet image.
	 */
	public abstract int process(Image2 image, byte ch, boolean noSpacing, boolean lineEnd, boolean whole);
}
