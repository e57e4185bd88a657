package app.dropbox;

import android.os.AsyncTask;

import app.filemanager.FileBrowserFragment;

import b1.a_2;

import l1.x_2;

import garlera.applications.allmakers.StringIds2;

import u0.j_2;

class MetadataTask extends AsyncTask {
   private final MetadataTask.MetadataCallback callback;
   private final a_2 client;
   private Exception error;

   public MetadataTask(a_2 client, MetadataTask.MetadataCallback callback) {
      this.client = client;
      this.callback = callback;
   }

   /**
    * Only paths[0] is used, and an empty array throws. On failure the exception is kept and null
    * is passed on as the result.
    */
   protected x_2 loadMetadata(String... paths) {
      x_2 result;
      try {
         result = this.client.a().g(paths[0]);
      } catch (j_2 e) {
         this.error = e;
         result = null;
      }

      return result;
   }

   /**
    * Runs on the UI thread after the progress dialog is dismissed. A stored error wins, so
    * onSuccess only receives a result when nothing was caught.
    */
   protected void deliverResult(x_2 result) {
      super.onPostExecute(result);
      FileBrowserFragment.dismissProgress();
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
      this.deliverResult((x_2)result);
   }

   protected void onPreExecute() {
      FileBrowserFragment.showProgress(StringIds2.PROGRESS_MESSAGE);
   }

   public interface MetadataCallback {
      void onError(Exception error);

      void onSuccess(x_2 result);
   }
}
