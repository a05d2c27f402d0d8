/**
 * Drives a sprite through four states: STATE_IDLE; STATE_STARTING and STATE_RUNNING, which time a
 * running animation; and STATE_CHAINING, which starts the queued follow-up mode. enterState picks
 * what runs from the direction value.
 */
public final class Hero extends Widget
{	public Hero()
	{	enabled = true;
		direction = -1;
		pendingState = -1;
		state = STATE_IDLE;
		ObjectStreamReader resources = ((BejeweledScreen) GameBoard.context.renderer).getResource((byte) RTYPE_SPRITE, true);
		rootSprite = (Widget2) resources.getObject(10);
		head = (Widget2) resources.getObject(8);
		shadow = new LayoutPanel(head, null, 1);
		shadow.parent.append(shadow);
		shadow.invalidate();
		layers = new Layer();
		GameBoard.context.renderer.stream.add(layers);
		body = (Widget2) resources.getObject(9);
		sprite = new LayoutPanel(body, null, 4);
		// The body panel stays hidden until a swap shows it in enterState.
		body.setVisibility(false);
		idleLayer = (Layer) resources.getObject(12);
		layers.add(idleLayer);
		idleLayer.position = 0;
		idleLayer.stopped = true;
		flashLayer = (Layer) resources.getObject(15);
		layers.add(flashLayer);
		flashLayer.position = 0;
		flashLayer.stopped = true;
	}
	
	public final void onChange(int time, int millis)
	{
		switch (state)
		{
		default:
		case STATE_IDLE:
			break;

		case STATE_STARTING:
		{
			// The first tick after enterState only clears the flag; the second starts the layer and
			// timing moves to STATE_RUNNING.
			if (skipFirstTick)
			{
				skipFirstTick = false;
				break;
			}

			currentLayer.stopped = false;
			state = STATE_RUNNING;
			break;
		}

		case STATE_RUNNING:
			if (swap)
			{
				// Every full 50 ms moves swapCount one step, down for SWAP_UP and up otherwise,
				// clamped to 0..3. For example, 120 ms gives two steps and leaves 20. A clamp
				// stops the loop and keeps the remainder.
				swapTimer += millis;
				if (swapTimer >= 50)
				{
					while (swapTimer >= 50)
					{
						swapTimer -= 50;
						swapCount += direction == SWAP_UP ? -1 : 1;
						if (swapCount < 0)
						{
							swapCount = 0;
							break;
						}

						if (swapCount >= 4)
						{
							swapCount = 3;
							break;
						}
					}

					sprite.applyStyle(swapCount);
				}
			}

			if (animating)
			{
				short[] bounds = GameBoard.copyShorts4(head.getBounds());
				short top = (short) (bounds[1] + 0);
				// Stretch the head so its bottom edge reaches y = 240. A top of 40 gives a height
				// of 200.
				bounds[3] = (short) (240 - top);
				head.setBoundsFrom(bounds);
				bounds[0] = (short) (bounds[0] + 0);
				bounds[1] = (short) (bounds[1] + 0);
				bounds[2] = (short) (bounds[2] + 0);
				bounds[3] = (short) (bounds[3] + 0);
				body.setBoundsFrom(bounds);
			}

			// The run ends after swapWait ms: 200 for swaps, 300 for modes 2 to 5, 800 for
			// SWAP_FLASH. The timer only advances while the run has not ended.
			if (animTimer > swapWait)
			{
				if (swap)
				{
					if (direction == SWAP_UP)
					{
						// Only an upward swap hides the body again. The sound muting set for
						// SWAP_DOWN is lifted when either direction finishes.
						body.setVisibility(false);
						((BejeweledScreen) GameBoard.context.renderer).particles.muted = false;
					}

					swapWait = 0;
					direction = -1;
					swap = false;
					updateState();
				}
				else
				{
					if (animating)
					{
						layers.remove(shadow);
						layers.remove(sprite);
					}

					if (direction == SWAP_UP)
						((BejeweledScreen) GameBoard.context.renderer).particles.muted = false;

					// Rewind and stop the layer before releasing it, so the next run starts
					// from position 0.
					currentLayer.position = 0;
					currentLayer.stopped = true;
					currentLayer = null;
					swapWait = 0;
					direction = -1;
					updateState();
				}
				break;
			}

			animTimer += millis;
			break;

		case STATE_CHAINING:
			GameScreen screen = (GameScreen) ((BejeweledScreen) GameBoard.context.renderer).activeScreen;
			if (screen != null && screen.mode == 18)
			{
				boolean helpVisible = pendingState == 2 || pendingState == 4 || pendingState == 0;
				((PlayScreen) screen).setHelpVisible(helpVisible);
			}

			// Pass -1 as the follow-up so the queued mode does not chain again.
			enterState(pendingState, -1);
			break;
		}
	}
	
