package app.coroutines;

import i2.d_2;
import i2.g_2;
import i2.h_2;

/**
 * Shared singleton. The private constructor keeps INSTANCE the only instance.
 */
final class EmptyContinuation implements d_2 {
   public static final EmptyContinuation INSTANCE = new EmptyContinuation();
   private static final g_2 emptyContext;

   static {
      emptyContext = h_2.a;
   }

   private EmptyContinuation() {
   }

   public g_2 e() {
      return emptyContext;
   }

   // Results are ignored.
   public void h(Object result) {
   }
}
