import java.io.IOException;
import java.io.InputStream;

public final class ResourceStream extends AudioSource
{
	private void openBlock(int p_block)
	{
		int nbInt = blockSize;
		if(nbInt > 0)
		{
			int firstBlock = length / nbInt; 
			
            int cLimit;
            // Only the last block is short; e.g. with length 2500 and block size 1000, blocks 0
            // and 1 hold 1000 and block 2 holds 500.
            if (p_block < firstBlock)
                cLimit = nbInt;
            else
                cLimit = length - firstBlock * nbInt;			
			
			blockLimit = cLimit;
		}
		
		position = 0;		

		// Each block is a separate resource, named by appending the block number to source.
		ByteString fileName = source.concatenate(new ByteString(p_block).data);
        int cLength = GameBoard.cstrLength((fileName.data));
        String fileName2 = ((GameBoard.bytesToString((fileName), 0, cLength)));
		stream = System.out.getClass().getResourceAsStream(fileName2);
		
		// A missing resource leaves stream null.
		if(stream == null)
		{
			stream = null; 
		}
		else
		{
			stream = stream;
		}
	}

	public final int readBytes(byte[] buffer, int p_length)
	{
		return 0;
	}

	public ResourceStream(ByteString p_fileName)
	{
		scratch = new byte[4];
		source = new ByteString();
		
		ByteString fileName = GameBoard.newSingleByteFile((byte) 47).concatenate(p_fileName.data).concatenate(GameBoard.newSingleByteFile((byte) 46).data);
		source.appendString(fileName);
		
		openBlock(0);	
		
		if(stream == null) return;
		
		// Provisional limits let the header ints be read before the real sizes are known.
		length = 4096;
		blockLimit = length;		
		
		int p_blockSize = readInt();
		int length = readInt();		
		position += 8;
		
		// The header holds block size then total length; a block size of 0 or above the total puts
		// everything in one block.
		blockLimit = (p_blockSize == 0 || length < p_blockSize)? length: p_blockSize;
		this.length = length;
		blockSize = blockLimit;		
		
		seek(0);
	}

	public final void seek(int p_pos)
	{
		int nbBlock;
		int nbInt;
		
		int length = this.length;
		int blockSize = this.blockSize;		

		// Positions past the end clamp to the end of the last block; with 2500 and 1000 that is
		// block 2, offset 500.
		if(p_pos >= length)
		{
			int firstBlock = (length - 1) / blockSize; 
			
			nbBlock = firstBlock;
			nbInt = length - firstBlock * blockSize;
		}
		else
		{
			nbBlock = p_pos / blockSize;
			nbInt = p_pos % blockSize;			
		}
		
		// Seeking forward within the open block skips only the distance left; anything else
		// reopens the block from its start.
		if(nbBlock == blockIndex && nbInt >= position)
		{
			nbInt -= position;
		}
		else
		{
			this.blockIndex = nbBlock;
			closeStream();
			openBlock(blockIndex);
		}
		
		int prevNbInt = 0;
		int returnNo;
		try
		{
			// Stops early if skip returns 0.
			for(int s = -1; prevNbInt < nbInt && s != 0; prevNbInt += s)
			{
				returnNo = (int)stream.skip((long)(nbInt - prevNbInt));
				s = returnNo;
			}

		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		
		position += prevNbInt;		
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
		
		byte[] p_buffer = scratch;
		
		int numRead;
		try
		{
			for(numRead = 0; numRead < 1; )
			{
				int s = stream.read(p_buffer, 0, 1);
				if(s < 1)
				{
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
		// Read failures are swallowed; position still advances.
		position++;
      
		return p_buffer[0];
	}

	public final int readInt()
	{
		byte buffer[] = scratch; int i = 4;		
		
		readBytes(buffer, 0, i);
		
		// Big-endian, most significant byte first.
		int j = ((buffer[0] & 0xff) << 24) | ((buffer[1] & 0xff) << 16) | ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
		return j;
		
	}	
	
	public final int readBytes(byte[] buffer, int offset, int length)
	{   
        int prevLength = length;
        offset += length;
        do
        {
            // Reads may span blocks; each chunk stops at the block limit and the next block opens
            // when it is reached.
            int cLimit = blockLimit - position;
            if (cLimit <= 0)
            {
                closeStream();
                int newBlock = blockIndex + 1;
                blockIndex = newBlock;
                openBlock(newBlock);
                cLimit = blockLimit;
            }		
            
            if (length < cLimit)
            {
                cLimit = length;
            }
            
            int numRead;
            try
            {
            	for(numRead = 0; numRead < cLimit; )
            	{
            		int s = stream.read(buffer, offset - length + numRead, cLimit - numRead);
            		if(s == cLimit)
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
            position += cLimit;
            length -= cLimit;
        } while(length > 0);
        
        return prevLength;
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