	/**
	 * mode becomes the direction and next is queued in pendingState to run after this one. The
	 * cases fall through on purpose: SWAP_UP is SWAP_DOWN reversed, and 3 and 5 are 2 and 4
	 * reversed. An unmatched mode leaves currentLayer and swapWait as they were.
	 */
	public final void enterState(int mode, int next)
	{
		direction = mode;
		pendingState = next;
		animating = false;
		reverse = false;
		switch (direction)
		{
			case SWAP_UP:
				reverse = true;
			case SWAP_DOWN:
				if (direction == SWAP_DOWN)
				{
					SoundEngine particles = ((BejeweledScreen) GameBoard.context.renderer).particles;
					particles.resetVoices();
					particles.muted = true;
					((BejeweledScreen) GameBoard.context.renderer).playSound(3, true);
				}
				swapWait = 200;
				break;

			case 3:
			case 5:
				reverse = true;
			case 2:
			case 4:
				currentLayer = idleLayer;
				swapWait = 300;
				animating = true;
				break;

			case SWAP_FLASH:
				currentLayer = flashLayer;
				swapWait = 800;
				enabled = false;
				break;
		}

		// Modes that set no layer animate by stepping the sprite style instead.
		if (currentLayer == null)
		{
			// Register with layers only when coming from idle; updateState removes it again on
			// return to idle.
			if (state == STATE_IDLE)
				layers.add(this);

			if (direction == SWAP_DOWN)
				swapCount = 0;
			else if (direction == SWAP_UP)
				swapCount = 3;

			body.setVisibility(true);
			sprite.applyStyle(swapCount);
			animTimer = 0;
			swapTimer = 0;
			state = STATE_RUNNING;
			swap = true;
			return;
		}

		if (state == STATE_IDLE)
			layers.add(this);

		if (animating)
		{
			layers.add(shadow);
			layers.add(sprite);
		}

		if (reverse)
		{
			// A negative rate starting at swapWait plays the same span backwards.
			currentLayer.setRate(-65536);
			currentLayer.position = swapWait;
		}
		else
			currentLayer.setRate(65536);

		animTimer = 0;
		// A flash starts its layer at once and only waits out swapWait. enabled stays false after
		// it.
		if (direction == SWAP_FLASH)
		{
			skipFirstTick = false;
			currentLayer.stopped = false;
			state = STATE_RUNNING;
			return;
		}

		skipFirstTick = true;
		state = STATE_STARTING;
	}
	
	/**
	 * The highlight is loaded on the first show and reused after that. Hiding detaches it and
	 * drops the reference, so the next show loads it again.
	 */
	public final void setHighlight(boolean show)
	{
		Widget2 root = (Widget2) ((BejeweledScreen) GameBoard.context.renderer).getResource((byte) RTYPE_SPRITE, true).getObject(10);
		if (show)
		{
			if (highlight == null)
				highlight = (SpriteObject) ((BejeweledScreen) GameBoard.context.renderer).getResource((byte) RTYPE_TRANSFORM, true).getObject(0);

			highlight.setVisibility(true);
			highlight.setParent(root);
			highlight.parent.append(highlight);
			highlight.invalidate();
			root.insertBefore(highlight, root.getChild(1));
		}
		else if (highlight != null)
		{
			highlight.setParent(null);
			highlight = null;
		}
	}

	/**
	 * Chains into the queued mode through STATE_CHAINING, or returns to idle and leaves layers.
	 */
	private void updateState()
	{
		if (pendingState != -1)
		{
			if (state == STATE_IDLE)
				layers.add(this);

			state = STATE_CHAINING;
		}
		else
		{
			layers.remove(this);
			state = STATE_IDLE;
		}
	}

	public static final int SWAP_UP = 0;
	public static final int SWAP_DOWN = 1;
	public static final int SWAP_FLASH = 9;
	private static final int RTYPE_TRANSFORM = 5;
	public static final int RTYPE_SPRITE = 10;
	private static final int STATE_IDLE = 1;
	private static final int STATE_RUNNING = 2;
	private static final int STATE_CHAINING = 3;
	public static final int STATE_STARTING = 0;

	public SpriteObject highlight;
	public int direction;
	public int state;
	public int animTimer;
	public int swapWait;
	public boolean animating;
	public Layer idleLayer;
	public boolean swap;
	public boolean reverse;
	public boolean enabled;
	public Layer flashLayer;
	public int pendingState;
	public int swapCount;
	public Layer currentLayer;
	public boolean skipFirstTick;
	public LayoutPanel sprite;
	public LayoutPanel shadow;
	public Widget2 rootSprite;
	public Widget2 head;
	public Widget2 body;
	public int swapTimer;
	public Layer layers;
}
