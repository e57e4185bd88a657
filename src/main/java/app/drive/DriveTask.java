/*
 * Runs one Google Drive operation per task in the background, chosen by the ItemKind given at
 * construction: listing a folder by id or by path, creating a folder, downloading, uploading with
 * a backup of the replaced file, deleting or renaming. doInBackground dispatches on the action and
 * leaves its outcome in shared fields such as success, files, errorMessage, pathIds and
 * lastException. onPostExecute passes the integer code to handleResult, which reports through
 * DriveAddon.instance.sendResult. Failures store the exception and call cancel(true), leaving the
 * reporting to onCancelled. Paths that start with the service name are resolved segment by segment
 * from "root" through a PathNode tree.
 */
package app.drive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import app.cloud.drive.GoogleDriveFileSystem;
import app.filemanager.FileBrowserFragment;
import app.filemanager.ItemTypes.ItemKind;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import garlera.applications.allmakers.StringIds;
import garlera.applications.allmakers.SystemHelper;

class DriveTask extends AsyncTask<Integer, Void, Integer> {
    /**
     * Drive client built by initDrive, which both constructors call; PathNode also uses it for its
     * lookups.
     */
    private com.google.api.services.drive.Drive driveService = null;
    /**
     * Set by each catch before cancel(true); onCancelled reads it to choose between a Play
     * Services error, an authorization request and a plain failed result.
     */
    private Exception lastException = null;
    /**
     * Filled by handleList with String[3] rows of name, info text and id, kept apart for folders
     * and files.
     */
    private Vector folderRows = null;
    private Vector fileRows = null;

    private GoogleDriveFileSystem callback;

    /**
     * Raw list of Drive file models from listFiles, read by handleList after the DIR, INTO and
     * CREATEFOLDER actions.
     */
    List files;
    private ItemKind action;
    /**
     * remoteId starts as "" so upload can test its length to decide whether to fall back to
     * remotePath as the id; errorMessage stays null until a failing step sets it.
     */
    private String remoteId = "", remotePath = "", targetId = "", newName = "", localFile, fileId, localPath, errorMessage;
    private boolean success = false;
    private boolean isFolder = false;
    private String path;
    /**
     * When false, a successful upload deletes the renamed copy of the file it replaced.
     */
    private  boolean keepBackup = false;
    private static String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    /**
     * Never assigned, so it holds the int default 0; doInBackground returns it when an action ran
     * to its end, and handleList treats other codes as failures.
     */
    private static int LIST_OK_CODE;
    /**
     * Passing this as the id makes listFiles skip the parent query and field list.
     */
    private static String ALL_FILES = "all";
    /**
     * Drive accepts "root" as the id of the top of My Drive; findPathId returns it for a path made
     * of just the service name.
     */
    public static String ROOT_ID = "root";
    /**
     * Set by resolvePath: pathParts holds every segment and pathIds the ids found from "root"
     * downward, so pathIds is shorter than pathParts when a segment has no match.
     */
    ArrayList pathParts;
    ArrayList pathIds;

    /**
     * Step markers appended by upload and deleteByPath, written to the debug log when an UPLOAD
     * result is handled.
     */
    private String log = "";
    /**
     * Marker placed in errorMessage by deleteByPath so handleResult can show the localized
     * not-found text instead of a raw message.
     */
    private static String FILE_NOT_FOUND = "fileNotFound";

    /**
     * Shared by all tasks; initDrive replaces it with a new non-cancelable dialog on each
     * construction.
     */
    static ProgressDialog progressDialog;

    /**
     * Used for the listing actions and, through forRename, for RENAME; path is a folder id for DIR
     * and a service-name path for INTO.
     */
    public DriveTask(GoogleDriveFileSystem callback, GoogleAccountCredential credential, ItemKind action, String path) {
        this.callback = callback;
        this.initDrive(credential);
        this.action = action;
        this.path = path;
    }

