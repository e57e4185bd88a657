/*
 * Holds static int fields and no methods. The class is abstract and cannot be instantiated, so
 * these ids are only read as static constants.
 */
package garlera.applications.allmakers;

import garlera.applications.office.presentations.R;

/**
 * The app's layout ids, under the names the code uses (the first three as fixed literals).
 */
public abstract class LayoutIds
{
	public static final int firstLayout		= 2130903041;
	public static final int secondLayout	= 2130903042;
	public static final int thirdLayout		= 2130903043;
	public static final int activityMain	= R.layout.activity_main;
	public static final int languageDownloadDialog = R.layout.language_download_dialog;
	public static final int noArmCpuDialog = R.layout.no_arm_cpu_dialog;
	/**
	 * fileItemLayout inflates the dictionary_item layout, not a layout named after file items.
	 */
	public static final int fileItemLayout = R.layout.dictionary_item;
	public static final int fileManager = R.layout.file_manager;
	/**
	 * fileManagerLarge and the three itemGrid sizes are separate layouts, so an edit to one size's
	 * XML leaves the others unchanged.
	 */
	public static final int fileManagerLarge = R.layout.file_manager_large;
	public static final int itemGridBig = R.layout.item_grid_big;
	public static final int itemGridMiddle = R.layout.item_grid_middle;
	public static final int itemGridSmall = R.layout.item_grid_small;
	public static final int itemList = R.layout.item_list;
	public static final int mainFragmentLayout = R.layout.main_fragment;
	public static final int renameDialog = R.layout.rename_dialog;
	public static final int spinnerDropdownItem = R.layout.spinner_dropdown_item;
}
