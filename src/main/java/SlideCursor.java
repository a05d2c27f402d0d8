/**
 * Drives a cursor over an 8 by 8 board and the two-cell slide used for swaps. Key events of type 1
 * or 2 move row and column with wraparound. Type 3 starts a slide toward an occupied neighbour by
 * setting a size keyframe and starting moveTimer. onChange then advances the idle frames, the
 * timer and the stepState phases, and updateCursorPos places the parent from row, column and the
 * offsets.
 */
public final class SlideCursor extends LayoutPanel 
{
	public final void setMode(int p_mode)
	{		
		ObjectStreamReader resources = ((BejeweledScreen) GameBoard.context.renderer).getResource((byte) 17, true);
		Image2 image;
		if(p_mode == 3)
		{
			frameDelay = 50;
			image = (Image2) resources.getObject(2);			
		}
		else
		{
			frameDelay = 100;
			image = (Image2) resources.getObject(1);			
		}	
		layout = image;
		invalidate();
	}		

	public final void setFocused(boolean p_focused)
	{		
		BejeweledScreen screen = (BejeweledScreen) GameBoard.context.renderer;
		// While play is paused, focusing is refused but unfocusing still works; moving gates all
		// key handling.
		if(screen.playPaused && p_focused)
			return;
		
		parent.setVisibility(p_focused);
		moving = p_focused;
	}	
		
	public final void onKey(int p_type, int p_key)
	{
		if(!moving) return;		
		
		if(p_type == 3)
		{			
			GameBoard game = ((BejeweledScreen) GameBoard.context.renderer).currentGame;        
			
			// a slide is only started towards an occupied cell inside the board
			if(p_key == 3 && (column == 0 || game.cellAt(row, column - 1) == -1)) return;
			if(p_key == -3 && (column == 7 || game.cellAt(row, column + 1) == -1)) return;
			if(p_key == 1 && (row == 0 || game.cellAt(row - 1, column) == -1)) return;
			if(p_key == -1)
			{
				if(row == 7) return;
				if(game.cellAt(row + 1, column) == -1) return;
			}
			
			// Keys 1 and 3, which point to the lower row or column, set turning and fall through.
			// Vertical keys grow the height to farHeight; horizontal keys grow the width to
			// farWidth.
			turning = false;
			int[] size = new int[2];
			switch(p_key)
			{
			case 1: // '\001'
				turning = true;
			case -1: // '\uFFFF'
				size[0] = nearWidth;
				size[1] = farHeight;
				break;

			case 3: // '\003'
				turning = true;
			case -3: // '\uFFFD'
				size[0] = farWidth;
				size[1] = nearHeight;
				break;
			}
			
			GameBoard.setKeyframe(1, (short) 300, size, slideFrames);			

		    moveTimer.setRate(0x10000);
			moveTimer.stopped = false;
			
			// Keys stay ignored until the return phase in onChange sets moving again.
			moving = false;
			lastDirection = p_key;
			stepState = 0;			
		} 
		else if(p_type == 2 || p_type == 1)
		{	
			switch(p_key)
			{
			case 3: // '\003'
				column--;
		        // Indices wrap across the board, so column 0 with key 3 becomes 7.
		        if(column == -1) column = 7;
		        break;
			case -3: // '\uFFFD'
				column++;
		        if(column == 8) column = 0;
		        break;
			case 1: // '\001'
				row--;
			    if(row == -1) row = 7;
			    break;
			case -1: // '\uFFFF'
				row++;
		        if(row == 8) row = 0;
		        break;
			}
			updateCursorPos();
		}
	}