    /**
     * Used for the transfer actions; remotePath is a service-name path or, for UPLOAD and
     * CREATEFOLDER, an id, and the last component of localFile gives the remote name.
     */
    public DriveTask(GoogleAccountCredential credential, ItemKind action, String remotePath, String localFile,
                     String remoteId, boolean keepBackup) {
        this.initDrive(credential);
        this.action = action;
        this.remotePath = remotePath;
        this.remoteId = remoteId;
        this.localFile = localFile;
        this.keepBackup = keepBackup;
    }

    /**
     * Gives code outside the task the client this task built.
     */
    static Drive getDrive(DriveTask task) {
        return task.driveService;
    }

    /**
     * The tree is built only when the first segment equals the service name (ignoring case) and at
     * least one more segment follows; otherwise pathIds keeps its previous value. Example:
     * "<service>/Docs/a.txt" gives ["root", id of Docs, id of a.txt].
     */
    private void resolvePath(String path) throws IOException {
        String segments[] = path.split("/");
        this.pathParts = new ArrayList(Arrays.asList(segments));
        if (segments.length > 1 && segments[0].equalsIgnoreCase(DriveAddon.instance.serviceName)) {
            PathNode root = new PathNode(DriveAddon.instance.serviceName, "root", null);
            // Starting at level 0, the root looks up segments[1] among its children, and each
            // match recurses for the next segment.
            root.resolveSegments(segments, 0);
            // The list follows the first child at each level, so it stops at the first missing
            // segment: "<service>/Docs/missing" gives ["root", id of Docs].
            this.pathIds = root.toPathList();
        }
    }

    /**
     * The folder is created as a metadata-only item with the folder MIME type, named after the
     * last component of localFile, under the parent id held in remotePath; on success the parent
     * is relisted so finishCreateFolder can send the refreshed listing.
     */
    private void createFolder() {
        // isFolder doubles as the success flag read by finishCreateFolder, so it is cleared before
        // the attempt.
        isFolder = false;
        File file = new File(this.localFile);
        com.google.api.services.drive.model.File uploadedFile = this.uploadFile(file.getName(), file.getName(), this.remotePath, FOLDER_MIME_TYPE, null);
        if (uploadedFile != null) {
            this.files = this.listFiles(this.remotePath);
            isFolder = true;
        } else {
            errorMessage = DriveAddon.getStringResource(StringIds.driveCreateFolderFailed);
        }
    }

    /**
     * Removes the item by id with the Drive files.delete call; request errors propagate to the
     * caller.
     */
    private void deleteFile(com.google.api.services.drive.Drive driveService, String fileId) throws IOException {
        driveService.files().delete(fileId).execute();
    }

    /**
     * Reports through success, errorMessage and log; an I/O failure cancels the task so
     * onCancelled does the reporting.
     */
    private void deleteByPath(String path) {
        try {
            String id = this.findIdByPath(path);
            // remote file not found: the path resolved only up to an ancestor.
            if (id == null || this.pathIds.size() < this.pathParts.size()) {
                this.errorMessage = FILE_NOT_FOUND;
                this.log += path + " NOT found;";
                this.success = false;
                return;
            }
            this.deleteFile(this.driveService, id);
            this.success = true;
        } catch (IOException ex) {
            this.success = false;
            this.lastException = ex;
            cancel(true);
        }
    }

