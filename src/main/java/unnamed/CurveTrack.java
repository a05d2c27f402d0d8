package unnamed;

public final class CurveTrack extends Track
{
	public short[] keyframes;

	public final void readState(Entity stream)
	{
		super.readState(stream);
		keyframes = (short[])stream.readObject((byte)7, false, false);
	}

	public final void update(int elapsed, int delta)
	{
		if (target == null){
			return;
		}

		int time = elapsed;
		short h;
		int tmp[] = values; 
		h = keyframes[1];
	    short loop = keyframes[5];
		int[] sampleBuffer = Shared.rowBuffer;
	
		if (loop != 0)
		{
		    int m = elapsed % loop;
		    if (m < 0)
		    {
		        m += loop;
		    }

		    time = m;
		}

		int frameIdx = TimelineUtils.search(time, keyframes);
		ArrayUtils.readRow(frameIdx, sampleBuffer, 0, keyframes);

		if (keyframes[4] != 1)
		{
		    for (int axis = 0; axis < h; axis++)
		    {
		        tmp[axis] = sampleBuffer[axis];
		    }
		}
		else
		{
		    ArrayUtils.readRow(frameIdx + 1, sampleBuffer, 4, keyframes);

		    if (keyframes[2] > 2)
		    {
		        short startLabel;
		        int endLabel;
		        int alpha;
		        int lowerDelta;
		        int fixedElapsed = time;

		        endLabel = ((frameIdx) + 1);
		        int label = (endLabel >= keyframes[0]) ? 1 : 0;

		        startLabel = keyframes[7 + frameIdx];

		        if (label == 1)
		        {
		            lowerDelta = (keyframes[5] != 0)
		                ? keyframes[5] - startLabel + keyframes[7]
		                : 0;

		            if (keyframes[5] != 0 && time < startLabel)
		            {
		                fixedElapsed = time + keyframes[5];
		            }
		        }
		        else
		        {
		            lowerDelta = keyframes[7 + endLabel] - startLabel;
		        }

		        alpha = (lowerDelta == 0)
		            ? 65536
		            : ((fixedElapsed - startLabel) << 16) / lowerDelta;

		        for (int axis = 0; axis < h; axis++)
		        {
		            tmp[axis] = (int)(((long)sampleBuffer[axis] * (65536 - alpha)) >> 16)
		                      + (int)(((long)sampleBuffer[4 + axis] * alpha) >> 16);
		        }
		    }
		    else
		    {
		        int x = ArrayUtils.clampIndex(frameIdx, keyframes);
		        int y = ArrayUtils.clampIndex(frameIdx + 1, keyframes);

		        int d1 = keyframes[7 + x];
		        int d2 = keyframes[7 + y];

		        if (x > y)
		        {
		            if (time < d2)
		            {
		                time += keyframes[5];
		            }
		            d2 += keyframes[5];
		        }

		        int tt = d2 - d1;
		        if (tt != 0)
		        {
		            int half = tt >> 1;
		            boolean halfNeg = half < 0;
		            int roundBias = halfNeg ? -half : half;

		            for (int axis = 0; axis < h; axis++)
		            {
		                int samplesDelta =
		                      ((d2 - time) * sampleBuffer[axis])
		                    + ((time - d1) * sampleBuffer[4 + axis]);

		                sampleBuffer[axis] = (samplesDelta < 0)
		                    ? (samplesDelta - roundBias) / tt
		                    : (samplesDelta + roundBias) / tt;
		            }
		        }

		        for (int axis = 0; axis < h; axis++)
		        {
		            tmp[axis] = sampleBuffer[axis];
		        }
		    }
		}
		if (target == null){
			return;
		}
		if (tick == 0)
		{
		    target.sync(duration, false, this);
		    tick = 1;
		}
		boolean changed;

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
