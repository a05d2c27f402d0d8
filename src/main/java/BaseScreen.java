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
	 * Closes the active screen once (pendingFlag stays set), which saves the game in play and
	 * pending settings.
	 */
	public final void release()
	{
		if(!pendingFlag)
		{
			if(activeCommand != null)
				activeCommand.dispatchEvent(activeCommand, -115, -1);
			pendingFlag = true;
		}
	}

	public final void mapKey(int p_key, int p_mapped)
	{
		selectedKey = 0;
		keyMap[p_key] = (short) p_mapped;
	}

	public BaseScreen()
	{	
		// Keys index keyMap directly, so every key passed in must be below 152; 0 means unmapped.
		keyMap = new short[152];
	    singleSelect = true;
	    state = 0;
		selectedKey = 0;
        System.currentTimeMillis();
        position = new short[2];
        stream = new Layer();
		
		GameBoard.context.renderer = this;
	    root = this;
	    short bounds[] = GameBoard.graphics.bounds;
	    setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);		
	    GameBoard.getSettings();
	}	
	
	public final void handleKey(int p_key, boolean p_down)
	{
		// Key 0 doubles as "no key held" in selectedKey, so it is ignored.
		if(p_key == 0) return;
		
		// Keys 24, 25, 136 and 137 act only when p_down is false and never reach keyMap or the
		// held key.
		if(p_key == 24)
		{
			if(!p_down)
			{
				AudioManager audiomanager = GameBoard.context.input;
				audiomanager.setLevel((short)(audiomanager.level + 51));
			}
			
			return;
		} 
		else if(p_key == 25)
		{
			if(!p_down)
			{
				AudioManager audiomanager = GameBoard.context.input;
				audiomanager.setLevel((short)(audiomanager.level - 51));
			}
			
			return;
		}		
		else if(p_key == 136)
		{
			if(!p_down)
			{
				Settings settings = GameBoard.getSettings();
				settings.soundOn = !settings.soundOn;
			}
			
			return;
		}
		else if(p_key == 137)
		{
			if(!p_down)
			{
				Settings settings = GameBoard.getSettings();
				settings.musicOn = !settings.musicOn;
			}
			
			return;
		}		

		System.currentTimeMillis();
		
		int p_mapped = p_key;
		if(keyMap[p_key] != 0)
			p_mapped = keyMap[p_key];
		    
		int i = selectedKey;
	    Widget3 widget = root;
		
		if(p_down)
		{
			if(i == p_key)
			{
				selectedKey = 0;				
				widget.dispatchEvent(widget, -121, p_mapped);				
				return;				
			}
			else if(singleSelect)
			{
				handleKey(i, true);
				return;
			}
			return;
		} 
		else if(i != 0)
		{
			handleKey(i, true);
			// Only without singleSelect is the new key processed after the held one ends.
			if(!singleSelect)
				handleKey(p_key, false);
			return;
		}

		selectedKey = p_key;
		holdTimer = 0x7fffffff;

		widget.dispatchEvent(widget, -120, p_mapped);
		
		// Sent only if the -120 handler left the root unchanged.
		if(root == widget)
			widget.dispatchEvent(widget, -119, p_mapped);
	}	
	
	public final void setRoot(Widget3 p_root)
	{ 
		p_root = p_root.asWidget();
		
		Widget3 oldRoot = root;
		root = p_root;		
		
		// Both counts include the node itself, so k is the depth difference; e.g. depths 3 and 2
		// give 1.
		int i = 0;
		Widget3 widget = p_root;
		do
		{
			i++;
		} while((widget = widget.parent) != null);	
		
		int j = 0;
		widget = oldRoot;
		do
		{
			j++;
		} while((widget = widget.parent) != null);	
		
		int k = i - j;
		GameBoard.relinkSprite(oldRoot, p_root, k);
	}

	public final void onEnter()
	{ 
		handleKey(selectedKey, true);		
		short[] p_viewport = position;
		short[] p_viewportdim = GameBoard.newShortPair(width, height);
		p_viewport[0] = p_viewportdim[0];
		p_viewport[1] = p_viewportdim[1];	
		onResume();
	}

	public Layer stream;
	public boolean pendingFlag;
	public boolean paused;
	public Widget3 root;
	public FocusItem activeCommand;
	public byte state;
    public short keyMap[];
    public int holdTimer;
    public short position[];
	public int selectedKey;
    public boolean singleSelect;
}
