/*
 * Presents a Dropbox account as a browsable file system for the file browser fragment. Logical
 * paths begin with the root name, which is cut off to get Dropbox paths. Listing, download,
 * upload, folder creation, delete and move each run as an AsyncTask and report back to the host
 * fragment. Login state sits in static fields of the main class: onSelected starts OAuth, release
 * stores the token it returns, and the operations build the shared client from that token.
 * openFile and showProperties record the picked name and logical path, which onFilePicked later
 * hands to the host.
 */
package app.dropbox;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import app.filemanager.DirectoryListing;
import app.filemanager.FileBrowserFragment;
import app.filemanager.FileEntry;
import app.filemanager.FileSystem;
import app.filemanager.HistoryFileSource;

import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.RelocationErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;

import garlera.applications.allmakers.AppConstants;
import garlera.applications.allmakers.MainGarleRaClass;
import garlera.applications.allmakers.StringIds;
import garlera.applications.allmakers.SystemHelper;

public class DropboxFileSystem implements FileSystem {
   /**
    * Dropbox app key that onSelected passes to the OAuth flow.
    */
   public static String appKey = null;
   /**
    * Prefix of every logical path here; its length is cut off to get the Dropbox path, e.g.
    * "Dropbox/Docs/a.txt" becomes "/Docs/a.txt".
    */
   public static String rootName = "Dropbox";
   /**
    * Set by openFile and showProperties, together with currentName, and handed to the host by
    * onFilePicked.
    */
   private String currentLogicalPath;
   private String currentName;
   private String currentPath;
   private FileBrowserFragment host;
   /**
    * True from the start of OAuth in onSelected until release runs; supportsSearch returns it.
    */
   private boolean loggingIn;
   /**
    * "/" is the Dropbox root itself; toRelativePath prefixes the path only when root is something
    * else.
    */
   private String root = "/";
   /**
    * Entry last passed to openFolder; it goes into the next DirectoryListing, and is null before
    * any folder is opened.
    */
   private FileEntry pendingRequest;

   /**
    * The host is the only argument kept; the two strings are not stored.
    */
   public DropboxFileSystem(FileBrowserFragment host, String unusedFirst, String unusedSecond) {
      this.host = host;
   }

   private void listFolderIfLoggedIn(String path) {
      // isAuthenticated already sends the host back to its root on failure, so the message dialog
      // appears after that navigation.
      if (this.isAuthenticated()) {
         this.listFolder(path);
      } else {
         SystemHelper.showMessageDialog("open Menu -> Dropbox Account to login");
      }

   }

   /**
    * Returns {uid, token} only when both static fields are set, and null otherwise;
    * isAuthenticated reads index 0 as the uid.
    */
   public static String[] getStoredLoginTokens() {
      String uid = MainGarleRaClass.mDropboxUId;
      String token = MainGarleRaClass.mDropboxToken;
      String[] tokens;
      if (uid != null && token != null) {
         tokens = new String[]{uid, token};
      } else {
         tokens = null;
      }

      return tokens;
   }

   // Strips the root name and prefixes the Dropbox root folder.
   private String toRelativePath(String path) {
      // With root "/", "Dropbox/Docs" becomes "/Docs"; with a root of "/App" it would become
      // "/App/Docs".
      path = path.substring(this.getName().length());
      if (path != null) {
         if (!this.root.equals("/")) {
            path = this.root + path;
         }
      } else {
         path = null;
      }

      return path;
   }

   /**
    * Starts the Dropbox Android OAuth2 flow with the app key; the resulting token is read later by
    * release through Auth.getOAuth2Token.
    */
   public static void startDropboxOAuth(Context context, String key, List scopes) {
      com.dropbox.core.android.Auth.startOAuth2Authentication(context, key);
   }

   /**
    * Static accessor the inner task classes use, through DropboxFileSystem.this, to report results
    * to the host.
    */
   static FileBrowserFragment getHost(DropboxFileSystem fileSystem) {
      return fileSystem.host;
   }

   public void clearLogin() {
      MainGarleRaClass.writeKeyToken(MainGarleRaClass.CloudService.DROPBOX, "", "");
   }

