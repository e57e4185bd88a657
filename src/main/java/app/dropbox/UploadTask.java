/*
 * Uploads one local file into a Dropbox folder on a background thread and reports to a callback on
 * the UI thread. The remote path is the remote folder plus the local file's name. With overwrite
 * set, the old backup is deleted and the current remote file is moved to the backup path first.
 * Failures in those two steps only add to the log string and do not stop the upload. The upload
 * itself uses overwrite mode, so it replaces any file already at the target path.
 */
package app.dropbox;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.filemanager.FileBrowserFragment;

import com.dropbox.core.v2.DbxClientV2;

import com.dropbox.core.v2.files.RelocationErrorException;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.WriteMode;

import garlera.applications.allmakers.StringIds;
import garlera.applications.allmakers.SystemHelper;

import com.dropbox.core.DbxException;

public class UploadTask extends AsyncTask {
   private Exception error;
   /**
    * Trace of the steps taken, built up in the background and written to logcat in
    * onUploadFinished.
    */
   private String log;
   private boolean overwrite;
   private final DbxClientV2 client;
   private final UploadTask.UploadCallback callback;
   private long fileSize;
   private String remoteDir;
   private File localFile;

   public UploadTask(Context context, DbxClientV2 client, UploadTask.UploadCallback callback, String remoteDir, File localFile, boolean overwrite) {
      this.log = "";
      this.overwrite = false;
      this.client = client;
      this.callback = callback;
      FileBrowserFragment.getResourceString(StringIds.PROGRESS_MESSAGE);
      this.fileSize = localFile.length();
      this.remoteDir = remoteDir;
      this.localFile = localFile;
      this.log = "";
      this.overwrite = overwrite;
   }

   protected Boolean uploadInBackground(Void... params) {
      this.log = "begin; ";
      // Remote folder "/Docs" and local file "a.txt" give "/Docs/a.txt".
      File remoteFile = new File(this.remoteDir, this.localFile.getName());
      if (this.overwrite) {
         // Replace the old backup with the current remote file before uploading.
         String backupPath = SystemHelper.backupFileName(remoteFile.getPath());
         // A null backup name skips both the delete and the move, so only the upload runs.
         if (backupPath != null) {
            try {
               this.log = this.log + "delete " + backupPath;
               // Deleting first clears the backup path, so the move below has a free target.
               this.client.files().delete(backupPath);
            } catch (DeleteErrorException e) {
               this.log = this.log + "delete failed; ";
            } catch (DbxException e) {
               this.log = this.log + "delete failed; ";
            }

            try {
               this.log = this.log + "save " + backupPath;
               this.client.files().move(remoteFile.getPath(), backupPath);
            } catch (RelocationErrorException e) {
               this.log = this.log + "save bak failed; ";
            } catch (DbxException e) {
               this.log = this.log + "save bak failed; ";
            }
         }
      }

      try {
         this.log = this.log + "save " + remoteFile.getPath();
         try (FileInputStream stream = new FileInputStream(this.localFile)) {
            String path = (new File(this.remoteDir, this.localFile.getName())).getPath();
            // OVERWRITE mode replaces a file already at path rather than failing or renaming the
            // upload.
            this.client.files().uploadBuilder(path).withMode(WriteMode.OVERWRITE).uploadAndFinish(stream);
         }
      } catch (UploadErrorException e) {
         e.printStackTrace();
         this.error = e;
      } catch (DbxException e) {
         e.printStackTrace();
         this.error = e;
      } catch (FileNotFoundException e) {
         e.printStackTrace();
         this.error = e;
      } catch (IOException e) {
         e.printStackTrace();
         this.error = e;
      }

      return false;
   }

   protected void onUploadFinished(Boolean result) {
      // The step trace is logged before the callbacks run, whatever the outcome.
      Log.d("dropbox", "onPostExecute" + this.log);
      FileBrowserFragment.dismissProgress();
      super.onPostExecute(result);
      // error is checked first, so a caught exception reaches onError with that exception;
      // otherwise the non-null Boolean from uploadInBackground leads to onSuccess.
      if (this.error != null) {
         this.callback.onError(this.error);
      } else if (result == null) {
         this.callback.onError(null);
      } else {
         this.callback.onSuccess();
      }
   }

   protected Object doInBackground(Object[] params) {
      return this.uploadInBackground((Void[])params);
   }

   protected void onPostExecute(Object result) {
      this.onUploadFinished((Boolean)result);
   }

   protected void onPreExecute() {
      FileBrowserFragment.showProgress(StringIds.PROGRESS_MESSAGE);
   }

   public interface UploadCallback {
      void onError(Exception error);

      void onSuccess();
   }
}
