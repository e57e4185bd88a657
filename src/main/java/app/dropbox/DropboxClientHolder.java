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
    * Only the first call has any effect. Later tokens are ignored, because nothing else assigns
    * client.
    */
   public static void initClient(String token) {
      if (client == null) {
         client = new DbxClientV2(DropboxApiHolder.getClient(), token);
      }
   }
}
