/*
 * Presents a file browser that lets the user pick or name a file or folder for open, save, media,
 * picture, database and folder-choosing requests, across the local root, extra storage volumes,
 * Dropbox, Google Drive and a recent-files list. Paths are virtual: their first segment is the
 * name of a registered FileSystem, and getFileSystem uses it to route every operation. navigateTo
 * stores currentPath and reloads through refreshList and loadDirectory, which asks the file system
 * to open the folder. onFileListLoaded then turns a DirectoryListing for that path into list or
 * grid rows, and on large screens TreeNode keeps a folder sidebar in step. A chosen file leaves
 * through returnResult, which fills BillingBridge.responseBuilder and calls the activity's
 * IntCallback, while static fields hold state shared by every instance: storage paths, the filter
 * adapter, icons, the progress dialog and a few one-shot flags.
 */
package app.filemanager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dropbox.DropboxFileSystem;
import app.cloud.drive.GoogleDriveFileSystem;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.Vector;

import garlera.applications.allmakers.LayoutIds;
import garlera.applications.allmakers.AppConstants;
import garlera.applications.allmakers.BillingBridge;
import garlera.applications.allmakers.HistoryFiles;
import garlera.applications.allmakers.MainGarleRaClass;
import garlera.applications.allmakers.MenuIds;
import garlera.applications.allmakers.GarleRaActivity;
import garlera.applications.allmakers.StringIds;
import garlera.applications.allmakers.SystemHelper;
import garlera.applications.allmakers.ViewIds;

