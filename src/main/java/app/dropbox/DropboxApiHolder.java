/*
 * Builds the Dropbox request configuration lazily on the first call, with an OkHttp-based
 * requestor using OkHttp's default client, and returns that same object on later calls.
 */
package app.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;

public abstract class DropboxApiHolder {
   private static DbxRequestConfig requestConfig;

   public static DbxRequestConfig getRequestConfig() {
      if (requestConfig == null) {
         requestConfig = DbxRequestConfig.newBuilder("examples-v2-demo").withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
      }

      return requestConfig;
   }
}
