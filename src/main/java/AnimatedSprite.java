/**
 * Draws one frame of an Image2 whose data holds eight shorts per frame, the seventh and eighth
 * being that frame's width and height. setFrame picks a frame and resizes the sprite, load
 * restores shape and frame from a stream, and syncProperty key 7 moves the frame index between the
 * sprite and a MovableObject's stats.
 */
public final class AnimatedSprite extends SpriteObject
{
	public final void paint(Graphics2 g)
	{
		if(shape == null) 
			return;
		
		shape.draw(frameIndex, g, posX, posY, width, height, flipX, flipY);
	}	

	public final void setFrame(int index)
	{
		if(shape != null)
		{
			// The frame count is data.length >> 3, so with 40 shorts there are 5 frames and index
			// 7 becomes 2, whose size is read from data[22] and data[23].
			index %= shape.data.length >> 3;
			frameIndex = index;
			short w = shape.data[(index << 3) + 6];
			short h = shape.data[(index << 3) + 7];
			// A flipped axis keeps the sprite's current extent instead of taking the frame's.
			if(flipX)
				w = width;
			if(flipY)
				h = height;
			setSize(w, h);
		}
	}	
	
	public final void load(ObjectStreamReader reader)
	{		
		frame = null;
		super.load(reader);
	
		shape = (Image2)reader.readObject((byte) 37, true, false);
		frameIndex = reader.input.readInt();
		
        setFrame(frameIndex);
	}

	public final void syncProperty(int key, boolean pressed, MovableObject channel)
	{
		if(key == 7)
		{
            if(pressed)
            {
                // On press the frame becomes stats[0], plus stats[4] when the channel's
                // visibleFlag is nonzero; on release the current frame is written back into
                // stats[4].
                int[] values = offsetBuf;
                for(int i = 0; i < 1; i++)
                {
                    values[i] = channel.stats[i];
                    if(channel.visibleFlag != 0)
                    {
                        values[i] += channel.stats[4 + i];
                    }
                }
                setFrame(values[0]);
            } 
            else
            {
                int values[] = { frameIndex };
                for(int j = 0; j < 1; j++)
                {
                    channel.stats[4 + j] = values[j];
                }
            }
            
            return;
        }
		
		super.syncProperty(key, pressed, channel);
	}	

	public AnimatedSprite()
	{
		offsetBuf = new int[1];
	}

	public Image2 shape;
	public int frameIndex;
	public int[] offsetBuf;
}
