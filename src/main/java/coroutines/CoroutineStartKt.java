/*
 * Starts coroutines wrapped by their context's interceptor: startCoroutine resumes an existing
 * continuation with Unit, and startCoroutineWith first creates one from a two-argument block and
 * its receiver. Both resume through resumeCancellableWith, and if starting throws, the completion
 * is resumed with that failure and the throwable is rethrown unchecked.
 */
package coroutines;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public abstract class CoroutineStartKt {
   private static final void resumeWithException(Continuation continuation, Throwable exception) {
      try {
         continuation.resumeWith(ResultKt.createFailure(exception));
         throw exception;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public static final void startCoroutine(Continuation continuation, Continuation completion) {
      try {
         Continuation intercepted = IntrinsicsKt.intercepted(continuation);
         DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
      } catch (Throwable exception) {
         resumeWithException(completion, exception);
      }

   }

   public static final void startCoroutineWith(Function2 block, Object receiver, Continuation completion, Function1 onCancellation) {
      try {
         Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
         DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, onCancellation);
      } catch (Throwable exception) {
         resumeWithException(completion, exception);
      }

   }

   public static void startCoroutineWith(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object marker) {
      // Bit 4 of mask marks onCancellation as omitted: mask 4 passes null, mask 0 keeps the given
      // handler.
      if ((mask & 4) != 0) {
         onCancellation = null;
      }

      startCoroutineWith(block, receiver, completion, onCancellation);
   }

   /**
    * The cast to T is unchecked, so any Throwable, checked ones included, is thrown as it is; the
    * return type only lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
