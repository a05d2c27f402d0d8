/**
 * A linear congruential generator: nextInRange sets seed to seed * 214013 + 2531011 and maps bits
 * 16 to 30 into the inclusive range; equal bounds return lowerBound without advancing the seed.
 */
public final class RandomGen
{	public RandomGen()
	{	this(0);
	}
	
	private RandomGen(int seed)
	{
		this.seed = seed;
	}
	
	public final short nextInRange(short lowerBound, short upperBound)
	{
        short value;
        if (upperBound == lowerBound)
        {
            value = lowerBound;
        }
        else
        {
            seed = seed * 214013 + 2531011;
            value = (short) (lowerBound + ((seed >> 16 & 0x7fff) % (upperBound - lowerBound + 1)));
        }
        return value;
	}
	
	public int seed;
}
