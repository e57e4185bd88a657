package garlera.applications.allmakers;

import garlera.applications.office.presentations.R;

/**
 * The app's string-array resource ids.
 */
public abstract class ArrayResources
{
	public static final int countryCodes = R.array.country_codes;
}