   /**
    * The client is built for the token stored now, so a new login's token is used.
    */
   public void listFolder(String path) {
      DropboxClientHolder.initClient(MainGarleRaClass.mDropboxToken);
      (new MetadataTask(DropboxClientHolder.getClient(), new MetadataTask.MetadataCallback() {
         public void onError(Exception error) {
            Log.e("Filemanager", "Failed to list folder.", error);
            SystemHelper.showMessageDialog("An error has occurred");
         }

         // Runs on the UI thread after MetadataTask; entries are split into folder rows and file
         // rows, and entries of any other metadata type are left out.
         public void onSuccess(ListFolderResult result) {
            List entries = result.getEntries();
            Vector folders = new Vector();
            Vector files = new Vector();
            Iterator iterator = entries.iterator();

            while(iterator.hasNext()) {
               Metadata entry = (Metadata)iterator.next();
               // Row layout: name, size info, unused.
               String[] row = new String[]{entry.getName(), "", null};
               if (entry instanceof FolderMetadata) {
                  folders.add(row);
               } else if (entry instanceof FileMetadata) {
                  FileMetadata file = (FileMetadata)entry;
                  // Only file rows get size and modified-time text, the time as epoch milliseconds
                  // from Date.getTime; folder rows keep an empty info column.
                  row[1] = FileBrowserFragment.getFileInfoText(file.getSize(), file.getClientModified().getTime());
                  files.add(row);
               }
            }

            // DropboxFileSystem.this reaches the outer instance from inside the anonymous
            // callback.
            DropboxFileSystem.this.showFileList(folders, files);
         }
      })).execute(new String[]{path});
   }

   public void showFileList(Vector folders, Vector files) {
      this.host.onFileListLoaded(new DirectoryListing(folders, files, this, this.pendingRequest));
   }

   /**
    * DownloadTask calls this with the local path of a finished download; name and logical path
    * come from the last openFile or showProperties call.
    */
   public void onFilePicked(String path) {
      this.currentPath = path;
      this.host.reactUseFile(path, this.currentName, this.currentLogicalPath);
   }

   public void saveLogin(String uid, String token) {
      // authRequired is consumed here: if set, it is cleared and no navigation happens; otherwise
      // the host opens the Dropbox view.
      MainGarleRaClass.writeKeyToken(MainGarleRaClass.CloudService.DROPBOX, uid, token);
      FileBrowserFragment currentHost = this.host;
      if (currentHost != null) {
         if (HistoryFileSource.authRequired) {
            HistoryFileSource.authRequired = false;
         } else {
            currentHost.navigateToDropbox();
         }
      }

   }

   public void refresh() {
      // Runs only while a uid is stored: the login is cleared, the host returns to its root and
      // its adapters are refreshed.
      if (this.canEdit()) {
         this.clearLogin();
         this.host.navigateToRoot();
         this.host.refreshAdapters();
      }
   }

   public boolean isWritable() {
      return false;
   }

   public void openFolder(FileEntry entry) {
      this.pendingRequest = entry;
      // entry.name is a logical path such as "Dropbox/Docs", which becomes "/Docs" before listing.
      String path = this.toRelativePath(entry.name);
      this.listFolderIfLoggedIn(path);
   }

   public void openFile(String logicalPath, int index, String name) {
      this.currentName = name;
      this.currentLogicalPath = logicalPath;

      try {
         // "Dropbox/Docs/a.txt" gives "/Docs/a.txt"; a path without a slash makes indexOf return
         // -1, substring throws, and the catch below shows the message in a popup.
         String dbPath = logicalPath.substring(logicalPath.indexOf("/"));
         // FILE_OPEN hands the Dropbox path straight to the host, FILE_SAVE only fills the name
         // field, and any other manager type does nothing.
         if (this.host.getManagerType() == FileBrowserFragment.ManagerType.FILE_OPEN) {
            this.host.reactUseFile(dbPath, name, this.currentLogicalPath);
            Log.d("SMFileManager", "dbPath=" + dbPath + ", logicalPath=" + this.currentLogicalPath);
         } else if (this.host.getManagerType() == FileBrowserFragment.ManagerType.FILE_SAVE) {
            this.host.setFileNameText(name);
         }
      } catch (Exception e) {
         garlera.applications.allmakers.BillingBridge.showPopupDialog(0, 0, 0x30, "IOException", e.getMessage());
      }

   }

