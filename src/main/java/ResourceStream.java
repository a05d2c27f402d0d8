import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one logical resource stored as numbered block files, whose paths append the block number
 * to a prefix built around the given name. Block 0 begins with two big-endian ints, the block size
 * and the total length. seek, readByte and readBytes track position inside the current block,
 * closing it and opening the next as reads cross blockLimit.
 */
public final class ResourceStream extends AudioSource
{
	private void openBlock(int block)
	{
		int size = blockSize;
		if(size > 0)
		{
			// Full blocks hold blockSize bytes and the last block holds the remainder; length
			// 10000 with size 4096 gives limits 4096, 4096 and 1808. While blockSize is still 0,
			// blockLimit is left untouched.
			int fullBlocks = length / size; 
			
            int limit;
            if (block < fullBlocks)
                limit = size;
            else
                limit = length - fullBlocks * size;			
			
			blockLimit = limit;
		}
		
		position = 0;		

		ByteString fileName = source.concatenate(new ByteString(block).data);
        // The path is cut at the name's terminator and looked up as a class resource; if the file
        // is missing, stream stays null.
        int nameLength = GameBoard.cstrLength(fileName.data);
        String path = GameBoard.bytesToString(fileName, 0, nameLength);
		stream = System.out.getClass().getResourceAsStream(path);
		
		if(stream == null)
		{
			stream = null; 
		}
		else
		{
			stream = stream;
		}
	}

	public final int readBytes(byte[] buffer, int length)
	{
		return 0;
	}

	public ResourceStream(ByteString name)
	{
		scratch = new byte[4];
		source = new ByteString();
		
		ByteString fileName = GameBoard.newSingleByteFile((byte) 47).concatenate(name.data).concatenate(GameBoard.newSingleByteFile((byte) 46).data);
		source.appendString(fileName);
		
		openBlock(0);	
		
		if(stream == null) return;
		
		// A provisional 4096-byte limit lets the two header reads stay inside block 0.
		length = 4096;
		blockLimit = length;		
		
		int headerBlockSize = readInt();
		int totalLength = readInt();		
		position += 8;
		
		// The block size falls back to the total length when it is 0 or exceeds it; a header of
		// 4096 with a total of 1000 gives 1000.
		blockLimit = (headerBlockSize == 0 || totalLength < headerBlockSize)? totalLength: headerBlockSize;
		this.length = totalLength;
		blockSize = blockLimit;		
		
		// Offset 0 is below the position reached while reading the header, so seek reopens block 0
		// and reading restarts at its first byte.
		seek(0);
	}

	public final void seek(int pos)
	{
		int block;
		int offset;
		
		int length = this.length;
		int blockSize = this.blockSize;		

		// A target at or past the end maps to the end of the last block: length 10000 with
		// blockSize 4096 gives block 2, offset 1808.
		if(pos >= length)
		{
			int lastBlock = (length - 1) / blockSize; 
			
			block = lastBlock;
			offset = length - lastBlock * blockSize;
		}
		else
		{
			block = pos / blockSize;
			offset = pos % blockSize;			
		}
		
		// A forward move inside the open block skips only the gap; any other target reopens the
		// block and skips from its start.
		if(block == blockIndex && offset >= position)
		{
			offset -= position;
		}
		else
		{
			this.blockIndex = block;
			closeStream();
			openBlock(blockIndex);
		}
		
		int skipped = 0;
		try
		{
			for(int s = -1; skipped < offset && s != 0; skipped += s)
			{
				s = (int)stream.skip(offset - skipped);
			}

		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		
		position += skipped;		
	}

	public final byte readByte()
	{
		if (position >= blockLimit)
        {
            closeStream();
            int newBlock = blockIndex + 1;
            blockIndex = newBlock;
            openBlock(newBlock);
        }
		
		byte[] buffer = scratch;
		
		int numRead;
		try
		{
			for(numRead = 0; numRead < 1; )
			{
				int s = stream.read(buffer, 0, 1);
				if(s < 1)
				{
					// At end of stream the IOException is swallowed, position still advances, and
					// the old scratch[0] is returned.
					if(s < 0)
					{
						throw new IOException();
					}
					continue;
				}
				break;
			}
		}
		catch(Exception exception)
		{
		}
		position++;
      
		return buffer[0];
	}

	public final int readInt()
	{
		byte buffer[] = scratch;
		
		readBytes(buffer, 0, 4);
		
		return ((buffer[0] & 0xff) << 24) | ((buffer[1] & 0xff) << 16) | ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
		
	}	
	
	public final int readBytes(byte[] buffer, int offset, int length)
	{   
        int requested = length;
        // offset is moved to the end of the range, so offset - length points at the next unfilled
        // byte. With offset 0 and length 10, a first 6-byte chunk writes indices 0 to 5 and the
        // next write starts at index 6.
        offset += length;
        do
        {
            int chunk = blockLimit - position;
            if (chunk <= 0)
            {
                closeStream();
                int newBlock = blockIndex + 1;
                blockIndex = newBlock;
                openBlock(newBlock);
                chunk = blockLimit;
            }		
            
            if (length < chunk)
            {
                chunk = length;
            }
            
            int numRead;
            try
            {
            	for(numRead = 0; numRead < chunk; )
            	{
            		int s = stream.read(buffer, offset - length + numRead, chunk - numRead);
            		if(s == chunk)
            			break;
            		if(s < 0)
            		{
            			throw new IOException();
            		}
            		
            		numRead += s;
            	}
            }
            catch(Exception exception)
            {
            }
            position += chunk;
            length -= chunk;
        } while(length > 0);
        
        return requested;
	}

    private void closeStream()
    {
        try
        {
            stream.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        
        stream = null;
    }

	public InputStream stream;
	public int length;
	public int position;
	public int blockIndex;
    public int blockSize;
    public int blockLimit;
	public byte[] scratch;
	public ByteString source;
}
