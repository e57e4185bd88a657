/*
 * Singleton continuation whose only instance is INSTANCE and whose context is the library's empty
 * coroutine context.
 */
package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

final class EmptyContinuation implements Continuation {
   public static final EmptyContinuation INSTANCE = new EmptyContinuation();
   private static final CoroutineContext emptyContext;

   static {
      // Read once at class load, so getContext returns the same object on every call.
      emptyContext = EmptyCoroutineContext.INSTANCE;
   }

   private EmptyContinuation() {
   }

   public CoroutineContext getContext() {
      return emptyContext;
   }

   // Results are ignored.
   public void resumeWith(Object result) {
   }
}
