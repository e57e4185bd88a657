/*
 * Connects the file browser's FileSystem interface to a Drive add-on. Each action (list, enter
 * folder, create folder, upload, download, delete, rename, logout) is packed into an Intent tagged
 * with an action string. That Intent goes either to an add-on activity through
 * startActivityForResult or to an in-process DriveAddon. Replies reach onActivityResult, which
 * keeps the signed-in account name in the activity's preferences in sync and dispatches on the
 * same action string. Listing replies pass through handleResultIntent to the host fragment, while
 * a PathStack of folder names and ids tracks where browsing currently is.
 */
package app.cloud.drive;

import app.filemanager.DirectoryListing;
import app.filemanager.FileBrowserFragment;
import app.filemanager.FileEntry;
import app.filemanager.FileSystem;
import app.filemanager.ItemView;
import app.filemanager.PathStack;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.drive.DriveAddon;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import garlera.applications.allmakers.AppConstants;
import garlera.applications.allmakers.MainGarleRaClass;
import garlera.applications.allmakers.StringIds;
import garlera.applications.allmakers.SystemHelper;

public class GoogleDriveFileSystem implements FileSystem 
{

	/**
	 * Fragment that receives listings, navigation requests, action outcomes and chosen files.
	 */
	private FileBrowserFragment host;
	/**
	 * Entry last opened by openFolder; every later DirectoryListing is built with it.
	 */
	private FileEntry pendingEntry;

	/**
	 * Account restored from the "accountName" preference and updated by onActivityResult; a
	 * non-null value is what makes canEdit true.
	 */
	private String accountName;
	/**
	 * Set by openFile and setDownloadPath, and passed back to the host when a download finishes.
	 */
	private String currentPath;

	/**
	 * Parallel stacks of folder names and ids; its current id is the parent for new folders and
	 * the first default column.
	 */
	private PathStack folderCache = new PathStack();
	/**
	 * Chooses between launching the add-on activity and running DriveAddon in-process in the three
	 * start methods.
	 */
	private static boolean addonInstalled;

	public static String rootFolderId = "root";
	/**
	 * Set when a download finishes; getDefaultColumns reports it as the second column.
	 */
	private String currentFileId;

	private boolean loggedIn;
	/**
	 * Most recent in-process DriveAddon, replaced on every start call that takes the in-process
	 * path.
	 */
	public static DriveAddon instance;

	/**
	 * Extra name carrying the action string; onActivityResult reads the same literal.
	 */
	private final String typeKey = "google.drive.type";
	private final String guidKey = "google.drive.guid";
	/**
	 * View awaiting the outcome of a delete or rename, reported and cleared by clearPendingView.
	 */
	private View pendingView = null;

	public GoogleDriveFileSystem(FileBrowserFragment host) 
	{
		this.host = host;
		// Loading the account here lets canEdit and getBasePath answer before any reply arrives.
		accountName = SystemHelper.getActivity().getPreferences(Context.MODE_PRIVATE).getString("accountName", null);
	}

	/**
	 * Each "files" or "dirs" entry is split on "::" into at most three fields, so "a::b::c::d"
	 * becomes ["a", "b", "c::d"].
	 */
	public void handleResultIntent(Intent data)
	{
		ArrayList<String> files = data.getStringArrayListExtra("files");
		ArrayList<String> dirs = data.getStringArrayListExtra("dirs");
		ArrayList<String> names = data.getStringArrayListExtra("mNames");
		ArrayList<String> ids = data.getStringArrayListExtra("mIds");
		data.getExtras().getString("downloadFileName");
		String downloadFileId = data.getExtras().getString("downloadFileId");
		String realDownloadFileName = data.getExtras().getString("realDownloadFileName");
		data.getExtras().getString("accountName");
		String type = data.getExtras().getString( typeKey);

		// Without an action string the reply is ignored and no listing is shown.
		if (type == null)
			return;
		// Download replies carry no listing, so they finish the download and stop here.
		if (type.equals("DOWNLOAD_NOID")) {
			finishDownloadNoId(realDownloadFileName, downloadFileId, names, ids);
			return;
		}

		// An INTO reply first replaces the folder stack with the returned path, so the listing
		// that follows matches the stack.
		if (type.equals("INTO"))
			if (names != null && ids != null)
				addFolderEntries(names, ids);

		Vector<String[]> dirsParsed = new Vector<String[]>();
		Vector<String[]> filesParsed = new Vector<String[]>();
		if (files != null && files.size() > 0)
			for (String file : files)
				filesParsed.add(file.split("::", 3));

		if (dirs != null && dirs.size() > 0)
			for (String dir : dirs)
				dirsParsed.add(dir.split("::", 3));

		// Null or empty lists give empty vectors, so an empty folder still produces a listing.
		showFileList(dirsParsed, filesParsed);
	}

