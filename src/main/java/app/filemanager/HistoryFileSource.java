/*
 * Presents the recent-files history as a flat, read-only file source for the browser. Raw history
 * lines, with fields split by '*', are held in historyLines, and loadHistory derives parallel
 * names and paths lists from them. openFolder parses the same lines again into four-field rows
 * kept in entryInfos and hands them to the controller as a DirectoryListing. openFile and
 * resolvePath look rows up by position in entryInfos, so openFolder must run first and the rows
 * must not change in between. Clearing or deleting goes through HistoryFiles, then the lines are
 * reloaded and the controller is told.
 */
package app.filemanager;

import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import app.cloud.drive.GoogleDriveFileSystem;
import app.dropbox.DropboxFileSystem;
import garlera.applications.allmakers.AppConstants;
import garlera.applications.allmakers.HistoryFiles;
import garlera.applications.allmakers.SystemHelper;

public class HistoryFileSource implements FileSystem {
    /**
     * Raw history lines; after loadHistory with a non-null argument this is the same Vector that
     * was passed in, not a copy.
     */
    private Vector historyLines = new Vector();
    /**
     * Parallel to names: index i of both comes from the same history line, and only loadHistory
     * fills them.
     */
    private Vector paths = new Vector();
    private Vector names = new Vector();
    private Vector pendingItems = new Vector();
    private Vector selectedItems = new Vector();
    private String prefix;
    FileBrowserFragment controller;
    /**
     * Rows built by openFolder, each a String[4] of file name, info text, local path and display
     * path, in history order. Lines that cannot be parsed and local files that no longer exist are
     * left out, so row numbers need not match line numbers.
     */
    private Vector entryInfos = new Vector();

    /**
     * Static, so every instance shares it; openFile sets it to true when a Dropbox or Google Drive
     * source cannot edit, and nothing here resets it.
     */
    public static boolean authRequired = false;


    public HistoryFileSource(String prefix, Vector history, FileBrowserFragment controller) {
        this.prefix = prefix;
        this.controller = controller;
        // Only names and paths are filled here; entryInfos stays empty until openFolder runs.
        loadHistory(history);
    }


    /**
     * Turns one history line into a display row, or returns null. With three or more '*' the local
     * path lies between the second and third and the display path follows the third; with fewer,
     * they lie between the first and second and after the second. For example "a*b*c*d" gives
     * local "c" and display "d", while "a*b*c" gives local "b" and display "c".
     */
    private String[] parseEntry(String line) {
        if (!line.contains("*")) {
            return null;
        }
        String[] result = new String[4];

        int separator1 = line.indexOf("*");
        int separator2 = line.indexOf("*", separator1 + 1);
        int separator3 = line.indexOf("*", separator2 + 1);
        // if it's not the "pr" version
        if (separator3 >= 0)
        {
            // Shift both markers one field to the right so the substring calls below read the last
            // two fields.
            separator1 = separator2;
            separator2 = separator3;
        }
        String localPath = line.substring(separator1 + 1, separator2);
        String displayPath = line.substring(separator2 + 1, line.length());
        File file = new File(localPath);
        // first parameter
        result[0] = file.getName();

        // Cloud entries are kept without checking the local file, and their display path becomes
        // the info text.
        if (displayPath.contains(DropboxFileSystem.rootName) || displayPath.contains("Google Drive"))
            result[1] = displayPath;
        else {
            // second parameter
            if (file.exists()) {
                result[1] = FileBrowserFragment.getFileInfoText(file.length(),
                        file.lastModified());
            } else
            {
                // A local entry whose file is gone is dropped from the rows, but its line stays in
                // historyLines.
                return null;
            }
        }


        // third parameter is local path
        result[2] = localPath;
        // forth parameter is display path
        result[3] = displayPath;

        return result;
    }


    /**
     * Asks HistoryFiles to remove every entry. The lines are reloaded and the controller is told,
     * with no view, only when that call reports success; on failure nothing here changes.
     */
    public void clearHistory() {
        if (HistoryFiles.removeHistory("DELETE_ALL", ""))
        {
            Vector history = HistoryFiles.getHistoryEntries();
            loadHistory(history);
            controller.onFolderActionResult(true, null);
        }

    }


    /**
     * The activity's userDir picks the line format. For "pr" the name lies between the first and
     * second '*'; otherwise it lies between the second and third. In both cases the path is the
     * rest of the line. For example, outside "pr", "a*b*c*d" gives name "c" and path "d".
     */
    public void loadHistory(Vector history) {

        // A null argument empties the current lines instead of replacing the Vector.
        if (history == null) {
            historyLines.clear();
        } else {
            historyLines = history;
        }

        paths.clear();
        names.clear();

        Enumeration enu = historyLines.elements();
        while (enu.hasMoreElements()) {
            String line = (String) enu.nextElement();
            // Blank lines are skipped and do not count as errors.
            if (line.length() == 0) {
                continue;// next
            }
            int separator1 = line.indexOf("*");
            int separator2 = line.indexOf("*", separator1 + 1);
            int separator3 = line.indexOf("*", separator2 + 1);
            int separator4 = line.indexOf("*", separator3 + 1);

            String name = null;
            String path = null;
            if ((SystemHelper.getActivity()).userDir.equals("pr") && (separator1 != -1) && (separator2 != -1)) {
                name = line.substring(separator1 + 1, separator2);
                path = line.substring(separator2 + 1, line.length());
            } else {
                if ((separator1 != -1) && (separator2 != -1) && (separator3 != -1)) {


                    name = line.substring(separator2 + 1, separator3);
                    path = line.substring(separator3 + 1, line.length());
                }
            }


            // The first malformed line ends the loop, so entries after it are not loaded and
            // entries before it are kept.
            if (name == null || path == null) {
                Log.e("error", "History config file has error.");
                break;
            }

            names.add(name);
            paths.add(path);
        }
    }


