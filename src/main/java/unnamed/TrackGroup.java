/*
 * Runs child entities within time windows. Children sit in the Vector at slots[0], and childRanges
 * holds a start and a duration per slot index, two shorts per child. addChild fills the first
 * empty slot, and removeChild empties matching slots without shrinking the list. updateChildren
 * passes each child the part of the current time step that falls inside its window.
 */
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

	/**
	 * childRanges stays null here until readState fills it.
	 */
	public TrackGroup()
	{
		super(12);
	}

	public final void addChild(Entity child, int startTime, int duration)
	{
		int targetIndex = 0;
		Vector tracks = (Vector)slots[0];
		// If no slot is empty, targetIndex equals the size and setElementAt throws. Capacity is
		// therefore fixed by the constructor or by readState.
		for (; targetIndex < tracks.size(); targetIndex++)
		{
		    if ((Entity)tracks.elementAt(targetIndex) == null)
		    {
		        break;
		    }
		}
		tracks.setElementAt(child, targetIndex);

		int rangeIdx = targetIndex * 2;

		// Start and duration are truncated to short.
		childRanges[rangeIdx] = (short)startTime; 
		childRanges[rangeIdx + 1] = (short)duration;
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
		for (int i = 0; i < trackList.size(); i++)
		{
		    // Matches by reference and clears every slot that holds the child.
		    if ((Entity)trackList.elementAt(i) == child)
		    {
		        trackList.setElementAt(null, i);
		    }
		}
	}
	
	public final void readState(Entity stream)
	{
		super.readState(stream);
		// size counts shorts, so the list gets size / 2 slots.
		short size = stream.readShort();
		
		childRanges =  stream.readShortArray(size);
		
		((Vector)slots[0]).setSize(size / 2);
	}

	public final void updateChildren(int elapsed, int delta)
	{
		int cutStart;
		int cutLength;
		int cutEnd;
		Entity child;
		int localTime;
		if (childRanges.length == 0)
		{
		    super.updateChildren(elapsed, delta);
		    return;
		}
		for (int idx = 0; idx < ((Vector)slots[0]).size(); idx++)
		{
		    child = (Entity)((Vector)slots[0]).elementAt(idx);
		    if (child == null)
		    {
		        continue;
		    }
		    cutStart = childRanges[(idx * 2)];
		    cutLength  = childRanges[(idx * 2) + 1];

		    // A duration of Short.MAX_VALUE leaves the window open-ended.
		    if (cutLength  != Short.MAX_VALUE)
		    {
		        cutLength = (cutStart + cutLength);
		    }
		    else
		    {
		        cutLength = Short.MAX_VALUE;
		    }

		    cutEnd = (short)cutLength;
		    localTime = elapsed;

		    int prevTime = elapsed - delta;
		    // The child runs if the step from prevTime to elapsed overlaps the window in either
		    // direction, which covers negative deltas.
		    if (
		        ((elapsed >= cutStart) &&
		         ((prevTime <= cutEnd) || (cutEnd == Short.MAX_VALUE)))
		     ||  ((prevTime >= cutStart) &&
		         ((elapsed <= cutEnd) || (cutEnd == Short.MAX_VALUE))))
		    {
		        // Clips the step to the window and passes times relative to start. A window from
		        // 100 to 150 and a step from 140 to 160 give time 50 and delta 10.
		        if (cutStart > prevTime)
		        {
		            prevTime = cutStart;
		        }
		        if ((cutEnd != Short.MAX_VALUE) && (cutEnd < elapsed))
		        {
		            localTime = cutEnd;
		        }
		        localTime -= cutStart;

		        cutLength = localTime - (prevTime - cutStart);
		        child.update(localTime, cutLength);
		    }
		}
	}
}
