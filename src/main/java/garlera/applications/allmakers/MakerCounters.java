package garlera.applications.allmakers;

/**
 * Abstract source of four int values about the app's media players: how many are held, playing
 * and bound to a video surface, and their run state. Subclasses supply them.
 */
public abstract class MakerCounters
{

	public abstract int getPlayerCount();
	public abstract int getPlayingCount();
	public abstract int getBoundVideoCount();
	public abstract int getRunState();
}
