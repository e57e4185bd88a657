package app.dropbox;

import u0.m_2;

public abstract class DropboxApiHolder {
   private static m_2 client;

   /**
    * Built on the first call and reused for every later call.
    */
   public static m_2 getClient() {
      if (client == null) {
         client = m_2.e("examples-v2-demo").b(new w0.b_2(w0.b_2.f())).a();
      }

      return client;
   }
}
