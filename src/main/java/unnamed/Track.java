/*
 * Holds the target, duration, direction and sync flags shared by track subclasses, along with a
 * twelve-int values array that update fills.
 */
package unnamed;

public abstract class Track extends Entity
{
	public byte direction;
	public int duration;
	public Entity target;
	public byte loaded;
	public byte tick;
	public int values[];

	public Track()
	{
		super(69);
		values = new int[12];
	}
	
	public abstract void update(int elapsed, int delta);

	public final void setReversed(boolean reversed)
	{
		// As in its twins (Animation.setDirection, Actor.setVisible), true means direction 0.
		boolean currentForward = direction == 0;
		if (reversed != currentForward)
		{
		    direction = (byte)(reversed ? 0 : 1);
		    // Clearing tick makes the next update send its first sync again.
		    tick = 0;
		}
		
	}

	public final void setTarget(Entity target, int duration)
	{
		this.target = target;
		this.duration = duration;
		// Setting loaded to 0 also forces a changed sync on the next update.
		tick = 0;
		loaded = 0;
	}

	public void readState(Entity stream)
	{
		 // Fields are read in order: target, duration, then direction.
		 target = (Entity)stream.readObject((byte)-1, true, false);
		 duration = stream.readInt();
		 setReversed(stream.readBoolean()); 
	}
}
