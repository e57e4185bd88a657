package garlera.applications.allmakers;

import garlera.applications.office.presentations.R;

/**
 * Holds layout ids (the first three as fixed literals) and the language download dialog's
 * string-array ids.
 */
public abstract class LayoutIds
{
	public static final int firstLayout		= 2130903041;
	public static final int secondLayout	= 2130903042;
	public static final int thirdLayout		= 2130903043;
	public static final int activityMain	= R.layout.activity_main;
	// string-arrays of the language download dialog: download URLs (b) and display names (c)
	public static final int b				= R.array.dictionary_urls;
	public static final int c				= R.array.dictionary_names;
}
