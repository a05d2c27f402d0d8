public abstract class InputHandler {
	
	/**
	 * Subclasses handle one key change from source and return an int result.
	 */
	public abstract int process(Image2 source, byte key, boolean pressed, boolean firstPress, boolean shift);
}
