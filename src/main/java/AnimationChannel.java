/**
 * Binds a sprite to two curve buffers and places them on a target layer according to an integer
 * state. While unbound (activeState -1), accumulate gathers x and y offsets and the smallest
 * delay. tryBind switches to a higher state and loads new points into the buffers, and attachTo
 * then adds one or both buffers to the target. detach takes them off again and clears all shared
 * state: the accumulators, minDelay, startDelay, target and activeState. attachTo needs a target
 * that is an ItemStrip for every listed state except 1, 2, 11 and 12.
 */
public final class AnimationChannel {

    public final boolean tryBind(int mode, short xPoints[], short yPoints[]) {
        // Only a strictly higher mode replaces the current one, and only while the sprite is
        // visible. For example, when bound at 3, tryBind(2) returns false, while tryBind(5)
        // detaches state 3 and binds 5.
        if(mode > activeState && sprite.visible)
        {
            // An existing binding is detached first, so its buffers leave the old target before
            // the new points are loaded.
            if(activeState != -1)
                detach();
            activeState = mode;
            if(xPoints != null)
            {
                // The buffer takes the new points before it is toggled on and off and then updated
                // at time 0 and delta 0.
                xBuffer.points = xPoints;
                xBuffer.setActive(true);
                xBuffer.setActive(false);
                xBuffer.onChange(0, 0);
            }
            if(yPoints != null)
            {
                yBuffer.points = yPoints;
                yBuffer.setActive(true);
                yBuffer.setActive(false);
                yBuffer.onChange(0, 0);
            }
            return true;
        } else
        {
            return false;
        }
    }
    
    public final void setFrame(int frame) {
        // Frame -1 hides the sprite and leaves its current shape in place.
        sprite.setVisibility(frame != -1);
        if(frame != -1)
        {
            // Frames are offset by 7 into the objects of resource 17, so frame 0 reads object 7
            // and frame 3 reads object 10.
            Image2 image = (Image2)((BejeweledScreen) GameBoard.context.renderer).getResource((byte)17, true).getObject( frame + 7);
            sprite.shape = image;
            // The sprite's own frameIndex is applied before the frame is reset to 0.
            sprite.setFrame(sprite.frameIndex);
            sprite.setFrame(0);
        }
    }
    
    /**
     * 0x7fff marks no delay and no startDelay; activeState -1 marks unbound.
     */
    public AnimationChannel(int slot, int layer) {
        minDelay = 0x7fff;
        this.slot = slot;
        this.layer = layer;
        activeState = -1;
        startDelay = 0x7fff;
    }

    
    public final void accumulate(int x, int y, int delay) {
        // Accumulates only while unbound.
        if(activeState == -1)
        {
            accumX += x;
            accumY += y;
            if(delay < minDelay)
                minDelay = delay;
        }
    }

    
    public final void attachTo(Layer target) {
         this.target = target;
        switch(activeState)
        {
        case 11:
        case 12:
            target.add(xBuffer);
            break;

        case 8:
            ((ItemStrip) target).addItem(xBuffer, minDelay, 0x7fff);
            // Only state 8 spends minDelay, which it resets to 0x7fff after use; the other states
            // leave it unchanged.
            minDelay = 32767;
            break;

        case 1:
        case 2:
            target.add(yBuffer);
            break;

        case 4:
        case 7:
        case 9:
            ((ItemStrip) target).addItem(xBuffer, startDelay, 0x7fff);
            break;

        case 3:
        case 5:
            ((ItemStrip) target).addItem(yBuffer, startDelay, 0x7fff);
            ((ItemStrip) target).addItem(xBuffer, startDelay, 0x7fff);
            break;

        case 0:
        case 6:
        case 10:
            ((ItemStrip) target).addItem(yBuffer, startDelay, 0x7fff);
            break;
        }
       // These resets run after every attach, whatever the state.
       accumX = 0; 
       accumY = 0;
       startDelay = 0x7fff;
    }

    public final void detach() {
    	int endTime = 0;
  
    	if(target != null)
        {
            // For these states the x buffer's final onChange runs at time 0x7fff instead of 0.
            if(activeState == 11 || activeState == 12 || activeState == 9 || activeState == 0 || activeState == 5)
                endTime = 0x7fff;
            if(xBuffer != null && target.contains(xBuffer))
            {
                xBuffer.onChange(endTime, 0);
                target.remove(xBuffer);
            }
            if(yBuffer != null && target.contains(yBuffer))
            {
                sprite.setFrame(0);
                target.remove(yBuffer);
            }
        }
        // Clearing activeState to -1 lets accumulate collect again and lets any mode of 0 or
        // higher bind next.
        accumX = 0;
        accumY = 0;
        minDelay = 0x7fff;
        startDelay = 0x7fff;
        target = null;
        activeState = -1;
    }

   
    public int slot;
    public int layer;
    public AnimatedSprite sprite;
    public CurveSprite xBuffer;
    public CurveSprite yBuffer;
    public int activeState;
    public int accumX;
    public int accumY;
    /**
     * The smallest delay passed to accumulate while unbound; 0x7fff means none was seen.
     */
    public int minDelay;
    public int startDelay;
    public Layer target;

}
