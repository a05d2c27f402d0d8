/**
 * Base for objects bound to an owner widget with a rank, twelve stats ints and an active flag;
 * load reads all three, and attach rebinds and resets phase and mode.
 */
public abstract class MovableObject extends Widget
{
	public void load(ObjectStreamReader reader)
	{
		owner = (Widget)reader.readObject((byte) 0, true, false); 
		rank = reader.input.readInt();
		setActive(reader.input.readByte() != 0);
	}
	
	public final void attach(Widget owner, int rank)
	{
		this.owner = owner;
		this.rank = rank;
		phase = 0;
		mode = 0;
	}	
	
	public abstract void onChange(int time, int delta);

	public MovableObject()
	{  
		stats = new int[12];
	}
	
	public final void setActive(boolean active)
	{
		// visibleFlag is inverted, with 0 meaning active; phase resets only on a real change.
		boolean current = visibleFlag == 0;
		if(active != current)
		{
			visibleFlag = (byte) (active ? 0 : 1);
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
