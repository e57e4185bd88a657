package garlera.applications.allmakers;

/**
 * Holds a single int string id constant. Its value is a fixed literal.
 */
public abstract class StringIds
{
	public static final int titleStringId = 2131558400;
}