    /**
     * The id is checked by fetching its metadata, then the content is streamed into a cache file
     * named after the last component of localFile; fileId and localPath are kept for the result
     * handleResult sends.
     */
    private void download(String fileId) {
        try {
            this.fileId = this.driveService.files().get(fileId).execute().getId();
            File file = DriveUtils.createFile(null,  new File(this.localFile).getName());

            // When no cache file can be made, this branch cancels without storing an exception, so
            // onCancelled shows its generic cancelled message.
            if (file == null ) {
                String lastErrorMsg = "Create cache file failed.";
                // a dialog is shown from the UI thread, not from this background one
                SystemHelper.getActivity().runOnUiThread(() -> DriveUtils.showDialog(lastErrorMsg));
                this.success = false;
                cancel(true);
                return;
            }
            this.localPath = file.getAbsolutePath();
            // try-with-resources closes the stream even when the download throws.
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                this.driveService.files().get(this.fileId).executeMediaAndDownloadTo(outputStream);
            }
            this.success = true;

        } catch (FileNotFoundException ex) {
            this.success = false;
            this.lastException = ex;
            cancel(true);
        } catch (IOException ex) {
            this.success = false;
            this.lastException = ex;
            cancel(true);
        } catch (Exception ex) {
            this.success = false;
            this.lastException = ex;
            cancel(true);
        }

    }

    /**
     * Returns the last id resolvePath found, which is an ancestor's id when the path resolved only
     * partly, so callers compare pathIds with pathParts.
     */
    private String findIdByPath(String path) throws IOException {
        resolvePath(path);
        return (String) this.pathIds.get(this.pathIds.size() - 1);

    }

    /**
     * Pages through the non-trashed children of parentId and returns the id of the first whose
     * name matches exactly, case included, or null after the last page.
     */
    private String findChildId(String parentId, String name) throws IOException {
        FileList page = null;
        String query = "'" + parentId + "'" + " in parents and " + "trashed = false";
        String nextPageToken = null;
        do {
            page = driveService.files().list().setQ(query).setPageToken(nextPageToken).execute();
            nextPageToken = page.getNextPageToken();
            List<com.google.api.services.drive.model.File> files = page.getFiles();
            for (com.google.api.services.drive.model.File file : files) {
                if (file.getName().equals(name)) {
                    return file.getId();
                }
            }
        } while (nextPageToken != null && !nextPageToken.isEmpty());
        return null;
    }

    /**
     * Walks the path one segment at a time with findChildId, starting from "root"; unlike
     * resolvePath, the first segment must equal the service name with case, and any missing
     * segment gives null. Upload uses it to test whether a backup exists.
     */
    private String findPathId(String remotePath) {
        Log.d("google", remotePath);
        String path[] = remotePath.split("/");
        if (path[0].equals(DriveAddon.instance.serviceName)) {
            if (path.length == 1) {
                return ROOT_ID;
            }
            String parentId = ROOT_ID;
            for (int i = 1; i < path.length; i++) {
                try {
                    String id = this.findChildId(parentId, path[i]);
                    if (id == null) {
                        Log.d("google", "file not found. ");
                        return null;
                    }
                    if (i == path.length - 1) {
                        Log.d("google", "file " + path[i] + " found. id="+ id);
                        return id;
                    }
                    Log.d("google", "file " + path[i] + " found. id=" + id);
                    parentId = id;
                } catch (IOException e) {
                    this.lastException = e;
                    cancel(true);

                    Log.d("google", "findPathId failed.");
                }
            }
        }
        return null;
    }

    /**
     * Both path and targetId hold the source id; RENAME reads only targetId and newName.
     */
    public static DriveTask forRename(GoogleDriveFileSystem callback, GoogleAccountCredential credential, String sourceId, String targetName) {
        DriveTask task = new DriveTask(callback, credential, ItemKind.RENAME, sourceId);
        task.targetId = sourceId;
        task.newName = targetName;
        return task;
    }

    /**
     * Takes the text after the last dot: "report.pdf" looks up "pdf", while ".profile" (dot at
     * index 0) and names without a dot fall back to application/octet-stream, as does an extension
     * the map does not know.
     */
    private String guessMimeType(File file) {
        MimeTypeMap mime = MimeTypeMap.getSingleton();

        int dotIndex = file.getName().lastIndexOf(".");
        String mimeType = null;
        if (dotIndex > 0) {
            String ext = file.getName().substring(dotIndex + 1);
            mimeType = mime.getMimeTypeFromExtension(ext);
        }

        if (mimeType == null) mimeType = "application/octet-stream";

        return mimeType;
    }


    /**
     * With localPath null only metadata is sent, which createFolder relies on; otherwise the local
     * file goes up as the content. A null or empty parent sets no parents. Returns null after
     * cancelling the task when the request fails.
     */
    private com.google.api.services.drive.model.File uploadFile(String name, String description, String parent, String mimeType, String localPath) {
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(name);
        fileMetadata.setDescription(description);
        fileMetadata.setMimeType(mimeType);
        if (parent != null && !parent.isEmpty())  {
            fileMetadata.setParents(Arrays.asList(parent));
        }
        if (localPath == null) {
            try {
                return driveService.files().create(fileMetadata).execute();
            } catch (IOException e) {
                this.lastException = e;
                cancel(true);
            }
            return null;
        } else {
            java.io.File fileContent = new java.io.File(localPath);
            FileContent mediaContent = new FileContent(mimeType, fileContent);

            try {
                return driveService.files().create(fileMetadata, mediaContent).execute();
            } catch (IOException e) {
                this.lastException = e;
                cancel(true);
            }
            return null;
        }
    }

    /**
     * Compares the MIME type without case; listFiles and upload request the mimeType field for
     * this check.
     */
    private boolean isFolder(com.google.api.services.drive.model.File file) {
        return file.getMimeType().equalsIgnoreCase(FOLDER_MIME_TYPE);
    }

    /**
     * Runs on the UI thread after CREATEFOLDER; a failure shows errorMessage and sends a failed
     * result.
     */
    private void finishCreateFolder() {
        if (this.isFolder) {
            // the parent's listing, made after the folder was created, goes back with the result
            handleList(LIST_OK_CODE);
        } else
        {
            DriveUtils.showDialog(this.errorMessage);
            DriveAddon.instance.sendResult(false, null, null, null, null, null, null, null);
        }
    }

    /**
     * Runs on the UI thread; only LIST_OK_CODE builds rows, 401 sends a failed result, and other
     * codes show a request-failed dialog.
     */
    private void handleList(int result) {
        if (result == LIST_OK_CODE) {
            this.folderRows = new Vector();
            this.fileRows = new Vector();
            if (this.files != null) {
                Iterator i = this.files.iterator();
                while (i.hasNext()) {
                    com.google.api.services.drive.model.File file = (com.google.api.services.drive.model.File)i.next();
                    String [] data = new String[3];
                    data[0] = file.getName();
                    if (isFolder(file)) {
                        // Folders show only a date; a missing modified time is formatted from 0.
                        data[1] = DriveUtils.formatDate(file.getModifiedTime() != null ? file.getModifiedTime().getValue() : 0);
                        data[2] = file.getId();
                        String[] entry = new String[]{data[0], data[1], data[2]};
                        this.folderRows.add(entry);
                    } else {
                        // Files show size and date, with quotaBytesUsed as the size.
                        data[1] = DriveUtils.formatSizeAndDate(file.getQuotaBytesUsed(), file.getModifiedTime() != null ? file.getModifiedTime().getValue() : 0);
                        data[2] = file.getId();
                        String[] entry = new String[]{data[0], data[1], data[2]};
                        this.fileRows.add(entry);
                    }
                }
            }
            // The rows go back as the result the file system's handler reads ("name::info::id").
            ArrayList<String> dirs = new ArrayList<>(), fileList = new ArrayList<>();
            for (Object row : this.folderRows) dirs.add(String.join("::", (String[]) row));
            for (Object row : this.fileRows) fileList.add(String.join("::", (String[]) row));
            DriveAddon.instance.sendResult(true, fileList, dirs, null, null, null, null, null);
        } else if (result == 401 ) {
            DriveAddon.instance.sendResult(false, null, null, null, null, null, null, null);
        } else {
            DriveUtils.showDialogResource(StringIds.driveRequestFailed);
        }
    }

    /**
     * Reports the upload outcome; on failure errorMessage is shown before the failed result goes
     * out.
     */
    private void finishUpload() {
        if (this.success) {
            DriveAddon.instance.sendResult(true, null, null, null, null, null, null, null);
        } else {
            DriveUtils.showDialog(this.errorMessage);
            DriveAddon.instance.sendResult(false, null, null, null, null, null, null, null);
        }
    }
    /**
     * The update body sets only the name, so content and parents stay as they were. Returns the
     * updated model, or null after cancelling the task when the request fails.
     */
    private com.google.api.services.drive.model.File renameFile(String fileId, String newName) {
        try {
            com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
            file.setName(newName);
            com.google.api.services.drive.model.File renamed = driveService.files().update(fileId, file).execute();
            log = log + "rename done;";
            this.success = true;
            return renamed;
        } catch (IOException e) {
            this.success = false;
            this.lastException = e;
            cancel(true);
        }
        return null;
    }
    /**
     * Collects every page of results; for a folder id the query keeps the non-trashed children in
     * the "drive" space and asks only for the fields handleList and isFolder read.
     */
    private List listFiles(String id) {
        Drive.Files.List request = null;
        List result = new ArrayList();
        try {
            request = this.driveService.files().list();
            if (!id.equals(ALL_FILES)) {
                request.setFields("nextPageToken, files(id, name, kind, modifiedTime, quotaBytesUsed, mimeType)")
                        .setQ("'" + id + "' in parents" + " and trashed = false")
                        .setSpaces("drive");
            }

        } catch (IOException e) {
            this.lastException = e;
            cancel(true);
        }
        if (request != null) {
            while (true) {
                try {
                    FileList files = request.execute();
                    result.addAll(files.getFiles());
                    // Each page's token is copied into the request so the next execute fetches the
                    // following page.
                    request.setPageToken(files.getNextPageToken());

                } catch (IOException e) {
                    // Clearing the token ends the loop after a failed page, so the returned list
                    // holds only the pages read before the error.
                    request.setPageToken(null);
                    this.lastException = e;
                    cancel(true);
                }
                if ((request == null) || (request.getPageToken() == null) || (request.getPageToken().length() <= 0)) {
                    break; // we are done.
                }
            }
        }

        return result;
    }
    /**
     * What happens depends on the target. A folder gets the local file uploaded into it as a new
     * item. Otherwise the existing file is replaced: an existing backup is deleted, the file is
     * renamed to its backup name, the local file is uploaded beside it, and the backup is then
     * deleted unless keepBackup is set.
     */
    private void upload() {
        String remoteId = null, bakId = null, bakParentId = null;
        File fileInfo = null;
        com.google.api.services.drive.model.File remoteFileInfo = null;
        com.google.api.services.drive.model.File backupFileInfo = null;

        try {
            // A service-name path is resolved through the tree; anything else is taken as an id,
            // preferring the remoteId field when it is not empty.
            if (remotePath.startsWith(DriveAddon.instance.serviceName)) {
                remoteId = this.findIdByPath(remotePath); // find by tree.
                // The second-to-last node is the parent folder that receives the new upload;
                // [root, idDocs, idA] gives idDocs. With two nodes or fewer, bakParentId comes
                // from the file's own parents below.
                if (this.pathIds.size() > 2) {
                    bakParentId = (String) this.pathIds.get(this.pathIds.size() - 2);
                }
                // bakId only signals that a backup already exists; the deletion below resolves the
                // backup path again.
                bakId = this.findPathId(DriveUtils.backupName(this.remotePath));
            } else {
                if (this.remoteId.length() > 0) {
                    remoteId = this.remoteId;
                } else {
                    remoteId = remotePath;
                }
            }
            // parents is requested because the fallback parent below is read from it.
            remoteFileInfo = driveService.files().get(remoteId).setFields("id, name, mimeType, parents").execute();

            if (remoteFileInfo != null) {
                if (isFolder(remoteFileInfo)) {
                    fileInfo = new java.io.File(this.localFile);
                    if (fileInfo.exists()) {
                        remoteFileInfo = this.uploadFile(fileInfo.getName(), fileInfo.getName(),
                                remoteId, this.guessMimeType(fileInfo), this.localFile);
                        if (remoteFileInfo == null)
                        {
                            this.errorMessage = DriveAddon.getStringResource(StringIds.driveRequestFailed);
                            this.success = false;
                        } else {
                            this.remoteId = remoteFileInfo.getId();
                            this.success = true;
                        }

                    } else {
                        this.success = false;
                        Log.d("", "Local cache file does NOT exist or it is not accessible.");
                    }
                    return;
                }
            }

            // a file addressed by id, or at the top, gets its new version in its own folder
            if (bakParentId == null && remoteFileInfo.getParents() != null) {
                bakParentId = remoteFileInfo.getParents().get(0);
            }

            this.log += "delete file begin;";
            // remove bak file if exists.
            if (bakId != null)  {
                Log.d("google", "bak file id=" + remoteId);
                // deleteByPath runs resolvePath again, so pathParts and pathIds afterwards
                // describe the backup path.
                this.deleteByPath(DriveUtils.backupName(this.remotePath));
            } else {
                this.log += ".bak not found";
            }
            this.log += "delete file end;";

            // Renaming before the upload keeps the old content under the backup name; if the
            // upload then fails, success is false and that backup is not deleted.
            this.log += "rename begin;";
            // rename the remote file to its backup name.
            backupFileInfo = renameFile(remoteId, DriveUtils.backupName(remoteFileInfo.getName()));
            this.log += "rename end;";
            // a failed rename has cancelled the task: the file keeps its name and nothing is uploaded
            if (backupFileInfo == null) {
                return;
            }

            // save file.
            this.log += "save File begin;";
            fileInfo = new java.io.File(this.localFile);
            remoteFileInfo = uploadFile(fileInfo.getName(), fileInfo.getName(),
                    bakParentId, guessMimeType(fileInfo), this.localFile);
            this.log += "save File end;";
            this.success = (remoteFileInfo != null);
            if (this.success && !this.keepBackup) {
                this.log += "delete the backup because user set to NO_BACKUP;";
                deleteFile(driveService, backupFileInfo.getId());
                this.log += "backup deleted;";
            }

        } catch (Exception ex) {
            this.success = false;
            this.lastException = ex;
            cancel(true);
        }
    }
    /**
     * Background task to call Google Drive API.
     * @param params no parameters needed for this task.
     */
    @Override
    protected Integer doInBackground(Integer... params) {

        // Early exits return 1; a null id in DOWNLOAD_NOID exits this way without cancelling, so
        // handleResult still runs and, with success false, sends a failed result.
        int result = 1;
        try {
            switch (this.action) {
                case DIR:
                    // For DIR, path goes to listFiles as a folder id or as "all".
                    result = LIST_OK_CODE;
                    this.files = listFiles(this.path);
                    if (this.files == null) {
                        Log.d("google", "401");
                        return 401;
                    }
                    break;
                case INTO:
                    // INTO resolves the path through the tree and lists the folder whose id is
                    // last in pathIds.
                    String id = this.findIdByPath(this.path);
                    Log.d("AsyncTaskGoogle", "doInBackground " + this.path + " " + id);
                    this.files = this.listFiles(id);
                    result = LIST_OK_CODE;
                    break;
                case CREATEFOLDER:
                    createFolder();
                    result = LIST_OK_CODE;
                    break;
                case DOWNLOAD_NOID:
                    try {
                        remoteId = findIdByPath(remotePath);
                        if (remoteId == null) {
                            return 1;
                        }
                        download(remoteId);
                    } catch (Exception e) {
                        this.lastException = e;
                        cancel(true);
                    }
                    // handleResult reads the download outcome from success, so the code is set
                    // even when download failed.
                    result = LIST_OK_CODE;

                    break;
                case UPLOAD:

                    result = LIST_OK_CODE;
                    upload();
                    break;
                case DELETE_FILE:
                    deleteByPath(remotePath);
                    result = LIST_OK_CODE;
                    break;
                case RENAME:

                    renameFile(this.targetId, this.newName);
                    result = LIST_OK_CODE;
                    break;
                default:
                    result = LIST_OK_CODE;
                    break;
            }
        } catch (Exception ex) {
            // Any exception that escapes an action cancels the task; after cancel(true) AsyncTask
            // calls onCancelled, not onPostExecute, so the 1 is not reported.
            this.lastException = ex;
            cancel(true);
            return 1;
        }
        return result;
    }

    /**
     * Builds the client on Android's HTTP transport with the Jackson JSON factory and the account
     * credential; the root URL comes from the system property drive.rootUrl when set, otherwise
     * the library default. Also prepares a fresh non-cancelable progress dialog with the progress
     * text.
     */
    public void initDrive(GoogleAccountCredential credential) {
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        this.driveService = new com.google.api.services.drive.Drive.Builder(transport, jsonFactory, credential)
                .setApplicationName("Google Drive Addon")
                .setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL))
                .build();

        progressDialog = new ProgressDialog(SystemHelper.getActivity());
        String message = SystemHelper.getActivity().getResources().getString(StringIds.driveProgress);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onCancelled() {

        // Runs instead of onPostExecute after cancel(true). Play Services errors and recoverable
        // auth errors get their own handling. The auth intent's result comes back under request
        // code REQUEST_AUTHORIZATION.
        FileBrowserFragment.dismissProgress();
        // No exception means cancel(true) came without a stored cause, as in download when the
        // cache file cannot be made; that case gets a generic cancelled message.
        if (this.lastException != null) {
            if (this.lastException instanceof GooglePlayServicesAvailabilityIOException) {
                DriveAddon.instance.showPlayServicesError(((GooglePlayServicesAvailabilityIOException) this.lastException).getConnectionStatusCode());
            } else if (this.lastException instanceof UserRecoverableAuthIOException) {
                Activity activity = SystemHelper.getActivity();
                Intent intent =((UserRecoverableAuthIOException) this.lastException).getIntent();
                activity.startActivityForResult(intent, DriveAddon.REQUEST_AUTHORIZATION);
            } else {
                // Other errors send only a failed result, with no dialog.
                DriveAddon.instance.sendResult(false, null, null, null, null, null, null, null);
            }
        } else {
           DriveUtils.showDialog("Request cancelled.");
            DriveAddon.instance.sendResult(false, null, null, null, null, null, null, null);
        }
    }

    @Override
    public void onPostExecute(Integer response) {
        // Runs on the UI thread with the code doInBackground returned.
        this.handleResult(response);
    }

    @Override
    protected void onPreExecute() {
        FileBrowserFragment.showProgress(StringIds.driveProgress);
    }

    /**
     * Dispatches on the same action as doInBackground; the progress indicator is hidden afterwards
     * for every action, including ones with no handling here.
     */
    public void handleResult(Integer result) {
        switch (this.action) {
            case DIR:
                handleList(result);
                break;
            case DOWNLOAD_NOID:
                if (this.success) {
                    // A successful download sends the path segments, their ids, the local file
                    // name, the Drive id and the cache file's absolute path.
                    DriveAddon.instance.sendResult(true, null, null, this.pathParts, this.pathIds, this.localFile, this.fileId, this.localPath);
                }
                else
                {
                    DriveAddon.instance.sendResult(false, null, null, null, null, null, null, null);
                }
                break;
            case INTO:
                handleList(result);
                break;
            case CREATEFOLDER:
                finishCreateFolder();
                break;
            case UPLOAD:
                Log.d("TextMaker", log);
                finishUpload();
                break;
            case DELETE_FILE:
            case RENAME:
                if (this.success) {
                    DriveAddon.instance.sendResult(true, null, null, null, null, null, null, null);
                }
                else if (this.errorMessage.equals(FILE_NOT_FOUND)) {
                    // FILE_NOT_FOUND is set only by deleteByPath, so this localized message
                    // appears for a failed delete whose path did not fully resolve.
                    DriveUtils.showDialogResource(StringIds.driveFileNotFound);
                    DriveAddon.instance.sendResult(false, null, null, null, null, null, null, null);
                } else {
                    DriveUtils.showDialog(this.errorMessage);
                    DriveAddon.instance.sendResult(false, null, null, null, null, null, null, null);
                }
                break;
            default:
                break;
        }

        FileBrowserFragment.dismissProgress();
    }

    /**
     * One node per matched Drive item: id is its Drive id and children hold the matches for the
     * next path segment, so a branch of the tree spells out a resolved path from the root.
     */
    public class PathNode {
        public PathNode parent;
        public String name;
        public String id;
        public Vector children;


        public PathNode(String name, String id, PathNode parent) {
            this.name = name;
            this.id = id;
            this.children = new Vector();
            this.parent = parent;
        }
        /**
         * Pages through the non-trashed children of parentId and stops at the first exact name
         * match, so the vector holds at most one id and is empty when nothing matches.
         */
        private Vector findChildIds(String parentId, String name) throws IOException {

            Vector result = new Vector();
            FileList page = null;
            String query = "'" + parentId + "'" + " in parents and " + "trashed = false";
            String nextPageToken = null;
            do {
                page = driveService.files().list().setQ(query).setPageToken(nextPageToken).execute();
                nextPageToken = page.getNextPageToken();
                List<com.google.api.services.drive.model.File> files = page.getFiles();
                for (com.google.api.services.drive.model.File file : files) {
                    if (file.getName().equals(name)) {
                        result.add(file.getId());
                        return result;
                    }
                }
            } while (nextPageToken != null && !nextPageToken.isEmpty());
            return result;
        }

        public void addChild(PathNode node) {
            this.children.add(node);
        }
        public void addNewChild(String name, String id) {
            PathNode node = new PathNode(name, id, this);
            this.addChild(node);
        }

        /**
         * Removes a child and, when that leaves this node without children, removes this node from
         * its own parent, pruning upward.
         */
        public void removeChild(PathNode node) {
            this.children.remove(node);
            if (this.children.size() == 0 ) {
                this.parent.removeChild(this);
            }
        }

        /**
         * Trace for ["<service>", "Docs", "a.txt"]: the root at level 0 looks up "Docs", and since
         * 3 > 2 each Docs child recurses at level 1 to look up "a.txt"; there 3 > 3 fails, so
         * recursion ends.
         */
        public void resolveSegments(String[] path, int level) throws IOException {
            Vector ids = this.findChildIds(this.id, path[level + 1]);

            if (ids == null ) {
                if (this.parent != null) {
                    this.parent.removeChild(this);
                }
                return;
            }

            // An empty vector adds no children, so a missing segment ends the branch here.
            for (String id : (Vector<String>)ids) {
                this.addNewChild(path[level + 1], id);
            }

            if (path.length > level + 2 ) {
                for (PathNode node : (Vector<PathNode>) this.children) {
                    node.resolveSegments(path, level + 1);
                }
            }

            return;

        }

        /**
         * Collects ids from this node downward, always taking the first child, until a node has no
         * children.
         */
        public ArrayList toPathList() {
            ArrayList result = new ArrayList();
            PathNode node = this;
            while (node != null) {
                result.add(node.id);
                if (node.children.size() > 0 ) {
                    node = (PathNode)node.children.get(0);
                } else {
                    node = null;
                }
            }
            return  result;
        }
    }

}
