/*
 * Maps R.id values to the names the code reads. Several names are aliases of one view, so lookups
 * through either name find the same view.
 */
package garlera.applications.allmakers;

import garlera.applications.office.presentations.R;

/**
 * The app's view and menu item ids, under the names the code uses.
 */
public abstract class ViewIds
{
	public static final int noArmCpuText = R.id.no_arm_cpu_text;
	public static final int dictionaryList = R.id.dictionary_list;
	public static final int dictionaryClose = R.id.dictionary_close;
	public static final int noArmCpuOkButton = R.id.no_arm_cpu_ok_button;
	public static final int noArmCpuDoNotShow = R.id.no_arm_cpu_do_not_show;
	public static final int detailView = R.id.file_item_detail;
	public static final int expandIcon = R.id.item_expand_icon;
	public static final int fileManagerContainer = R.id.file_manager_container;
	/**
	 * fileManagerMenuItem names the view_mode_item menu entry, not a container; its name and its
	 * resource differ.
	 */
	public static final int fileManagerMenuItem = R.id.view_mode_item;
	public static final int fileNameEdit = R.id.file_name_edit;
	public static final int filterSpinner = R.id.filter_spinner;
	/**
	 * firstBarId and fileManagerContainer are the same view, file_manager_container.
	 */
	public static final int firstBarId = R.id.file_manager_container;
	/**
	 * focusIds and frameView both resolve to frame_view, so one view is looked up under either
	 * name.
	 */
	public static final int focusIds = R.id.frame_view;
	public static final int frameView = R.id.frame_view;
	/**
	 * gridBigItem, gridMiddleItem, gridSmallItem and listModeItem are four separate ids.
	 */
	public static final int gridBigItem = R.id.grid_big_item;
	public static final int gridMiddleItem = R.id.grid_middle_item;
	public static final int gridSmallItem = R.id.grid_small_item;
	public static final int gridView = R.id.grid_view;
	public static final int iconView = R.id.file_item_icon;
	public static final int info = R.id.item_info;
	public static final int listModeItem = R.id.list_mode_item;
	public static final int listView = R.id.list_view;
	/**
	 * mainContainer, mainFrame and secondBarId all hold main_container's id; changing one of them
	 * does not carry over to the others.
	 */
	public static final int mainContainer = R.id.main_container;
	public static final int mainFrame = R.id.main_container;
	public static final int nameView = R.id.file_item_name;
	public static final int newFolderItem = R.id.new_folder_item;
	public static final int newNameEdit = R.id.new_name_edit;
	public static final int okButton = R.id.ok_button;
	public static final int oldNameLabel = R.id.old_name_label;
	public static final int openGlLayer = R.id.open_gl_layer;
	public static final int optionCheckBox = R.id.option_check_box;
	public static final int optionsBar = R.id.options_bar;
	public static final int pathLabel = R.id.path_label;
	public static final int reloadItem = R.id.reload_item;
	public static final int rootItem = R.id.root_item;
	public static final int saveBar = R.id.save_bar;
	public static final int secondBarId = R.id.main_container;
	public static final int selectMark = R.id.item_select_mark;
	public static final int statusView = R.id.file_item_status;
	public static final int title = R.id.item_title;
	public static final int treeListView = R.id.tree_list_view;
	public static final int typeIcon = R.id.item_type_icon;
}
