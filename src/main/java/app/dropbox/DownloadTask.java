/*
 * Downloads one Dropbox file to local storage on a background thread and reports the outcome
 * through a callback. The constructor splits the remote path into a file name and the local path
 * into a folder. downloadInBackground then creates that folder and an empty file, and streams the
 * remote content into the file. The AsyncTask hooks forward to the typed methods; onPreExecute
 * shows the shared progress dialog and onDownloadFinished dismisses it. On success the file system
 * is given the local path before the callback's onSuccess runs.
 */
package app.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import app.filemanager.FileBrowserFragment;

import com.dropbox.core.v2.DbxClientV2;

import com.dropbox.core.v2.files.DownloadErrorException;

import garlera.applications.allmakers.StringIds;
import garlera.applications.allmakers.SystemHelper;

import com.dropbox.core.DbxException;

public class DownloadTask extends AsyncTask {
   private final DownloadTask.DownloadCallback callback;
   private final DbxClientV2 client;
   private Exception error;
   private String errorMessage;
   /**
    * Folder that receives the file; null makes downloadInBackground use a numbered subfolder of
    * the app cache dir instead.
    */
   private String localDir;
   private File targetFile;
   private int attempt;
   private DropboxFileSystem fileManager;
   private String remotePath;
   private String fileName;

   public DownloadTask(Context context, DropboxFileSystem fileManager, DbxClientV2 client, DownloadTask.DownloadCallback callback, String remotePath, String localPath) {
      this.errorMessage = null;
      this.localDir = null;
      this.targetFile = null;
      this.attempt = 0;
      this.client = client;
      this.callback = callback;
      this.fileManager = fileManager;
      this.remotePath = remotePath;
      // For "/Docs/a.txt", fileName becomes "/a.txt". With no slash, the whole path is kept as is.
      int slashIndex = remotePath.lastIndexOf('/');
      this.fileName = this.remotePath;
      if (slashIndex < 0) {
         slashIndex = 0;
      }

      // Keeps the leading slash so it can be appended to a folder path.
      this.fileName = this.fileName.substring(slashIndex);
      if (localPath != null) {
         slashIndex = localPath.lastIndexOf('/');
         if (slashIndex < 0) {
            slashIndex = 0;
         }

         // For "/sdcard/out/a.txt" this gives "/sdcard/out"; the name part of localPath is dropped
         // because the remote file name is used for the local file.
         this.localDir = localPath.substring(0, slashIndex);
      } else {
         this.localDir = null;
      }

   }

   protected Boolean downloadInBackground(Void... params) {
      try {
         // Math.random() is below 1, so this is 0..9999 and names a folder such as cache/4821,
         // keeping separate downloads apart in most cases.
         int folderNumber = (int)(Math.random() * 10000.0);
         File folder;
         if (this.localDir == null) {
            folder = new File(SystemHelper.getActivity().getCacheDir().getAbsolutePath() + "/" + folderNumber);
         } else {
            folder = new File(this.localDir);
         }

         boolean folderReady = true;
         // mkdir is tried only when the folder isn't writable; if it also fails, no file is
         // created and the FILE_CREATE_FAILED path below is taken.
         if (!folder.canWrite() && !folder.mkdir()) {
            folderReady = false;
         }

         boolean created = false;
         File file;
         if (folderReady) {
            file = new File(folder.getAbsolutePath() + this.fileName);
            // createNewFile returns false when a file of that name already exists, which also
            // leads to the FILE_CREATE_FAILED error below.
            created = file.createNewFile();
         } else {
            file = null;
         }

         if (folderReady && created) {
            this.targetFile = file;
            if (file == null) {
               this.errorMessage = FileBrowserFragment.getResourceString(StringIds.FILE_CREATE_FAILED);
               return false;
            }

            // try-with-resources closes the local stream after the download, including when the
            // Dropbox call throws.
            try (FileOutputStream stream = new FileOutputStream(this.targetFile)) {
               this.client.files().download(this.remotePath).download(stream);
            }
            return true;
         }

         this.errorMessage = FileBrowserFragment.getResourceString(StringIds.FILE_CREATE_FAILED);
         // reported like any other failure, instead of handing on a file that isn't there
         this.error = new IOException(this.errorMessage);
         return false;
      } catch (FileNotFoundException e) {
         this.error = e;
      } catch (IOException e) {
         this.error = e;
      } catch (DownloadErrorException e) {
         this.error = e;
      } catch (DbxException e) {
         this.error = e;
      }

      return false;
   }

   protected void onDownloadFinished(Boolean result) {
      super.onPostExecute(result);
      FileBrowserFragment.dismissProgress();
      // The branch is chosen by error, not by the Boolean result, so the catch blocks and the
      // create-failure path decide between onError and onSuccess.
      if (this.error != null) {
         this.callback.onError(this.error);
      } else {
         this.fileManager.onFilePicked(this.targetFile.getPath());
         this.callback.onSuccess();
      }
   }

   protected Object doInBackground(Object[] params) {
      return this.downloadInBackground((Void[])params);
   }

   protected void onPostExecute(Object result) {
      this.onDownloadFinished((Boolean)result);
   }

   protected void onPreExecute() {
      FileBrowserFragment.showProgress(StringIds.PROGRESS_MESSAGE);
   }

   public interface DownloadCallback {
      void onError(Exception error);

      void onSuccess();
   }
}
