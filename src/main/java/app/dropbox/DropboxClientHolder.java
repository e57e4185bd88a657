package app.dropbox;

import b1.a_2;

public abstract class DropboxClientHolder {
   private static a_2 client = null;

   /**
    * Throws until initClient has run once.
    */
   public static a_2 getClient() {
      a_2 current = client;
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
         client = new a_2(DropboxApiHolder.getClient(), token);
      }
   }
}
