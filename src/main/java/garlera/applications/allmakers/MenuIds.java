/*
 * Holds a single R.menu id, the file manager's menu, under a short name.
 */
package garlera.applications.allmakers;

import garlera.applications.office.presentations.R;

/**
 * The app's menu resource ids.
 */
public abstract class MenuIds
{
	public static final int fileManager = R.menu.file_manager;
}