   public boolean isRemote() {
      return false;
   }

   public boolean isAccessible(String path) {
      return true;
   }

   public void onSelected(String first, String second) {
      // Without a network, only a dialog is shown and loggingIn stays unchanged.
      if (SystemHelper.isNetworkAvailable()) {
         this.loggingIn = true;
         startDropboxOAuth(SystemHelper.getActivity(), appKey, Arrays.asList("account_info.read", "files.content.write", "files.content.read", "files.metadata.read"));
      } else {
         SystemHelper.showStringDialog(StringIds.NO_NETWORK);
      }

   }

   public String getName() {
      return rootName;
   }

   public String getRoot() {
      return this.root;
   }

   public boolean canNavigate(String path) {
      return true;
   }

   public boolean createFolder(String parent, String name) {
      String path;
      // "Dropbox" has seven characters, so a parent of "Dropbox/Docs" with name "New" gives
      // "/Docs/New"; a parent of seven characters or fewer puts the folder at "/New".
      if (parent.length() > 7) {
         path = parent.substring(7) + "/" + name;
      } else {
         path = "/" + name;
      }

      SystemHelper.logDebug(path);
      (new DropboxFileSystem.CreateFolderTask(DropboxClientHolder.getClient())).execute(new String[]{path});
      // Returns true at once. The folder is created in the background, and a failure is shown
      // when it comes.
      return true;
   }

   public boolean isValid() {
      return true;
   }

   public boolean supportsSearch() {
      return this.loggingIn;
   }

   public boolean supportsThumbnails() {
      return true;
   }

   /**
    * Downloads the file behind logicalPath into the folder of localPath. For "Dropbox/Docs/a.txt",
    * currentName is "a.txt" and remotePath is "/Docs/a.txt". On success DownloadTask calls
    * onFilePicked with the local copy before the callback runs.
    */
   public void showProperties(String logicalPath, int fileTypeId, String localPath) {
      DropboxClientHolder.initClient(MainGarleRaClass.mDropboxToken);
      String prefix = DropboxFileSystem.rootName;
      this.currentName = logicalPath.substring(logicalPath.lastIndexOf('/') + 1);
      this.currentLogicalPath = logicalPath;
      String remotePath = logicalPath.substring(prefix.length());
      // When not authenticated nothing is downloaded; isAuthenticated has already sent the host to
      // its root.
      if (this.isAuthenticated()) {
         (new DownloadTask(SystemHelper.getActivity(), this, DropboxClientHolder.getClient(), new DownloadTask.DownloadCallback() {
            public void onError(Exception error) {
               SystemHelper.showMessageDialog(FileBrowserFragment.getResourceString(StringIds.ERROR_PREFIX) + error.getMessage());
               MainGarleRaClass.thisClass.cancelFileDialog(0);
            }

            // Nothing left to do: DownloadTask has already passed the file to onFilePicked before
            // calling this.
            public void onSuccess() {
            }
         }, remotePath, localPath)).execute(new Void[0]);
      }

   }

   public boolean canEdit() {
      String uid = MainGarleRaClass.mDropboxUId;
      boolean loggedIn;
      // Login is judged by a non-empty stored uid alone; the token is not checked here.
      if (uid != null && uid.length() > 0) {
         loggedIn = true;
      } else {
         loggedIn = false;
      }

      return loggedIn;
   }

   public void deleteEntry(View view, String path) {
      // Strips the root name, so "Dropbox/Docs/a.txt" is deleted as "/Docs/a.txt"; the outcome
      // reaches the host with the view.
      String[] paths = new String[]{path.substring(rootName.length())};
      (new DropboxFileSystem.DeleteFileTask(DropboxClientHolder.getClient(), view)).execute(paths);
   }

   public String toLocalPath(String path) {
      return path;
   }

