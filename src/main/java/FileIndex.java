/**
 * Opens a named resource stream on construction and reads its table of offsets once. createReader
 * then hands out readers that point back to this index, each with its own root index.
 */
public final class FileIndex {

    public FileIndex(ByteString name)
    {
    	this.stream = null;
    	this.offsets = null;
    	
    	// The name is copied into a new ByteString rather than stored as passed.
    	this.file = new ByteString(name);
       	
        ensureLoaded();
    }
    
    public final ObjectStreamReader createReader(int rootIndex)
    {
        
    	ObjectStreamReader reader = new ObjectStreamReader();
        // The reader gets this index and a root index only; no input stream is set on it here.
        reader.table = this;
        reader.rootIndex = (short)rootIndex;
        return reader;
    }
    
    /**
     * Opens once: skips two header ints, reads a count, then that many offsets. The extra last
     * slot stays 0.
     */
    public final void ensureLoaded(){
        // The null check on stream makes repeat calls no-ops once the table has been read.
        if(stream == null)
        {
        	stream = new ResourceStream(this.file);
            
            ObjectStreamReader reader = new ObjectStreamReader();
            reader.input = this.stream;
            reader.input.readInt();
            reader.input.readInt();
            short count = reader.readCompactShort();
            // The array is one longer than the count, so a count of 3 gives 4 slots.
            offsets = new int[count + 1];
            for(int i = 0; i < count; i++){
            	offsets[i] = reader.input.readInt();
            }
        }
    }

    public ByteString file;
    public ResourceStream stream;
    public int[] offsets = null;
}
