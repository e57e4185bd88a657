/*
 * Lists one Dropbox folder on a background thread and hands the result to a callback on the UI
 * thread. The shared progress dialog is shown in onPreExecute and dismissed before the callback
 * runs. Only the first path passed to execute is listed.
 */
package app.dropbox;

import android.os.AsyncTask;

import app.filemanager.FileBrowserFragment;

import com.dropbox.core.v2.DbxClientV2;

import com.dropbox.core.v2.files.ListFolderResult;

import garlera.applications.allmakers.StringIds;

import com.dropbox.core.DbxException;

class MetadataTask extends AsyncTask {
   private final MetadataTask.MetadataCallback callback;
   private final DbxClientV2 client;
   private Exception error;

   public MetadataTask(DbxClientV2 client, MetadataTask.MetadataCallback callback) {
      this.client = client;
      this.callback = callback;
   }

   protected ListFolderResult loadMetadata(String... paths) {
      ListFolderResult result;
      try {
         // A DbxException sets error and leaves the result null, and deliverResult reports that
         // error in place of a listing.
         result = this.client.files().listFolder(paths[0]);
      } catch (DbxException e) {
         this.error = e;
         result = null;
      }

      return result;
   }

   protected void deliverResult(ListFolderResult result) {
      super.onPostExecute(result);
      FileBrowserFragment.dismissProgress();
      // onSuccess is reached only when listFolder returned without throwing, so it gets the
      // listing object.
      if (this.error != null) {
         this.callback.onError(this.error);
      } else {
         this.callback.onSuccess(result);
      }
   }

   protected Object doInBackground(Object[] params) {
      return this.loadMetadata((String[])params);
   }

   protected void onPostExecute(Object result) {
      this.deliverResult((ListFolderResult)result);
   }

   protected void onPreExecute() {
      FileBrowserFragment.showProgress(StringIds.PROGRESS_MESSAGE);
   }

   public interface MetadataCallback {
      void onError(Exception error);

      void onSuccess(ListFolderResult result);
   }
}
