public abstract class MovableObject extends Widget
{
	public void load(ObjectStreamReader ao_streamreader)
	{
		owner = (Widget)ao_streamreader.readObject((byte) 0, true, false); 
		rank = ao_streamreader.input.readInt();
		setActive(ao_streamreader.input.readByte() != 0);
	}
	
	public final void attach(Widget p_owner, int p_rank)
	{
		owner = p_owner;
		rank = p_rank;
		// Reattaching restarts phase and mode.
		phase = 0;
		mode = 0;
	}	
	
	public abstract void onChange(int p_offset, int p_total);

	public MovableObject()
	{  
		stats = new int[12];
	}
	
	public final void setActive(boolean p_flag)
	{
		// visibleFlag 0 means active; phase resets only when the state actually changes.
		boolean active = visibleFlag == 0;
		if(p_flag != active)
		{
			visibleFlag = (byte) (p_flag ? 0 : 1);
	        phase = 0;
		}
	}	
	
	public int rank;
	public int stats[];
	public byte mode;
	public byte phase;
	public Widget owner;
	public byte visibleFlag;	
}
