public final class StateLoader extends ImageResource
{	
	public final void load(ObjectStreamReader reader)
	{
		// Origin comes from the referenced resource, whose data is decoded together with the palette
		// read here.
		Resource base = (Resource)reader.readObject((byte) 21, true, false); 
		width = base.width;
		height = base.height; 

		byte[] palette = (byte[])reader.readObject((byte)33, false, false);
		decodeImage(base.data, palette);
		
		data = null;
	}

	public StateLoader()
	{
		super();
	}	
}