public class FileBrowserFragment extends Fragment
implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Only one progress dialog exists at a time. showProgressMessage creates it when it is null
	 * and dismissProgress dismisses and clears it, so a second message is dropped while one is
	 * already shown.
	 */
	private static ProgressDialog progressDialog;
	/**
	 * Scratch result of parseFilterExtensions, each entry including its dot, as in ".doc". Callers
	 * copy or read it and then set it back to null.
	 */
	private static String[] filterExtensions;
	/**
	 * Drawables keyed by "dir", "file", "up", file system names and dotted lower-case extensions
	 * such as ".doc". The map is shared by all instances, and getIconDrawable falls back to its
	 * "dir" entry.
	 */
	private static HashMap iconMap = new HashMap();
	private static String viewModeKey = "CONFIG_KEY_VIEW_MODE";
	/**
	 * Filter choices for the spinner, built once when the class loads, with the activity
	 * SystemHelper returned at that moment, and refilled by setFilterTypes. parseFilterExtensions,
	 * extensionOf and onFileSelected look for "*." patterns inside the parentheses of these
	 * entries.
	 */
	private static ArrayAdapter filterAdapter =
		new ArrayAdapter<String>(SystemHelper.getActivity(),
				android.R.layout.simple_spinner_item) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View vv = super.getDropDownView(position, convertView, parent);
				TextView tv = (TextView)vv.findViewById(android.R.id.text1);
				tv.setMinHeight(60);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				tv.setTextColor(Color.BLACK);
				tv.setBackgroundResource(AppConstants.spinnerItemBackground);
				return vv;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View vv = super.getView(position, convertView, parent);
				TextView tv = (TextView)vv.findViewById(android.R.id.text1);
				tv.setTextColor(Color.BLACK);
				return vv;
			}
		};
	/**
	 * storageCount is the number of entries in storagePaths. addStoragePath grows the array by
	 * exactly one, so the two stay equal.
	 */
	public static int storageCount = 0;
	public static String[] storagePaths = null;
	/**
	 * These are negative so they can't collide with spinner positions, which start at 0.
	 */
	public static int filterNone = -1;
	public static int filterAll = -2;
	public static int filterMedia = -3;
	/**
	 * When set, initialize consumes the flag and keeps the current path instead of deriving one
	 * from the initial file.
	 */
	public static boolean pendingRefresh = false;
	/**
	 * Folder to open when the view is next built. onFileSelected sets it, and onCreateView
	 * navigates there and clears it; being static, it carries over to the next instance.
	 */
	private static String pendingPath = null;
	/**
	 * In MEDIA mode, a filterIndex equal to this value makes the spinner show its second entry
	 * instead of filterIndex.
	 */
	public static int mediaFilterIndex = -2;
	public static boolean downloadingFlag = false;
	/**
	 * Set the first time showLoginBeforeOpen shows its prompt. Nothing in this class clears it, so
	 * the prompt appears once per process.
	 */
	public static boolean loginShown = false;

	private Spinner spinner;
	private LocalFileSystem localFileSystem;
	private DropboxFileSystem dropboxFileSystem;
	private HistoryFileSource historySource;
	private GoogleDriveFileSystem googleDriveFileSystem;
	private String rootName;
	private String sdCardName;
	private String phoneName;
	private String recentFilesName;
	private String currentFileName;
	private String initialPath;
	private String initialFileName;
	/**
	 * Spinner position chosen by setManagerType or onFileSelected; updateVisibility and
	 * syncSpinnerSelection apply it.
	 */
	private int filterIndex;
	Comparator nameComparator;
	/**
	 * Saved by chooseFileTarget for the overwrite dialog, whose confirm button returns these
	 * values.
	 */
	private String pendingRequestPath;
	private int pendingRequestPosition;
	private String pendingRequestName;
	/**
	 * The hosting activity, cast in onAttach. returnResult calls onValue(2) on it after the answer
	 * has been sent.
	 */
	MainGarleRaClass.IntCallback intCallback;
	private String title;
	private String okButtonLabel;
	/**
	 * Sidebar tree, built lazily by getTreeRoot and dropped by initFileSystems.
	 */
	private TreeNode treeRoot;
	/**
	 * Rows of the last listing, stored as String arrays. Column 0 is the name, column 1 the text
	 * shown with the row (chooseFileTarget checks it against ListItem.unknownType), and column 2
	 * the row data, passed on as a guid.
	 */
	private Vector fileEntries;
	private Vector folderEntries;
	/**
	 * Position of the last folder row in the main list, or -1 when there is none. onItemClick and
	 * onItemLongClick treat every position up to it as a folder or "..".
	 */
	private int folderCount;
	/**
	 * Set by createNewFolder and used by createFolderIn, so createFolderIn needs a prior call to
	 * createNewFolder.
	 */
	private FileSystem activeFileSystem;
	private AbsListView currentListView;
	private AbsListView gridView;
	private AbsListView listView;
	private ListView treeListView;
	private EditText pathEdit;
	private TextView pathLabel;
	private Button okButton;
	/**
	 * Registered file systems in insertion order, which is also the order of the root list and of
	 * the sidebar.
	 */
	private Vector fileSystems = new Vector();
	FormType formType = null;
	private String currentPath = "";
	private String selectedFile = "";
	private ManagerType managerType = null;
	private boolean showSidebar = true;
	private ViewGroup rootContainer = null;
	/**
	 * Sidebar row highlighted through ItemAdapter.selectedIndex.
	 */
	private int selectedPosition = -1;
	/**
	 * Title to scroll to after the next listing. It stays set until a listing actually contains
	 * that title.
	 */
	private String pendingSelectName = null;
	/**
	 * -3 leaves the option checkbox disabled, 0 enables it unchecked, and 1 enables it checked.
	 */
	private int saveWithinDocumentState = -3;
	private int fieldNamesState = -3;
	private String lastFileNameRaw = null;
	private String lastFilePath = null;
	private boolean suppressSelect = true;
	private String emptyText = null;
	private String existsText = null;
	private boolean isTreeView = false;
	/**
	 * Set after a folder is created or deleted. The next loadDirectory then marks its request as
	 * selected, so the sidebar rebuilds that folder's children.
	 */
	public FolderOperation createState = FolderOperation.NOT_DEFINED;
	/**
	 * One-shot row for refreshAdapters to scroll the sidebar to; it is cleared once used.
	 */
	private String scrollToName = null;
	private ViewMode viewMode = ViewMode.VIEW_MODE_LIST;

	/**
	 * The keys are read before onCreate builds the file systems, which take their cloud
	 * credentials from MainGarleRaClass.
	 */
	public FileBrowserFragment() {
		MainGarleRaClass.readKeyToken(MainGarleRaClass.CloudService.DROPBOX);
		MainGarleRaClass.readKeyToken(MainGarleRaClass.CloudService.EVERNOTE);
		SystemHelper.getActivity().invalidateOptionsMenu();
	}

	/**
	 * getCanonicalPath does not need the file to exist, so this returns false only when resolving
	 * the name throws IOException.
	 */
	public static boolean isValidPath(String fName) {
		File f = new File(fName);
		try {
			f.getCanonicalPath();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Unreadable paths are skipped without notice. Otherwise the array is copied into one a slot
	 * longer and the path is stored with a trailing "/", so "/mnt/usb" becomes "/mnt/usb/".
	 */
	static void addStoragePath(String newPath) {
		File d = new File(newPath);
		if (d.canRead()) {
			String[] newList = new String[storageCount+1];
			if (storageCount != 0)
				System.arraycopy(storagePaths,
						0,
						newList,
						0,
						storageCount);
			storagePaths = newList;
			storagePaths[storageCount] = newPath;
			if (!newPath.endsWith("/"))
				storagePaths[storageCount] += "/";
			storageCount++;
		}
	}

	/**
	 * Fills filterExtensions from the patterns inside the first parentheses of s and returns how
	 * many it kept. The text is read as UTF-16LE code units in two passes: one counts, the other
	 * copies. Example: "Word (*.doc;*.docx)" returns 2 and leaves {".doc", ".docx"}. It returns 0,
	 * with filterExtensions null, when there are no parentheses, when they are empty, or when they
	 * hold just "*".
	 */
	public static int parseFilterExtensions(String s) {

		filterExtensions = null;

		int ib1 = s.indexOf('(');
		int start = ib1 + 1;

		// start <= 0 means there is no '('. The length test requires at least one character after
		// it.
		if ((start <= 0) || (s.length() < ib1+2))
			return 0;

		int ie = s.indexOf(')', start);

		if (ie <= start)
			return 0;

		// von nun an bauen wir unicode-strings. dazu haengen wir noch ein ";x" an.

		String s2 = s.substring(start, ie) + ";x";

		// "(*)" accepts every file, so it is treated as no filter at all.
		if (s2.equals("*;x"))
			return 0;

		// die extension enden immer mit ";".

		try {

			// Each character becomes two bytes, low byte first. An ASCII character c is therefore
			// the pair (c, 0), and ";" followed by 0 marks a separator.
			byte[] b1 = s2.getBytes("UTF-16LE");

			// unser ;x hinten muessen wir wegzappen...

			b1[b1.length - 2] = 0;

			// und dann loopen wir durch b1 zweimal: erst zaehlen, dann die
			// extensions raussuchen.

			int cb = 0;

			for (int pass = 0; pass < 2; pass++) {

				if (pass == 1)
					filterExtensions = new String[cb];

				cb = 0;

				int ibp = 0;

				// The scan runs until the (0, 0) pair made from the final "x". The ";" just before
				// it ends the last pattern.
				for (int ib = 0; (b1[ib] != 0) || (b1[ib+1] != 0); ib += 2) {

					if ((b1[ib] == ';') && (b1[ib+1] == 0)) {

						// Only segments that start with "*." are kept. The copy starts at the dot,
						// at ibp + 2, and covers ib - ibp - 2 bytes, so "*.doc" yields ".doc".
						// Other segments are neither stored nor counted.
						if ((b1[ibp] == '*') && (b1[ibp+1] == 0) &&
								(b1[ibp+2] == '.') && (b1[ibp+3] == 0)) {

							if (pass == 1)
								filterExtensions[cb] = new String(b1,
										ibp+2,
										ib-ibp-2,
										"UTF-16LE");

							cb++;
						}

						// naechste extension kommt.

						ibp = ib + 2;
					}
				}
			}

			// cb now counts the kept patterns and equals the length of filterExtensions.
			return cb;
		}

		catch (UnsupportedEncodingException usee) {

			MainGarleRaClass.endit(0, 41);

			filterExtensions = null;

			return 0;

		}
	}

	/**
	 * Shows a login prompt for fs the first time it is called in the process and does nothing on
	 * later calls. Its StringIds.login button calls fs.onSelected(null, null). The method always
	 * returns false, and downloadFile passes that value on.
	 */
	public static boolean showLoginBeforeOpen(final FileSystem fs) {
		Log.d("devtrace","loginBeforeOpenFile");
		if(!loginShown) {
			loginShown = true;
			AlertDialog.Builder alertLogin = SystemHelper.createDialogBuilder(false);
			alertLogin.setTitle(getResourceString(StringIds.loginTitle));
			alertLogin.setMessage(StringIds.loginMessage);
			alertLogin.setPositiveButton(StringIds.ok, null);
			alertLogin.setNegativeButton(StringIds.login, new DialogInterface
					.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							fs.onSelected(null, null);
						}
					});
			alertLogin.create().show();
		}
		return false;
	}

	/**
	 * Rebuilds storagePaths from listStorageVolumes, leaving out the root path, then passes the
	 * list on through saveStoragePaths. Unlike initFileSystems, it registers no file systems.
	 */
	public static void refreshStorageList() {
		String rootDir = MainGarleRaClass.getRootPath(null, false);
		storageCount = 0;
		storagePaths = null;
		Vector extPaths = listStorageVolumes();
		if (extPaths != null) {
			for (String s : (Vector<String>) extPaths) {
				if (s.equals(rootDir)) continue;
				addStoragePath(s);
			}
		}
		else if (MainGarleRaClass.nExtPaths > 0)
		{
			for (int i = 0; i < MainGarleRaClass.nExtPaths; ++i)
			{
				int len = MainGarleRaClass.extPaths[i].length() - 1;
				String s = MainGarleRaClass.extPaths[i].substring(0, len);
				if (s != null && !s.equals(rootDir))
				{
					addStoragePath(s);
				}
			}
		}
		saveStoragePaths();
	}

	/**
	 * Sends storagePaths through MainGarleRaClass.libIO. First goes a header holding the count,
	 * then one record per path with its index in the first four bytes and a zero in the last four.
	 */
	static void saveStoragePaths() {
		byte[] nameBytes = new byte[4];
		MainGarleRaClass.putDword(nameBytes, 0, storageCount);
		MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_SMCARDPATHS_HEADER, 4, nameBytes);
		for (int i = 0; i < storageCount; ++i) {
			try {
				// Each "xx" pad is two UTF-16LE characters, four bytes, the same size as the
				// header buffer, and both pads are overwritten below. Example: a 9-character path
				// gives 13 characters, or 26 bytes.
				nameBytes = ("xx" + storagePaths[i] + "xx").getBytes("UTF-16LE");
			} catch (UnsupportedEncodingException e) {
				// this really cannot happen...
				MainGarleRaClass.endit(0, 64);
			}
			MainGarleRaClass.putDword(nameBytes, 0, i);
			MainGarleRaClass.putDword(nameBytes, nameBytes.length - 4, 0);
			MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_SMCARDPATHS_DATA, nameBytes.length, nameBytes);
		}
	}

	/**
	 * Highlights the sidebar row for path and scrolls so that row is visible, or the row for info
	 * when one is found. It runs only on large screens, the only layout that has treeListView. It
	 * does nothing for the root path or when path has no row.
	 */
	private void selectPathInList(String path, String info)
	{
		if (path.length() != 0 && SystemHelper.isLargeScreen())
		{
			ItemAdapter adapter = (ItemAdapter) treeListView.getAdapter();
			int index = adapter.indexOfInfo(path);
			int infoIndex;
			if (info != null)
				infoIndex = adapter.indexOfInfo(info);
			else
				infoIndex = -1;
			if (index >= 0)
			{
				if ((index < treeListView.getFirstVisiblePosition())
						|| (index > treeListView.getLastVisiblePosition()))
				{
					treeListView.setSelection(index);
				}
				// Selecting info after path leaves the scroll on the child row, for example a
				// folder just opened under path.
				if (infoIndex >= 0) {
					treeListView.setSelection(infoIndex);
				}
				selectedPosition = index;
				((ItemAdapter)treeListView.getAdapter()).selectedIndex = selectedPosition;
				treeListView.invalidateViews();
			}
		}
	}

	/**
	 * Confirms overwriting a remote file. fileName and entryGuid reach resolveFolderIds only for
	 * googleDriveFileSystem; other file systems supply their default columns. Path, position and name
	 * come from the pendingRequest fields that chooseFileTarget set.
	 */
	private void showOverwriteDialog(final String fileName, final String entryGuid){
		AlertDialog.Builder confirmalertDialog = SystemHelper.createDialogBuilder(false);
		confirmalertDialog.setIcon(android.R.drawable.ic_menu_help)
		.setTitle(getResourceString(StringIds.attention))
		.setMessage(getResourceString(StringIds.overwriteQuestion))
		.setCancelable(false)
		.setPositiveButton(BillingBridge.overwriteText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						FileSystem fs = getFileSystem(pendingRequestName);
						// Empty values are sent when no file system has that name.
						String[] guid = { "", "", "" };
						if (fs != null)
						{
							if(fs.equals(googleDriveFileSystem))
							{
								guid = googleDriveFileSystem.resolveFolderIds(fileName, entryGuid);
							}
							else {
								guid = fs.getDefaultColumns();
							}
						}
						returnResult(pendingRequestPath,
								pendingRequestPosition,
								pendingRequestName,
								guid[0],
								guid[1],
								guid[2]
								);
					}
				})
		.setNegativeButton(BillingBridge.skipText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
					}
				});
		confirmalertDialog.show();
	}

	/**
	 * Parses the content URI, prepares a cache file through prepareContentStartUp under the name
	 * found in the URI, and opens it. A null result only produces a log line.
	 */
	public static void openContentFile(String uriString) {

		Log.d("SAF", "openContentFile uriString=" + uriString);
		Uri uri = Uri.parse(uriString);
		String fname = MainGarleRaClass.getFilenameInUri(uri);
		String sf = MainGarleRaClass.prepareContentStartUp(uri,uri.toString(),fname,true);
		if (sf != null) {
			Log.d("SAF", sf);
			MainGarleRaClass.openCacheFile(sf,uri);
		} else {
			Log.d("SAF", "Error: sf == null");
		}

	}

	/**
	 * True when the extensionOf text of any filter entry contains ext without its dot. This is a
	 * substring test, so "doc" also matches an entry for "*.docx".
	 */
	private static boolean isKnownExtension(String ext) {
		if (ext == null)
			return false;
		if (ext.startsWith("."))
			ext = ext.substring(1);
		for (int i = 0; i < filterAdapter.getCount(); ++i) {
			if (extensionOf((String)filterAdapter.getItem(i)).contains(ext))
				return true;
		}
		return false;
	}

	/**
	 * Only paths below a file system, which have a "/" after the first character, are opened; a
	 * bare root name is ignored. The row index comes from rowIndexAt, not from the raw list
	 * position.
	 */
	private void openFolderOrFile(String newPath, int position, String info) {
		int j = newPath.indexOf("/");
		if (j>0) {
			FileSystem fs = getFileSystem(newPath.substring(0, j));
			fs.openFile(newPath, rowIndexAt(position), info);
		}
	}

	/**
	 * Index in the listed files (fileEntries) of the file row shown at position. Rows left out
	 * by the type filter or the name length shift the positions, so the row is found by its name
	 * and data; position - 1 (the ".." row before the files) when none matches.
	 */
	private int rowIndexAt(int position) {
		ListItem item = (ListItem) currentListView.getItemAtPosition(position);
		for (int i = 0; item != null && fileEntries != null && i < fileEntries.size(); i++) {
			String[] row = (String[]) fileEntries.get(i);
			// String.valueOf makes a null data column compare as "null" instead of throwing.
			if (row[0].equals(item.getTitle()) && String.valueOf(row[2]).equals(String.valueOf(item.getData())))
				return i;
		}
		return position - 1;
	}

	/**
	 * Swaps the extension of oldName for the one in the filter text sExt. Example: "letter.txt"
	 * with "Word (*.docx)" gives "letter.docx". A name with no dot, or with only a leading one
	 * such as ".profile", gets the extension appended.
	 */
	public static String replaceExtension(String oldName, String sExt) {
		String sOut;
		int i = oldName.lastIndexOf(".");
		if (i > 0)
			sOut = oldName.substring(0, i) + "." + extensionOf(sExt);
		else
			sOut = oldName + "." + extensionOf(sExt);
		return sOut;
	}

	public static void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * True when a writable registered file system already has the root of fs; addFileSystem uses
	 * this to skip a volume reached twice. Read-only file systems never count.
	 */
	private boolean hasRootFileSystem(FileSystem fs) {
		String root = fs.getRoot();
		for (int i = 0; i < fileSystems.size(); ++i)
			if (((FileSystem) fileSystems.elementAt(i)).isWritable() &&
					((FileSystem) fileSystems.elementAt(i)).getRoot().equals(root))
				return true;
		return false;
	}

	/**
	 * Turns a real path into a virtual one. For a cloud file it returns fileName up to its last
	 * "/". Otherwise, the first writable file system whose root prefixes currentPath replaces that
	 * prefix with its name, and trailing "/" are trimmed. Example: with root "/sdcard" and name
	 * "Phone", "/sdcard/Docs/" gives "Phone/Docs". The result is "" when nothing matches.
	 */
	private String resolveParentPath(String currentPath, String fileName)
	{
		if (currentPath == null || currentPath.length() == 0
				|| fileName == null ) return "";
		if ((dropboxFileSystem!= null && fileName.startsWith(dropboxFileSystem.getName()))
				|| (googleDriveFileSystem != null && fileName.startsWith(googleDriveFileSystem.getName()))) {
			int i = fileName.lastIndexOf("/");
			if (i >= 0 && i < fileName.length()) {
				String s = fileName.substring(0, i);
				if (s != null)
					return s;
			}
			return "";
		}
		for (FileSystem fs : (Vector<FileSystem>) fileSystems) {
			if (fs.isWritable() && currentPath.startsWith(fs.getRoot())
					&& currentPath.substring(fs.getRoot().length()) != null) {
				String newPath = fs.getName() + currentPath.substring(fs.getRoot().length());
				if (getFileSystem(newPath) != null) {
					// Removes every trailing "/", so "Phone/Docs//" becomes "Phone/Docs".
					while (newPath.substring(newPath.length() -1 ).equals("/"))
						newPath = newPath.substring(0, newPath.length() -1);
					return newPath;
				}
			}
		}
		return "";
	}

	private Drawable getIconDrawable(String key) {
		Drawable d = (Drawable) iconMap.get(key);
		if (d == null)
			d = (Drawable) iconMap.get("dir");
		return d;
	}

	/**
	 * Returns the text between the first "*." and the last ")". Example: "Word (*.docx)" gives
	 * "docx", while "(*.doc;*.docx)" gives "doc;*.docx". Without "*." or without a ")" after it,
	 * the result is "".
	 */
	public static String extensionOf(String s) {
		int iStart = s.indexOf("*.") + 2;
		int iEnd = s.lastIndexOf(")");
		if ((iStart > 1) && (iEnd > iStart))
			return s.substring(iStart, iEnd);
		return "";
	}

	/**
	 * Chooses the icon for a dotted extension. Case is ignored, and the Word, Excel and PowerPoint
	 * variants share one key, so ".DOCX" looks up ".doc". An extension missing from iconMap gets
	 * the application file icon when a filter entry names it, and the "file" icon otherwise; null
	 * also gets the "file" icon.
	 */
	public static Drawable iconForFile(String s) {
		if (s == null)
			return (Drawable) iconMap.get("file");
		s = s.toLowerCase(Locale.US);
		if (s != null &&
				(s.equals(".doc") || s.equals(".docx") || s.equals(".docm") || s.equals(".dot") ||
						s.equals(".dotx") || s.equals(".dotm")))
			s = ".doc";
		else if (s != null &&
				(s.equals(".xls") || s.equals(".xlsx") || s.equals(".xlsm") || s.equals(".xlt") ||
						s.equals(".xltx") || s.equals(".xltm")))
			s = ".xls";
		else if (s != null &&
				(s.equals(".pot") || s.equals(".potx") || s.equals(".potm") || s.equals(".ppt") ||
						s.equals(".pps") || s.equals(".pptx") || s.equals(".pptm") || s.equals(".ppsx") ||
						s.equals(".ppsm")))
			s = ".ppt";
		Drawable d = (Drawable) iconMap.get(s);
		if (d == null) {
			if (isKnownExtension(s))
				return (Drawable)iconMap.get(
						SystemHelper.getActivity(
								).getResources().getString(
										StringIds.appFileIconKey));
			return (Drawable)iconMap.get("file");
		} else
			return d;
	}

	/**
	 * Shows or hides the save bar, the options bar with its checkbox, and the spinner for the
	 * current manager type, and picks the spinner's starting entry. FILE_OPEN and INSERT_PICTURE
	 * start on the second entry when there is one, FILE_SAVE uses filterIndex, and FOLDER_CHOOSER
	 * hides the spinner.
	 */
	private void updateVisibility(int aFilterIndex) {
		View saveBar = rootContainer.findViewById(
				ViewIds.saveBar);
		View optionsBar = rootContainer.findViewById(ViewIds.optionsBar);

		spinner.setVisibility(View.VISIBLE);

		if(managerType == ManagerType.FILE_OPEN ) {
			Log.d("SetVisibility","FILE_OPEN");
			if (filterAdapter.getCount() > 1)	spinner.setSelection(1);
			saveBar.setVisibility(View.GONE);
			optionsBar.setVisibility(View.GONE);
		}
		else if(managerType == ManagerType.MEDIA){
			Log.d("SetVisibility","MEDIA");
			// An aFilterIndex equal to mediaFilterIndex selects the second entry. Any other
			// filterIndex is applied only when the adapter has more entries than that index.
			if(aFilterIndex == mediaFilterIndex)
			{
				if (filterAdapter.getCount() > 1)
					spinner.setSelection(1);
			}
			else if (filterAdapter.getCount() > filterIndex)
				spinner.setSelection(filterIndex);
			saveBar.setVisibility(View.GONE);
			optionsBar.setVisibility(View.GONE);
		}
		else if( managerType == ManagerType.SET_DATABASE ) {
			Log.d("SetVisibility","SET_DATABASE");
			saveBar.setVisibility(View.GONE);
			optionsBar.setVisibility(View.VISIBLE);
			CheckBox optionCheckBox = (CheckBox)rootContainer.
					findViewById(ViewIds.optionCheckBox);
			optionCheckBox.setText(
					StringIds.firstRowHasFieldNames);
			CharSequence cs = SystemHelper.getActivity().getText(
					StringIds.firstRowHasFieldNames);
			optionCheckBox.setContentDescription(cs);
			// Values other than -3, 0 and 1 leave the checkbox as it was.
			if (fieldNamesState == -3) {
				optionCheckBox.setEnabled(false);
			} else if (fieldNamesState == 0) {
				optionCheckBox.setEnabled(true);
				optionCheckBox.setChecked(false);
			} else if (fieldNamesState == 1) {
				optionCheckBox.setEnabled(true);
				optionCheckBox.setChecked(true);
			}
		}
		else if( managerType == ManagerType.INSERT_PICTURE ) {
			Log.d("SetVisibility","INSERT_PICTURE");
			if (filterAdapter.getCount() > 1)
				spinner.setSelection(1);
			saveBar.setVisibility(View.GONE);
			optionsBar.setVisibility(View.VISIBLE);

			CheckBox optionCheckBox = (CheckBox)rootContainer.
					findViewById(ViewIds.optionCheckBox);
			optionCheckBox.setText(StringIds.saveWithinDocument);
			CharSequence cs = SystemHelper.getActivity().getText(StringIds.saveWithinDocument);
			optionCheckBox.setContentDescription(cs);
			// Same states as fieldNamesState above.
			if (saveWithinDocumentState == -3) {
				optionCheckBox.setEnabled(false);
			} else if ( saveWithinDocumentState == 0) {
				optionCheckBox.setEnabled(true);
				optionCheckBox.setChecked(false);
			}else if (saveWithinDocumentState == 1) {
				optionCheckBox.setEnabled(true);
				optionCheckBox.setChecked(true);
			}
		}
		else if(managerType == ManagerType.FILE_SAVE) {
			Log.d("SetVisibility","FILE_SAVE");
			saveBar.setVisibility(View.VISIBLE);
			spinner.setSelection(filterIndex);
			optionsBar.setVisibility(View.GONE);
		}
		else if(managerType == ManagerType.FOLDER_CHOOSER) {
			Log.d("SetVisibility","FOLDER_CHOOSER");
			saveBar.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.GONE);
			optionsBar.setVisibility(View.GONE);
		}
	}

	// asks whether the long-clicked entry should be deleted
	private void showDeleteItemDialog(String text, int iconId, final View view, boolean isFolder){
		String name = ((ItemView)view).getText().toString();
		String message = isFolder
				? SystemHelper.getFormattedString(StringIds.deleteFolderQuestion, name)
				: SystemHelper.getFormattedString(StringIds.deleteFileQuestion, name);
		SystemHelper.MessageDialogFragment.newInstance(
				text
				+ " "
				+ SystemHelper.getActivity().getString(
						StringIds.delete),
				iconId,
				message,
				StringIds.delete,
				StringIds.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						deleteItem(view);
					}
				},
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
					}
				}).show(
						SystemHelper.getActivity().
						getSupportFragmentManager(),
						"logoutdialog");
	}

	/**
	 * Example: 2048 bytes gives "2 KB | " followed by the timestamp text from SystemHelper.
	 */
	public static String getFileInfoText(long size, long date) {
		return formatSize(size) + " | " + SystemHelper.formatTimestamp(date);
	}

	private void showRenameDialog(final View view) {
		String dialogTitle = SystemHelper.getActivity().getString(StringIds.rename);
		final String oldName = ((ItemView)view).getText().toString();
		AlertDialog.Builder builder = SystemHelper.createDialogBuilder(false);
		View content = SystemHelper.getActivity().getLayoutInflater().inflate(LayoutIds.renameDialog, null);
		((TextView) content.findViewById(ViewIds.oldNameLabel)).setText(oldName);
		final EditText edit = (EditText) content.findViewById(ViewIds.newNameEdit);
		edit.setText(oldName);
		int dot = oldName.lastIndexOf(".");
		// preselect the name without its extension
		edit.setSelection(0, dot == -1 ? oldName.length() : dot);
		builder.setView(content).setTitle(dialogTitle).setIcon(AppConstants.renameIcon)
		.setPositiveButton(StringIds.rename, null)
		.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
		// The listener is attached to the button after show(), so a failed check returns without
		// closing the dialog. A listener set through the builder would close it on any click.
		Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		positiveButton.setText(StringIds.rename);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newName = "" + edit.getText();
				if (newName.length() == 0) {
					SystemHelper.showStringDialog(StringIds.invalidFileName);
					return;
				}
				// Checks run in this order: an empty name, a name already used by any folder or
				// file in the listing, a name that can't be resolved or contains "/", and an entry
				// the file system itself reports. Only after all of them pass does renameItem run
				// and the dialog close.
				if (nameExists(newName)) {
					SystemHelper.showMessageDialog(getResourceString(StringIds.nameAlreadyUsed));
					return;
				}
				if (isValidPath(newName) && !newName.contains("/")) {
					FileSystem fs = getFileSystem(currentPath);
					if (fs != null && fs.entryExists(newName, fileEntries, currentPath)) {
						SystemHelper.showStringDialog(StringIds.fileAlreadyExists);
						return;
					}
					for (String[] entry : (Vector<String[]>) fileEntries) {
						if (entry[0].equals(newName)) {
							SystemHelper.showStringDialog(StringIds.fileAlreadyExists);
							return;
						}
					}
					renameItem(view, oldName, newName);
					dialog.dismiss();
					return;
				}
				SystemHelper.showStringDialog(StringIds.invalidFileName);
			}
		});
	}

	/**
	 * Removing clears every history entry through clearHistory, not just the long-clicked one.
	 */
	private void showRemoveFromListDialog(String text, int iconId, View v){
		String s = SystemHelper.getResourceString(StringIds.removeFromList) + "?";
		SystemHelper.MessageDialogFragment.newInstance(
				SystemHelper.getActivity().getString(StringIds.remove),
				iconId,
				s,
				StringIds.remove,
				StringIds.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						historySource.clearHistory();
					}
				},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show(SystemHelper.getActivity().
						getSupportFragmentManager(),
						"logoutdialog");
	}

	/**
	 * Shows the progress dialog with the text of resource resId.
	 */
	public static void showProgress(int resId) {
		showProgressMessage(SystemHelper.getResourceString(resId));
	}

	/**
	 * Longest file name shown for path: 249 characters minus the length of the local folder path.
	 * Example: "/storage/emulated/0/Docs" has 24 characters, which allows 225. Read-only file
	 * systems that are not searchable allow 250, and an unknown path allows 0, which hides every
	 * non-empty name.
	 */
	private int maxNameLength(String path) {
		FileSystem fs = getFileSystem(path);
		if (fs != null) {
			int length;
			if (fs.isWritable()) {
				length = fs.toLocalPath(path).length();
			} else {
				if (!fs.isSearchable())
					return 250;
				// For searchable file systems, the length used is that of the cache directory path
				// plus five characters.
				length = (SystemHelper.getActivity().getCacheDir().getAbsolutePath() + "/1234").length();
			}
			return 249 - length;
		}
		return 0;
	}

	/**
	 * Does nothing while a dialog is already up. The dialog it creates can be cancelled by the
	 * user.
	 */
	public static void showProgressMessage(String sMessage) {
		if(progressDialog == null) {
			progressDialog = ProgressDialog.show(SystemHelper.getActivity(), "", sMessage, false, true);
		}
	}

	// first "<sd card name> <n>" that no file system uses yet
	private String nextStorageName() {
		String name = null;
		int found = 0;
		int number = 1;
		// The labelled continue restarts the search with the next number as soon as any file
		// system has the name. Example: with "<sd card name> 1" taken, it returns "<sd card name>
		// 2".
		search: while (found == 0) {
			name = sdCardName + " " + number;
			for (FileSystem fs : (Vector<FileSystem>) fileSystems) {
				if (fs.getName().equals(name)) {
					number++;
					continue search;
				}
			}
			found = 1;
		}
		return name;
	}

	/**
	 * Collects extra storage mount points, each ending in "/", from three sources in turn:
	 * dev_mount lines of vold.fstab, vold block devices in /proc/mounts, and names under /storage
	 * that contain storage keywords. A source that fails is logged and skipped, and the result is
	 * never null.
	 */
	public static Vector listStorageVolumes() {
		Log.d("SMFileManager", "getPlugAndPlayStorage() ");
		Vector volumes = new Vector();
		int i = 0;
		Scanner scanner = null;
		try {
			File fstab = new File("/system/etc/vold.fstab");
			if (fstab.canRead()) {
				scanner = new Scanner(fstab);
				while (scanner.hasNext()) {
					String line = scanner.nextLine();
					if (line.startsWith("dev_mount")) {
						// The third space-separated field is the mount point. Any ":" suffix is
						// cut off before the directory is tested.
						String path = line.split(" ")[2];
						if (path.contains(":")) {
							path = path.substring(0, path.indexOf(":"));
						}
						File dir = new File(path);
						if (!path.endsWith("/")) {
							path = path + "/";
						}
						if (dir.isDirectory() && dir.canRead() && !volumes.contains(path)) {
							Log.d("SMFileManager", path);
							volumes.add(path);
						}
					}
				}
				scanner.close();
			}
		} catch (Exception e) {
			if (scanner != null) {
				scanner.close();
			}
			SystemHelper.logDebug("Error in searching for plug & play storage media");
		}
		try {
			File mounts = new File("/proc/mounts");
			if (mounts.canRead()) {
				Scanner mountScanner = new Scanner(mounts);
				while (mountScanner.hasNext()) {
					String line = mountScanner.nextLine();
					if (line.startsWith("/dev/block/vold")) {
						// In /proc/mounts the mount point is the second field.
						String path = line.split(" ")[1];
						if (path.contains(":")) {
							path = path.substring(0, path.indexOf(":"));
						}
						File dir = new File(path);
						if (!path.endsWith("/")) {
							path = path + "/";
						}
						if (dir.isDirectory() && dir.canRead() && !volumes.contains(path)) {
							Log.d("SMFileManager", path);
							volumes.add(path);
							continue;
						}
						// "/mnt/media_rw" is 13 characters long, so substring(13) keeps the slash:
						// "/mnt/media_rw/ABCD" is tried as "/storage/ABCD/".
						if (path.startsWith("/mnt/media_rw/")) {
							String storagePath = "/storage" + path.substring(13);
							File storageDir = new File(storagePath);
							if (!storagePath.endsWith("/")) {
								storagePath = storagePath + "/";
							}
							if (storageDir.isDirectory() && storageDir.canRead() && !volumes.contains(storagePath)) {
								Log.d("SMFileManager", storagePath);
								volumes.add(storagePath);
							}
						}
					}
				}
				mountScanner.close();
			}
		} catch (Exception e) {
			SystemHelper.logDebug("Error in searching for plug & play storage media");
		}
		File storage = new File("/storage");
		if (storage.exists() && storage.isDirectory()) {
			String[] names = storage.list();
			if (names != null) {
				int length = names.length;
				for (; i < length; i++) {
					String name = names[i];
					// These names are matched by keyword alone, with "sdcard0" left out, and are
					// added without the readability and duplicate checks used above.
					// addStoragePath still skips unreadable paths.
					if ((name.contains("sdcard") || name.contains("Sdcard") || name.contains("ext") || name.contains("Ext")
							|| name.contains("Usb") || name.contains("usb") || name.contains("Drive") || name.contains("drive")
							|| name.contains("SdCard") || name.contains("SDCARD") || name.equalsIgnoreCase("microsd")
							|| name.equalsIgnoreCase("emmc") || name.equalsIgnoreCase("UserData")
							|| name.equalsIgnoreCase("flash") || name.equalsIgnoreCase("LocalDisk")
							|| name.equalsIgnoreCase("sd") || name.equalsIgnoreCase("tflash") || name.equalsIgnoreCase("nand")
							|| name.equalsIgnoreCase("FAT")) && !name.equalsIgnoreCase("sdcard0")) {
						if (!name.endsWith("/")) {
							name = name + "/";
						}
						volumes.add("/storage/" + name);
					}
				}
			}
		}
		return volumes;
	}

	/**
	 * Switches between the list and the grid. The old view loses its adapter and is hidden, and
	 * the other view becomes currentListView and is shown. The caller must then load it, as
	 * refreshList does.
	 */
	private void toggleListView() {
		AbsListView current = currentListView;
		if (current == listView) {
			current.setAdapter(null);
			currentListView.setVisibility(View.GONE);
			(currentListView = gridView).setVisibility(View.VISIBLE);
			return;
		}
		if (current == gridView) {
			current.setAdapter(null);
			currentListView.setVisibility(View.GONE);
			(currentListView = listView).setVisibility(View.VISIBLE);
		}
	}

	public static String getResourceString(int id) {
		return SystemHelper.getResourceString(id);
	}

	/**
	 * Builds the root rows for the main list: one per valid file system, plus the local root even
	 * when it is not valid. Any exception shows a message and returns the rows built so far.
	 */
	private ItemAdapter buildRootList(ViewMode viewMode)
	{
		ItemAdapter adapter =
				new ItemAdapter(
						SystemHelper.getActivity());
		try
		{
			for (FileSystem f : (Vector<FileSystem>) fileSystems)
			{
				if (!f.isValid()
						&& !(f.getName().equals(rootName)))
					continue;
				String aName = f.getName();
				String basePath = f.getBasePath();
				adapter.addItem(new ListItem(aName,
						getIconDrawable(aName),
						basePath,
						null,
						viewMode));
			}
			return adapter;
		} catch (Exception e)
		{
			SystemHelper.showMessageDialog("Error showing Root");
			return adapter;
		}
	}

	/**
	 * Integer division rounds down: 1536 gives "1 KB" and 1048575 gives "1023 KB".
	 */
	private static String formatSize(long size) {
		if (size < 1024L) {
			return size + " Bytes";
		}
		if (size < 1048576L) {
			return size / 1024L + " KB";
		}
		if (size < 1073741824L) {
			return size / 1048576L + " MB";
		}
		return size / 1073741824L + " GB";
	}

	/**
	 * Loads path into the views. The empty path shows the root, in the sidebar in tree mode or as
	 * rows in the main list, with the name field and OK button disabled. For other paths, a valid
	 * file system is asked to open the folder. A missing file system sends the user back to the
	 * root. An invalid one is dropped if it is the local root and reported otherwise, and the user
	 * then returns to the root.
	 */
	private void loadDirectory(String path, Comparator comp) {
		if (path.length() == 0) {
			pathEdit.setEnabled(false);
			okButton.setEnabled(false);
			folderCount = 0;
			if (isTreeView)
			{
				treeListView.setAdapter(buildRootAdapter(true, true));
				currentListView.setAdapter(null);
			}
			else
			{
				ItemAdapter list = buildRootList(viewMode);
				// Every root row counts as a folder, so clicking any of them navigates.
				folderCount = list.getCount();
				currentListView.setAdapter(list);
			}
			setCurrentPath(currentPath);
			return;
		}
		FileSystem fs = getFileSystem(path);
		if (fs == null) {
			navigateToRoot();
			return;
		}
		if (fs.isValid())
		{
			pathEdit.setEnabled(true);
			okButton.setEnabled(true);
			FileEntry request = new FileEntry(path);
			// After a create or delete the request is marked selected, so the resulting listing
			// rebuilds the sidebar node. The state is used only once.
			if (createState == FolderOperation.CREATING_FOLDER
					|| createState == FolderOperation.DELETING_FOLDER)
			{
				request.selected = true;
				createState = FolderOperation.NOT_DEFINED;
			}
			fs.openFolder(request);
			return;
		}
		if (fs.getName().equals(rootName))
			fileSystems.remove(fs);
		else
			SystemHelper.showMessageDialog(
					getResourceString(StringIds.fileSystemUnavailable));
		navigateToRoot();
	}

	/**
	 * Rebuilds the file systems in registration order: the local root (read-only at "/" when the
	 * root path can't be read), then each extra volume under the next free storage name, then the
	 * two cloud services when the sidebar is shown. The history list is added only for FILE_OPEN.
	 * treeRoot is dropped so the sidebar follows the new list. For FOLDER_CHOOSER, the start
	 * folder is derived from startPath and startFileName.
	 */
	public void initFileSystems(String startPath, String unused, String startFileName) {
		clearFileSystems();
		treeRoot = null;
		int i = 0;
		String rootDir = MainGarleRaClass.getRootPath(null, false);
		if (new File(rootDir).canRead()) {
			addFileSystem(localFileSystem = new LocalFileSystem(rootName, rootDir, this), AppConstants.folderIcon);
		} else {
			(localFileSystem = new LocalFileSystem(rootName, "/", this)).setReadOnly(true);
			addFileSystem(localFileSystem, AppConstants.folderIcon);
		}
		storageCount = 0;
		storagePaths = null;
		Vector extPaths = listStorageVolumes();
		if (extPaths != null) {
			for (String s : (Vector<String>) extPaths) {
				if (s.equals(rootDir))
					continue;
				// Each volume is also recorded in storagePaths, which saveStoragePaths sends on
				// after the loop.
				String name = nextStorageName();
				addFileSystem(new LocalFileSystem(name, s, this), AppConstants.folderIcon);
				addStoragePath(s);
			}
		} else if (MainGarleRaClass.nExtPaths > 0) {
			for (; i < MainGarleRaClass.nExtPaths; i++) {
				String s = MainGarleRaClass.extPaths[i];
				if (s != null && !s.equals(rootDir)) {
					addStoragePath(MainGarleRaClass.extPaths[i]);
					String name = nextStorageName();
					addFileSystem(new LocalFileSystem(name, MainGarleRaClass.extPaths[i], this), AppConstants.folderIcon);
				}
			}
		}
		saveStoragePaths();
		if (showSidebar) {
			addFileSystem(dropboxFileSystem = new DropboxFileSystem(this, MainGarleRaClass.mDropboxUId, MainGarleRaClass.mDropboxToken),
					AppConstants.dropboxIcon);
			// addFileSystem returns null for a duplicate root, so googleDriveFileSystem can end up
			// null. dropboxFileSystem is assigned before the call and stays set in either case.
			googleDriveFileSystem = (GoogleDriveFileSystem) addFileSystem(new GoogleDriveFileSystem(this), AppConstants.cloudIcon);
		}
		// The history list is registered only here, which is why setManagerType leaves a history
		// path in every other mode.
		if (getManagerType() == ManagerType.FILE_OPEN) {
			addFileSystem(historySource, AppConstants.historyIcon);
			return;
		}
		if (getManagerType() == ManagerType.FOLDER_CHOOSER) {
			currentPath = resolveParentPath(startPath, startFileName);
		}
	}

	/**
	 * For a file system that can't edit but supports thumbnails, entry is refused and
	 * onSelected("", "") is called instead. Every other path may be entered, including paths with
	 * no file system.
	 */
	public boolean canEnterFolder(String path) {
		FileSystem fs = getFileSystem(path);
		if (fs != null && !fs.canEdit() && fs.supportsThumbnails()) {
			fs.onSelected("", "");
			return false;
		}
		return true;
	}

	/**
	 * Checks the folder rows (folderEntries) and file rows (fileEntries) of the current listing
	 * by exact name.
	 */
	public boolean nameExists(String name) {
		for (String[] s : (Vector<String[]>) fileEntries) {
			if (s[0].equals(name))
				return true;
		}
		for (String[] s : (Vector<String[]>) folderEntries) {
			if (s[0].equals(name))
				return true;
		}
		return false;
	}

	/**
	 * Starts a chain that loads grid previews one row at a time, from nItem on, in the two larger
	 * grid modes only. A row whose path historySource resolves gets a PreviewTask; its callback
	 * goes to onPreviewReady, which moves on to the next row. A row that resolves to null is
	 * skipped by recursing here directly.
	 */
	public void loadPreviewAt(final int nItem) {
		if((viewMode == ViewMode.VIEW_MODE_GRID_BIG || viewMode == ViewMode.VIEW_MODE_GRID_MIDDLE) && nItem < gridView.getCount())
		{
			String dir = getPathAt(nItem);
			String filename = historySource.resolvePath(dir, rowIndexAt(nItem) + 1);
			if (filename != null) {
				PreviewTask previewTask = new PreviewTask(new PreviewCallback() {
					public void onPreviewLoaded(AsyncTask task, Drawable preview, String dir){
						onPreviewReady(preview, dir, nItem);
					}
					public void onPreviewError(Exception ex,AsyncTask task,String dir){
						onPreviewReady(null,dir,nItem);
					}
				});
				previewTask.execute(new String[] { filename, dir });
				return;
			}
			if(nItem + 1 < gridView.getAdapter().getCount()) {
				loadPreviewAt(nItem +1);
			}
		}
	}

	/**
	 * Handles the save action. The virtual name from getFileNameForSave is validated and turned
	 * into a target. Without a file system, the name is returned as it is. A searchable file
	 * system gets a fresh folder in the cache, and chooseFileTarget checks for an existing file of
	 * that name. Otherwise the local path is returned, after a confirmation when the file already
	 * exists.
	 */
	public void saveFile()
	{
		final String fileName = getFileNameForSave();

		if(fileName == null)
		{
			SystemHelper.showStringDialog(StringIds.invalidFileName);
			return;
		}
		else if(fileName.length() > 250)
		{
			SystemHelper.showStringDialog(StringIds.fileNameTooLong);
			return;
		}
		// The spinner position is returned as the filter index.
		final int listFilterPos = spinner.getSelectedItemPosition();
		FileSystem fs = getFileSystem(fileName);
		if (fs == null) {
			SystemHelper.logDebug ("file system not found.");
			returnResult(fileName, listFilterPos, fileName,
					getPendingName(),"","");
			return;
		}
		if (fs.isSearchable())
		{
			// n runs from 0 to 9999. If a folder with that number already exists, mkdir fails and
			// the save stops with a message.
			int n = (int)(Math.random() * 10000);
			File tempDir = SystemHelper.getActivity().getCacheDir();
			if (tempDir == null){
				SystemHelper.showStringDialog(StringIds.cannotCreateTempFile);
				returnResult(null, 0, null, null, null, null);
				return;
			}
			String cacheDir = tempDir.getAbsolutePath() + "/" + n;
			if (new File(cacheDir).mkdir())
			{
				// slashName keeps its leading "/", so the target becomes "<cacheDir>/<name>".
				String slashName = fileName.substring(fileName.lastIndexOf("/"));
				if( slashName != null)
				{
					chooseFileTarget(cacheDir + slashName, listFilterPos, fileName);
					return;
				}
				SystemHelper.showStringDialog(StringIds.cannotCreateTempFile);
				returnResult(null, 0, null, null, null, null);
				return;
			}
			SystemHelper.showStringDialog(StringIds.cannotCreateTempFile);
			returnResult(null, 0, null, null, null, null);
			return;
		}
		final String lfName = fs.toLocalPath(fileName);
		// Confirming the overwrite returns the same values as the direct path below; skipping
		// returns nothing.
		if (new File(lfName).exists())
		{
			AlertDialog.Builder confirmalertDialog = SystemHelper.
					createDialogBuilder(false);
			confirmalertDialog.setIcon(android.R.drawable.ic_menu_help)
			.setTitle(getResourceString(StringIds.attention))
			.setMessage(getResourceString(StringIds.overwriteQuestion))
			.setCancelable(false)
			.setPositiveButton(BillingBridge.overwriteText, // "覆盖"
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							returnResult(lfName, listFilterPos,
									fileName, getPendingName(),"","");
						}
					})
			.setNegativeButton(BillingBridge.skipText, // "跳过"
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
						}
					});
			confirmalertDialog.show();
			return;
		}
		returnResult(lfName, listFilterPos,
				fileName, getPendingName(),"","");
	}

	/**
	 * Used by the logout dialog: the file system refreshes, then its sidebar node is reset. fname
	 * must name a registered file system.
	 */
	public void refreshFileSystem(String fname)
	{
		FileSystem fs = getFileSystem(fname);
		fs.refresh();
		refreshFileSystemNode(fs);
	}

	public boolean createFolderIn(String path, String name) {
		return activeFileSystem.createFolder(path, name);
	}

	/**
	 * Registers fs and stores its icon under its name, unless a writable file system with the same
	 * root already exists. Returns fs, or null when it was skipped.
	 */
	public FileSystem addFileSystem(FileSystem fs, int id) {
		if (!hasRootFileSystem(fs)) {
			fileSystems.add(fs);
			iconMap.put(fs.getName(), SystemHelper.getActivity().getResources().getDrawable(id));
			return fs;
		}
		return null;
	}

	/**
	 * Asks for a folder name in the current folder and creates the folder. The proposed default
	 * name is one no current row uses. The dialog stays open on an empty or used name, but a
	 * failed create still closes it.
	 */
	public void createNewFolder() {
		activeFileSystem = getFileSystem(currentPath);
		if (activeFileSystem == null || !activeFileSystem.isValid())
			return;

		if (!activeFileSystem.canNavigate(currentPath))
		{
			SystemHelper.showStringDialog(StringIds.cannotCreateFolderHere);
			return;
		}
		int sdkVersion = Build.VERSION.SDK_INT;
		AlertDialog.Builder alertBuilder = SystemHelper.createDialogBuilder
				(sdkVersion < Build.VERSION_CODES.Q);
		final EditText edit = new EditText(
				SystemHelper.getActivity());
		if (sdkVersion >= Build.VERSION_CODES.Q) {
			edit.setTextColor(Color.parseColor("#000000"));
			edit.setTextCursorDrawable(null);
		}
		alertBuilder.setTitle(
				getResourceString(
						StringIds.createFolder));

		// Example: when the default name and "<default>(2)" are both taken, the loop proposes
		// "<default>(3)".
		String dirName = getResourceString(StringIds.defaultFolderName);
		int count=2;
		while(nameExists(dirName)){
			dirName=getResourceString(StringIds.defaultFolderName)+"("+count+")";
			count +=1;
		}
		edit.setText(dirName);
		edit.setSingleLine();
		edit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		edit.setSelection(0,edit.getText().length());

		LinearLayout linearLayout = new LinearLayout(SystemHelper.getActivity());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setPadding(5,0,5,0);
		linearLayout.addView(edit);
		alertBuilder.setTitle(
				getResourceString(StringIds.folderNameTitle));
		alertBuilder.setView(linearLayout);
		alertBuilder.setPositiveButton(
				getResourceString(StringIds.create),
				null);
		alertBuilder.setNegativeButton(BillingBridge.cancelText,
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog,int id) {

				InputMethodManager imm = SystemHelper.getInputMethodManager();
				if (imm != null)
				{
					imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
				}

				dialog.cancel();
			}
		});

		final AlertDialog alert = alertBuilder.create();
		alert.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
				);
		alert.show();
		// As in the rename dialog, the click listener is attached after show() so validation
		// failures keep the dialog open.
		Button positiveButton = alert.getButton(
				AlertDialog.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{

				InputMethodManager imm = SystemHelper.getInputMethodManager();
				if (imm != null)
				{
					imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
				}
				String fileName = edit.getText().toString().trim();
				if (fileName.length() == 0) {
					SystemHelper.showMessageDialog(
							getResourceString(
									StringIds.emptyFolderName));
					return;
				}
				else if (nameExists(fileName)){
					SystemHelper.showMessageDialog(
							getResourceString(StringIds.nameAlreadyUsed));
					return;
				}
				// On success, the new folder is selected once the list reloads.
				if(createFolderIn(currentPath, fileName))
				{
					onFolderCreated(fileName);
				}
				alert.dismiss();
			}
		});
	}

	/**
	 * Builds the row's full virtual path and hands the deletion to the current folder's file
	 * system. At the root no file system is named "", so nothing happens.
	 */
	public void deleteItem(View view){
		FileSystem fs=getFileSystem(currentPath);
		if(fs != null)
		{
			String name=((ItemView)view).getText().toString();
			String path=currentPath.length()!=0?(currentPath+"/"+name):name;
			fs.deleteEntry(view, path);
		}
	}

	/**
	 * Runs from onCreate, before any view exists. It reads the resource names, creates the history
	 * source and the base icons, lets the activity add document icons to iconMap, and has
	 * initFileSystems build the file systems from the texts given to setTexts.
	 */
	public void initialize() {
		setHasOptionsMenu(true);
		SystemHelper.getActivity().setFileManagerFragment(this);
		// Tree mode, a sidebar plus the main list, is used only on large screens. treeListView
		// exists only in that layout.
		isTreeView = SystemHelper.isLargeScreen();
		// rootName is both the display name of the local root and the key used to find it among
		// the file systems.
		rootName = getResourceString(StringIds.localStorage);
		sdCardName = getResourceString(StringIds.sdCard);
		phoneName = getResourceString(StringIds.phone);
		recentFilesName = getResourceString(StringIds.recentFiles);
		rootContainer =
				(ViewGroup) SystemHelper.getActivity().findViewById(
						ViewIds.fileManagerContainer);
		filterAdapter.setDropDownViewResource(LayoutIds.spinnerDropdownItem);
		nameComparator = new NameComparator();
		Vector s = HistoryFiles.getHistoryEntries();
		historySource = new
				HistoryFileSource(recentFilesName, s, this);
		iconMap.put("dir", SystemHelper.getActivity().getResources().getDrawable(AppConstants.folderIcon));
		iconMap.put("file", SystemHelper.getActivity().getResources().getDrawable(AppConstants.fileIcon));
		iconMap.put("up", SystemHelper.getActivity().getResources().getDrawable(AppConstants.upIcon));
		SystemHelper.getActivity().addDocumentIcons(iconMap);
		initFileSystems(initialPath, "", initialFileName);
		// A pending refresh is consumed here, and currentPath is left unchanged.
		if (pendingRefresh)
		{
			pendingRefresh = false;
			return;
		}
		currentPath = resolveParentPath(initialPath, initialFileName);
	}

	/**
	 * Builds the old and new full paths from the current folder and hands the rename to that
	 * folder's file system.
	 */
	public void renameItem(View view, String oldName, String newName) {
		FileSystem fs = getFileSystem(currentPath);
		if (fs != null) {
			String name = ((ItemView)view).getText().toString();
			String newPath = currentPath.length() == 0 ? name : currentPath + "/" + newName;
			fs.renameEntry(view, currentPath.length() != 0 ? currentPath + "/" + oldName : name, newPath);
		}
	}

	/**
	 * Confirms a folder choice. The entered path is resolved to a local folder, which is returned
	 * with filter -1 when it exists; otherwise a not-found message appears. Cloud file systems and
	 * unknown names are ignored.
	 */
	public void openFolderChooser()
	{
		String fileName = getFileNameForSave();

		if(fileName == null)
		{
			SystemHelper.showStringDialog(StringIds.invalidFileName);
			return;
		}
		else if(fileName.length() > 250)
		{
			SystemHelper.showStringDialog(StringIds.fileNameTooLong);
			return;
		}
		FileSystem fs = getFileSystem(fileName);
		if (fs == null) {
			SystemHelper.logDebug ("file system not found.");
			return;
		}
		if (fs.isSearchable())
			return;
		String lfName = fs.toLocalPath(fileName);
		if (new File(lfName).exists())
		{
			returnResult(lfName, -1, fileName, getPendingName(),"","");
			return;
		}
		AlertDialog.Builder alertDialog = SystemHelper.
				createDialogBuilder(false);
		alertDialog.setIcon(android.R.drawable.ic_menu_help)
		.setTitle(getResourceString(StringIds.attention))
		.setMessage(getResourceString(StringIds.folderNotFound))
		.setCancelable(false)
		.setPositiveButton(StringIds.ok, null);
		alertDialog.show();
	}

	/**
	 * Opens a folder for the sidebar when a node expands. scrollToName makes refreshAdapters bring
	 * that row into view afterwards, and unknown paths only produce a log line.
	 */
	public void requestLeftFolder(Object key, String guid){
		String path = (String) key;
		FileSystem fs = getFileSystem(path);
		if (fs == null)
		{
			Log.d("asynRequestLeft","fileSystem == null");
			return;
		}
		if (canEnterFolder(path) && fs.isValid())
		{
			scrollToName = path;
			fs.openFolder(
				new FileEntry(path,guid,true,false));
		}
	}

	/**
	 * Remembers the new name for selection and sets CREATING_FOLDER, so the reload also refreshes
	 * the sidebar node.
	 */
	public void onFolderCreated(String folderName)
	{
		setPendingSelectName(folderName);
		createState = FolderOperation.CREATING_FOLDER;
		refreshList();
	}

	/**
	 * On success, sets DELETING_FOLDER and reloads the folder and sidebar. On failure, shows the
	 * row's title with an error message.
	 */
	public void onFolderActionResult(boolean success, View view)
	{
		if(success)
		{
			createState = FolderOperation.DELETING_FOLDER;
			refreshList();
			return;
		}
		if (view != null)
		{
			String prefix = ((ItemView)view).getItem().getTitle() + " ";
			SystemHelper.showMessageDialog(
				prefix + SystemHelper.getResourceString(StringIds.operationFailed));
		}
	}

	/**
	 * Final step of a remote save. If a file with the same name, compared without case, is listed,
	 * the target is kept in the pending fields and the overwrite dialog decides; a listed file of
	 * unknown type is refused instead. Otherwise the result is returned at once with the file
	 * system's default columns. Example: saving ".../q1.doc" next to a listed "Q1.DOC" asks first.
	 */
	protected void chooseFileTarget(String parentPath, int position, String fileName) {
		int i = fileName.lastIndexOf("/");
		if (i >= 0) {
			String name = fileName.substring(i + 1);

			for (String[] s : (Vector<String[]>) fileEntries)
			{
				if( s[0].equalsIgnoreCase(name) )
				{
					if (s[1].startsWith(ListItem.unknownType))
					{
						SystemHelper.showMessageDialog(getResourceString(StringIds.cannotOpen) +
								getResourceString(StringIds.unknownFileType));
						return;
					}
					pendingRequestPath = parentPath;
					pendingRequestPosition = position;
					pendingRequestName = fileName;
					showOverwriteDialog(fileName, s[2]);
					return;
				}
			}
		}
		FileSystem fs = getFileSystem(fileName);
		String[] guid = {"","",""};
		if (fs != null) {
			guid = fs.getDefaultColumns();
		}
		returnResult(parentPath, position, fileName, guid[0], guid[1], guid[2]);
	}

	/**
	 * Receives a file chosen in a file system and acts according to the manager type. Cloud
	 * downloads answer BillingBridge directly. INSERT_PICTURE, SET_DATABASE, FILE_OPEN and MEDIA
	 * return the file through returnResult. FILE_SAVE only copies displayName into the name field,
	 * and other types do nothing.
	 */
	public void reactUseFile(String filename, String displayName, String ifilename) {
		// A pending download is instead opened in the activity as a VIEW intent carrying
		// iFileName, and the flag is cleared first.
		if (downloadingFlag) {
			Log.d("devtrace", "sDownloading reactUseFile filename= " + filename + ",ifilename= " + ifilename);
			downloadingFlag = false;
			File file = new File(filename);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.fromFile(file));
			intent.putExtra("iFileName", ifilename);
			SystemHelper.getActivity().handleIntent(intent);
			return;
		}
		// The guid columns come from the file system named by ifilename and stay empty when there
		// is none.
		String[] guid = {"","",""};
		if (getFileSystem(ifilename) == null) {
			SystemHelper.logDebug("Get GUID failed.");
		} else {
			guid = getFileSystem(ifilename).getDefaultColumns();
		}
		if (managerType == ManagerType.CLOUD_FILE_DOWNLOAD) {
			Log.d("SMFileManager",
					"reactUseFile ManagerType.CLOUD_FILE_DOWNLOAD filename= " + filename + ",ifilename= " + ifilename + ",guids=("
					+ guid[0] + guid[1] + guid[2] + "),");
			BillingBridge.responseBuilder.clearPrimary();
			BillingBridge.responseBuilder.setString("filename", filename);
			if (ifilename != null) {
				BillingBridge.responseBuilder.setString("iFilename", ifilename);
			}
			BillingBridge.responseBuilder.setString("guid1", guid[0]);
			BillingBridge.responseBuilder.setString("guid2", guid[1]);
			BillingBridge.responseBuilder.setString("guid3", guid[2]);
			BillingBridge.responseBuilder.sendAnswer(null, false);
			BillingBridge.responseBuilder.clearPrimary();
			return;
		}
		if (managerType == ManagerType.INSERT_PICTURE) {
			selectedFile = filename;
			returnResult(filename, spinner.getSelectedItemPosition(), ifilename, guid[0], guid[1], guid[2]);
			return;
		}
		if (managerType == ManagerType.SET_DATABASE) {
			selectedFile = filename;
			returnResult(filename, spinner.getSelectedItemPosition(), ifilename, guid[0], guid[1], guid[2]);
			return;
		}
		if (managerType != ManagerType.FILE_OPEN && managerType != ManagerType.MEDIA) {
			if (managerType == ManagerType.FILE_SAVE) {
				Log.d("SMFileManager", "reactUseFile filename= " + filename + " ifilename= " + ifilename);
				selectedFile = filename;
				pathEdit.setText(displayName);
			}
			return;
		}
		Log.d("SMFileManager", "reactUseFile filename= " + filename + " ifilename= " + ifilename);
		returnResult(filename, spinner.getSelectedItemPosition(), ifilename, guid[0], guid[1], guid[2]);
	}

	/**
	 * Sends the answer through BillingBridge.responseBuilder, then signals the activity. Numbers
	 * are sent offset by 1000: a filter index of -1 becomes 999, and a checkbox state of -3, 0 or
	 * 1 becomes 997, 1000 or 1001.
	 */
	public void returnResult(
			String filename,
			int filterIndex,
			String ifilename,
			String guid1,
			String guid2,
			String guid3
			)
	{
		// The file manager flag is set in imeCommunicationDisabled and the input method is reset
		// before the answer goes out.
		MainGarleRaClass.imeCommunicationDisabled |= MainGarleRaClass.IMCDF_FILEMANAGER;
		MainGarleRaClass.libIO(MainGarleRaClass.INCOMMAND_DIRECT_RESET_IME_IN_MAIN, 0, null);

		BillingBridge.responseBuilder.clearPrimary();
		BillingBridge.responseBuilder.setInt("filetypeselection", filterIndex+1000);
		BillingBridge.responseBuilder.setString("filename", filename == null ? "" : filename);
		BillingBridge.responseBuilder.setString("iFilename", ifilename == null ? "" : ifilename);
		BillingBridge.responseBuilder.setString("guid1", guid1 == null ? "" : guid1);
		BillingBridge.responseBuilder.setString("guid2", guid2 == null ? "" : guid2);
		BillingBridge.responseBuilder.setString("guid3", guid3 == null ? "" : guid3);
		if (getManagerType() == ManagerType.INSERT_PICTURE) {
			CheckBox optionCheckBox = (CheckBox) rootContainer.findViewById(
					ViewIds.optionCheckBox);
			// -3 is sent while the options bar is hidden, so the checkbox value is used only when
			// the user could see it.
			int saveWithinDocument = -3;
			if (rootContainer.findViewById(
					ViewIds.optionsBar).getVisibility() != View.GONE)
			{
				saveWithinDocument = optionCheckBox.isChecked() ? 1 : 0;
			}
			BillingBridge.responseBuilder.setInt("SaveWithinDocument", saveWithinDocument+1000);
			Log.d("SetVisibility","SaveWithinDocument="+saveWithinDocument);
		} else if (getManagerType() == ManagerType.SET_DATABASE) {
			CheckBox optionCheckBox = (CheckBox) rootContainer.findViewById(
					ViewIds.optionCheckBox);
			int haveFieldNames = -3;
			if (rootContainer.findViewById(
					ViewIds.optionsBar).getVisibility() != View.GONE)
			{
				haveFieldNames = optionCheckBox.isChecked() ? 1 : 0;
			}
			BillingBridge.responseBuilder.setInt("setDatabase", haveFieldNames+1000);
			Log.d("SetVisibility","haveFieldNames="+haveFieldNames);
		}
		BillingBridge.responseBuilder.sendAnswer(null, false);
		BillingBridge.responseBuilder.clearPrimary();
		intCallback.onValue(2);
		MainGarleRaClass.frameView.requestFocus();
	}

	public void setFileNameText(String s)
	{
		pathEdit.setText(s);
	}

	/**
	 * Releases every file system that supports search and resets its sidebar node.
	 */
	public void refreshRemoteFileSystems() {
		for (FileSystem fs : (Vector<FileSystem>) fileSystems)
		{
			if (fs!= null && fs.supportsSearch())
			{
				fs.release();
				refreshFileSystemNode(fs);
			}
		}
	}

	/**
	 * Rebuilds the sidebar from the tree, but only in tree mode while the manager is shown. A
	 * pending scrollToName is used once as the row to scroll to; otherwise only currentPath is
	 * highlighted.
	 */
	public void refreshAdapters() {
		if (isTreeView && MainGarleRaClass.apc.isManagerShown())
		{
			treeListView.setAdapter(buildRootAdapter(true, true));
			if (scrollToName != null)
			{
				selectPathInList(currentPath, scrollToName);
				scrollToName = null;
				return;
			}
			Log.d("markFSPanel","markFSPanel");
			selectPathInList(currentPath, null);
		}
	}

	/**
	 * The old adapter is cleared first, so no stale rows stay clickable while the file system
	 * loads. Before onCreateView there is no list, and nothing happens.
	 */
	public void refreshList()
	{
		Log.d("refreshList",currentPath);

		if (currentListView != null) {
			currentListView.setAdapter(null);
			loadDirectory(currentPath, null);
		}
	}

	/**
	 * Callback of a preview task. The icon is replaced only if a larger grid mode is still active,
	 * the folder is still the one the task started for, and the row still exists. The chain then
	 * moves on, even after an error, until the last row.
	 */
	public void onPreviewReady(Drawable preview, String dir, int nItem){
		Log.d("preview","doAfterGetPreview"+dir+" Item No."+String.valueOf(nItem));
		if ((viewMode == ViewMode.VIEW_MODE_GRID_BIG || viewMode == ViewMode.VIEW_MODE_GRID_MIDDLE) && dir.equals(currentPath) && nItem < gridView.getCount()) {
			if (preview != null) {
				Log.d("preview","Item No. "+String.valueOf(nItem)+" has preview.");
				ListItem newItem = (ListItem)gridView.getItemAtPosition(nItem);
				if (newItem != null) {
					newItem.setIcon(preview);
					((BaseAdapter)gridView.getAdapter()).notifyDataSetChanged();
					Log.d("preview","Item No. "+String.valueOf(nItem)+" was replaced");
				}
			}
			if (nItem +1 < gridView.getCount()) {
				Log.d("preview","Ask for No."+String.valueOf(nItem +1)+" preview.");
				loadPreviewAt(nItem +1);
			}
		}
	}

	public void clearFileSystems() {
		fileSystems.clear();
	}

	/**
	 * Opens a remote file. An editable file system is asked to show the file's properties, and the
	 * name is kept for later opening. Otherwise the name is stored as pending and the login prompt
	 * appears. Returns false when the file system is unknown or not editable.
	 */
	public boolean downloadFile(String iFilename) {
		Log.d("devtrace","downloadFile "+ iFilename);
		FileSystem fs = getFileSystem(iFilename);
		if (fs != null) {
			if (fs.canEdit())
			{
				MainGarleRaClass.sLaterOpenIFilenameDownloading=iFilename;
				fs.showProperties(iFilename,filterAll,null);
				return true;
			}
			MainGarleRaClass.sLaterOpenIFilenameDownloading=null;
			GarleRaActivity.pendingOpenIFilename = iFilename;
			return showLoginBeforeOpen(fs);
		}
		if (iFilename.startsWith("URI_KEY")) {
			Log.d("SAF", "filesystem==null downloadFile iFilename=" + iFilename);
		}
		return false;
	}

	/**
	 * Attaches the shared filter adapter to this fragment's spinner and picks the starting entry
	 * by manager type, the same way updateVisibility does.
	 */
	public void syncSpinnerSelection()
	{
		if (filterAdapter != null)
		{
			spinner.setAdapter(filterAdapter);
			if(managerType == ManagerType.FILE_OPEN || managerType == ManagerType.INSERT_PICTURE) {
				if(filterAdapter.getCount() > 1) {
					spinner.setSelection(1);
				}
			} else if (managerType == ManagerType.MEDIA) {
				if (filterIndex == mediaFilterIndex)
				{
					if (filterAdapter.getCount() > 1) spinner.setSelection(1);
				}
				else if( filterAdapter.getCount() > filterIndex) spinner.setSelection(filterIndex);
			}
		}
	}

	public boolean downloadCloudFile(GarleRaActivity.OpenRequest openRequest) {
		Log.d("SAF","downloadFile(CloudFileData data) "+openRequest.getFileName());
		return downloadFile(openRequest.getFileName());
	}

	public void setCurrentPath(String path) {
		currentPath = path;
		pathLabel.setText(path);
	}

	/**
	 * Records a file chosen elsewhere so the manager can start next to it. Its name sets
	 * currentFileName and filterIndex, and its parent becomes pendingPath for onCreateView. In
	 * FOLDER_CHOOSER, an absolute ifilePath is converted and opened at once instead. MEDIA calls
	 * with an empty virtual path do nothing.
	 */
	public void onFileSelected(String virtualPath, String localPath, String ifilePath) {
		Log.d("SMFileManager", virtualPath);
		if (managerType != ManagerType.MEDIA || virtualPath.length() != 0) {
			if (managerType != ManagerType.FOLDER_CHOOSER) {
				// Names containing "\\" are blanked, after which no extension is looked for.
				if ((currentFileName = new File(localPath).getName()).length() != 0) {
					filterIndex = 0;
					if (currentFileName.contains("\\"))
						currentFileName = "";
					int idx = currentFileName.lastIndexOf('.');
					if (idx != -1) {
						String ext = currentFileName.substring(idx);
						if (ext == null)
							return;
						for (int i = 0; i < filterAdapter.getCount(); ++i) {
							// The search looks for the extension followed by ")", so it matches
							// only the last pattern of an entry. "report.docx" matches "(*.docx)"
							// and "(*.doc;*.docx)" but not "(*.docx;*.doc)". filterIndex stays 0
							// when nothing matches.
							if (((String) filterAdapter.getItem(i)).contains(ext + ")"))
							{
								filterIndex = i;
								break;
							}
						}
					}
				}
			}
			else {
				pendingPath = ifilePath;
				if (ifilePath != null && ifilePath.startsWith("/")) {
					if (localFileSystem != null) {
						navigateTo(pendingPath = localFileSystem.toVirtualPath(pendingPath));
						pendingPath = null;
						refreshAdapters();
						selectPathInList(currentPath, null);
					}
				}
			}
			if (managerType == ManagerType.FILE_SAVE) {
				if (pathEdit != null && currentFileName != null) {
					pathEdit.setText(currentFileName);
					setPendingSelectName(currentFileName);
				}
				if (spinner != null)
					spinner.setSelection(filterIndex);
			}
			// Example: "Phone/Docs/a.txt" leaves pendingPath as "Phone/Docs"; a path with no inner
			// "/" leaves it unchanged.
			int i = virtualPath.lastIndexOf('/');
			if (i > 0)
				pendingPath = virtualPath.substring(0, i);
		}
	}

	/**
	 * Replaces the filter entries; null leaves the spinner empty.
	 */
	public void setFilterTypes(String[] types)
	{
		filterAdapter.clear();
		if(types == null) return;
		filterAdapter.addAll(types);
	}

	public Drawable getViewModeIcon() {
		int iconId = AppConstants.viewListIcon;
		switch (viewMode) {
		case VIEW_MODE_GRID_SMALL:
			iconId = AppConstants.viewGridSmallIcon;
			break;
		case VIEW_MODE_GRID_MIDDLE:
			iconId = AppConstants.viewGridMiddleIcon;
			break;
		case VIEW_MODE_GRID_BIG:
			iconId = AppConstants.viewGridBigIcon;
			break;
		default:
			break;
		}
		return SystemHelper.getActivity().getResources().getDrawable(iconId);
	}

	public void setFieldNamesState(int state){
		this.fieldNamesState = state;
	}

	/**
	 * Turns a listing into rows. In tree mode, a directory listing only updates the sidebar: the
	 * folder's node is rebuilt when its child count changed or the listing is marked selected, and
	 * the path is expanded when no node exists yet. Otherwise, a listing for another folder, or
	 * one arriving after the manager was hidden, is dropped, and the main list is rebuilt from
	 * "..", the folders and the filtered files.
	 */
	public void onFileListLoaded(DirectoryListing result) {

		if (isTreeView && result.isEntryDirectory())
		{
			Vector folders = result.getFolders();
			if (folders != null)
			{
				sortEntries(folders);
				TreeNode node = getTreeRoot().findByPath(result.getEntryName());
				if (node != null)
				{
					// A different child count marks the listing selected, which forces the
					// children to be rebuilt below.
					if (node.children.size() != folders.size())
						result.entry.selected = true;
					if (folders.size() == 0)
						node.markNoChild();
					else
					{
						if (result.entry.selected)
							node.children.clear();
						if (node.children.isEmpty())
						{
							for (String[] folder : (Vector<String[]>)folders)
							{
								// "LOST.DIR" is never shown as a folder.
								if (folder[0].equals("LOST.DIR"))
									continue;
								String path = result.getEntryName() + "/" + folder[0];
								Log.d("info", "info=" + path);
								ListItem newItem =
										new ListItem(
												folder[0],
												getIconDrawable("dir"),
												folder[1],
												path,
												ViewMode.VIEW_MODE_LIST);
								newItem.guid = folder[2];
								node.addChild(newItem);
							}
						}
					}
					scrollToName = result.entry.name;
					refreshAdapters();
					return;
				}
				// No node exists yet for this folder, so expandPath opens the path level by level.
				getTreeRoot().addFromResult(result);
				scrollToName = result.entry.name;
				refreshAdapters();
				return;
			}
		}
		else
		{
			if (!currentPath.equals(result.getEntryName()))
			{
				Log.d("SMFileManager","User changed to other folder.");
				return;
			}
			// A false isManagerShown means the manager was closed while the listing loaded.
			if (!MainGarleRaClass.apc.isManagerShown() && MainGarleRaClass.thisClass != null)
			{
				SystemHelper.logDebug ("User canceled the transfer.");
				return;
			}

			int extensionCount;
			String[] filters;
			if (managerType != ManagerType.FOLDER_CHOOSER) {
				// The spinner's current text decides the extensions. filters keeps them, and the
				// shared field is cleared straight away.
				extensionCount = parseFilterExtensions((String)
						((Spinner) rootContainer.findViewById(
								ViewIds.filterSpinner)).getSelectedItem());
				if (extensionCount > 0)
					filters = filterExtensions;
				else
					filters = null;
				filterExtensions = null;
			} else {
				extensionCount = 0;
				filters = null;
			}

			ItemAdapter.ViewMode adapterMode;
			if (currentListView instanceof GridView)
				adapterMode = ItemAdapter.ViewMode.ICON;
			else
				adapterMode = ItemAdapter.ViewMode.LIST;
			ItemAdapter list = new ItemAdapter(
					SystemHelper.getActivity(),
					adapterMode);

			folderEntries = result.getFolders();
			fileEntries = result.getFiles();
			// folderCount starts at -1 so that, after the rows below, it is the position of the
			// last folder row. Example: an added ".." and three folder rows give 3, and the files
			// start at position 4.
			folderCount = -1;

			// A ".." row is added unless the listing already starts with one, including when the
			// folder list is empty or missing.
			if (result.getFolders() == null || result.getFolders().size() == 0 ||
					(result.getFolders() != null && result.getFolders().size() > 0)
						&& !((String[]) result.getFolders().firstElement())[0].equals("..")) {
				list.addItem(
						new ListItem("..",
								getIconDrawable("up"),
								"",
								null,
								viewMode));
				folderCount++;
			}

			if (folderEntries != null)
			{
				sortEntries(folderEntries);
				boolean checkSidebar = isTreeView;
				for (String[] folder : (Vector<String[]>) folderEntries)
				{
					if (folder[0].equals("LOST.DIR"))
						continue;
					// Folder rows enter the main list only for listings whose entry is not a
					// directory.
					if (!result.isEntryDirectory())
					{
						Drawable d;
						if(folder[0].equals(".."))
							d = getIconDrawable("up");
						else
							d = getIconDrawable("dir");
						list.addItem(
								new ListItem(folder[0],
										d,
										folder[1],
										folder[2],
										viewMode));
						folderCount++;
					}

					if (isTreeView && checkSidebar)
					{
						String fName = result.getEntryName() + "/" + folder[0];
						Log.d("info", "info=" + fName);
						Drawable d;
						if(folder[0].equals(".."))
							d = getIconDrawable("up");
						else
							d = getIconDrawable("dir");
						ListItem newItem =
								new ListItem(
										folder[0],
										d,
										folder[1],
										fName,
										ViewMode.VIEW_MODE_LIST);
						newItem.guid = folder[2];
						newItem.setIconState(ListItem.IconState.CLOSED);
					}
				}
			}

			// Computed once per listing; longer names are left out below.
			int maxLen = maxNameLength(currentPath);

			if (fileEntries != null
					&& managerType != ManagerType.FOLDER_CHOOSER)
			{
				sortEntries(fileEntries);
				for (String[] f : (Vector<String[]>) fileEntries)
				{
					if (f[0].length() > maxLen)
						continue;
					String fName = f[0];
					String ext = null;
					int idx = fName.lastIndexOf(".");
					if (idx >= 0)
						ext = fName.substring(idx);
					// With no extension filter every file is shown. Otherwise only files whose
					// dotted extension equals one of the patterns, ignoring case, are shown:
					// "Memo.DOCX" passes a ".docx" filter, and a name without a dot never passes.
					if(extensionCount == 0)
					{
						list.addItem(
								new ListItem(
										fName,
										iconForFile(ext),
										f[1],
										f[2],
										viewMode)
								);
						continue;
					}
					if (ext != null && filters != null)
					{
						for (String extInList : filters)
						{
							if (ext.equalsIgnoreCase(extInList))
							{
								list.addItem(
										new ListItem(
												fName,
												iconForFile(ext),
												f[1],
												f[2],
												viewMode)
										);
							}
						}
					}
				}
			}

			FileSystem fs = getFileSystem(currentPath);
			if (fs != null) {
				boolean canEdit = fs.isAccessible(currentPath);
				// In save mode, the name field and OK button are enabled according to whether the
				// file system reports the folder as accessible.
				if (managerType == ManagerType.FILE_SAVE)
				{
					pathEdit.setEnabled(canEdit);
					okButton.setEnabled(canEdit);
				}
			}

			currentListView.setAdapter(list);
			setCurrentPath(currentPath);

			// The name is cleared only once a row with that title is found.
			if (pendingSelectName != null) {
				ItemAdapter itemAdapter =
						(ItemAdapter)currentListView.getAdapter();
				if(itemAdapter != null) {
					int i =
						itemAdapter.indexOfTitle(pendingSelectName);
					if (i != -1) {
						currentListView.setSelection(i);
						pendingSelectName = null;
					}
				}
			}

			if (result.entry.selected)
				refreshAdapters();

			// Previews start at the first file row, one past the last folder row.
			if (managerType != ManagerType.FOLDER_CHOOSER) loadPreviewAt(folderCount+1);
		}
	}

	/**
	 * Built on first use from the file systems registered at that moment; initFileSystems drops
	 * it so that it follows the rebuilt list.
	 */
	public TreeNode getTreeRoot()
	{
		if (treeRoot == null)
		{
			treeRoot = new TreeNode(null);
			treeRoot.loadChildren(fileSystems);
		}
		return treeRoot;
	}

	public void setSaveWithinDocumentState(int state) {
		this.saveWithinDocumentState = state;
	}

	public void setActionBarTitle(String managerTitle) {
		if(managerTitle != null) {
			ActionBar actionBar = SystemHelper.getActivity().getActionBar();
			if (actionBar != null)
				actionBar.setTitle(managerTitle);
		}
	}

	/**
	 * Title and OK button label of the dialog, and the file it starts from. A new fragment shows
	 * them when its view is built (initialize takes the parent of ifilename as the start
	 * folder); a fragment that already has its view shows the title and label at once.
	 */
	public void setTexts(String title, String buttonLabel, String ifilename) {
		this.title = title;
		okButtonLabel = buttonLabel;
		initialFileName = ifilename;
		initialPath = ifilename == null ? null : new File(ifilename).getParent();
		if (okButton != null) {
			setActionBarTitle(title);
			if (buttonLabel != null)
				okButton.setText(buttonLabel);
		}
	}

	/**
	 * Sets the request type and filter index. showSidebar, which adds the cloud file systems and
	 * their sidebar rows, is off for MEDIA, SET_DATABASE and FOLDER_CHOOSER. When the view already
	 * exists, the bars are updated, the file systems are rebuilt for the new type, and the sidebar
	 * is refreshed.
	 */
	public void setManagerType(ManagerType managerType, int aFilterIndex) {
		filterIndex = aFilterIndex;
		this.managerType = managerType;

		if (managerType == ManagerType.MEDIA)
			showSidebar = false;
		else if (managerType != ManagerType.SET_DATABASE
				&& managerType != ManagerType.FOLDER_CHOOSER)
			showSidebar = true;
		else
			showSidebar = false;
		if (rootContainer != null) {
			Log.d("SetVisibility","called by settype");
			updateVisibility(aFilterIndex);
			initFileSystems("", "", "");
			refreshAdapters();
			// The history list is registered only for FILE_OPEN, so in any other mode a history
			// path is left for the root.
			if (this.managerType != ManagerType.FILE_OPEN
					&& currentPath.startsWith(historySource.getName()))
				navigateToRoot();
		}
	}

	/**
	 * Returns the name the result is built from: the selected file for FILE_OPEN, the raw field
	 * text for FOLDER_CHOOSER, and for FILE_SAVE the typed name under the current folder. A save
	 * name is rejected (null) when it is empty, starts with ".", contains "/", or the current
	 * folder has no file system. A name without a dot gets the filter's pattern, or becomes null
	 * unless the filter has exactly one.
	 */
	public String getFileNameForSave()
	{
		if (managerType == ManagerType.FILE_OPEN)
			return selectedFile;
		if (managerType == ManagerType.FILE_SAVE)
		{
			EditText fileNameEdit =
				(EditText) rootContainer.findViewById(
						ViewIds.fileNameEdit);

			if (fileNameEdit != null)
			{
				if (getFileSystem(currentPath) == null) return null;
				String fileName = "" + fileNameEdit.getText();

				if(!fileName.startsWith(".") && fileName.length() != 0)
				{
					if(fileName.contains("/"))
						return null;
					fileName = currentPath + "/" + fileName;
					// Only the last segment is checked for a dot. Example: "memo" in "Phone/Docs"
					// with the filter "(*.txt)" becomes "Phone/Docs/memo.txt".
					if (!new File(fileName).getName().contains("."))
					{
						Spinner filterSpinner = (Spinner) rootContainer.findViewById(
								ViewIds.filterSpinner);
						// append the extension only when the filter names exactly one
						if (parseFilterExtensions((String) filterSpinner.getSelectedItem()) == 1)
							fileName = fileName + filterExtensions[0];
						else
							fileName = null;
						filterExtensions = null;
					}
					return fileName;
				}
			}
			return null;
		}
		if (managerType == ManagerType.FOLDER_CHOOSER)
		{
			return "" + ((EditText) rootContainer.findViewById(
							ViewIds.fileNameEdit)).getText();
		}
		return null;
	}

	/**
	 * Maps a virtual path to its file system using the text before the first "/", compared exactly
	 * with each name; the first match wins. Example: "Dropbox/Work/a.doc" looks up "Dropbox". A
	 * leading "/" is not cut, so an absolute path matches only a file system whose name is the
	 * whole path.
	 */
	public FileSystem getFileSystem(String path){
		if (path == null) return null;
		int i = path.indexOf("/");
		if (i > 0)
			path = path.substring(0,i);
		for (i = 0; i < fileSystems.size(); ++i) {
			FileSystem fs = (FileSystem) fileSystems.elementAt(i);
			if (fs.getName().equals(path)) {
				return fs;
			}
		}
		return null;
	}

	/**
	 * Switches the visible view and the column width for a new mode, saves the mode's ordinal as a
	 * preference and invalidates the options menu. An unchanged mode does nothing. Grid widths are
	 * given in dp and converted with the display density.
	 */
	public void setViewMode(ViewMode aViewMode, boolean refresh) {
		if(viewMode != aViewMode)
		{
			switch(aViewMode)
			{
			case VIEW_MODE_LIST:
				if(currentListView != listView)
					toggleListView();
				break;
			case VIEW_MODE_GRID_SMALL:
				if(currentListView != gridView)
					toggleListView();
				int smallWidth = 120;
				((GridView)gridView).setColumnWidth(
						(int)
						TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP,
								smallWidth,
								getResources().getDisplayMetrics())
				);
				break;
			case VIEW_MODE_GRID_MIDDLE:
				if(currentListView != gridView)
					toggleListView();
				int middleWidth = 120;
				((GridView)gridView).setColumnWidth(
						(int)
						TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP,
								middleWidth,
								getResources().getDisplayMetrics())
				);
				break;
			case VIEW_MODE_GRID_BIG:
				if(currentListView != gridView)
					toggleListView();
				// Big grid cells are 220 dp wide, but on a small portrait screen one cell takes
				// the whole width: 1080 px at density 3 gives 360 dp, a single column.
				float bigWidth = 220;
				if (!SystemHelper.isLargeScreen() &&
						SystemHelper.isPortrait())
				{
					DisplayMetrics metrics =
						getResources().getDisplayMetrics();
					bigWidth =
							metrics.widthPixels/
							metrics.density;
				}
				((GridView)gridView).setColumnWidth(
						(int)
						TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP,
								bigWidth,
								getResources().getDisplayMetrics())
				);
				break;
			}

			viewMode = aViewMode;
			SystemHelper.getActivity().invalidateOptionsMenu();

			// The ordinal is what gets stored, so reordering ViewMode changes the meaning of saved
			// preferences.
			SystemHelper.putIntPreference(
					viewModeKey,
					ViewMode.toIndex(aViewMode));

			if (refresh)
				refreshList();
		}
	}

	public DropboxFileSystem getDropboxFileSystem() {
		return dropboxFileSystem;
	}

	public GoogleDriveFileSystem getGoogleDriveFileSystem() {
		return googleDriveFileSystem;
	}

	public void setPendingSelectName(String name) {
		pendingSelectName = name;
	}

	public HistoryFileSource getHistorySource()
	{
		return historySource;
	}

	void showLogoutDialog(final String fname, int iconRes){
		SystemHelper.MessageDialogFragment.newInstance(
				fname + " " + SystemHelper.getActivity().getString(StringIds.logout),
				iconRes,
				null,
				StringIds.logout,
				StringIds.stayLoggedIn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SystemHelper.getActivity().getFileManagerFragment().refreshFileSystem(fname);
					}
				},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show(SystemHelper.getActivity().
						getSupportFragmentManager(),
						"logoutdialog");
	}

	/**
	 * Returns the virtual path of the row at position, or the bare title at the root, and null
	 * when there is no row there.
	 */
	public String getPathAt(int position) {
		ListItem listItem =
				(ListItem)currentListView.getItemAtPosition(position);
		if (listItem != null) {
			String name = listItem.getTitle();
			if(currentPath.length() == 0)
				return name;
			return currentPath + "/" + name;
		}
		return null;
	}

	/**
	 * lastFilePath holds the data of the last main-list row clicked or the guid of the last
	 * sidebar row clicked.
	 */
	public String getPendingName()
	{
		if (lastFilePath != null) return lastFilePath;
		return "";
	}

	/**
	 * Sorts rows by name, ignoring case, except in the history list, which keeps its given order.
	 * Nothing is sorted when the current folder has no file system.
	 */
	public void sortEntries(Vector entries) {
		FileSystem fs = getFileSystem(currentPath);
		if (fs != null) {
			String name = fs.getName();
			if (name != null && !name.equals(historySource.getName())) {
				Collections.sort(entries, nameComparator);
			}
		}
	}

	/**
	 * The activity must implement IntCallback, because returnResult reports through it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			intCallback =
					(MainGarleRaClass.IntCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("SMFileManager", "onCreate");
		super.onCreate(savedInstanceState);
		// onCreateView reads isTreeView, rootName and the file systems, so initialize has to run
		// here, before any view is built.
		initialize();
	}

	/**
	 * The menu is replaced only while the manager is shown.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (!MainGarleRaClass.apc.isManagerShown())
			return;
		Log.d("SMFileManager", "onCreateOptionsMenu");
		menu.clear();
		inflater.inflate(MenuIds.fileManager, menu);
	}

	/**
	 * Builds the view: the tree layout on large screens, a list and a grid that share the click
	 * handlers, the sidebar, the name field, the spinner and the OK button. It ends by opening
	 * pendingPath when one is set, and the local root otherwise.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.d("SMFileManager", "onCreateView");
		View v;
		if (isTreeView)
			v = inflater.inflate(LayoutIds.fileManagerLarge, container, false);
		else
			v = inflater.inflate(LayoutIds.fileManager, container, false);

		rootContainer = (ViewGroup) v;
		listView = (AbsListView)v.findViewById(ViewIds.listView);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		gridView = (AbsListView)v.findViewById(ViewIds.gridView);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);

		currentListView = listView;
		gridView.setVisibility(View.GONE);
		// currentListView starts as the list. The saved mode, 0 by default, switches to the grid
		// if needed, with refresh off because nothing is loaded yet.
		setViewMode(ViewMode.fromIndex(
				SystemHelper.getIntPreference(viewModeKey, 0)), false);
		currentListView.setSelected(true);

		// Only the large layout has a sidebar; otherwise treeListView is null.
		treeListView = (ListView) v.findViewById(ViewIds.treeListView);
		if (treeListView != null)
		{
			treeListView.setAdapter(buildRootAdapter(true, true));
			// Long-clicking a searchable sidebar entry offers logout when it is editable and calls
			// onSelected("", "") when it is not. Other entries ignore the long click.
			treeListView.setOnItemLongClickListener(
					new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view,
								int position, long id) {
							String info = ((ItemView) view).getText().toString();
							FileSystem fs = getFileSystem(info);
							if (fs != null && fs.isSearchable()) {
								if (fs.canEdit()) {
									showLogoutDialog(info, fs.getIconResId());
								}
								else
									fs.onSelected("", "");
							}
							return true;
						}
					});
			treeListView.setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(
								AdapterView<?> parent,
								View view,
								int position,
								long id) {
							ItemView itemView = (ItemView)view;
							ListItem listItem = itemView.getItem();

							// The row's guid is kept so that getPendingName can return it.
							lastFilePath = (String) listItem.guid;
							selectedPosition = position;
							((ItemAdapter)treeListView.getAdapter()).selectedIndex = selectedPosition;
							treeListView.invalidateViews();
							itemView.getText().toString();

							String fNode =
									(String) itemView.
									getItem().
									getData();

							Log.d("gotoDir",fNode);

							FileSystem fs = getFileSystem(fNode);
							// Writable and remote file systems are opened at once. Other entries
							// must first pass canEnterFolder, which can refuse and call onSelected
							// instead.
							if (fs != null && fs.isWritable())
							{
								navigateTo(fNode);
							}
							else if(fs != null && fs.isRemote()) {
								navigateTo(fNode);
							}
							else if (fs != null && fs.isSearchable() && (!fNode.contains("/")))
							{
								if (canEnterFolder(fNode))
									navigateTo(fNode);
							}
							else if (canEnterFolder(fNode))
							{
								navigateTo(fNode);
							}
						}
					});
		}

		pathEdit = (EditText) v.findViewById(ViewIds.fileNameEdit);
		pathLabel = (TextView) v.findViewById(ViewIds.pathLabel);
		if (managerType == ManagerType.FILE_SAVE)
		{
			if (currentFileName != null)
			{
				pathEdit.setText(currentFileName);
				setPendingSelectName(currentFileName);
			}
		}
		else if (managerType == ManagerType.FOLDER_CHOOSER)
		{
			if (currentFileName != null)
			{
				pathEdit.setText(currentFileName);
				setPendingSelectName(currentFileName);
			}
		}
		// Pressing Enter in the name field acts like the OK button.
		pathEdit.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((KeyEvent.KEYCODE_ENTER == keyCode)
						&&(event.getAction() == KeyEvent.ACTION_DOWN))
				{
					if (managerType == ManagerType.FILE_SAVE)
						saveFile();
					else if (managerType == ManagerType.FOLDER_CHOOSER)
						openFolderChooser();
					return true;
				}
				return false;
			}
		});

		// The keyboard is kept visible while the field has focus; in both states the window
		// resizes around it.
		pathEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus)
				{
					Log.d("SMFileManager", "mFileNameEdit get focus");
					SystemHelper.getActivity().getWindow(
							).setSoftInputMode(
									WindowManager.
									LayoutParams.
									SOFT_INPUT_ADJUST_RESIZE|
									WindowManager.LayoutParams.
									SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					return;
				}
				Log.d("SMFileManager", "mFileNameEdit lost focus");
				SystemHelper.getActivity().getWindow().setSoftInputMode(
						WindowManager.LayoutParams.
						SOFT_INPUT_ADJUST_RESIZE|
						WindowManager.LayoutParams.
						SOFT_INPUT_STATE_UNCHANGED);
			}

		});

		setActionBarTitle(title);
		SystemHelper.getActivity().invalidateOptionsMenu();

		spinner = (Spinner) v.findViewById(ViewIds.filterSpinner);
		Log.d("SetVisibility", "call by onCreateView");
		syncSpinnerSelection();
		updateVisibility(filterIndex);

		// A filter change reloads the list. In save mode the typed name takes the new extension,
		// so "memo.txt" becomes "memo.doc" for a "(*.doc)" entry, and the folder chooser shows the
		// current path in the field. Calls without a child view are ignored.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View child, int position,
					long id) {
				if (child != null) {
					refreshList();
					if (managerType == ManagerType.FILE_SAVE) {
						String fNameExt = ((TextView) child).getText().toString();
						String fname = "" + pathEdit.getText();
						if (fname.length() !=0) {
							fname = replaceExtension(fname, fNameExt);
							pathEdit.setText(fname);
						}
						pathEdit.requestFocus();
						return;
					}
					if (managerType == ManagerType.FOLDER_CHOOSER) {
						pathEdit.setText(currentPath);
						pathEdit.requestFocus();
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		okButton =(Button) v.findViewById(ViewIds.okButton);
		okButton.setBackgroundResource(
				AppConstants.okButtonBackground);
		if (okButtonLabel != null)
			okButton.setText(okButtonLabel);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (managerType == ManagerType.FILE_SAVE) {
					saveFile();
					return;
				}
				if (managerType == ManagerType.FOLDER_CHOOSER)
					openFolderChooser();
			}
		});

		// An absolute pendingPath is first turned into a virtual one by the local file system.
		if (pendingPath != null)
		{
			if(pendingPath.startsWith("/"))
			{
				if (localFileSystem != null)
					pendingPath = localFileSystem.toVirtualPath(pendingPath);
			}
			navigateTo(pendingPath);
			pendingPath = null;
			refreshAdapters();
			selectPathInList(currentPath, null);
			return v;
		}
		navigateTo(rootName);
		refreshAdapters();
		return v;
	}

	/**
	 * Handles a click in the main list. info is the virtual path: the parent for "..", the bare
	 * name at the root, and currentPath plus the name otherwise. Example: ".." in "Phone/Docs"
	 * leads to "Phone", and ".." in "Phone" leads to the root. Rows up to folderCount are
	 * navigated into unless the file system refuses. Other rows are opened, or downloaded for
	 * INSERT_PICTURE and SET_DATABASE.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View child,
			int position, long id) {

		ItemView itemView = (ItemView) child;
		String name = itemView.getText().toString();
		ListItem listItem = itemView.getItem();
		lastFileNameRaw = lastFilePath;
		lastFilePath = (String) listItem.getData();

		String info;
		if (name.equals("..")) {
			int i = currentPath.lastIndexOf("/");
			if (i == -1)
				info = "";
			else
				info = currentPath.substring(0, i);
		} else if (currentPath.length() == 0) {
			info = name;
		} else {
			info = currentPath + "/" + name;
		}

		if (position <= folderCount) {
			suppressSelect = true;
			FileSystem fs = getFileSystem(info);
			if (fs != null && !fs.canEdit() &&
					fs.supportsThumbnails())
			{
				fs.onSelected("", "");
				return;
			}
			// In tree mode, the selected sidebar row is marked opened before navigating.
			if (isTreeView)
			{
				ItemAdapter adp = (ItemAdapter)treeListView.getAdapter();
				int item = ((ItemAdapter)treeListView.getAdapter()).selectedIndex;
				if (item >= 0 && item < adp.getCount())
				{
					((ListItem) adp.getItem(item)).getExpandInfo().setState(ListItem.IconState.OPENED);
				}
			}
			navigateTo(info);
			return;
		}
		suppressSelect = false;
		if (managerType == ManagerType.FILE_OPEN ||
				managerType == ManagerType.MEDIA) {
			openFolderOrFile(info, position, name);
		} else if(managerType == ManagerType.FILE_SAVE) {
			openFolderOrFile(info, position, name);
		} else if(managerType == ManagerType.INSERT_PICTURE) {
			downloadFile(info);
		} else if(managerType == ManagerType.SET_DATABASE) {
			downloadFile(info);
		}
	}

	/**
	 * Shows the actions for a long-clicked row. At the root: open, plus login or logout for
	 * searchable file systems. Inside a folder: parent folder for ".."; open, delete and rename
	 * for folders; and for files open and delete, followed by rename, or by remove from list on
	 * read-only, non-searchable file systems. The chosen item is matched by its text and
	 * dispatched.
	 */
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		ItemView itemView = (ItemView) view;
		final String name = itemView.getText().toString();
		String[] options;
		FileSystem fs;
		boolean isFolder;
		if (currentPath.length() == 0) {
			fs = getFileSystem(name);
			if (fs.isSearchable()) {
				if (fs.canEdit()) {
					options = new String[]{SystemHelper.getResourceString(StringIds.open),
							SystemHelper.getResourceString(StringIds.logoutEntry)};
				} else {
					options = new String[]{SystemHelper.getResourceString(StringIds.loginEntry)};
				}
			} else {
				options = new String[]{SystemHelper.getResourceString(StringIds.open)};
			}
			isFolder = false;
		} else {
			fs = getFileSystem(currentPath + "/" + name);
			if (name.equals("..")) {
				options = new String[]{SystemHelper.getResourceString(StringIds.parentFolder)};
				isFolder = false;
			} else if (position <= folderCount) {
				options = new String[]{SystemHelper.getResourceString(StringIds.open),
						SystemHelper.getResourceString(StringIds.deleteEntry),
						SystemHelper.getResourceString(StringIds.renameEntry)};
				isFolder = true;
			} else {
				options = !fs.isWritable() && !fs.isSearchable()
						? new String[]{SystemHelper.getResourceString(StringIds.openFile),
						SystemHelper.getResourceString(StringIds.deleteEntry),
						SystemHelper.getResourceString(StringIds.removeFromList)}
						: new String[]{SystemHelper.getResourceString(StringIds.openFile),
						SystemHelper.getResourceString(StringIds.deleteEntry),
						SystemHelper.getResourceString(StringIds.renameEntry)};
				isFolder = false;
			}
		}
		Drawable drawable = itemView.getItem().getIcon();
		// Grid previews replace a file's icon, so the dialog uses the icon stored for the file's
		// extension instead.
		if ((viewMode == ViewMode.VIEW_MODE_GRID_BIG || viewMode == ViewMode.VIEW_MODE_GRID_MIDDLE) && position > folderCount) {
			// grid items show previews, so use the icon of the file type
			int dot = name.lastIndexOf(".");
			String ext = dot >= 0 ? name.substring(dot) : null;
			drawable = (Drawable) iconMap.get(ext);
		}
		AlertDialog.Builder builder = SystemHelper.createDialogBuilder(false);
		final String[] items = options;
		final boolean folder = isFolder;
		final FileSystem itemFileSystem = fs;
		builder.setTitle(name).setIcon(drawable).setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String choice = items[which];
				if (choice.equals(SystemHelper.getResourceString(StringIds.deleteEntry))) {
					showDeleteItemDialog("", AppConstants.dialogIcon, view, folder);
					return;
				}
				if (choice.equals(SystemHelper.getResourceString(StringIds.removeFromList))) {
					showRemoveFromListDialog("", AppConstants.dialogIcon, view);
					return;
				}
				if (choice.equals(SystemHelper.getResourceString(StringIds.renameEntry))) {
					showRenameDialog(view);
					return;
				}
				if (choice.equals(SystemHelper.getResourceString(StringIds.open))) {
					onItemClick(parent, view, position, id);
					return;
				}
				if (choice.equals(SystemHelper.getResourceString(StringIds.parentFolder))) {
					onItemClick(parent, view, position, id);
					return;
				}
				if (choice.equals(SystemHelper.getResourceString(StringIds.openFile))) {
					onItemClick(parent, view, position, id);
					return;
				}
				if (choice.equals(SystemHelper.getResourceString(StringIds.loginEntry))) {
					if (itemFileSystem.supportsThumbnails()) {
						itemFileSystem.onSelected("", "");
						return;
					}
					onItemClick(parent, view, position, id);
					return;
				}
				if (choice.equals(SystemHelper.getResourceString(StringIds.logoutEntry))) {
					showLogoutDialog(name, itemFileSystem.getIconResId());
				}
			}
		});
		builder.show();
		return true;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		if (!MainGarleRaClass.apc.isManagerShown())
			return;

		Log.d("SMFileManager", "onPrepareOptionsMenu");

	}

	/**
	 * In save mode the name field gets focus, and the keyboard is forced open when the field is
	 * enabled.
	 */
	@Override
	public void onResume() {
		Log.d("SMFileManager", "onResume");
		super.onResume();
		if (managerType == ManagerType.FILE_SAVE && pathEdit != null) {
			Log.d("SMFileManager", "requestFocus");
			pathEdit.requestFocus();
			if (pathEdit.isEnabled()) {
				InputMethodManager imm = SystemHelper.getInputMethodManager();
				if (imm != null) {
					imm.showSoftInput(pathEdit, InputMethodManager.SHOW_FORCED);
				}
			}
		}
	}

	/**
	 * Resets the sidebar node of a searchable file system: its info becomes the base path, its
	 * children are removed and it shows as closed, so the next expansion reloads it.
	 */
	public void refreshFileSystemNode(FileSystem fs)
	{
		if (!fs.isSearchable())
			return;

		TreeNode node = getTreeRoot().findByPath(fs.getName());
		ListItem listItem = node.item();
		listItem.setInfo(fs.getBasePath());
		node.clearChildren();
		ListItem.IconState state = ListItem.IconState.CLOSED;
		listItem.setIconState(state);
		node.setItem(listItem);
		node.setState(state);
		refreshAdapters();
	}

	/**
	 * Flattens the open parts of the tree into a list adapter for the sidebar.
	 */
	public ItemAdapter buildRootAdapter(boolean expand, boolean includeRoot) {
		ItemAdapter adapter = new ItemAdapter(SystemHelper.getActivity(),
				ItemAdapter.ViewMode.LIST);
		getTreeRoot().fillAdapter(adapter, 0,
				expand, includeRoot);
		return adapter;
	}

	public ManagerType getManagerType(){
		return this.managerType;
	}

	public void reloadCurrentPath()
	{
		navigateTo(currentPath);
	}

	/**
	 * Sets the path, shows it in the name field for the folder chooser, and reloads both views.
	 */
	public void navigateTo(String path) {
		currentPath = path;
		if (managerType == ManagerType.FOLDER_CHOOSER)
		{
			if (pathEdit != null)
				pathEdit.setText(path);
		}
		refreshList();
		refreshAdapters();
	}

	public void navigateToDropbox() {
		if (dropboxFileSystem != null) {
			navigateTo(dropboxFileSystem.getName());
		}
	}

	public void navigateToRoot()
	{
		navigateTo("");
	}

	/**
	 * In big grid mode, cells take the full screen width in dp up to 400 dp; above that they are
	 * 200 dp. Example: 1080 px at density 2.5 is 432 dp, giving 200, while 720 px at density 2
	 * gives 360.
	 */
	public void updateGridColumnWidth() {
		if (viewMode == ViewMode.VIEW_MODE_GRID_BIG) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int widthPixels = metrics.widthPixels;
			float density = metrics.density;
			float width = widthPixels / density > 400.0F ? 200.0F : widthPixels / density;
			((GridView)gridView).setColumnWidth(
					(int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP,
							width,
							getResources().getDisplayMetrics()));
		}
	}

	private enum FormType {
		MAIN_MANAGERFRAME,
		PASSWORDFORM
	}

	public enum ManagerType {
		FILE_SAVE,
		FILE_OPEN,
		FILE_NONE,
		CLOUD_FILE_DOWNLOAD,
		CLOUD_FILE_UPLOAD,
		SET_DATABASE,
		MEDIA,
		INSERT_PICTURE,
		FOLDER_CHOOSER
	}

	/**
	 * Read by loadDirectory and reset there after one use.
	 */
	public enum FolderOperation
	{
		NOT_DEFINED,
		CREATING_FOLDER,
		DELETING_FOLDER
	}

	/**
	 * Stored in preferences by ordinal.
	 */
	public enum ViewMode{
		VIEW_MODE_LIST,
		VIEW_MODE_GRID_SMALL,
		VIEW_MODE_GRID_MIDDLE,
		VIEW_MODE_GRID_BIG;

		/**
		 * An index outside 0..3 throws ArrayIndexOutOfBoundsException.
		 */
		public static ViewMode fromIndex(int index) {
			return ViewMode.values()[index]; }
		public static int toIndex(ViewMode viewMode) {
			return viewMode.ordinal(); }
	}

	/**
	 * Orders listing rows by their name column, ignoring case.
	 */
	class NameComparator implements Comparator
	{
		public int compareNames(String[] left, String[] right)
		{
			return left[0].compareToIgnoreCase( right[0] );
		}

		@Override
		public int compare(Object o1, Object o2)
		{
			return compareNames((String[]) o1, (String[]) o2);
		}
	}

	/**
	 * A node of the sidebar tree. The root has no item and one child per file system; every other
	 * node holds a folder row. Children are keyed by title in insertion order, and only OPENED
	 * nodes show their children.
	 */
	public class TreeNode
	{
		private TreeNode parent = null;
		private LinkedHashMap children = new LinkedHashMap();
		private ListItem item = null;
		private ListItem.IconState state = ListItem.IconState.CLOSED;
		private boolean searchable = false;
		private boolean remote = false;

		public TreeNode(ListItem item) {
			this.item = item;
			if (item != null)
				item.setExpandInfo(this);
		}

		/**
		 * Follows path one "/" segment per level, starting from this node's children, and returns
		 * null when a segment has no node. Example: "Phone/Docs/Work" looks up "Phone", then
		 * "Docs", then "Work".
		 */
		private TreeNode findByPath(String path, int depth) {
			String[] parts = path.split("/");
			TreeNode node = (TreeNode) children.get(parts[depth]);
			if (node == null) {
				Log.d("DirectoryTreeNode", "node == null");
				return null;
			}
			if (depth == parts.length - 1)
				return node;
			return node.findByPath(path, depth + 1);
		}

		/**
		 * Descends through the nodes that exist. From the first missing segment on, it toggles the
		 * current node, which requests the folder through requestLeftFolder, and steps to the
		 * child named by the next segment.
		 */
		private TreeNode expandPath(String path, int depth) {
			String[] parts = path.split("/");
			TreeNode node = (TreeNode) children.get(parts[depth]);
			if (node == null) {
				TreeNode current = this;
				for (; depth < parts.length; depth++) {
					current.toggle();
					current = (TreeNode) current.children.get(parts[depth]);
				}
				return current;
			}
			if (depth == parts.length - 1)
				return node;
			depth++;
			return node.expandPath(path, depth);
		}

		// the parameter is not read; the nodes come from the fragment's file systems
		private void loadChildren(Vector entries) {
			state = ListItem.IconState.OPENED;
			for (FileSystem fs : (Vector<FileSystem>) fileSystems) {
				if (!fs.isValid() && !fs.getName().equals(rootName))
					continue;
				String name = fs.getName();
				String basePath = fs.getBasePath();
				ListItem newItem = new ListItem(name, getIconDrawable(name), basePath, name, ViewMode.VIEW_MODE_LIST);
				newItem.setIconState(ListItem.IconState.CLOSED);
				TreeNode node = addChild(newItem);
				if (fs.isSearchable()) {
					node.searchable = true;
					continue;
				}
				if (fs.isRemote()) {
					node.remote = true;
					newItem.setIconState(ListItem.IconState.NO_CHILD);
				}
			}
		}

		/**
		 * Adding a title that already exists replaces that node while keeping its position in the
		 * map.
		 */
		public TreeNode addChild(ListItem child) {
			TreeNode node = new TreeNode(child);
			node.parent = this;
			if (children.put(child.getTitle(), node) != null) {
				Log.d("tree", "update " + child.getTitle());
			}
			return node;
		}

		public void clearChildren() {
			children.clear();
		}

		public TreeNode findByPath(String path) {
			return findByPath(path, 0);
		}

		public TreeNode addFromResult(DirectoryListing result) {
			return expandPath(result.getEntryName(), 0);
		}

		public ListItem item() {
			return item;
		}

		/**
		 * Adds this node and, when it is OPENED, its subtree in order, setting each row's level to
		 * its depth. A searchable node is left out when the sidebar is hidden, and a remote node
		 * outside FILE_OPEN, in both cases together with everything below it. The root has no
		 * item, so file systems appear at level 1.
		 */
		public void fillAdapter(ItemAdapter adapter, int depth, boolean expand, boolean includeRoot) {
			if ((showSidebar || !searchable) && (getManagerType() == ManagerType.FILE_OPEN || !remote)) {
				if (item != null) {
					item.setIconState(state);
					item.setLevel(depth);
					adapter.addItem(item);
				}
				if (state == ListItem.IconState.OPENED) {
					for (Map.Entry entry : (Set<Map.Entry>) children.entrySet()) {
						((TreeNode) entry.getValue()).fillAdapter(adapter, depth + 1, expand, includeRoot);
					}
				}
			}
		}

		public void setItem(ListItem item) {
			this.item = item;
		}

		public void markNoChild() {
			setState(ListItem.IconState.NO_CHILD);
		}

		public void setState(ListItem.IconState state) {
			this.state = state;
		}

		/**
		 * An OPENED node closes, and a CLOSED node opens and requests the folder's contents;
		 * NO_CHILD keeps its state. In every case the sidebar is rebuilt and scrolled to this
		 * node.
		 */
		public void toggle() {
			ListItem.IconState current = state;
			if (current == ListItem.IconState.OPENED) {
				state = ListItem.IconState.CLOSED;
			} else if (current == ListItem.IconState.CLOSED) {
				state = ListItem.IconState.OPENED;
				requestLeftFolder(item.getData(), (String) item.guid);
			}
			scrollToName = (String) item.getData();
			refreshAdapters();
		}
	}

	/**
	 * Searches the image preview file in the background for one name. args[0] is the name to find,
	 * and args[1] is a row path whose parent is reported as dir, so the callback can drop stale
	 * results.
	 */
	public class PreviewTask extends AsyncTask<String, Integer, Long>
	{
		private String dir;
		Drawable preview = null;
		Exception ex = null;
		PreviewCallback callback;

		public PreviewTask(PreviewCallback callback) {
			this.callback = callback;
		}

		protected Long loadPreview(String... args)
		{
			Long result = 0L;
			dir = new File(args[1]).getParent();
			Log.d("preview","dir="+dir);
			File file = new File(SystemHelper.getActivity().getImagePreviewPath());
			Log.d("preview",file.getPath());
			if (file.exists()) {
				Log.d("preview",file.getPath()+"preview file exists.");
				try (RandomAccessFile previewFile = new RandomAccessFile(file, "r")) {
					int previewLoaded = 0;
					int allocLen;
					//跳过file header
					for (int pointer = 12; previewLoaded == 0 && pointer < previewFile.length(); pointer += allocLen) {
						// Each record starts with a 28-byte head whose dwords at offsets 16, 20
						// and 24 give the name length, the image length and the space the record
						// takes after the head; the name and then the image follow the head.
						// Example: a head at 12 with 500 at offset 24 puts the next record at 540.
						int fNameLen = SystemHelper.readDwordAt(previewFile, pointer+16);
						int imgLen = SystemHelper.readDwordAt(previewFile, pointer+20);
						allocLen = SystemHelper.readDwordAt(previewFile, pointer+24);
						pointer += 28; //跳过FileEntry
						String fName = SystemHelper.readUtf16String(previewFile,pointer,fNameLen);
						Log.d("preview",fName);
						Log.d("preview","fNameLen="+fNameLen);
						Log.d("preview","imgLen="+imgLen);
						Log.d("preview","allocLen"+allocLen);
						// Names are compared ignoring case, and the first match ends the loop.
						if (fName.equalsIgnoreCase(args[0])) {
							preview = SystemHelper.readBitmapDrawable(previewFile,fNameLen+pointer,imgLen);
							previewLoaded = 1;
						}
					}
				} catch (IOException e1) {
					ex = e1;
				}
			}
			return result;
		}

		/**
		 * Runs on the UI thread through onPostExecute. An I/O error goes to onPreviewError;
		 * otherwise the drawable, which may be null, goes to onPreviewLoaded.
		 */
		protected void deliverPreview(Long result)
		{
			if (ex != null) {
				callback.onPreviewError(ex, this,dir);
				return;
			}
			callback.onPreviewLoaded(this, preview,dir);
		}

		@Override
		protected Long doInBackground(String... args)
		{
			return loadPreview(args);
		}

		@Override
		protected void onPostExecute(Long result)
		{
			deliverPreview(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
		}
	}

	/**
	 * Receives the outcome of a PreviewTask together with the folder the preview was loaded for.
	 */
	public interface PreviewCallback{
		void onPreviewLoaded(AsyncTask task, Drawable preview, String dir);
		void onPreviewError(Exception ex, AsyncTask task, String dir);
	}
}
