/*
 * Wraps another coroutine context and forwards get, fold, plus and minusKey to it unchanged,
 * keeping a throwable in a public field beside it. Because plus and minusKey return the delegate's
 * result, a context derived from this one no longer carries the throwable.
 */
package app.coroutines;

import kotlin.coroutines.CoroutineContext;

import kotlin.jvm.functions.Function2;

/**
 * Context that carries a throwable while delegating every lookup to the wrapped context.
 */
public final class CombinedContext implements CoroutineContext {
   public final Throwable cause;
   private final CoroutineContext delegate;

   public CombinedContext(Throwable cause, CoroutineContext delegate) {
      this.cause = cause;
      this.delegate = delegate;
   }

   public CoroutineContext.Element get(CoroutineContext.Key key) {
      return this.delegate.get(key);
   }

   public Object fold(Object initial, Function2 operation) {
      return this.delegate.fold(initial, operation);
   }

   public CoroutineContext plus(CoroutineContext context) {
      return this.delegate.plus(context);
   }

   public CoroutineContext minusKey(CoroutineContext.Key key) {
      return this.delegate.minusKey(key);
   }
}
