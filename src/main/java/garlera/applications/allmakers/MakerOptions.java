/*
 * Declares an empty abstract class that has no members at all.
 */
package garlera.applications.allmakers;

public abstract class MakerOptions
{
}
