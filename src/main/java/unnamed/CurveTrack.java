/*
 * Samples a keyframe table at a given time and sends the result to a target. readState loads the
 * table after the inherited Track fields. update wraps the time into the loop period and finds the
 * current key with TimelineUtils.search. It then reads rows into the shared row buffer and either
 * copies one row or interpolates toward the next row, storing the result in values. Last, it
 * notifies the target through sync: once after each clearing of tick, and again whenever the first
 * four values differ from the copy kept in values[8..11].
 */
package unnamed;

public final class CurveTrack extends Track
{
	public short[] keyframes;

	public final void readState(Entity stream)
	{
		super.readState(stream);
		// The stream is consumed in order, so the table must be read after the inherited target,
		// duration and direction.
		keyframes = (short[])stream.readObject((byte)7, false, false);
	}

	public final void update(int elapsed, int delta)
	{
		if (target == null){
			return;
		}

		int time = elapsed;
		short valueCount;
		// The header as used here: [0] key count, [1] values per row, [2] bytes per value, [4] 1
		// to interpolate, [5] loop period or 0, [6] cached key index, and key times from [7].
		valueCount = keyframes[1];
	    short period = keyframes[5];
		int[] sampleBuffer = Shared.rowBuffer;
	
		// Negative times wrap too: elapsed -3 with period 10 gives -3 and then 7.
		if (period != 0)
		{
		    int wrapped = elapsed % period;
		    if (wrapped < 0)
		    {
		        wrapped += period;
		    }

		    time = wrapped;
		}

		int frameIdx = TimelineUtils.search(time, keyframes);
		ArrayUtils.readRow(frameIdx, sampleBuffer, 0, keyframes);

		if (keyframes[4] != 1)
		{
		    for (int axis = 0; axis < valueCount; axis++)
		    {
		        values[axis] = sampleBuffer[axis];
		    }
		}
		else
		{
		    // The next row goes into buffer slots 4 onward, so both rows are held at once.
		    ArrayUtils.readRow(frameIdx + 1, sampleBuffer, 4, keyframes);

		    // Four-byte values blend in 16.16 fixed point, using long products.
		    if (keyframes[2] > 2)
		    {
		        short start;
		        int next;
		        int blend;
		        int span;
		        int localTime = time;

		        next = ((frameIdx) + 1);
		        int pastLast = (next >= keyframes[0]) ? 1 : 0;

		        start = keyframes[7 + frameIdx];

		        // Past the last key, the segment runs on to the first key of the next loop. With
		        // period 100, last key 90 and first key 10, span is 20; time 95 blends 5/20, and
		        // time 5 becomes 105, which blends 15/20.
		        if (pastLast == 1)
		        {
		            span = (keyframes[5] != 0)
		                ? keyframes[5] - start + keyframes[7]
		                : 0;

		            if (keyframes[5] != 0 && time < start)
		            {
		                localTime = time + keyframes[5];
		            }
		        }
		        else
		        {
		            span = keyframes[7 + next] - start;
		        }

		        // A zero span gives blend 65536, taken wholly from the next row. Blend 32768 with
		        // rows 100 and 200 gives 150.
		        blend = (span == 0)
		            ? 65536
		            : ((localTime - start) << 16) / span;

		        for (int axis = 0; axis < valueCount; axis++)
		        {
		            values[axis] = (int)(((long)sampleBuffer[axis] * (65536 - blend)) >> 16)
		                      + (int)(((long)sampleBuffer[4 + axis] * blend) >> 16);
		        }
		    }
		    else
		    {
		        // Smaller values interpolate with integer maths between clamped indices. from > to
		        // means the segment wraps past the loop end, so end moves up one period, and time
		        // does too if it lies before end.
		        int from = ArrayUtils.clampIndex(frameIdx, keyframes);
		        int to = ArrayUtils.clampIndex(frameIdx + 1, keyframes);

		        int start = keyframes[7 + from];
		        int end = keyframes[7 + to];

		        if (from > to)
		        {
		            if (time < end)
		            {
		                time += keyframes[5];
		            }
		            end += keyframes[5];
		        }

		        int span = end - start;
		        if (span != 0)
		        {
		            // Adding half the span, made positive, rounds the quotient to nearest instead
		            // of truncating. For example, start 0, end 3, time 1 and rows 0 and 10 give
		            // sum 10, and (10+1)/3 = 3.
		            int half = span >> 1;
		            boolean halfNeg = half < 0;
		            int round = halfNeg ? -half : half;

		            for (int axis = 0; axis < valueCount; axis++)
		            {
		                int sum =
		                      ((end - time) * sampleBuffer[axis])
		                    + ((time - start) * sampleBuffer[4 + axis]);

		                sampleBuffer[axis] = (sum < 0)
		                    ? (sum - round) / span
		                    : (sum + round) / span;
		            }
		        }

		        // With a zero span, the buffer still holds the from row, so that row is copied
		        // unchanged.
		        for (int axis = 0; axis < valueCount; axis++)
		        {
		            values[axis] = sampleBuffer[axis];
		        }
		    }
		}
		if (target == null){
			return;
		}
		// setTarget and setReversed clear tick, so the first update after either sends one sync
		// with false.
		if (tick == 0)
		{
		    target.sync(duration, false, this);
		    tick = 1;
		}
		boolean changed;

		// values[8..11] keep the last four values sent. loaded 0 forces a send even when they
		// match.
		if (loaded == 0){
			changed = true;
		}else
		{
		    changed = false;
		    for (int idx = 0; idx < 4; idx++)
		    {
		        if (values[8 + idx] != values[idx])
		     {
		            changed = true;
		            break;
		        }
		    }
		    
		}
		    if (changed)
		    {
		        target.sync(duration, true, this);

		        for (int idx = 0; idx < 4; idx++)
		        {
		            values[8 + idx] = values[idx];
		        }

		        loaded = 1;
		    }
		}
	
}