   /**
    * Finishes the OAuth flow: a token from Auth is stored with its uid in the static fields,
    * persisted through saveLogin, and then the host and activity are refreshed. A null token means
    * no login came back, so only an error dialog is shown.
    */
   public void release() {
      this.loggingIn = false;
      String token = com.dropbox.core.android.Auth.getOAuth2Token();
      if (token != null) {
         MainGarleRaClass.mDropboxToken = token;
         MainGarleRaClass.mDropboxUId = com.dropbox.core.android.Auth.getUid();
         this.saveLogin(MainGarleRaClass.mDropboxUId, MainGarleRaClass.mDropboxToken);
         this.host.refreshAdapters();
         Log.d("mira", "Dropbox finishLogin() call afterLoginCloud()");
         SystemHelper.getActivity().afterCloudLogin();
      } else {
         SystemHelper.showMessageDialog("Login failed.");
      }

   }

   public void importFile(String path, File file, Object extra, boolean overwrite) {
      // The client is rebuilt from the current token before the upload task is created.
      DropboxClientHolder.initClient(MainGarleRaClass.mDropboxToken);
      // For "Dropbox/Docs/a.txt", the upload goes to "/Docs". The dialog is cancelled with
      // UPLOAD_SUCCESS on success and 0 on error.
      String parent = (new File(path.substring(this.getName().length()))).getParent();
      (new UploadTask(SystemHelper.getActivity(), DropboxClientHolder.getClient(), new UploadTask.UploadCallback() {
         public void onError(Exception error) {
            SystemHelper.showMessageDialog(FileBrowserFragment.getResourceString(StringIds.ERROR_PREFIX) + error.getMessage());
            MainGarleRaClass.thisClass.cancelFileDialog(0);
         }

         public void onSuccess() {
            MainGarleRaClass.thisClass.cancelFileDialog(MainGarleRaClass.UPLOAD_SUCCESS);
         }
      }, parent, file, overwrite)).execute(new Void[0]);
   }

   /**
    * Matches column 0 of each row against name ignoring case, so "A.TXT" finds "a.txt"; an empty
    * vector gives false.
    */
   public boolean entryExists(String name, Vector entries, String folder) {
      Iterator iterator = entries.iterator();

      do {
         if (!iterator.hasNext()) {
            return false;
         }
      } while(!((String[])iterator.next())[0].equalsIgnoreCase(name));

      return true;
   }

   public int getIconResId() {
      return AppConstants.DROPBOX_ICON;
   }

   /**
    * Returns the logged-in or logged-out label text, chosen by canEdit.
    */
   public String getBasePath() {
      String label;
      if (this.canEdit()) {
         label = FileBrowserFragment.getResourceString(StringIds.LOGGED_IN_LABEL);
      } else {
         label = FileBrowserFragment.getResourceString(StringIds.LOGGED_OUT_LABEL);
      }

      return label;
   }

   public String[] getDefaultColumns() {
      return new String[]{"", "", ""};
   }

   public boolean isSearchable() {
      return true;
   }

   /**
    * Both paths are logical; MoveFileTask strips the root name from each before moving.
    */
   public void renameEntry(View view, String fromPath, String toPath) {
      String[] paths = new String[]{fromPath, toPath};
      (new DropboxFileSystem.MoveFileTask(DropboxClientHolder.getClient(), view)).execute(paths);
   }

   protected boolean isAuthenticated() {
      boolean authenticated;
      // The tokens are read twice from the static fields; a missing pair or a blank uid counts as
      // logged out and also sends the host to its root.
      if (getStoredLoginTokens() == null || getStoredLoginTokens()[0].isEmpty()) {
         SystemHelper.logDebug("Failed user authentication for stored login tokens.");
         this.host.navigateToRoot();
         authenticated = false;
      } else {
         authenticated = true;
      }

      return authenticated;
   }

   /**
    * Creates each given folder in turn. A failure doesn't stop the loop, and error keeps only the
    * last exception. The Long result is always 0, so the outcome is carried by error alone.
    */
   private class CreateFolderTask extends AsyncTask {
      private Exception error;
      private final com.dropbox.core.v2.DbxClientV2 client;

      public CreateFolderTask(com.dropbox.core.v2.DbxClientV2 client) {
         this.client = client;
      }

      protected Long createFolders(String... paths) {
         int count = paths.length;

         for(int index = 0; index < count; ++index) {
            String path = paths[index];

            try {
               this.client.files().createFolder(path);
            } catch (com.dropbox.core.v2.files.CreateFolderErrorException e) {
               this.error = e;
            } catch (Exception e) {
               this.error = e;
            }
         }

         return 0L;
      }