    @Override
    public void refresh() {
    }


    /**
     * The history is a flat list, so no path can be entered.
     */
    @Override
    public boolean canNavigate(String path) {
        return false;
    }

    @Override
    public boolean createFolder(String parentDir, String folderName) {
        return false;
    }

    /**
     * Re-parses every raw line on each call, so sizes, dates and deleted local files are current
     * for each listing. The given entry is passed through to the listing.
     */
    @Override
    public void openFolder(FileEntry entry) {
        entryInfos.clear();
        Enumeration enu = historyLines.elements();
        while (enu.hasMoreElements()) {

            String line = (String) enu.nextElement();
            String[] data = parseEntry(line);

            if (data != null) {
                entryInfos.add(data);
            }
        }
        controller.onFileListLoaded(new DirectoryListing(null, entryInfos, this, entry));
    }


    /**
     * In FILE_OPEN mode every row goes to reactUseFile. Otherwise, a display path containing the
     * Dropbox root name or "Google Drive" is opened through that source by its display path, and
     * any other row goes to reactUseFile with its local path.
     */
    @Override
    public void openFile(String path, int rowIndex, String itemName) {
        try {

            // rowIndex indexes entryInfos. It must match the order openFolder added the rows.
            String[] entryInfo = (String[]) entryInfos.get(rowIndex);
            File file = new File(entryInfo[2]);
            File parent = new File(entryInfo[3]);

            if (controller.getManagerType() == FileBrowserFragment.ManagerType.FILE_OPEN) {
                controller.reactUseFile(file.getPath(), file.getName(), entryInfo[3]);
            }
            else if (entryInfo[3].contains(DropboxFileSystem.rootName)) {
                DropboxFileSystem dropbox = controller.getDropboxFileSystem();

                // A cloud source that cannot edit does not open the file; instead authRequired is
                // raised and onSelected is called with empty strings.
                if (dropbox.canEdit())
                {
                    dropbox.openFile(entryInfo[3], 0, file.getName());
                } else {
                    authRequired = true;
                    dropbox.onSelected("", "");
                }
            } else if (entryInfo[3].contains("Google Drive")) {
                GoogleDriveFileSystem googleDrive = controller.getGoogleDriveFileSystem();
                if (googleDrive.canEdit()) {
                    googleDrive.openFile(entryInfo[3], 0, file.getName());
                } else {
                    authRequired = true;
                    googleDrive.onSelected("", "");
                }

            } else {
                controller.reactUseFile(entryInfo[2], file.getName(), entryInfo[3]);
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            SystemHelper.logDebug("ArrayIndexOutOfBoundsException");
            controller.reactUseFile("", itemName, path);
        }

    }

    @Override
    public boolean canEdit() {
        return true;
    }


    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Rereads the entries from HistoryFiles without telling the controller, unlike clearHistory
     * and deleteEntry.
     */
    public void reloadHistory() {
        Vector history = HistoryFiles.getHistoryEntries();
        loadHistory(history);
    }

    @Override
    public void showProperties(String filePath, int viewType, String name) {

    }

    @Override
    public String getRoot() {
        return null;
    }

    @Override
    public boolean isAccessible(String path) {
        return true;
    }

    @Override
    public boolean supportsThumbnails() {
        return false;
    }

    @Override
    public String getBasePath() {
        return "";
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    public void release() {

    }

    @Override
    public void onSelected(String filePath, String fileName) {

    }

    /**
     * The view must be an ItemView; its item's info and data identify the entry to remove, and
     * filePath is ignored. On success the lines are reloaded and the view is passed to the
     * controller; on failure nothing changes.
     */
    @Override
    public void deleteEntry(View view, String filePath) {

        ListItem item = ((ItemView) view).getItem();

        if (HistoryFiles.removeHistory(item.getInfo(), (String) item.getData()))
        {
            Vector history = HistoryFiles.getHistoryEntries();
            loadHistory(history);
            controller.onFolderActionResult(true, view);
        }

    }

    @Override
    public void renameEntry(View view, String baseFolder, String name) {

    }

    @Override
    public void importFile(String path, File file, Object parent, boolean overwrite) {

    }

    @Override
    public boolean entryExists(String fileName, Vector names, String path) {
        return false;
    }

    @Override
    public String toLocalPath(String filePath) {
        return filePath;
    }

    @Override
    public boolean supportsSearch() {
        return false;
    }

    @Override
    public boolean isWritable() {
        return false;
    }

    @Override
    public String getName() {
        return prefix;

    }

    @Override
    public int getIconResId() {
        return AppConstants.historyIcon;
    }

    @Override
    public String[] getDefaultColumns() {
        return new String[]{"", "", ""};
    }

    /**
     * If path starts with the prefix, index is 1-based into entryInfos and the local path is
     * returned (index 1 gives row 0). Otherwise it returns the name of the first entry whose path
     * equals path, or null.
     */
    public String resolvePath(String path, int index) {

        if (path.startsWith(prefix) &&
                index - 1 < entryInfos.size()) {
            String[] row = (String[]) entryInfos.get(index - 1);
            return row[2];
        } else {
            // Reached when path lacks the prefix or index runs past the rows. It searches paths in
            // order and returns the name at the same position, so the first of any duplicate paths
            // wins.
            int size = names.size();
            for (int i = 0; i < size; i++) {
                if (((String) paths.elementAt(i)).equals(path))
                {
                    return (String) names.elementAt(i);
                }
            }
            return null;
        }
    }


}
