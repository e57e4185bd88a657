/*
 * Exposes the app's drawables as int constants that other code reads in place of R.drawable
 * fields. Repointing one constant changes every caller that reads it.
 */
package garlera.applications.allmakers;

import garlera.applications.office.presentations.R;

/**
 * The app's drawable resource ids, under the names the code uses.
 */
public abstract class AppConstants
{
	/**
	 * DROPBOX_ICON and dropboxIcon hold the same id, as do LOCAL_ICON and folderIcon, and
	 * cloudIcon and googleDriveIcon. Equal ids compare equal, so code cannot tell these pairs
	 * apart by value.
	 */
	public static final int DROPBOX_ICON = R.drawable.ic_dropbox;
	public static final int LOCAL_ICON = R.drawable.ic_folder;
	public static final int statusFailedIcon = R.drawable.ic_status_failed;
	public static final int cloudIcon = R.drawable.ic_google_drive;
	public static final int typeChooserIcon = R.drawable.ic_type_chooser;
	public static final int dialogIcon = R.drawable.ic_dialog;
	public static final int dropboxIcon = R.drawable.ic_dropbox;
	public static final int fileIcon = R.drawable.ic_file;
	public static final int folderIcon = R.drawable.ic_folder;
	public static final int googleDriveIcon = R.drawable.ic_google_drive;
	public static final int historyIcon = R.drawable.ic_history;
	/**
	 * okButtonBackground, selectedItemBackground and spinnerItemBackground name background
	 * drawables rather than icons, though they share this class with them.
	 */
	public static final int okButtonBackground = R.drawable.ok_button_background;
	public static final int renameIcon = R.drawable.ic_rename;
	public static final int selectedItemBackground = R.drawable.selected_item_background;
	public static final int selectedMark = R.drawable.ic_selected_mark;
	public static final int spinnerItemBackground = R.drawable.spinner_item_background;
	public static final int statusDoneIcon = R.drawable.ic_status_done;
	public static final int treeClosed = R.drawable.ic_tree_closed;
	public static final int treeNoChild = R.drawable.ic_tree_no_child;
	public static final int treeOpened = R.drawable.ic_tree_opened;
	public static final int upIcon = R.drawable.ic_up;
	public static final int viewGridBigIcon = R.drawable.ic_view_grid_big;
	public static final int viewGridMiddleIcon = R.drawable.ic_view_grid_middle;
	public static final int viewGridSmallIcon = R.drawable.ic_view_grid_small;
	public static final int viewListIcon = R.drawable.ic_view_list;
}
