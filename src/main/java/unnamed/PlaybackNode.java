/*
 * Binds a sprite and two curve tracks to an owner for one playback request at a time. State -1
 * means idle, and only then does accumulate sum offsets and track the earliest time. activate
 * accepts a request only if its state is higher than the current one and the sprite is ready; it
 * resets any earlier request and seeds both tracks at time 0. attach then adds the tracks to the
 * owner in a way chosen by state, and reset removes them and returns to idle.
 */
package unnamed;

public final class PlaybackNode
{
	public int accumDelta;
	public int state;
	public CurveTrack positionTrack;
	public CurveTrack valueTrack;
	public Entity owner;
	public int lastTime;
	public int accumOffset;
	public int index;
	public FrameSprite sprite;
	public int minTime = 32767;
	public int kind;
	
	public PlaybackNode(int index, int kind)
	{
		this.index = index;
		this.kind = kind;
		this.state = -1;
		this.lastTime = 32767;
	}

	public final void reset()
	{
		if (owner != null)
		{
		    boolean shouldApplyFinalFrame;
		    int finalFrameTime;

		    // For these states the value track is run at time 32767 rather than 0 before it is
		    // removed. The position track returns the sprite to frame 0.
		    shouldApplyFinalFrame = (state == 11) || (state == 12)
		                 || (state == 9) || (state == 0)
		                 || (state == 5);

		    finalFrameTime = shouldApplyFinalFrame ? 32767 : 0;

		    if (owner.hasChild(valueTrack))
		    {
		        valueTrack.update(finalFrameTime, 0);
		        owner.removeChild(valueTrack);
		    }

		    if ((positionTrack != null) && owner.hasChild(positionTrack))
		    {
		        sprite.setFrame(0);
		        owner.removeChild(positionTrack);
		    }
		}

		accumOffset = 0;
		accumDelta = 0;
		minTime = 32767;
		lastTime = 32767;
		owner = null;
		state = -1;
	}

	public final void accumulate(int dx, int dy, int time)
	{
		if (state == -1)
		{
		    accumDelta += dx;
		    accumOffset += dy;
		    // minTime becomes the start time when state 8 attaches.
		    if (time < minTime)
		    {
		        minTime = time;
		    }
		}
	}

	public final boolean activate(int state, short[] sequenceKeyframes, short[] posKeyframes)
	{
		if ((state > this.state) && sprite.isReady())
		{
		    if (this.state != -1)
		    {
		        reset();
		    }
		    this.state = state;
		    if (sequenceKeyframes != null)
		    {
		        valueTrack.keyframes = sequenceKeyframes;
		        // The true-then-false pair always ends with direction 1 and tick 0, whatever
		        // direction the track had, so the next update syncs its target again.
		        valueTrack.setReversed(true);
		        valueTrack.setReversed(false);
		        valueTrack.update(0, 0);
		    }
		    if (posKeyframes != null)
		    {
		        positionTrack.keyframes = posKeyframes;
		        positionTrack.setReversed(true);
		        positionTrack.setReversed(false);
		        positionTrack.update(0, 0);
		    }
		    return true;
		}
		return false;
	}

	public final void attach(Entity owner)
	{
		this.owner = owner;
		switch (state)
		{
		    // These cases cast owner to TrackGroup. Duration 32767 is Short.MAX_VALUE, which
		    // TrackGroup treats as open-ended.
		    case 0:
		    case 6:
		    case 10:
		        ((TrackGroup)owner).addChild(positionTrack, lastTime, 32767);
		        break;
		    case 3:
		    case 5:
		        ((TrackGroup)owner).addChild(positionTrack, lastTime, 32767);
		        ((TrackGroup)owner).addChild(valueTrack, lastTime, 32767);
		        break;
		    case 1:
		    case 2:
		        owner.onChildAdded(positionTrack);
		        break;
		    case 11:
		    case 12:
		        owner.onChildAdded(valueTrack);
		        break;
		    case 4:
		    case 9:
		    case 7:
		        ((TrackGroup)owner).addChild(valueTrack, lastTime, 32767);
		        break;
		    case 8:
		        ((TrackGroup)owner).addChild(valueTrack, minTime, 32767);
		        // Cleared so the next idle period starts its minimum afresh.
		        minTime = 32767;
		        break;
		    default:
		        break;
		}

		accumOffset = 0;
		accumDelta = 0;
		lastTime = 32767;
	}
}
