package garlera.applications.allmakers;

import garlera.applications.office.presentations.R;

/**
 * The app's layout resource ids, under the names the code uses.
 */
public abstract class ActivityCallback
{
	public static final int languageDownloadDialog = R.layout.language_download_dialog;
	public static final int noArmCpuDialog = R.layout.no_arm_cpu_dialog;
	public static final int fileItemLayout = R.layout.dictionary_item;
	public static final int fileManager = R.layout.file_manager;
	public static final int fileManagerLarge = R.layout.file_manager_large;
	public static final int itemGridBig = R.layout.item_grid_big;
	public static final int itemGridMiddle = R.layout.item_grid_middle;
	public static final int itemGridSmall = R.layout.item_grid_small;
	public static final int itemList = R.layout.item_list;
	public static final int mainFragmentLayout = R.layout.main_fragment;
	public static final int renameDialog = R.layout.rename_dialog;
	public static final int spinnerDropdownItem = R.layout.spinner_dropdown_item;
}