	public final void onChange(int p_offset, int p_total)
	{
		frameCounter += p_total;		
		if(frameCounter >= frameDelay)
		{
			// idle animation runs back and forth over its frames
			if(forward)
			{
				if((++animFrame) >= 8)
				{
					animFrame = 6;
					forward = false;
				}
			} 
			else if((--animFrame) < 0)
			{
				animFrame = 1;
				forward = true;
			}
			order[0] = 4 + animFrame;
			order[2] = 0xc + animFrame;
			order[6] = 0x14 + animFrame;
			order[8] = 0x1c + animFrame;
			short absX = getAbsX();
			short absY = getAbsY();		
			GameBoard.graphics.addDirtyRect(absX, absY, width, height);		
			frameCounter = 0;
		}
		
		// In state 2 the slide is idle, so neither moveTimer nor the base animation advances.
		if(stepState == 2) return;
	
		moveTimer.onChange(p_offset, p_total);		
		super.onChange(p_offset, p_total);
	
		short w = width;
		short h = height;
		if(turning)
		{
			// While turning, the box grows toward lower indices, and the negative offset keeps its
			// far edge fixed; nearWidth 42 and width 72 give offsetX -30.
			offsetX = nearWidth - w;
			offsetY = nearHeight - h;
			updateCursorPos();
		}
		
		if(stepState == 0)
		{			
			// The first phase ends once either side reaches its far target; PlayScreen.onChange then
			// sees state 2 with lastDirection set, tries the swap and starts the return phase.
			if(w == farWidth || h == farHeight)
			{
				moveTimer.position = 0;
				moveTimer.stopped = true;
							
				offsetX = 0;
				offsetY = 0;
				
				stepState = 2;			}
		} 
		else
		{
			// Any stepState other than 0 and 2 is the return phase, which ends once both sides are
			// back at near size and then restores mode 2 and input.
			if(w == nearWidth && h == nearHeight)
			{
				moveTimer.position = 0;
				moveTimer.stopped = true;
				
				offsetX = 0;
				offsetY = 0;
				
				stepState = 2;
				
				setMode(2);			
				moving = true;
			}
		}
	}

	public final void release()
	{		
		super.detach();
		((BejeweledScreen) GameBoard.context.renderer).removeListener(this, true);
		
		moveTimer.position = 0;
		moveTimer.stopped = true;
		moveTimer = null;			
		slideFrames = null;
	}

	public final void updateCursorPos()
	{
		// blockWidth serves both axes, so originX 10, column 3, blockWidth 40 and offsetX 0 give x
		// 130.
		short x = (short)(originX + column * blockWidth + offsetX);
		short y = (short)(originY + row * blockWidth + offsetY);
		
		short[] position = GameBoard.newShortPair(x, y);
		parent.setPosition(position[0], position[1]);
	}	

	public SlideCursor(Widget2 p_parent, Image2 p_image, int p_originX, int p_originY, int p_blockWidth, int p_margin)
	{
		super(p_parent, p_image, 5);
		
		originX = p_originX;
		originY = p_originY;
		row = 3;
		column = 3;
		blockWidth = p_blockWidth;
		frameDelay = 100;
		forward = true;
		stepState = 2;
		lastDirection = 0;		
		// Near sizes span one cell and far sizes two, less the margin plus 6; blockWidth 40 with
		// margin 4 gives 42 and 82.
		nearWidth = p_blockWidth - p_margin + 6;
		farWidth = 2 * p_blockWidth - p_margin + 6;
		nearHeight = p_blockWidth - p_margin + 6;
		farHeight = 2 * p_blockWidth - p_margin + 6;
		ready = false;
		hasExtra = false;
		order[0] = 4;
		order[1] = 0;
		order[2] = 12;
		order[3] = 3;
		order[5] = 1;
		order[6] = 18 + 2;
		order[7] = 2;
		order[8] = 26 + 2;		
		
		BejeweledScreen screen = (BejeweledScreen) GameBoard.context.renderer;
		ObjectStreamReader resources = screen.getResource((byte) 17, true);
		moveTimer = (Layer) resources.getObject(48);		
		
		moveTimer.position = 0;
		moveTimer.stopped = true;
		slideFrames = (short[]) resources.getObject(49);

		int[] size = new int[2];
		size[0] = nearWidth;
		size[1] = nearHeight;
		
		// Keyframe 0 holds the near size, while onKey sets keyframe 1 to the far size.
		GameBoard.setKeyframe(0, (short)0, size, slideFrames);
				
		screen.addListener(this, true);
		
		recalc();
	}

	public int originX;
	public int originY;
	public boolean forward;
	public int lastDirection;
	public int animFrame;
	public int stepState;
	public boolean moving;
	public boolean turning;
	public int nearWidth;
	public int farWidth;
	public int nearHeight;
	public int farHeight;	
	public short slideFrames[];
	public Layer moveTimer;
	public int row;
	public int column;
	public int blockWidth;
	public int offsetX;
	public int offsetY;
	public int frameCounter;
	public int frameDelay;	
}
