public final class AnimatedSprite extends SpriteObject
{
	public final void paint(Graphics2 p_g)
	{
		if(shape == null) 
			return;
		
		shape.draw(frameIndex, p_g, posX, posY, width, height, flipX, flipY);
	}	

	public final void setFrame(int p_index)
	{
		if(shape != null)
		{
			// Each frame takes 8 shorts, entries 6 and 7 being its width and height; the index
			// wraps, e.g. 24 shorts and index 4 give frame 1.
			p_index %= shape.data.length >> 3;
			frameIndex = p_index;
			short w = shape.data[(p_index << 3) + 6];
			short h = shape.data[(p_index << 3) + 7];
			// A flipped axis keeps the current size.
			if(flipX)
				w = width;
			if(flipY)
				h = height;
			setSize(w, h);
		}
	}	
	
	public final void load(ObjectStreamReader ao_streamreader)
	{		
		frame = null;
		super.load(ao_streamreader);
	
		shape = (Image2)ao_streamreader.readObject((byte) 37, true, false);
		frameIndex = ao_streamreader.input.readInt();
		
        setFrame(frameIndex);
	}

	public final void handleKey(int p_key, boolean p_down, MovableObject p_object)
	{
		if(p_key == 7)
		{
            if(p_down)
            {
                int[] temp = offsetBuf;
                for(int i = 0; i < 1; i++)
                {
                    temp[i] = p_object.stats[i];
                    if(p_object.visibleFlag != 0)
                    {
                        temp[i] += p_object.stats[4 + i];
                    }
                }
                setFrame(temp[0]);
            } 
            else
            {
                int temp[] = { frameIndex };
                for(int j = 0; j < 1; j++)
                {
                    p_object.stats[4 + j] = temp[j];
                }
            }
            
            return;
        }
		
		super.handleKey(p_key, p_down, p_object);
	}	

	public AnimatedSprite()
	{
		offsetBuf = new int[1];
	}

	public Image2 shape;
	public int frameIndex;
	public int[] offsetBuf;
}
