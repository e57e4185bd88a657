/*
 * Declares what a file browser needs from one storage source: navigation, opening, capability
 * flags, folder creation, delete, rename, import and mapping ids to disk paths. Several operations
 * return void because the implementation reports their outcome elsewhere; LocalFileSystem, for
 * example, hands listings and action results to its FileBrowserFragment controller.
 */
package app.filemanager;

import android.view.View;

import java.io.File;
import java.util.Vector;

public interface FileSystem {
	public void refresh();

	public boolean isWritable();

	public void openFolder(FileEntry entry);

	public void openFile(String path, int fileTypeId, String caption);

	public boolean isRemote();

	public boolean isAccessible(String entry);

	public void onSelected(String path, String caption);

	public String getName();

	public String getRoot();

	public boolean canNavigate(String entry);

	public boolean createFolder(String path, String name);

	public boolean isValid();

	public boolean supportsSearch();

	public boolean supportsThumbnails();

	public void showProperties(String path, int fileTypeId, String caption);

	public boolean canEdit();

	/**
	 * The View is passed through so the implementation can report the outcome against it, as
	 * LocalFileSystem does through onFolderActionResult.
	 */
	public void deleteEntry(View view, String path);

	// Map id of an entry (path+name, where the path starts with the name of the filesystem)
	// to the real file name on the disk.
	public String toLocalPath(String id);

	public int getIconResId();

	public void release();

	public void importFile(String id, File file, Object params, boolean overwrite);

	public String getBasePath();

	public boolean entryExists(String name, Vector currentEntries, String currentPath);

	public String[] getDefaultColumns();

	public boolean isSearchable();

	public void renameEntry(View view, String currentPath, String newPath);
}
