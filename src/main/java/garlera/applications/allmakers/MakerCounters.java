package garlera.applications.allmakers;

/**
 * Abstract source of four int values. Subclasses supply them, and their meaning is not defined
 * here.
 */
public abstract class MakerCounters
{

	public abstract int getFirstValue();
	public abstract int getSecondValue();
	public abstract int getThirdValue();
	public abstract int getFourthValue();
}
