package app.dropbox;

import com.dropbox.core.DbxRequestConfig;

public abstract class DropboxApiHolder {
   private static DbxRequestConfig client;

   /**
    * Built on the first call and reused for every later call.
    */
   public static DbxRequestConfig getClient() {
      if (client == null) {
         // The setting dropbox.host (host:port) sends the SDK's requests to a local replacement of
         // Dropbox's servers (stubs/dropbox, README).
         com.dropbox.core.http.HttpRequestor requestor = System.getProperty("dropbox.host") != null ? new standin.dropbox.LoopbackRequestor() : new com.dropbox.core.http.OkHttp3Requestor(com.dropbox.core.http.OkHttp3Requestor.defaultOkHttpClient());
         client = DbxRequestConfig.newBuilder("examples-v2-demo").withHttpRequestor(requestor).build();
      }

      return client;
   }
}
