/*
 * Holds R.array ids, not the arrays themselves; callers still load each array's contents through
 * the app's resources.
 */
package garlera.applications.allmakers;

import garlera.applications.office.presentations.R;

/**
 * The app's string-array resource ids.
 */
public abstract class ArrayResources
{
	public static final int countryCodes = R.array.country_codes;
	// the language download dialog's download URLs and display names
	public static final int dictionaryUrls = R.array.dictionary_urls;
	public static final int dictionaryNames = R.array.dictionary_names;
}
