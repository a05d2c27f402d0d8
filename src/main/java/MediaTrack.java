/*
 * Holds one MMAPI Player built from the bytes in data with contentType. createPlayer creates and
 * realizes it with the options' mixer as listener, close unregisters and closes it, and prepare
 * runs both to swap in a fresh player. Work on player locks the GameBoard.getOptions() object, the
 * same lock the listener takes.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MediaTrack
{
	public MediaTrack()
	{
		contentType = new String();
		data = null;
	}

	public final void deallocate()
	{
		try
		{
			synchronized (GameBoard.getOptions())
			{
				GameBoard.getOptions().mixer.removePlayer(this);
				player.deallocate();
			}
		}
		catch (Throwable throwable)
		{
		}
	}

	public final int getState()
	{
		int playerState = 0;
		synchronized (GameBoard.getOptions())
		{
			if (player != null)
			{
				playerState = player.getState();
			}
		}
		return playerState;
	}

	public final void prepare()
	{
		synchronized (GameBoard.getOptions())
		{
			close();
			createPlayer();
		}
		return;
	}

	public final boolean createPlayer()
	{
		try
		{
			synchronized (GameBoard.getOptions())
			{
				player = Manager.createPlayer(new ByteArrayInputStream(data), contentType);
				player.addPlayerListener(GameBoard.getOptions().mixer);
				player.realize();
			}
		}
		catch (Throwable throwable)
		{
			// On any failure the half-made player is closed and left null, so createPlayer returns
			// false.
			if (player != null)
			{
				player.close();
			}
			player = null;
		}
		if (player != null) return true;
		return false;
	}

	public final void close()
	{
		if (player == null) return;
		synchronized (GameBoard.getOptions())
		{
			GameBoard.getOptions().mixer.removePlayer(this);
			try
			{
				player.close();
			}
			catch (Exception exception)
			{
			}
			player = null;
		}
	}

	public String contentType;
	public byte[] data;
	public Player player;
}
