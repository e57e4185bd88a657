/*
 * Serves a folder on the device as a browsable file system, mapping ids that begin with the file
 * system's name onto paths under its root. Listing, opening and property calls read the disk with
 * java.io and hand their results to the FileBrowserFragment controller. Create, delete and rename
 * first try runSdCardAction. When the path lies on a storage where a test file cannot be created
 * and deleted, the request goes to MainGarleRaClass.SendSdCardFileHandle and the callback state is
 * stored in that class's static fields; otherwise the plain File call is made here.
 */
package app.filemanager;

import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Vector;

import garlera.applications.allmakers.AppConstants;
import garlera.applications.allmakers.MainGarleRaClass;
import garlera.applications.allmakers.StringIds;
import garlera.applications.allmakers.SystemHelper;

public class LocalFileSystem implements FileSystem {

	/**
	 * Real path that the name prefix stands for; toLocalPath appends the rest of an id to it
	 * directly, so a root ending in '/' yields a single separator.
	 */
	private String root;
	private String name;
	/**
	 * Set through setReadOnly; while true, openFolder refuses every folder and sends the
	 * controller back to the root.
	 */
	private boolean readOnly = false;
	FileBrowserFragment controller;

	public LocalFileSystem(String name, String root, FileBrowserFragment controller) {
		this.root = root;
		this.name = name;
		this.controller = controller;
	}

	/**
	 * Check the given location by creating and deleting a test file in the root of its storage.
	 * 
	 * @param strPath
	 *            Path to check
	 * @return true if the path lies on a known storage where the test file could not be created and deleted, false otherwise
	 */
	private boolean isUnwritableLocation(final String strPath) {
		// A null path counts as writable, so callers fall back to plain File calls.
		if (strPath == null) {
			return false;
		}
		int i;

		// Find the first known storage whose path prefixes strPath; storagePaths and storageCount
		// are static fields of FileBrowserFragment.
		for (i = 0; i < FileBrowserFragment.storageCount; i++) {
			if (strPath.startsWith(FileBrowserFragment.storagePaths[i])) {
				break;
			}
		}

		// A path on no known storage is reported as writable.
		if (i == FileBrowserFragment.storageCount) {
			return false;
		}

		String strTestFileName = FileBrowserFragment.storagePaths[i] + "~smJtk";
		boolean bQuit;
		File file = null;

		// Append 'X' until the name is free, so an existing file is never created over or deleted
		// by the probe.
		do {
			file = new File(strTestFileName);
			if (file.exists()) {
				strTestFileName += "X";
				file = null;
				bQuit = false;
			} else {
				bQuit = true;
			}
		} while (!bQuit);

		// A failure at any step, or the file still being present after delete, marks the storage
		// unwritable.
		try {
			if (!file.createNewFile()) {
				return true;
			}

			if (!file.exists()) {
				return true;
			}

			if (!file.delete()) {
				return true;
			}

			if (file.exists()) {
				return true;
			}
		} catch (IOException ex) {
			return true;
		}

		return false;
	}

