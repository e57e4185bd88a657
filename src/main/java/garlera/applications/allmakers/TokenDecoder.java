package garlera.applications.allmakers;

import garlera.applications.office.presentations.R;

/**
 * The title string id of the Google Drive message dialogs.
 */
public abstract class TokenDecoder
{
	public static final int dialogTitle = R.string.drive_dialog_title;
}
