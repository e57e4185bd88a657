/*
 * Collects string resource ids as static int constants. The class is abstract and has no methods,
 * so it is only read through its fields. Several names point at the same resource, so editing that
 * resource's text changes every message shown under any of those names.
 */
package garlera.applications.allmakers;

import garlera.applications.office.presentations.R;

/**
 * The app's string resource ids, under the names the code uses. titleStringId is given as a fixed
 * literal.
 */
public abstract class StringIds
{
	public static final int titleStringId = 2131558400;
	public static final int ACCESS_DENIED = R.string.access_denied;
	public static final int CREATE_FOLDER_FAILED = R.string.create_folder_failed;
	/**
	 * ERROR_PREFIX holds R.string.error_prefix.
	 */
	public static final int ERROR_PREFIX = R.string.error_prefix;
	/**
	 * FILE_CREATE_FAILED takes its text from the download_file_create_failed resource.
	 */
	public static final int FILE_CREATE_FAILED = R.string.download_file_create_failed;
	public static final int FOLDER_EXISTS = R.string.folder_exists;
	/**
	 * LOGGED_IN_LABEL uses signed_in and LOGGED_OUT_LABEL uses not_signed_in; notSignedIn below
	 * holds the same id as LOGGED_OUT_LABEL, so the two compare equal.
	 */
	public static final int LOGGED_IN_LABEL = R.string.signed_in;
	public static final int LOGGED_OUT_LABEL = R.string.not_signed_in;
	/**
	 * NO_NETWORK, networkErrorMessage, networkUnavailable and noInternetMessage all hold
	 * R.string.no_network, so they compare equal and show the same text.
	 */
	public static final int NO_NETWORK = R.string.no_network;
	public static final int driveRequestFailed = R.string.drive_request_failed;
	/**
	 * driveProgress and PROGRESS_MESSAGE are separate resources, so they can show different text.
	 */
	public static final int driveProgress = R.string.drive_progress;
	/**
	 * PROGRESS_MESSAGE reads the dropbox_progress resource.
	 */
	public static final int PROGRESS_MESSAGE = R.string.dropbox_progress;
	public static final int driveFileNotFound = R.string.drive_file_not_found;
	public static final int RENAME_TARGET_EXISTS = R.string.rename_target_exists;
	public static final int driveCreateFolderFailed = R.string.drive_create_folder_failed;
	/**
	 * accountsPermissionMissing and allFilesAccessMessage each point at their own resource.
	 */
	public static final int accountsPermissionMissing = R.string.accounts_permission_missing;
	public static final int allFilesAccessMessage = R.string.all_files_access_message;
	public static final int appFileIconKey = R.string.app_file_icon_key;
	public static final int appName = R.string.app_name;
	public static final int attention = R.string.attention;
	public static final int cancel = R.string.cancel;
	public static final int cannotCreateFolderHere = R.string.cannot_create_folder_here;
	public static final int cannotCreateTempFile = R.string.cannot_create_temp_file;
	public static final int cannotOpen = R.string.cannot_open;
	public static final int create = R.string.create;
	public static final int createFolder = R.string.create_folder;
	/**
	 * defaultFolderName holds the default_folder_name resource.
	 */
	public static final int defaultFolderName = R.string.default_folder_name;
	public static final int delete = R.string.delete;
	public static final int deleteEntry = R.string.delete_entry;
	public static final int deleteFileQuestion = R.string.delete_file_question;
	public static final int deleteFolderQuestion = R.string.delete_folder_question;
	public static final int emptyFolderName = R.string.empty_folder_name;
	public static final int fileAlreadyExists = R.string.file_already_exists;
	public static final int fileNameTooLong = R.string.file_name_too_long;
	public static final int fileSystemUnavailable = R.string.file_system_unavailable;
	public static final int firstRowHasFieldNames = R.string.first_row_has_field_names;
	public static final int folderNameTitle = R.string.folder_name_title;
	public static final int folderNotFound = R.string.folder_not_found;
	public static final int invalidFileName = R.string.invalid_file_name;
	public static final int localStorage = R.string.local_storage;
	public static final int login = R.string.login;
	public static final int loginEntry = R.string.login_entry;
	public static final int loginFailed = R.string.login_failed;
	public static final int loginMessage = R.string.login_message;
	public static final int loginTitle = R.string.login_title;
	public static final int logout = R.string.logout;
	public static final int logoutEntry = R.string.logout_entry;
	/**
	 * mkdirDeclinedMessage uses the mkdir_declined resource, not one named after the field.
	 */
	public static final int mkdirDeclinedMessage = R.string.mkdir_declined;
	public static final int nameAlreadyUsed = R.string.name_already_used;
	public static final int networkErrorMessage = R.string.no_network;
	public static final int networkUnavailable = R.string.no_network;
	public static final int noInternetMessage = R.string.no_network;
	public static final int notSignedIn = R.string.not_signed_in;
	/**
	 * The noArmCpu names for ok, fatal, title and warning each point at their own no_arm_cpu
	 * resource, even though they sit apart in this list.
	 */
	public static final int noArmCpuOk = R.string.no_arm_cpu_ok;
	public static final int ok = R.string.ok;
	public static final int open = R.string.open;
	public static final int openFile = R.string.open_file;
	public static final int operationFailed = R.string.operation_failed;
	public static final int overwriteQuestion = R.string.overwrite_question;
	public static final int noArmCpuFatal = R.string.no_arm_cpu_fatal;
	public static final int parentFolder = R.string.parent_folder;
	public static final int permissionDialogTitle = R.string.permission_dialog_title;
	public static final int phone = R.string.phone;
	public static final int noArmCpuTitle = R.string.no_arm_cpu_title;
	public static final int noArmCpuWarning = R.string.no_arm_cpu_warning;
	/**
	 * recentFiles holds the recent_files resource.
	 */
	public static final int recentFiles = R.string.recent_files;
	public static final int remove = R.string.remove;
	public static final int removeFromList = R.string.remove_from_list;
	public static final int rename = R.string.rename;
	public static final int renameEntry = R.string.rename_entry;
	public static final int saveWithinDocument = R.string.save_within_document;
	public static final int sdCard = R.string.sd_card;
	/**
	 * stayLoggedIn is backed by the stay_signed_in resource.
	 */
	public static final int stayLoggedIn = R.string.stay_signed_in;
	/**
	 * storageAccessDeniedMessage uses storage_access_denied and ACCESS_DENIED uses access_denied,
	 * so the two ids differ.
	 */
	public static final int storageAccessDeniedMessage = R.string.storage_access_denied;
	public static final int storagePermissionMessage = R.string.storage_permission_message;
	public static final int unknownFileType = R.string.unknown_file_type;
	public static final int typeChooserTitle = R.string.type_chooser_title;
	/**
	 * typeChooserSafTitle and typeChooserTitle are separate resources, so editing one title leaves
	 * the other as it is.
	 */
	public static final int typeChooserSafTitle = R.string.type_chooser_saf_title;
	/**
	 * driveDialogTitle holds the drive_dialog_title resource.
	 */
	public static final int driveDialogTitle = R.string.drive_dialog_title;
}