	public void showFileList(Vector<String[]> dirs, Vector<String[]> files)
	{
		DirectoryListing listing = new DirectoryListing(dirs, files, this, pendingEntry);
		host.onFileListLoaded(listing);
	}

	/**
	 * The stored view is reported at most once and then dropped; with no stored view nothing
	 * reaches the host.
	 */
	public void clearPendingView(boolean status) 
	{
		View v = pendingView;
		if (v != null)
			host.onFolderActionResult(status, v);

		pendingView = null;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void addFolderEntries(List names, List ids) {
		folderCache.setStacks(names, ids);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void finishDownloadNoId(String downloadFileName, String fileId, List names, List ids) {
		names.remove(names.size() - 1);
		ids.remove(ids.size() - 1);

		folderCache.setStacks(names, ids);
		this.currentFileId = fileId;
		int last = downloadFileName.lastIndexOf('/');
		String name = downloadFileName.substring(last + 1);
		host.reactUseFile(downloadFileName, name, this.currentPath);
	}

	public void setDownloadPath(String localPath) {
		this.currentPath = localPath;
	}

	/**
	 * Returns false only when the network is down, after a message; it returns true even when no
	 * add-on activity resolves and only a message is shown.
	 */
	public boolean startAddon(GoogleDriveFileSystem callback, String iAction, String iGuid) {
		boolean available = SystemHelper.isNetworkAvailable();
		if (!available) {
			SystemHelper.showMessageDialog(SystemHelper.getActivity().getString(StringIds.networkUnavailable));
			return false;
		}

		// use the installed add-on activity, otherwise the built-in one
		if (addonInstalled) {
			Log.d("startAddon", iAction + " " + iGuid);
			// Null unless exactly one activity matches, which leads to the install message below.
			Intent i = findAddonIntent();
			if (i != null) {
				i.putExtra(typeKey, iAction);
				i.putExtra(guidKey, iGuid);
				i.putExtra("mName", "Google Drive");
				SystemHelper.getActivity().startActivityForResult(i, 19);
			} else
				SystemHelper.showMessageDialog("Please install Google Addon for ExampleSoft.");
		} else {
			// In-process path: a target-less Intent carries only the extras and is handed to a
			// fresh DriveAddon bound to this object.
			Intent i = new Intent();
			i.putExtra(typeKey, iAction);
			i.putExtra(guidKey, iGuid);
			i.putExtra("mName", "Google Drive");
			instance = new DriveAddon(this);
			instance.init(i);
		}
		return true;
	}

	/**
	 * Same flow as startAddon, adding the file id (also sent as the guid) and the new file name.
	 */
	public boolean startRenameAddon(GoogleDriveFileSystem callback, String iAction, String iGuid, String newFileName) {
		boolean available = SystemHelper.isNetworkAvailable();
		if (!available) {
			SystemHelper.showMessageDialog(SystemHelper.getActivity().getString(StringIds.networkUnavailable));
			return false;
		}

		if (addonInstalled) {
			Log.d("startAddon", iAction + " " + iGuid);
			Intent i = findAddonIntent();
			if (i != null) {
				i.putExtra(typeKey, iAction);
				i.putExtra(guidKey, iGuid);
				i.putExtra("ToRenamefileId", iGuid);
				i.putExtra("mToRenameNewFilename", newFileName);
				i.putExtra("mName", "Google Drive");
				SystemHelper.getActivity().startActivityForResult(i, 19);
			} else
				SystemHelper.showMessageDialog("Please install Google Addon for ExampleSoft.");
		} else {
			Intent i = new Intent();
			i.putExtra(typeKey, iAction);
			i.putExtra(guidKey, iGuid);
			i.putExtra("ToRenamefileId", iGuid);
			i.putExtra("mToRenameNewFilename", newFileName);
			i.putExtra("mName", "Google Drive");
			instance = new DriveAddon(this);
			instance.init(i);
		}
		return true;
	}

	/**
	 * Used for upload, folder creation, download and delete; it sends parent id, local file, Drive
	 * file id and backup flag instead of a guid.
	 */
	public boolean startUploadAddon(GoogleDriveFileSystem callback, String iAction, String iParentId, String iLocalFile, String iGoogleFileId, boolean iCreateBackup) {
		boolean available = SystemHelper.isNetworkAvailable();
		if (!available) {
			SystemHelper.showMessageDialog(SystemHelper.getActivity().getString(StringIds.networkUnavailable));
			return false;
		}

		if (addonInstalled) {
			Log.d("startAddon activity", iAction + " " + iParentId + " " + iLocalFile + " " + iGoogleFileId + " " + iCreateBackup);
			Intent i = findAddonIntent();
			if (i != null) {

				i.putExtra(typeKey, iAction);
				i.putExtra("GoogleFolderId", iParentId);
				i.putExtra("GoogleFileId", iGoogleFileId);
				i.putExtra("LocalFileName", iLocalFile);
				i.putExtra("CreateBackup", iCreateBackup);
				i.putExtra("mName", "Google Drive");
				SystemHelper.getActivity().startActivityForResult(i, 19);
			} else
				SystemHelper.showMessageDialog("Please install Google Addon for ExampleSoft.");
		} else {
			Intent i = new Intent();
			i.putExtra(typeKey, iAction);
			i.putExtra("GoogleFolderId", iParentId);
			i.putExtra("GoogleFileId", iGoogleFileId);
			i.putExtra("LocalFileName", iLocalFile);
			i.putExtra("CreateBackup", iCreateBackup);
			i.putExtra("mName", "Google Drive");
			instance = new DriveAddon(this);
			instance.init(i);

		}
		return true;
	}

	@Override
	public void refresh() {
		// log out, then go back to the root
		startAddon(this, "LOGOUT", null);
		host.navigateToRoot();
	}

	@Override
	public boolean isWritable() {
		return false;
	}

	@Override
	public void openFolder(FileEntry entry) {
		boolean available = SystemHelper.isNetworkAvailable();
		if (!available) {
			SystemHelper.showMessageDialog(SystemHelper.getActivity().getString(StringIds.networkUnavailable));
			host.navigateToRoot();
			return;
		}
		else if( ContextCompat.checkSelfPermission(SystemHelper.getActivity(),  Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
		{
			SystemHelper.showMessageDialog(SystemHelper.getActivity().getString(StringIds.accountsPermissionMissing));
			host.navigateToRoot();
			return;
		}

		pendingEntry = entry;

		String folderId;
		// The root entry is recognised by its display name, and the stack is reduced to the single
		// root pair.
		if (entry.name.equals(getName())) {

			folderId = rootFolderId;
			folderCache.clear();

			folderCache.push(getName(), rootFolderId);

		} else {
			String path;
			if (entry.directory && entry.path != null && entry.path.length() != 0)
				path = entry.path;
			else {
				String pendingName = host.getPendingName();
				path = folderCache.navigateTo(entry.name, pendingName);
			}
			// With no known id the add-on is asked to enter the folder by name, and the INTO reply
			// rebuilds the stack.
			if (path == null) {
				startAddon(this, "INTO", entry.name);
				return;
			} else
				folderId = path;
		}

		Log.d("onIcon", "folderId=" + folderId);
		startAddon(this, "DIR", folderId);
	}

	@Override
	public void openFile(String filePath, int index, String fileName)
	{
		String pendingName = host.getPendingName();
		currentPath = filePath;

		if (pendingName != null && !pendingName.equals("")) 
		{
			if (host.getManagerType() != FileBrowserFragment.ManagerType.FILE_SAVE) 
			{
				String dbPath = currentPath.substring(currentPath.indexOf("/"));
				host.reactUseFile(dbPath, fileName, currentPath);
				Log.d("SMFileManager", "dbPath=" + dbPath + ", logicalPath=" + currentPath);
				return;
			} else 
				host.setFileNameText(fileName);
		} else
			host.setFileNameText(fileName);
	}

	@Override
	public boolean isRemote() {
		return false;
	}

	@Override
	public boolean isAccessible(String path) {
		return true;
	}

	@Override
	public void onSelected(String path, String name) {
	}

	@Override
	public String getName() {
		return "Google Drive";
	}

	@Override
	public String getRoot() {
		return "/";
	}

	@Override
	public boolean canNavigate(String path) {
		return true;
	}

	@Override
	public boolean createFolder(String parentDir, String name) {
		// parentDir is not consulted; the stack's current id is the parent, and the folder name
		// travels in the local-file slot.
		return startUploadAddon(this, "CREATEFOLDER", folderCache.getCurrentPath(), name, "", false);
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public boolean supportsSearch() {
		return loggedIn;
	}

	@Override
	public boolean supportsThumbnails() {
		return false;
	}

	@Override
	public void showProperties(String path, int fileTypeId, String localDir) {
		// Download to a temp file
		try {
			String remotePath = path.substring(12);
			String shortName = new File(remotePath).getName();

			File dest = SystemHelper.createTempFile(localDir, shortName);
			this.setDownloadPath(path);
			startUploadAddon(this, "DOWNLOAD_NOID", path, dest.getAbsolutePath(), "", false);

		} catch (IOException e) {
			host.returnResult(null, 0, null, null, null, null);
		}
	}

	@Override
	public boolean canEdit() {
		return accountName != null;
	}

	@Override
	public void deleteEntry(View v, String path) {
		pendingView = v;
		startUploadAddon(this, "DELETE_FILE", path, "", "", false);
	}

	@Override
	public String toLocalPath(String path) {
		return path;
	}

	@Override
	public void release() {
		Log.d("jdoe", "google finishLogin() call afterLoginCloud()");
		SystemHelper.getActivity().afterCloudLogin();
	}

	@Override
	public void importFile(String path, File localFile, Object extra, boolean createBackup) {
		startUploadAddon(this, "UPLOAD", path, localFile.getAbsolutePath(), "", createBackup);
	}

	@Override
	public int getIconResId() {
		return AppConstants.googleDriveIcon;
	}

	@Override
	public String getBasePath() {
		if (canEdit())
			return accountName;
		else
			return FileBrowserFragment.getResourceString(StringIds.notSignedIn);

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public boolean entryExists(String name, Vector entries, String folder) {
		for (String[] row : (Vector<String[]>) entries)
			if (row[0].equals(name))
				return true;
		return false;
	}

	@Override
	public String[] getDefaultColumns() {
		String folderId, empty = "";
		folderId = folderCache.getCurrentPath();
		if (folderId == null)
			folderId = "";

		if (currentFileId == null)
			currentFileId = "";

		return new String[]{folderId, currentFileId, empty};
	}

	@Override
	public boolean isSearchable() {
		return true;
	}

	@Override
	public void renameEntry(View v, String source, String target) {
		pendingView = v;
		ItemView item = (ItemView) v;
		item.getText().toString();
		String fileid = (String) item.getItem().getData();
		String[] parts = target.split("/");
		String newName = parts[parts.length - 1];

		startRenameAddon(this, "RENAME", fileid, newName);
	}

	public Intent findAddonIntent() 
	{
		final PackageManager packageManager = SystemHelper.getActivity().getPackageManager();
		Intent fileIntent = new Intent(SystemHelper.getActivity(), DriveAddon.class);

		List<ResolveInfo> installed = packageManager.queryIntentActivities(fileIntent, 0);
		if (installed.size() != 1)
			return null;
		else
			return fileIntent;
	}

	/**
	 * Example: with current name "Docs", id "d1" and parent "p0", "docs" gives {"p0", "d1", ""}.
	 */
	public String[] resolveFolderIds(String fileName, String fileId) 
	{
		// The match ignores case. On a match, the parent and the current id are returned;
		// otherwise, the current id and the given fileId.
		if (fileName.equalsIgnoreCase(folderCache.getCurrentName()))
			return new String[]{folderCache.getParentPath(), folderCache.getCurrentPath(), ""};
		else
			return new String[]{folderCache.getCurrentPath(), fileId, ""};
	}

	public void onActivityResult(Intent data, int resultCode)
	{
		String accountName = null, type;

		if (data == null)
		{
			Log.d("GoogleDrive", "no data.");
			MainGarleRaClass.thisClass.cancelFileDialog(0);
			return;
		}

		type = data.getStringExtra("google.drive.type");
		if (resultCode == Activity.RESULT_OK)
		{
			if (type != null)
			{
				accountName = data.getStringExtra("accountName");
				if (accountName == null)
				{
					this.accountName = null;
					SystemHelper.getActivity().getPreferences(Context.MODE_PRIVATE).edit().remove("accountName").apply();
				}
				else
				{
					if (this.accountName == null || !this.accountName.equals(accountName))
					{
						this.accountName = accountName;
						SharedPreferences settings = SystemHelper.getActivity().getPreferences(Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("accountName", this.accountName);
						editor.apply();
					}
				}
				host.refreshFileSystemNode(this);

				if (type.equals("DIR")) 
				{
					handleResultIntent(data);
				}  
				else if (type.equals("UPLOAD"))
				{
					MainGarleRaClass.thisClass.cancelFileDialog(MainGarleRaClass.UPLOAD_SUCCESS);
				} 
				else if (type.equals("CREATEFOLDER"))
				{
					handleResultIntent(data);
				} 
				else if (type.equals("LOGOUT"))
				{
					this.host.refreshAdapters();
				} 
				else if (type.equals("DOWNLOAD_NOID"))
				{
					handleResultIntent(data);
				} 
				else if (type.equals("INTO"))
				{
					handleResultIntent(data);
				} 
				else if (type.equals("DELETE_FILE"))
				{
					clearPendingView(true);
				} 
				else if (type.equals("RENAME"))
				{
					clearPendingView(true);
				}
			}
		} 
		else
		{ // any result other than RESULT_OK
			// Failed folder creation, delete or rename do nothing here, so pendingView stays set
			// until the next clearPendingView.
			if (type.equals("CREATEFOLDER") || type.equals("DELETE_FILE") || type.equals("RENAME"))
			{
			}  
			else if (type.equals("DIR"))
			{
				// A failed DIR request is treated as a failed login: the account and its
				// preference are cleared and the dialog is closed.
				SystemHelper.showStringDialog(StringIds.loginFailed);
				this.accountName = null;
				SystemHelper.getActivity().getPreferences(Context.MODE_PRIVATE).edit().remove("accountName").apply();
				this.host.refreshAdapters();
				MainGarleRaClass.thisClass.cancelFileDialog(0);
				return;
			} 
			else 
			{
				Log.d("GoogleDrive", "Operation canceled!");
				MainGarleRaClass.thisClass.cancelFileDialog(0);
				return;
			}
		}
	}
}
