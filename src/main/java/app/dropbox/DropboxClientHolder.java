package app.dropbox;

import com.dropbox.core.v2.DbxClientV2;

public abstract class DropboxClientHolder {
   private static DbxClientV2 client = null;

   /**
    * Throws until initClient has run once.
    */
   public static DbxClientV2 getClient() {
      DbxClientV2 current = client;
      if (current == null) {
         throw new IllegalStateException("Client not initialized.");
      } else {
         return current;
      }
   }

   /**
    * Each call builds the client for the token given, so a token from a later login replaces the
    * earlier one.
    */
   public static void initClient(String token) {
      client = new DbxClientV2(DropboxApiHolder.getRequestConfig(), token);
   }
}