      protected void onFolderCreated(Long result) {
         // Errors are logged and shown to the user. One specific folder error gets its own log
         // line.
         if (this.error != null) {
            SystemHelper.showMessageDialog(FileBrowserFragment.getResourceString(StringIds.ERROR_PREFIX) + this.error.getMessage());
            if (this.error instanceof com.dropbox.core.v2.files.CreateFolderErrorException) {
               com.dropbox.core.v2.files.CreateFolderErrorException folderError = (com.dropbox.core.v2.files.CreateFolderErrorException)this.error;
               // A path conflict means something already exists at that path; every other folder
               // error is logged in full.
               if (folderError.errorValue.isPath() && folderError.errorValue.getPathValue().isConflict()) {
                  Log.d("dropbox", "Something already exists at the path.");
               } else {
                  Log.d("dropbox", "Some other CreateFolderErrorException occurred...");
                  Log.d("dropbox", folderError.toString());
               }
            } else {
               Log.d("dropbox", "Some other Exception occurred...");
               Log.d("dropbox", this.error.toString());
            }
         }

      }

      protected Object doInBackground(Object[] params) {
         return this.createFolders((String[])params);
      }

      protected void onPostExecute(Object result) {
         this.onFolderCreated((Long)result);
      }
   }

   /**
    * Deletes each given path in turn; error keeps only the last failure, and the host learns
    * success as error == null.
    */
   private class DeleteFileTask extends AsyncTask {
      private Exception error;
      private final com.dropbox.core.v2.DbxClientV2 client;
      private final View view;

      public DeleteFileTask(com.dropbox.core.v2.DbxClientV2 client, View view) {
         this.client = client;
         this.view = view;
      }

      protected Long deleteFiles(String... paths) {
         int count = paths.length;

         for(int index = 0; index < count; ++index) {
            String path = paths[index];

            try {
               this.client.files().delete(path);
            } catch (com.dropbox.core.v2.files.DeleteErrorException e) {
               this.error = e;
            } catch (com.dropbox.core.DbxException e) {
               this.error = e;
            }
         }

         return 0L;
      }

      protected void onDeleted(Long result) {
         if (this.error != null) {
            Log.d("dropbox", "delete file failed!");
         }

         // A failure reaches the host with the row's view, which names the entry in its message.
         DropboxFileSystem.getHost(DropboxFileSystem.this).onFolderActionResult(this.error == null, this.view);
      }

      protected Object doInBackground(Object[] params) {
         return this.deleteFiles((String[])params);
      }

      protected void onPostExecute(Object result) {
         this.onDeleted((Long)result);
      }
   }

   /**
    * Moves paths[0] to paths[1], stripping the root name from both, so "Dropbox/a.txt" to
    * "Dropbox/b.txt" becomes "/a.txt" to "/b.txt".
    */
   private class MoveFileTask extends AsyncTask {
      private Exception error;
      private final com.dropbox.core.v2.DbxClientV2 client;
      private final View view;

      public MoveFileTask(com.dropbox.core.v2.DbxClientV2 client, View view) {
         this.client = client;
         this.view = view;
      }

      protected Long moveFiles(String... paths) {
         try {
            String fromPath = paths[0].substring(DropboxFileSystem.rootName.length());
            String toPath = paths[1].substring(DropboxFileSystem.rootName.length());
            this.client.files().move(fromPath, toPath);
         } catch (RelocationErrorException e) {
            this.error = e;
         } catch (com.dropbox.core.DbxException e) {
            this.error = e;
         }

         return 0L;
      }

      protected void onMoved(Long result) {
         if (this.error != null) {
            Log.d("dropbox", "move file failed!");
         }

         // Reports through the host the same way as DeleteFileTask, with success meaning no
         // exception was caught.
         DropboxFileSystem.getHost(DropboxFileSystem.this).onFolderActionResult(this.error == null, this.view);
      }

      protected Object doInBackground(Object[] params) {
         return this.moveFiles((String[])params);
      }

      protected void onPostExecute(Object result) {
         this.onMoved((Long)result);
      }
   }
}
