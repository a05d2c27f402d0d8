/**
 * Plays a timed intro through phases 0 to 4, driven by onChange deltas. Phase 0 waits until
 * screenData completes, then init attaches the first root and the scene enters phase 1. Phases 1
 * and 2 each last 3000 ms, and phase 2 swaps in object 1 as root. Phase 3 switches to resource 28,
 * adds its two layers and starts a sound; once 2600 ms have passed it moves to phase 4. Phase 4
 * plays a sound, maps key 6 and issues command -87 on every update. pressButton sets pendingInput,
 * which makes phase 1 skip one update.
 */
public final class IntroScene extends GameScreen {
	 public byte phase;
	 public Layer leftLayer;
	 public Layer rightLayer;
	 public boolean started;
	 public boolean pendingInput;
	 public int phaseTime;
	 	
	 public IntroScene(byte id)
	 {
		 super(id);
		 phase = 0;
		
		((BejeweledScreen)GameBoard.context.renderer).getResource((byte)28, true);
	 }
	 
	 
	/**
    * Releases owned resources and delegates cleanup.
    */
    public final void release()
    {    
        if(rightLayer != null)
        {
        	GameBoard.context.renderer.stream.remove(rightLayer);
        	rightLayer = null;
        }
        
        if(leftLayer != null)
        {
        	// The left layer is emptied before it is taken off the renderer's stream.
        	leftLayer.removeAll();
        	GameBoard.context.renderer.stream.remove(leftLayer);
        	leftLayer = null;
        }    
        
        if(rightLayer != null)
        {
        	rightLayer.removeAll();
        	GameBoard.context.renderer.stream.remove(rightLayer);
        	rightLayer = null;
        }
        
        super.release();
    }
    
	private void enterPhase(byte phase)
	{
		BejeweledScreen screen = (BejeweledScreen) GameBoard.context.renderer;
		
		// The old root is hidden and detached on every entry except the first one, from phase 0.
		if (this.phase != 0)
		{
			if (root != null)
			{
				root.setVisibility(false);
				root.setParent(null);
			}
		}
		
		// Phases 1 and 4 have no case of their own, so they keep the current root, which comes
		// from init or phase 3.
		switch (phase)
		{
			case 2:
				root = (Widget2) screenData.getObject(1);
				break;
			case 3:
				// Switches from resource 27 to 28. The right layer runs from here until phase 4
				// rewinds and stops it.
				screen.releaseResource((byte) 27);
				
				root = null;
				// mode is set to 28 before resource 28 is fetched, once resource 27 has been
				// released.
				mode = 28;
				screenData = screen.getResource((byte)28,false);			
				root = (Widget2) screenData.getObject(0);			
				leftLayer = (Layer)screenData.getObject(2);
				rightLayer = (Layer)screenData.getObject(3);	
				GameBoard.context.renderer.stream.add(leftLayer);
				GameBoard.context.renderer.stream.add(rightLayer);
				rightLayer.stopped = false;
				
				screen.playSound(23,true);
				
				break;
			case 4:
				screen.setLoading(true);
				
				if (rightLayer != null)
				{
					rightLayer.position = 0;
					rightLayer.stopped = true;	
				}
			break;
		} 		
		
		// Every phase reaches this point, so root must be non-null.
		root.setParent(this);
		root.setVisibility(true);
		
		this.phase = phase;
	}
	 
	public final void init() {
		
        // Nothing happens until the resource has finished loading.
        if((screenData != null) && screenData.isComplete()) {
        	
        	root = (Widget2) screenData.getObject(0);
        	
        	// select() runs before the root is attached and before the scene registers as a
        	// listener.
        	select();

        	
            root.setParent(this);
            ((BejeweledScreen)GameBoard.context.renderer).addListener(this,false);
           	((BejeweledScreen)GameBoard.context.renderer).setLoading(false);
           	// started tells phase 1 to ignore the delta of its first update.
           	started = true;
        }
        
            
	}
    public final void onChange(int time, int delta) {
    	
    	if ((screenData != null) && screenData.isComplete() && (phase == 0))
    	{
    		init();
    		enterPhase((byte) 1);
    		return;
    	}
   
    	switch(phase)
    	{       
	    	case 1:       		
	    		
	    		// A pending key release uses up one update, and that update's delta is not added
	    		// to phaseTime.
	    		if (pendingInput)
	    		{
	    			pendingInput = false;
	    			return;
	    		}    		
	      		
	    		// With deltas of 50 on each update, the first update after init adds nothing and
	    		// the second brings phaseTime to 50.
	    		if (!started)
	    			phaseTime += delta;
	    		else
	    			started = false;
	      		   	    			    		
	    		if (phaseTime >= 3000)
	    		{
	    			enterPhase((byte) 2);
	    			phaseTime = 0;
	    			return;
	    		}
		    		
	    		break;

        	case 2:        
        			
        		phaseTime += delta;
        			
        		if (phaseTime >= 3000)
        		{    				
        			enterPhase((byte)3);
        			phaseTime = 0;
        			return;
        		}        		
        		break;

        	case 3:
        	
        		// The threshold is checked before this update's delta is added, so the switch
        		// happens on the update after phaseTime passes 2600.
        		if (phaseTime > 2600)
        		{
        			enterPhase((byte)4);
        			return;
        		}
        		
        		phaseTime += delta;
        			
        		// Once 1600 ms have passed, object 3 is fetched again and added to the stream
        		// whenever rightLayer is null.
        		if (phaseTime >= 1600 && rightLayer == null )
        		{
        			rightLayer = (Layer)screenData.getObject(3);
        			GameBoard.context.renderer.stream.add(rightLayer);        			
        		}

        		break;
        		
        	// Phase 4 never changes phase here, so these three calls repeat on every update.
        	case 4:
        		
        		BejeweledScreen screen = (BejeweledScreen)GameBoard.context.renderer;
        		screen.playSound(1,true);
        		screen.mapKey(6,27);
        		screen.handleCommand(-87);
			    	
        		break;				    	    	   		
    	}    	
    }
    
    /**
     * Consumes every release; every key but 6 also pauses phase 1 for one update.
     */
    public final boolean pressButton(int key, boolean released)
    {
           
        // Presses are not consumed, because they return false.
        if(released) {

        	if (key != 6)
        	{
        		pendingInput = true;
        	}
        	         		
            return true;
        }

        return false;
    }
}
