/*
 * Runs a suspending block at once on the calling thread instead of dispatching it. runUndispatched
 * installs the completion's context into the thread context for the call, restores it afterwards,
 * and resumes the completion with the result or failure unless the block suspended. invokeSafely
 * runs the block with a scope coroutine as its continuation, completes that coroutine once, and
 * returns its final value or the suspended marker, or throws the recorded cause.
 */
package coroutines;

import kotlinx.coroutines.internal.ScopeCoroutine;
import kotlinx.coroutines.internal.ThreadContextKt;

import kotlin.ResultKt;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugProbesKt;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.TypeIntrinsics;

import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.JobSupportKt;

public abstract class UndispatchedKt {
   public static final void runUndispatched(Function2 block, Object receiver, Continuation completion) {
      Continuation probe = DebugProbesKt.probeCoroutineCreated(completion);

      Object result;
      try {
         CoroutineContext context = completion.getContext();
         Object oldValue = ThreadContextKt.updateThreadContext(context, null);

         try {
            // Blocks that are already continuation implementations are invoked directly; others
            // are wrapped by wrapWithContinuationImpl first.
            if (block instanceof BaseContinuationImpl) {
               Function2 function = (Function2)TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2);
               result = function.invoke(receiver, probe);
            } else {
               result = IntrinsicsKt.wrapWithContinuationImpl(block, receiver, probe);
            }
         } finally {
            // The finally block restores the previous thread context even when the block throws.
            ThreadContextKt.restoreThreadContext(context, oldValue);
         }
      } catch (Throwable exception) {
         probe.resumeWith(ResultKt.createFailure(exception));
         return;
      }

      // A suspended block resumes probe itself later, so it is resumed here only for an immediate
      // result.
      if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
         probe.resumeWith(result);
      }

   }

   public static final Object invokeSafely(ScopeCoroutine coroutine, Object receiver, Function2 block) {
      Object returnValue;
      try {
         Object result;
         try {
            if (block instanceof BaseContinuationImpl) {
               Function2 function = (Function2)TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2);
               result = function.invoke(receiver, coroutine);
            } else {
               result = IntrinsicsKt.wrapWithContinuationImpl(block, receiver, coroutine);
            }
         } catch (Throwable exception) {
            // A thrown exception becomes a failure state, so it completes the coroutine like any
            // other result.
            result = new CompletedExceptionally(exception, false);
         }

         if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            Object state = coroutine.makeCompletingOnce$kotlinx_coroutines_core(result);
            // COMPLETING_WAITING_CHILDREN means the coroutine cannot finish yet, so the caller gets the
            // suspended marker.
            if (state != JobSupportKt.COMPLETING_WAITING_CHILDREN) {
               // A failed final state is thrown to the caller rather than returned.
               if (state instanceof CompletedExceptionally) {
                  throw ((CompletedExceptionally)state).cause;
               }

               returnValue = JobSupportKt.unboxState(state);
            } else {
               returnValue = IntrinsicsKt.getCOROUTINE_SUSPENDED();
            }
         } else {
            returnValue = IntrinsicsKt.getCOROUTINE_SUSPENDED();
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }

      return returnValue;
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
