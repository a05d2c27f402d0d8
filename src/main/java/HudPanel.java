public final class HudPanel extends GameScreen
{
	public final boolean handleCommand(int i)
	{
		return super.handleCommand(i);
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
        // Five slots exist but init fills only the first four, so slot 4 stays null.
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
		
		BejeweledScreen bejeweledscreen = (BejeweledScreen) GameBoard.context.renderer;
		GameBoard bejeweledgame = bejeweledscreen.currentGame;
		slotItems[0].setText(new ByteString(bejeweledgame.score));		
		slotItems[1].setText(new ByteString(bejeweledgame.totalMatches));
		slotItems[2].setText(new ByteString(bejeweledgame.cascadeTotal));
		slotItems[3].setText(new ByteString(bejeweledgame.bestMatch));
		ObjectStreamReader menuItemsReader = ((BejeweledScreen)GameBoard.context.renderer).getResource((byte) 26, true);
		ByteString scoreboardHeaderString = (ByteString) menuItemsReader.getObject(9);		
		headerItem.setText(scoreboardHeaderString);

		int slot = 0;
		boolean addFlag = false;
		ByteString initialsString = new ByteString();
		// Mode 3 never checks the high-score table and shows no initials prompt.
		if(bejeweledgame._mode != 3)
		{
        	// The table holds five scores per mode, starting at mode 1, and this reads that mode's
        	// fifth entry; e.g. mode 2 gives index 9. A tie qualifies, a paused game never does.
        	boolean newHighScore = !bejeweledgame.suspended && bejeweledgame.score >= bejeweledscreen.highScores[4 + (bejeweledgame._mode - 1) * 5];
        	if(newHighScore)
        	{
        		slot = 91;
        		addFlag = true;
        		ObjectStreamReader bejeweledResource2 = ((BejeweledScreen)GameBoard.context.renderer).getResource((byte) 12, true);        		
                ByteString initialsPrompt = (ByteString) bejeweledResource2.getObject(9);
				initialsString.appendString(initialsPrompt);
				
				rightPanel.state = 126;
        	}
        	else
        	{
        		rightPanel.state = 2;
        	}
		}

		leftPanel.setEnabled(addFlag);
        updateValue(5, initialsString, slot);    		
	}

	public WrappedText headerItem;
	public WrappedText slotItems[];
}
