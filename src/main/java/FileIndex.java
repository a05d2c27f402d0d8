public final class FileIndex {

    public FileIndex(ByteString f)
    {
    	this.stream = null;
    	this.offsets = null;
    	
    	this.file = new ByteString(f);
       	
        ensureLoaded();
    }
    
    /**
     * The reader gets only the table and root here; no input is set.
     */
    public final ObjectStreamReader createReader(int rootIndex)
    {
        
    	ObjectStreamReader reader = new ObjectStreamReader();
        reader.table = this;
        reader.rootIndex = (short)rootIndex;
        return reader;
    }
    
    /**
     * Opens once: skips two header ints, reads count n, then n offsets. The extra last slot stays
     * 0.
     */
    public final void ensureLoaded(){
        if(stream == null)
        {
        	stream = new ResourceStream(this.file);
            
            ObjectStreamReader reader = new ObjectStreamReader();
            reader.input = this.stream;
            reader.input.readInt();
            reader.input.readInt();
            short n = reader.readCompactShort();
            offsets = new int[n + 1];
            for(int i = 0; i < n; i++){
            	int offset = reader.input.readInt();
            	offsets[i] = offset;
            }
        }
    }

    public ByteString file;
    public ResourceStream stream;
    public int[] offsets = null;
}
