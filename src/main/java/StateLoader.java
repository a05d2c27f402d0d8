public final class StateLoader extends ImageResource
{	
	public final void load(ObjectStreamReader ao_streamreader)
	{
		// Origin comes from the referenced resource, whose data is decoded together with the image
		// bytes.
		Resource ao_resource = (Resource)ao_streamreader.readObject((byte) 21, true, false); 
		originY = ao_resource.originY;
		originX = ao_resource.originX; 

		byte[] imageBytes = (byte[])ao_streamreader.readObject((byte)33, false, false);
		decodeImage(ao_resource.data, imageBytes);
		
		data = null;
	}

	public StateLoader()
	{
		super();
	}	
}