	/**
	 * Copies the whole source into destFile, which FileOutputStream creates or truncates; both
	 * channels are closed in finally even when the copy throws.
	 */
	private static void copyFile(File sourceFile, File destFile) throws IOException {
		FileChannel source = null;
		FileChannel destination = null;
		try {
			source = new FileInputStream(sourceFile).getChannel();
			if (source != null) { 
				destination = new FileOutputStream(destFile).getChannel();
				if (destination != null) { 
					destination.transferFrom(source, 0, source.size());
				}
			}
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}

	/**
	 * Returns one String[3] per visible subfolder: its name, its formatted modification time and
	 * null. A missing or unreadable folder makes listFiles() return null, so the result is an
	 * empty Vector.
	 */
	public Vector listFolders(String id) {
		Vector result = new Vector();
		String path = toLocalPath(id);
		File folder = new File(path);

		File[] children = folder.listFiles();

		if (children != null) {
			for (File child : children) {
				if (!child.isHidden()) {
					if (child.isDirectory()) {
						String[] values = new String[3];
						values[0] = child.getName();
						values[1] = SystemHelper.formatTimestamp(child.lastModified());
						values[2] = null;
						result.add(values);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Same row layout as listFolders, but for visible regular files, with size and time text from
	 * FileBrowserFragment in the second slot.
	 */
	public Vector listFiles(String id) {
		Vector result = new Vector();
		String path = toLocalPath(id);
		File folder = new File(path);

		File[] children = folder.listFiles();

		if (children != null) {
			for (File child : children) {
				if (!child.isHidden()) {
					if (child.isFile()) {
						String[] values = new String[3];
						values[0] = child.getName();
						values[1] = FileBrowserFragment.getFileInfoText(child.length(),child.lastModified());  
						values[2] = null;
						result.add(values);
					}
				}
			}
		}

		return result;
	}

	@Override
	public void refresh() {
	}

	@Override
	public boolean isWritable() {
		return true;
	}

	@Override
	public void openFolder(FileEntry entry) {
		// Read-only mode shows the access-denied dialog and returns to the root without touching
		// the disk.
		if (readOnly) {
			SystemHelper.showMessageDialog(FileBrowserFragment.getResourceString(StringIds.ACCESS_DENIED));
			controller.navigateToRoot();
			return;
		}

		String path = toLocalPath(entry.name);
		File file = new File(path);

		// Only a readable folder is listed, and the listing goes to the controller rather than
		// being returned.
		if (file.canRead()) {
			controller.onFileListLoaded(new DirectoryListing(listFolders(entry.name), listFiles(entry.name), this, entry));
		} else {
			SystemHelper.showMessageDialog(FileBrowserFragment.getResourceString(StringIds.ACCESS_DENIED));
			controller.navigateToRoot();
		}
	}

	@Override
	public void openFile(String path, int fileTypeId, String caption) {
		String fullPath = toLocalPath(path);
		controller.reactUseFile(fullPath, caption, path);
	}

	@Override
	public boolean isRemote() {
		return false;
	}

	@Override
	public boolean isAccessible(String entry) {
		return true;
	}

	@Override
	public void onSelected(String path, String caption) {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getRoot() {
		return root;
	}

	@Override
	public boolean canNavigate(String entry) {
		return true;
	}

	@Override
	public boolean createFolder(String path, String name) {
		// path is virtual; toRealPath swaps the first match of the name for root. When
		// runSdCardAction takes the request, false is returned at once and the outcome arrives
		// later through MainGarleRaClass's callback state.
		path = toRealPath(path) + "/" + name;
		File file = new File(path);
		if (file.exists()) {
			SystemHelper.showMessageDialog(FileBrowserFragment.getResourceString(StringIds.FOLDER_EXISTS));
			return false;
		} else {
			if (runSdCardAction(MainGarleRaClass.SDCJA_MKDIR, path, name, null)) {
				return false;
			} else {
				if (file.mkdir()) {
					return true;
				} else {
					SystemHelper.showMessageDialog(FileBrowserFragment.getResourceString(StringIds.CREATE_FOLDER_FAILED));
					return false;
				}
			}
		}
	}

	@Override
	public boolean isValid() {
		// The file system counts as usable only while its root can be read.
		File file = new File(root);
		return file.canRead();
	}

	@Override
	public boolean supportsSearch() {
		return false;
	}

	@Override
	public boolean supportsThumbnails() {
		return false;
	}

	@Override
	public void showProperties(String path, int fileTypeId, String fileName) {
		// Reports through reactUseFile like openFile, but takes the caption from the file's own
		// name on disk.
		String fullPath = toLocalPath(path);
		File file = new File(fullPath);
		controller.reactUseFile(fullPath, file.getName(), path);
	}

	@Override
	public boolean canEdit() {
		return true;
	}

	@Override
	public void deleteEntry(View view, String localPath) {
		// A delete taken by runSdCardAction is reported later. Otherwise only a writable entry is
		// deleted, and an unwritable one gets no controller callback.
		String path = toRealPath(localPath);
		if (runSdCardAction(MainGarleRaClass.SDCJA_DELETE, path, null, view)) {
			return;
		}

		File file = new File(path);
		if (file.canWrite()) {
			if (file.delete()) {
				controller.onFolderActionResult(true, view);
			} else {
				controller.onFolderActionResult(false, view);
			}
		}
	}

	@Override
	public String toLocalPath(String id) {
		// Cuts off the name prefix by length without checking that it matches, then joins the rest
		// to root after dropping one leading '/'. With name 'Local' and root '/sdcard/',
		// 'Local/a/b' gives '/sdcard/a/b' and 'Local' gives '/sdcard/'. An id shorter than the
		// name makes substring throw.
		String restPath = id.substring(getName().length());
		if (restPath != null) {
			if (restPath.startsWith("/")) {
				return root + restPath.substring(1);
			} else {
				return root + restPath;
			}
		} else {
			return null;
		}
	}

	public String toRealPath(String virtualPath) {
		// replaceFirst reads name as a regular expression and root as a replacement string, so
		// regex characters in name, or '$' or '\' in root, change the result.
		return virtualPath.replaceFirst(name, root);
	}

	public String toVirtualPath(String realPath) {
		// Paths outside root give "". A trailing slash is dropped first, so root "/sdcard/" and
		// "/sdcard/a/" give "Local/a"; root itself gives "Local".
		if ((realPath.length() >= root.length()) && realPath.substring(0, root.length()).equals(root)) {
			if (realPath.substring(realPath.length() - 1).equals("/")) {
				realPath = realPath.substring(0, realPath.length() - 1);
			}
			// After trimming, a string shorter than root can only be root minus its trailing
			// slash: '/sdcard/' trims to '/sdcard', whose length 7 is below 8, so it maps to the
			// bare name.
			return realPath.length() < root.length() ? name : name + "/" + realPath.substring(root.length());
		} else {
			return "";
		}
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public void release() {
	}

	@Override
	public void importFile(String id, File file, Object params, boolean overwrite) {
		// Copying a file onto itself is skipped, since opening the target for output would
		// truncate the source first. An IOException is dropped, so the caller gets no sign of a
		// failed copy.
		File target = new File(toLocalPath(id));
		if (target.equals(file)) {
			return;
		}
		try {
			copyFile(file, target);
		} catch (IOException e) {
		}
	}

	@Override
	public String getBasePath() {
		return root;
	}

	@Override
	public boolean entryExists(String name, Vector currentEntries, String currentPath) {
		// Checks only the disk, at currentPath/name mapped through toRealPath.
		String path = toRealPath(currentPath + "/" + name);
		File file = new File(path);
		return file.exists();
	}

	@Override
	public String[] getDefaultColumns() {
		// Three empty column titles, one for each of the three slots in a listing row.
		return new String[] { "", "", "" };
	}

	@Override
	public boolean isSearchable() {
		return false;
	}

	@Override
	public void renameEntry(View view, String path, String newPath) {
		// Both paths are virtual and are mapped with toRealPath. An existing target shows a
		// dialog; an unwritable source or a failed renameTo gets no controller callback.
		String sdPath = toRealPath(path);
		String sdNewPath = toRealPath(newPath);

		if (runSdCardAction(MainGarleRaClass.SDCJA_RENAME, sdPath, sdNewPath, view)) {
			return;
		}

		File oldFile = new File(sdPath);
		File newFile = new File(sdNewPath);
		if (newFile.exists()) {
			SystemHelper.showStringDialog(StringIds.RENAME_TARGET_EXISTS);
		} else if (oldFile.canWrite()) {
			if (oldFile.renameTo(newFile)) {
				controller.onFolderActionResult(true, view);
			}
		}
	}

	@Override
	public int getIconResId() {
		return AppConstants.LOCAL_ICON;
	}

	/**
	 * Returns true when the request was dealt with here, either sent to MainGarleRaClass or
	 * refused with or without a dialog, so the caller must not repeat it with File. False tells
	 * the caller to do the plain File operation.
	 */
	public boolean runSdCardAction(int sdcJavaAction, String sdFilePath, String sdcJavaString, View sdcJavaView) {
		String sdFileNewName = null;
		int sdJavaRequest;
		boolean bAction;

		if (sdFilePath == null) {
			return false;
		}

		// 1. Only handle paths on a storage that failed the test file check
		if (!isUnwritableLocation(sdFilePath)) {
			return false;
		}

		// 2. Check for action desired here
		if (sdcJavaAction == MainGarleRaClass.SDCJA_RENAME) {
			// Marks the case where the target already exists, so the user sees a dialog rather
			// than a silent refusal.
			boolean bIllegallyFalse = false;
			// 2a: Rename file
			bAction = new File(sdFilePath).exists();

			if (bAction) {
				if (new File(sdcJavaString).exists()) {
					bIllegallyFalse = true;
				} else {
					// A rename is sent only when the old and new paths share a folder: '/s/a.txt'
					// to '/s/b.txt' gives lastIndexOf 2 in both, matching '/s/' prefixes, and
					// sends 'b.txt'. A move to another folder, or a missing source, returns true
					// and sends nothing.
					int posOldName = sdFilePath.lastIndexOf('/');
					int posNewName = sdcJavaString.lastIndexOf('/');

					String oldPath = sdFilePath.substring(0, posOldName + 1);
					if (oldPath != null) {
						if (oldPath.equals(sdcJavaString.substring(0, posNewName + 1))) {
							sdFileNewName = sdcJavaString.substring(posNewName + 1);
						}
					}
				}
			}

			if (sdFileNewName == null) {
				if (bIllegallyFalse) {
					SystemHelper.showStringDialog(StringIds.RENAME_TARGET_EXISTS);
				}

				return true;
			}

			// The request carries the full old path but only the new item name.
			sdJavaRequest = MainGarleRaClass.SendSdCardFileHandle(0, 0, sdFilePath, 109, sdFileNewName);

		} else if (sdcJavaAction == MainGarleRaClass.SDCJA_MKDIR) {
			// 2b: Create folder
			sdJavaRequest = MainGarleRaClass.SendSdCardFileHandle(0, 0, sdFilePath, 99, sdcJavaString);
		} else if (sdcJavaAction == MainGarleRaClass.SDCJA_DELETE) {
			// 2c: Delete file (empty item name)
			sdJavaRequest = MainGarleRaClass.SendSdCardFileHandle(0, 0, sdFilePath, 109, "");
		} else {
			return false;
		}

		// 3. Prepare call-back
		MainGarleRaClass.sdcJavaManager = controller;
		MainGarleRaClass.sdcJavaView = sdcJavaView;

		// 3a: Prepare call-back for content
		if (sdcJavaAction == MainGarleRaClass.SDCJA_MKDIR) {
			MainGarleRaClass.sdcJavaString = sdcJavaString;
		}

		MainGarleRaClass.sdcJavaAction = sdcJavaAction;

		// 4. Inspect result code provided by native part
		if (sdJavaRequest == MainGarleRaClass.SDCARDWRITE_SUCCESSLEVEL_DELAYED) {
			return true;
		}

		// 5. Show the delayed request message box
		MainGarleRaClass.DelayedJavaRequestMessageBox(sdJavaRequest == MainGarleRaClass.SDCARDWRITE_SUCCESSLEVEL_FULL);
		return true;
	}

}
