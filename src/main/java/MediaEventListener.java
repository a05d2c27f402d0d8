/*
 * Rebuilds and restarts a sound when its player stops or reaches the end of its media.
 * playerUpdate acts only when the player is back in PREFETCHED. It looks for the owning track
 * first in channel 0 and then in the players array, calls prepare to replace the player, and plays
 * the channel again if it loops. removePlayer clears a track's slot in players.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MediaEventListener implements PlayerListener
{
	public MediaEventListener()
	{
		// Both arrays have one slot per GameBoard.defaultLevel (4).
		players = new MediaTrack[GameBoard.defaultLevel];
		limits = new int[GameBoard.defaultLevel];
	}

	@Override
	public final void playerUpdate(Player player, String event, Object eventData)
	{
		MediaTrack[] tracks;
		if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED)
			tracks = players;
		else
			return;

		// first the channel tracks, then the registered players
		int[] groupSizes = {1, GameBoard.defaultLevel};
		int n = groupSizes.length;
		synchronized (GameBoard.getOptions())
		{
			if (player.getState() == Player.PREFETCHED)
			{
				outer:
				for (int i = 0; i < n; i++)
					for (int j = 0; j < groupSizes[i]; j++)
					{
						MediaTrack mediaTrack;
						if (i == 0)
							mediaTrack = GameBoard.getOptions().channels[j].source.track;
						else
							mediaTrack = tracks[j];

						if (mediaTrack != null && mediaTrack.player == player)
						{
							mediaTrack.prepare();
							if (i == 0)
							{
								short volume;
								synchronized (GameBoard.getOptions())
								{
									volume = GameBoard.getOptions().channels[j].volume;
								}

								// prepare replaced the player, so the channel's volume is written
								// back, the channel is rewound and its looping flag is set again.
								GameBoard.getOptions().channels[j].volume = volume;
								GameBoard.getOptions().channels[j].rewind();
								GameBoard.getOptions().channels[j].setLooping(GameBoard.getOptions().channels[j].isLooping());
							}

							if (GameBoard.getOptions().channels[j].isLooping())
								GameBoard.getOptions().channels[j].play();

							// Only the first matching track is rebuilt per event.
							break outer;
						}
					}
			}
		}
	}

	public final void removePlayer(MediaTrack track)
	{
		synchronized (this)
		{
			for (int i = 0; i < GameBoard.defaultLevel; i++)
				if (players[i] == track)
				{
					players[i] = null;
					break;
				}

		}
	}

	public MediaTrack[] players;
	public int[] limits;
	public int activeCount;
}
