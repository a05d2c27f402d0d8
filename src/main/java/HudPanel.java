/**
 * Shows the end-of-game summary. init takes a header and four text items from screenData in order.
 * enter fills them with the current game's score, total matches, cascade total and best match,
 * plus a header from resource 26, and decides whether the left soft key offers name entry. release
 * drops the item references before the base release.
 */
public final class HudPanel extends GameScreen
{
	public final boolean handleCommand(int command)
	{
		return super.handleCommand(command);
	}

	public final void release()
	{ 
		headerItem = null;
		for(int i = 0; i < slotItems.length; i++)
		{
			slotItems[i] = null;
		}
		
		super.release();
	}

	public HudPanel(byte p_screenId)
	{
        super(p_screenId);
        slotItems = new WrappedText[5];
        for(int i = 0; i < slotItems.length; i++) slotItems[i] = null;
	}

	public final void init()
	{
		super.init();
		
		headerItem = (WrappedText)screenData.getObject(-1);
		for(int i = 0; i < 4; i++)
		{
			slotItems[i] = (WrappedText)screenData.getObject(-1);
		}
	}

	public final void enter()
	{
		super.enter();
		
		BejeweledScreen screen = (BejeweledScreen) GameBoard.context.renderer;
		GameBoard game = screen.currentGame;
		slotItems[0].setText(new ByteString(game.score));		
		slotItems[1].setText(new ByteString(game.totalMatches));
		slotItems[2].setText(new ByteString(game.cascadeTotal));
		slotItems[3].setText(new ByteString(game.bestMatch));
		ObjectStreamReader menuItemsReader = ((BejeweledScreen)GameBoard.context.renderer).getResource((byte) 26, true);
		ByteString headerText = (ByteString) menuItemsReader.getObject(9);		
		headerItem.setText(headerText);

		int leftCommand = 0;
		boolean canEnterName = false;
		ByteString initialsString = new ByteString();
		// In mode 3 no check runs, so the soft key keeps an empty text with command 0 and
		// rightPanel.state is left as it was.
		if(game._mode != 3)
		{
        	// A suspended game never qualifies; otherwise the score is compared with the last of
        	// the mode's five stored scores, so mode 2 checks highScores[9].
        	boolean newHighScore = !game.suspended && game.score >= screen.highScores[4 + (game._mode - 1) * 5];
        	if(newHighScore)
        	{
        		leftCommand = 91;
        		canEnterName = true;
        		ObjectStreamReader texts = ((BejeweledScreen)GameBoard.context.renderer).getResource((byte) 12, true);        		
                ByteString initialsPrompt = (ByteString) texts.getObject(9);
				initialsString.appendString(initialsPrompt);
				
				rightPanel.state = 126;
        	}
        	else
        	{
        		rightPanel.state = 2;
        	}
		}

		// The left panel is usable only when name entry is offered.
		leftPanel.setEnabled(canEnterName);
        setSoftKey(5, initialsString, leftCommand);    		
	}

	public WrappedText headerItem;
	public WrappedText slotItems[];
}
