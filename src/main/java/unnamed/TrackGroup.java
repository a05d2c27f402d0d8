package unnamed;

import java.util.Vector;

public final class TrackGroup extends Entity
{
	public short[] childRanges = null;

	public TrackGroup(int slotCount)
	{
		super(12);
		childRanges = new short[slotCount * 2];
		((Vector)slots[0]).setSize(slotCount);
	}

	public TrackGroup()
	{
		super(12);
	}

	public final void addChild(Entity child, int startTime, int duration)
	{
		int targetIndex = 0;
		Vector tracks = (Vector)slots[0];
		for (; targetIndex < tracks.size(); targetIndex++)
		{
		    if ((Entity)((Vector)tracks).elementAt(targetIndex) == null)
		    {
		        break;
		    }
		}
		((Vector)tracks).setElementAt((Object)child, targetIndex);

		int childId = targetIndex * 2;

		childRanges[childId] = (short)startTime; 
		childRanges[childId + 1] = (short)duration;
	}

	public final void onChildAdded(Entity child)
	{
	}

	public final void onReset()
	{
	}

	public final void removeChild(Entity child)
	{
		Vector trackList = (Vector)slots[0];
		for (int ii = 0; ii < trackList.size(); ii++)
		{
		    if ((Entity)trackList.elementAt(ii) == child)
		    {
		        trackList.setElementAt(null, ii);
		    }
		}
	}
	
	public final void readState(Entity stream)
	{
		super.readState(stream);
		short size = stream.readShort();
		
		childRanges =  stream.readShortArray(size);
		
		((Vector)slots[0]).setSize(size / 2);
	}

	public final void updateChildren(int elapsed, int prevElapsed)
	{
		int cutOffset;
		int cutLength;
		int cutTime;
		Entity child;
		int elapsedDelta;
		if (childRanges.length == 0)
		{
		    super.updateChildren(elapsed, prevElapsed);
		    return;
		}
		for (int idx = 0; idx < ((Vector)slots[0]).size(); idx++)
		{
		    child = (Entity)((Vector)slots[0]).elementAt(idx);
		    if (child == null)
		    {
		        continue;
		    }
		    cutOffset = childRanges[(idx * 2)];
		    cutLength  = childRanges[(idx * 2) + 1];

		    if (cutLength  != Short.MAX_VALUE)
		    {
		        cutLength = (cutOffset + cutLength);
		    }
		    else
		    {
		        cutLength = Short.MAX_VALUE;
		    }

		    cutTime = (short)cutLength;
		    elapsedDelta = elapsed;

		    int minTime = elapsed - prevElapsed;
		    if (
		        ((elapsed >= cutOffset) &&
		         ((minTime <= cutTime) || (cutTime == Short.MAX_VALUE)))
		     ||  ((minTime >= cutOffset) &&
		         ((elapsed <= cutTime) || (cutTime == Short.MAX_VALUE))))
		    {
		        if (cutOffset > minTime)
		        {
		            minTime = cutOffset;
		        }
		        if ((cutTime != Short.MAX_VALUE) && (cutTime < elapsed))
		        {
		            elapsedDelta = cutTime;
		        }
		        elapsedDelta -= cutOffset;

		        cutLength = elapsedDelta - (minTime - cutOffset);
		        child.update(elapsedDelta, cutLength);
		    }
		}
	}
}
