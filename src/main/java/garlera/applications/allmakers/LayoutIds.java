package garlera.applications.allmakers;

/**
 * Holds three int layout id constants. The values are fixed literals here.
 */
public abstract class LayoutIds
{
	public static final int firstLayout		= 2130903041;
	public static final int secondLayout	= 2130903042;
	public static final int thirdLayout		= 2130903043;
}
