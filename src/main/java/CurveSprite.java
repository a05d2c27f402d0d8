/**
 * Samples a keyframe curve from points at a given position, writes one value per channel into
 * stats, and reports changes to owner. onChange wraps the position into the period, finds the
 * segment with GameBoard.findSegment, and loads keyframe values into the shared
 * GameBoard.tileScores array at offsets 0 and 4. It then holds the value, blends linearly with
 * rounding, or blends in 16.16 fixed point. stats[8..11] keep the values that were last reported.
 */
public final class CurveSprite extends MovableObject
{
	public final void load(ObjectStreamReader reader)
	{
		super.load(reader);
		// points[0] bounds the keyframe index, 1 is the channel count, 2 above 2 selects the
		// fixed-point blend, 4 equal to 1 turns blending on, 5 is the period, and keyframe times
		// start at index 7.
		points = (short[]) reader.readObject((byte) 89, false, false);
	}

	public final void onChange(int position, int delta)
	{
		if (owner == null)
			return;

		short[] points = this.points;
		int[] stats = this.stats;
		int time = position;
		short channels = points[1];
		short period = points[5];
		int[] keys = GameBoard.tileScores;
		if (period != 0)
		{
			// % keeps the sign of position, so -30 with period 100 gives -30, which is then raised
			// to 70.
			int wrapped = position % period;
			if (wrapped < 0)
				wrapped += period;
			time = wrapped;
		}

		int frame = GameBoard.findSegment(time, points);
		GameBoard.getKeyframe(frame, keys, 0, points);
		interpolate:
		{
			if (points[4] == 1)
			{
				GameBoard.getKeyframe(frame + 1, keys, 4, points);
				if (points[2] > 2)
				{
					// 16.16 fixed-point blend between this keyframe and the next
					int next = frame + 1;
					int localTime = time;
					short start = points[7 + frame];
					int span = 0;
					if (next >= points[0])
					{
						if (points[5] != 0)
						{
							span = points[5] - start + points[7];
							if (time < start)
								localTime = time + points[5];
						}
					}
					else
						span = points[7 + next] - start;

					int blend;
					if (span == 0)
						blend = 65536;
					else
						blend = ((localTime - start) << 16) / span;

					for (int k = 0; k < channels; k++)
						stats[k] = (int) (keys[k] * (65536L - blend) + (long) keys[4 + k] * blend >> 16);
					break interpolate;
				}

				// linear blend with rounding, wrapping around the period
				int from = GameBoard.clampIndex(frame, points);
				int to = GameBoard.clampIndex(frame + 1, points);
				short start = points[7 + from];
				int end = points[7 + to];
				if (from > to)
				{
					if (time < end)
						time += period;
					end += period;
				}
				int span = end - start;
				if (span != 0)
				{
					int half = span >> 1;
					int round = half;
					if (half < 0)
						round = -half;
					for (int k = 0; k < channels; k++)
					{
						int sum = (end - time) * keys[k] + (time - start) * keys[4 + k];
						// Adding half the span rounds to nearest: start 0, end 10, time 3 and
						// values 0 and 100 give (300 + 5) / 10 = 30.
						keys[k] = (sum + (sum < 0 ? -round : round)) / span;
					}
				}
			}
			for (int k = 0; k < channels; k++)
				stats[k] = keys[k];
		}

		if (owner == null)
			return;

		if (phase == 0)
		{
			owner.syncProperty(rank, false, this);
			phase = 1;
		}

		// always report the first time, afterwards only when the first four values changed
		boolean changed = (mode == 0);
		for (int k = 0; changed == false && k < 4; k++)
		{
			if (stats[8 + k] != stats[k])
				changed = true;
		}
		if (changed)
		{
			owner.syncProperty(rank, true, this);
			for (int k = 0; k < 4; k++)
				stats[8 + k] = stats[0 + k];
			mode = 1;
		}
	}

	public short[] points;
}
