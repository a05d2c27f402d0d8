/*
 * Static helpers for keyframe tables and small conversions. search and writeSample share one table
 * layout: key count at [0], values per row at [1], bytes per value at [2], a shift at [3], loop
 * period at [5], a cached key index at [6], key times from [7], and packed sample rows after the
 * key times. The other helpers turn text into zero-terminated shorts, uppercase ASCII, write
 * UTF-16, compute CRC-32, copy short triples and pairs, and walk a type-parent table.
 */
package unnamed;

public final class TimelineUtils
{

	public static CharBuffer toShortText(String str)
	{
		char[] rawChars = str.toCharArray();
		short[] chars = new short[rawChars.length + 1];
		for (int i = 0; i < rawChars.length; i++)
		{
		    chars[i] = (short)rawChars[i];
		}
		// The extra slot holds a 0 terminator, so "abc" becomes four shorts.
		chars[chars.length - 1] = 0;

		return new CharBuffer(chars);
	}

	public static int search(int time, short[] data)
	{
		short lastResult;
		short nextResult;
		// The cached key and the one after it are checked first, so forward playback usually skips
		// the binary search. A next index of 0 means the cached key is the last, and it then
		// matches any later time.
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
		// Binary search for the last key time not above time. Keys 0, 10, 20 and time 15 go to mid
		// 1 (10 < 15, so low 1), then mid 2 (20 > 15, so high 1), and return 1.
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
		    	// Stepping at least one keeps mid moving when low and high are adjacent.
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

		// Here time lies before the first key. When looping, it belongs to the tail of the
		// previous cycle, so the search is redone at the period, which finds the last key. The
		// time != period test stops the recursion repeating.
		data[6] = -1;
		if ((data[5] != 0) && (data[5] != time))
		{
		    return search(data[5], data);
		}

		return -1;
	}
	
	public static Entity getCache(){
		
		 // The entity is created on the first call, and the same one is returned after that.
		 if ((Entity)Shared.engineNode.slots[2] == null)
		    {
		        Shared.engineNode.slots[2] = new Entity(58);
		    }
		 return (Entity)Shared.engineNode.slots[2];
	}

	/**
	 * Writes into dest and returns it; copyPair below returns a new array instead.
	 */
	public static short[] copyTriple(short[] src, short[] dest)
	{
		dest[0] = src[0];
		dest[1] = src[1];
		dest[2] = src[2];

		return dest;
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

		// Mode 0 gives 0. Mode 1 gives half the difference, rounded down by the shift (a 5, b 2
		// gives 1). Any other mode gives the full difference, truncated to short.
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

	public static void toUpperCase(CharBuffer text)
	{
		int i;
		short ch;
		int length = Shared.lengthOf(text.chars);

		for (i = 0; i < length; i++)
		{
		    ch = text.chars[i];

		    // Only ASCII a to z change, and the text is changed in place.
		    if ((ch >= 97) && (ch <= 122))
		    {
		        text.chars[i] = (short)(ch - 32);
		    }
		}
	}

	public static long crc32(byte[] data, int off, int len)
	{
		// Reflected CRC-32 with polynomial 0xEDB88320, starting and ending with all ones. The
		// table is rebuilt on every call, and the result sits in the low 32 bits of the long.
		long[] crcTable = new long[256];
		for (int idx = 0; idx < crcTable.length; idx++)
		    {
		        long entry = idx;
		        for (int bit = 0; bit < 8; bit++)
		        {
		            if ((entry & 1) != 0)
		            {
		                entry = (entry >> 1) ^ 0xEDB88320L;
		            }
		            else
		            {
		                entry = entry >> 1;
		            }
		        }
		        crcTable[idx] = entry;
		    }

		    long checksum = 4294967295L;
		    for (int idx = off; idx < (len + off); idx++)
		    {
		        // Masking with 255 removes the sign extension of the signed data byte.
		        checksum = crcTable[
		            (int)(
		                (checksum ^ data[idx])
		                & 255
		            )
		        ] ^ (checksum >> 8);
		    }
		    
		    return checksum ^ 4294967295L;
		
	}
		

	public static void writeSample(int row, short key, int[] values, short[] table)
	{
		table[7 + row] = key;
		int i = 0;
		
		// The caller's values array is shifted in place by -table[3] before packing.
		while (i < table[1])
		{
		   values[i] = values[i] >> -table[3];
		    ++i;
		}

		int base = table[0] + 7;
		short valueSize = table[2];
		// ptr starts as the row's byte offset. For two- and four-byte values it becomes a short
		// index counted from base, while one-byte values keep the byte offset.
		int ptr = row * (valueSize * table[1]);
		if (valueSize > 1)
		{
		    ptr = (ptr >> 1) + base;
		}
		
		int valueIdx = 0;
		while (valueIdx < table[1])
		{
		    int sample = values[valueIdx];
		    boolean is32Bit = valueSize == 4;

		    if (is32Bit)
		    {
		        // A four-byte value takes two shorts, high half first, so with the increment below
		        // ptr moves by two.
		        table[ptr++] = (short)(sample >> 16);
		        table[ptr] = (short)sample;
		    }
		    else
		    {
		        boolean is16Bit = valueSize == 2;
		        if (is16Bit)
		        {
		            table[ptr] = (short)sample;
		        }
		        else
		        {
		            // two 8-bit samples share one short; keep the other byte
		            int slot = base + (ptr >> 1);
		            // Even byte offsets go in the high byte and odd ones in the low byte. ptr 3
		            // keeps the high byte (mask 0xFF00) and writes the sample into the low byte.
		            int keepMask = 255 << ((ptr & 1) << 3);
		            int shiftedSample = (sample & 255) << (((~ptr) & 1) << 3);
		            table[slot] = (short)((table[slot] & keepMask) | shiftedSample);
		        }
		    }

		    ptr += 1;
		    ++valueIdx;
		}

	}

	public static int writeUtf16(String s, byte[] out, int off)
	{
		char ch;
    	int i = 0;
    	int pos = off;
    	int charVal;
    	int length = s.length();

    	while (i < length)
    	{
    	    ch = s.charAt(i);
    	    // Writes big-endian, two bytes per char, with no length or terminator. It returns the
    	    // offset after the last byte, so "A" at 0 writes 0x00 0x41 and returns 2.
    	    charVal = (byte)(ch >>> 8);
    	    out[pos++] = (byte)charVal;
    	    charVal = (byte)(ch & 255);
    	    out[(pos++)] = (byte)charVal;
    	    ++i;
    	}
    	
    	return pos;
	}
	
	public static boolean isDescendantOf(byte typeToCheck, byte targetType)
	{
		byte type = typeToCheck;
	    // Follows parent links until targetType or -1 is reached. A type equal to targetType
	    // counts at once.
	    while (type != targetType)
	    {
	        if (type == -1)
	        {
	            return false;
	        }
	        type = Shared.parentTable[type];
	    }
	    
	    return true;
	}
}
