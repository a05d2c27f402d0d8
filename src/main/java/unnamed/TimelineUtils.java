package unnamed;

public final class TimelineUtils
{

	public static CharBuffer toShortText(String str)
	{
		char[] rawChars = str.toCharArray();
		short[] typedShorts = new short[rawChars.length + 1];
		for (int ii = 0; ii < rawChars.length; ii++)
		{
		    typedShorts[ii] = (short)rawChars[ii];
		}
		typedShorts[typedShorts.length - 1] = 0;

		CharBuffer buff = new CharBuffer(typedShorts);

		return buff;
	}

	public static int search(int time, short[] data)
	{
		short lastResult;
		short nextResult;
		if (data[6] != -1)
		{
			lastResult = data[6];
		    nextResult = (short)((lastResult < (data[0] - 1)) ? (lastResult + 1) : 0);
		    if ((data[7 + lastResult] <= time) && ((nextResult == 0) || (data[7 + nextResult] > time)))
		    {
		        return lastResult;
		    }
		    lastResult = nextResult;
		    nextResult = (short)((nextResult < (data[0] - 1)) ? (nextResult + 1) : 0);
		    if ((data[7 + lastResult] <= time) && ((nextResult == 0) || (data[7 + nextResult] > time)))
		    {
		        data[6] = lastResult;
		        return lastResult;
		    }
		}
		int lowFrame = 0;
		int highFrame = data[0] - 1;

		int mid = data[0] >> 1;
		while (lowFrame != highFrame)
		{
		    short keyTime = data[7 + mid];

		    if (keyTime < time)
		    {
		        lowFrame = mid;
		    	int stepSize = (highFrame - mid) >> 1;
		    	if (stepSize <= 0){
		    		stepSize = 1;
		    	}
		        mid += stepSize;
		        continue;
		    }

		    if (keyTime <= time)
		    {
		        data[6] = (short)mid;
		        return mid;
		    }

		    highFrame = mid - 1;
		    mid = highFrame - ((highFrame - lowFrame) >> 1);
		}

		if ((lowFrame != 0) || (data[7] <= time))
		{
		    data[6] = (short)lowFrame;
		    return lowFrame;
		}

		data[6] = -1;
		if ((data[5] != 0) && (data[5] != time))
		{
		    return search(data[5], data);
		}

		return -1;
	}
	
	public static Entity getCache(){
		
		 if ((Entity)Shared.engineNode.slots[2] == null)
		    {
		        ((Entity)Shared.engineNode).slots[2] = (Object)new Entity(58);
		    }
		 return (Entity)Shared.engineNode.slots[2];
	}

	public static short[] copyTriple(short[] srcTable, short[] destTable)
	{
		destTable[0] = srcTable[0];
		destTable[1] = srcTable[1];
		destTable[2] = srcTable[2];

		return destTable;
	}

	public static short[] copyPair(short[] input)
	{
		short[] pair = new short[2];
		pair[0] = input[0];
		pair[1] = input[1];
		
		return pair;
	}

	public static short computeDelta(byte mode, short a, short b)
	{
		short d = 0;

		if (mode != 0)
		{
		    d = (short)(a - b);

		    if (mode == 1)
		    {
		        d = (short)(d >> 1);
		    }
		}

		return d;
	}

	public static void toUpperCase(CharBuffer data)
	{
		int ii;
		short sc;
		int length = Shared.lengthOf(data.chars);

		for (ii = 0; ii < length; ii++)
		{
		    sc = data.chars[ii];

		    if ((sc >= 97) && (sc <= 122))
		    {
		        data.chars[ii] = (short)(sc - 32);
		    }
		}
	}

	public static long crc32(byte[] data, int off, int len)
	{
		long[] crcTable = new long[256];
		for (int idx = 0; idx < crcTable.length; idx++)
		    {
		        long lidx = (long)idx;
		        for (int jdx = 0; jdx < 8; jdx++)
		        {
		            if ((lidx & 1) != 0)
		            {
		                lidx = (lidx >> 1) ^ 0xEDB88320L;
		            }
		            else
		            {
		                lidx = lidx >> 1;
		            }
		        }
		        crcTable[idx] = lidx;
		    }

		    long checksum = 4294967295L;
		    for (int idx = off; idx < (len + off); idx++)
		    {
		        checksum = crcTable[
		            (int)(
		                (checksum ^ (long)data[idx])
		                & 255
		            )
		        ] ^ (checksum >> 8);
		    }
		    
		    return checksum ^ 4294967295L;
		
	}
		

	public static void writeSample(int writePointer, short frame, int[] updateParam, short[] paramStorage)
	{
		paramStorage[7 + writePointer] = frame;
		int i = 0;
		
		while (i < paramStorage[1])
		{
		   updateParam[i] = (int)(updateParam[i] >> -paramStorage[3]);
		    ++i;
		}

		int base = paramStorage[0] + 7;
		short bitDepth = paramStorage[2];
		int ptr = ((int)(writePointer * (bitDepth * paramStorage[1])));
		if (bitDepth > 1)
		{
		    ptr = (ptr >> 1) + base;
		}
		
		int bitIndex = 0;
		while (bitIndex < paramStorage[1])
		{
		    int sample = updateParam[bitIndex];
		    boolean is32Bit = bitDepth == 4;

		    if (is32Bit)
		    {
		        paramStorage[ptr++] = (short)(sample >> 16);
		        paramStorage[ptr] = (short)sample;
		    }
		    else
		    {
		        boolean is16Bit = bitDepth == 2;
		        if (is16Bit)
		        {
		            paramStorage[ptr] = (short)sample;
		        }
		        else
		        {
		            // two 8-bit samples share one short; keep the other byte
		            int slot = base + (ptr >> 1);
		            int keepMask = 255 << ((ptr & 1) << 3);
		            int shiftedSample = (sample & 255) << (((~ptr) & 1) << 3);
		            paramStorage[slot] = (short)((paramStorage[slot] & keepMask) | shiftedSample);
		        }
		    }

		    ptr += 1;
		    ++bitIndex;
		}

	}

	public static int writeUtf16(String data, byte[] dataR, int off)
	{
		char ch;
    	int ii = 0;
    	int dataRSOffset = off;
    	int charVal;
    	int length = data.length();

    	while (ii < length)
    	{
    	    ch = data.charAt(ii);
    	    charVal = (byte)(ch >>> 8);
    	    dataR[dataRSOffset++] = (byte)charVal;
    	    charVal = (byte)(ch & 255);
    	    dataR[(dataRSOffset++)] = (byte)charVal;
    	    ++ii;
    	}
    	
    	return dataRSOffset;
	}
	
	public static boolean isDescendantOf(byte typeToCheck, byte targetType)
	{
		byte prunedType = typeToCheck;
	    while (prunedType != targetType)
	    {
	        if (prunedType == -1)
	        {
	            return false;
	        }
	        prunedType = Shared.parentTable[prunedType];
	    }
	    
	    return true;
	}
}
