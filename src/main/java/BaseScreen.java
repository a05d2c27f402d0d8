/**
 * Sits at the top of the widget tree: the constructor registers the screen as the context renderer
 * and as root, then sizes it to the graphics bounds. handleKey turns raw codes into mapped ones
 * through keyMap and keeps at most one held key in pressedKey. It dispatches -120 and then -119 on
 * press, and -121 on release, to the root widget. setRoot moves that root, and onEnter releases
 * any held key before calling onResume.
 */
public class BaseScreen extends Widget2 
{	
	public final boolean isActive()
	{
		if(state != 0)
			return true;
		else
			return false;
	}
	
	public void onPause()
	{
	}

	public void onResume()
	{
	}	

	/**
	 * Closes the active screen once (closed stays set), which saves the game in play and
	 * pending settings.
	 */
	public final void release()
	{
		if(!closed)
		{
			if(activeScreen != null)
				activeScreen.dispatchEvent(activeScreen, -115, -1);
			closed = true;
		}
	}

	public final void mapKey(int key, int mappedKey)
	{
		// Clearing the held key means a later release of it no longer matches pressedKey, so no
		// -121 is dispatched for it.
		pressedKey = 0;
		keyMap[key] = (short) mappedKey;
	}

	public BaseScreen()
	{	
		// An entry of 0 means the key is unmapped; key codes must stay below 152.
		keyMap = new short[152];
	    singleSelect = true;
	    state = 0;
		pressedKey = 0;
        viewSize = new short[2];
        stream = new Layer();
		
		GameBoard.context.renderer = this;
	    root = this;
	    short bounds[] = GameBoard.graphics.bounds;
	    setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);		
	    GameBoard.getSettings();
	}	
	
	public final void handleKey(int key, boolean released)
	{
		// Key 0 doubles as "no key held" in pressedKey, so it is ignored.
		if(key == 0) return;
		
		// Keys 24, 25, 136 and 137 act only when released is false and never reach keyMap or the
		// held key.
		if(key == 24)
		{
			if(!released)
			{
				AudioManager audiomanager = GameBoard.context.audioManager;
				audiomanager.setLevel((short)(audiomanager.level + 51));
			}
			
			return;
		} 
		else if(key == 25)
		{
			if(!released)
			{
				AudioManager audiomanager = GameBoard.context.audioManager;
				audiomanager.setLevel((short)(audiomanager.level - 51));
			}
			
			return;
		}		
		else if(key == 136)
		{
			if(!released)
			{
				Settings settings = GameBoard.getSettings();
				settings.soundOn = !settings.soundOn;
			}
			
			return;
		}
		else if(key == 137)
		{
			if(!released)
			{
				Settings settings = GameBoard.getSettings();
				settings.musicOn = !settings.musicOn;
			}
			
			return;
		}		
		
		int mappedKey = key;
		if(keyMap[key] != 0)
			mappedKey = keyMap[key];
		    
		int heldKey = pressedKey;
	    Widget3 widget = root;
		
		if(released)
		{
			if(heldKey == key)
			{
				pressedKey = 0;				
				widget.dispatchEvent(widget, -121, mappedKey);				
				return;				
			}
			else if(singleSelect)
			{
				handleKey(heldKey, true);
				return;
			}
			return;
		} 
		else if(heldKey != 0)
		{
			handleKey(heldKey, true);
			if(!singleSelect)
				handleKey(key, false);
			return;
		}

		pressedKey = key;
		holdTimer = Integer.MAX_VALUE;

		widget.dispatchEvent(widget, -120, mappedKey);
		
		// -119 follows only if the -120 handlers left root unchanged, for example by not calling
		// setRoot.
		if(root == widget)
			widget.dispatchEvent(widget, -119, mappedKey);
	}	
	
	public final void setRoot(Widget3 newRoot)
	{ 
		// asWidget may return another node, as SelectionList returns its selected item's widget,
		// so root lands on the focused leaf.
		newRoot = newRoot.asWidget();
		
		Widget3 oldRoot = root;
		root = newRoot;		
		
		// Both counts include the node itself, so depthDelta is the depth difference; e.g. depths 3
		// and 2 give 1.
		int newDepth = 0;
		Widget3 widget = newRoot;
		do
		{
			newDepth++;
		} while((widget = widget.parent) != null);	
		
		int oldDepth = 0;
		widget = oldRoot;
		do
		{
			oldDepth++;
		} while((widget = widget.parent) != null);	
		
		int depthDelta = newDepth - oldDepth;
		GameBoard.relinkSprite(oldRoot, newRoot, depthDelta);
	}

	public final void onEnter()
	{ 
		handleKey(pressedKey, true);		
		short[] size = GameBoard.newShortPair(width, height);
		viewSize[0] = size[0];
		viewSize[1] = size[1];	
		onResume();
	}

	public Layer stream;
	public boolean closed;
	public boolean paused;
	public Widget3 root;
	public FocusItem activeScreen;
	public byte state;
    public short keyMap[];
    public int holdTimer;
    public short viewSize[];
	public int pressedKey;
    public boolean singleSelect;
}
