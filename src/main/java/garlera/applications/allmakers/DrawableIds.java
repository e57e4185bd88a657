/*
 * Holds two R.drawable ids; the presentations alarm receiver uses notificationIcon as both its
 * small and large icon.
 */
package garlera.applications.allmakers;

import garlera.applications.office.presentations.R;

/**
 * Drawable ids of the activity's action bar and of notifications.
 */
public abstract class DrawableIds
{
	public static final int actionBarBackground = R.drawable.action_bar_background;
	public static final int notificationIcon = R.drawable.ic_notification;
}
