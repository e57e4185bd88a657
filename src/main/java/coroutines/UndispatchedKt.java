package coroutines;

import internal.Interceptor;
import internal.ThreadContextKt;

import core.Failure;
import core.Result;

import continuation.Continuation;
import continuation.CoroutineContext;

import intrinsics.IntrinsicsKt;

import jvm.ContinuationImpl;
import jvm.ProbeCoroutine;

import functions.SuspendFunction2;

import types.TypeIntrinsics;

import job.CompletedExceptionally;
import job.Incomplete;

public abstract class UndispatchedKt {
   /**
    * Runs block on the calling thread without dispatching, with completion's thread context
    * installed for the duration. The finally restores that context even when block throws.
    */
   public static final void runUndispatched(SuspendFunction2 block, Object receiver, Continuation completion) {
      Continuation probe = ProbeCoroutine.probeCoroutineCreated(completion);

      Object result;
      try {
         CoroutineContext context = completion.getContext();
         Object oldValue = ThreadContextKt.updateThreadContext(context, null);

         try {
            // ContinuationImpl blocks are invoked directly as two-argument functions; any other
            // block goes through startUninterceptedOrReturn.
            if (block instanceof ContinuationImpl) {
               SuspendFunction2 function = (SuspendFunction2)TypeIntrinsics.castToFunction(block, 2);
               result = function.invoke(receiver, probe);
            } else {
               result = IntrinsicsKt.startUninterceptedOrReturn(block, receiver, probe);
            }
         } finally {
            ThreadContextKt.restoreThreadContext(context, oldValue);
         }
      } catch (Throwable exception) {
         Result.Companion companion = Result.Companion;
         probe.resumeWith(Result.constructorImpl(Failure.create(exception)));
         return;
      }

      // A suspended result means block will resume probe itself later; only a direct return is
      // delivered here.
      if (result != IntrinsicsKt.getCoroutineSuspended()) {
         probe.resumeWith(Result.constructorImpl(result));
      }

   }

   /**
    * Starts block inline for coroutine and returns either the coroutine's final value or the
    * suspended marker.
    */
   public static final Object invokeSafely(Interceptor coroutine, Object receiver, SuspendFunction2 block) {
      Object returnValue;
      try {
         Object result;
         try {
            if (block instanceof ContinuationImpl) {
               SuspendFunction2 function = (SuspendFunction2)TypeIntrinsics.castToFunction(block, 2);
               result = function.invoke(receiver, coroutine);
            } else {
               result = IntrinsicsKt.startUninterceptedOrReturn(block, receiver, coroutine);
            }
         } catch (Throwable exception) {
            // A thrown exception becomes a CompletedExceptionally state, so it passes through
            // makeCompletingOnce like any other result.
            result = new CompletedExceptionally(exception, false, 2, null);
         }

         if (result != IntrinsicsKt.getCoroutineSuspended()) {
            Object state = coroutine.makeCompletingOnce(result);
            // COMPLETING_ALREADY means the coroutine cannot finish yet, so the caller gets the
            // suspended marker.
            if (state != Incomplete.COMPLETING_ALREADY) {
               if (state instanceof CompletedExceptionally) {
                  // An exceptional final state is thrown to the caller instead of returned.
                  throw ((CompletedExceptionally)state).cause;
               }

               returnValue = Incomplete.unboxState(state);
            } else {
               returnValue = IntrinsicsKt.getCoroutineSuspended();
            }
         } else {
            returnValue = IntrinsicsKt.getCoroutineSuspended();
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
