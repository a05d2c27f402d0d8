/**
 * Runs a mode-selection screen on top of ScriptedActor. enter silences the particle engine,
 * preselects the list entry that matches the renderer's current mode and sets the right panel's
 * state from showContinue. When super does not handle an event, a -128 event with data 1 from a
 * ToggleWidget maps the toggle's state to a mode. It then sets labels 5 and 6 and the title from
 * that mode's screenData strings.
 */
public final class SelectScreen extends ScriptedActor {
	public boolean showContinue;
	
	public SelectScreen(byte mode, boolean animateSelection, boolean showContinue)
	{
		super(mode, animateSelection);
		this.showContinue = showContinue;
	}
	
	public final void enter()
	{	
		super.enter();
		
		//mute the audio
		SoundEngine engine = ((BejeweledScreen) GameBoard.context.renderer).particles;
		// resetVoices frees every particle, and muted makes the engine's onChange return at once.
		engine.resetVoices();
		engine.muted = true;			
		
		
		int	index = 0;
		
		// Modes 11, 14, 19, 12 and 9 map to list rows 0 to 4; any other mode keeps row 0.
		switch(((BejeweledScreen) GameBoard.context.renderer).mode)
		{
			case 11:
				index = 0;
				break;
			case 14:
				index = 1;
				break;
			case 19:
				index =2;
				break;
			case 12:
				index = 3;
				break;
			case 9:
				index = 4;
				break;
		}
	
		SelectionList list = (SelectionList) content;
		list.setSelected(index,true, false, true);
		
		// The right panel gets state 6 when continue is shown and state 1 when it is not.
		if (this.showContinue)
			this.rightPanel.state=6;
		else
			this.rightPanel.state=1;
		
	}
	@Override
	public final boolean onEvent(Widget3 sender, int type, int data) {	
				
		// This screen's own handling runs only when super did not handle the event.
		boolean handled = super.onEvent(sender, type, data);
			
			if (!handled)
			switch(type) {	    
			case -128:
			
			if((sender instanceof ToggleWidget) && data == 1){
			   int mode = 1;
				// Toggle states 118, 119, 120, 122 and 123 map to modes 11, 12, 14, 9 and 19; any
				// other state, 121 included, gives mode 1, which takes the default strings.
				switch(((ToggleWidget)sender).state)
				{
					case 118:
						mode = 11;
						break;
					case 119:
						mode = 12;
						break;
					case 120:
						mode = 14;
						break;
					case 122:
						mode = 9;
						break;
					case 123:
						mode = 19;
						break;
					default:
						mode = 1;							
						break;
				}
				
				WrappedText title = (WrappedText) screenData.getObject(4);
				ByteString imageText, imageAlt, titleText;
				
				// Each mode reads four consecutive object ids: image text, two alternatives chosen
				// by showContinue, then the title. Mode 12, for example, reads 25, then 26 or 27,
				// then 28, and the default reads the same ids as mode 11.
				switch(mode)
				{
					case 9:
						imageText = (ByteString) screenData.getObject(37);
						titleText = (ByteString) screenData.getObject(40);
						
						if (this.showContinue)
							imageAlt = (ByteString) screenData.getObject(38);
						else
							imageAlt = (ByteString) screenData.getObject(39);
						
						break;
					case 11:
						imageText = (ByteString) screenData.getObject(21);
						titleText = (ByteString) screenData.getObject(24);
						
						if (this.showContinue)
							imageAlt = (ByteString) screenData.getObject(22);
						else
							imageAlt = (ByteString) screenData.getObject(23);
						
						break;					
					case 12:
						imageText = (ByteString) screenData.getObject(25);
						
						titleText = (ByteString) screenData.getObject(28);
						
						if (this.showContinue)
							imageAlt = (ByteString) screenData.getObject(26);
						else
							imageAlt = (ByteString) screenData.getObject(27);
										
						break;
					case 14:
						
						imageText = (ByteString) screenData.getObject(29);
						titleText = (ByteString) screenData.getObject(32);
					
						if (this.showContinue)
							imageAlt = (ByteString) screenData.getObject(30);
						else
							imageAlt = (ByteString) screenData.getObject(31);
									
						break;
					case 19:
						imageText = (ByteString) screenData.getObject(33);
						titleText = (ByteString) screenData.getObject(36);
						
						if (this.showContinue)
							imageAlt = (ByteString) screenData.getObject(34);
						else
							imageAlt = (ByteString) screenData.getObject(35);
									
						
						break;
					default:
						imageText = (ByteString) screenData.getObject(21);
						titleText = (ByteString) screenData.getObject(24);
						
						if (this.showContinue)
							imageAlt = (ByteString) screenData.getObject(22);
						else
							imageAlt = (ByteString) screenData.getObject(23);
							
						break;
					}
				
				this.setLabel(5, imageText);
				this.setLabel(6, imageAlt);
				
				title.setText(titleText);
				
				// A handled selection is consumed; any other event returns super's result.
				return true;
			}
			break;
		}
						
		return handled;		
	}
}
