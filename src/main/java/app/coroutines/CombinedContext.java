package app.coroutines;

import i2.g_2;

import r2.p_2;

/**
 * Context that carries a throwable while delegating every lookup to the wrapped context.
 */
public final class CombinedContext implements g_2 {
   /**
    * Kept alongside the wrapped context. None of the methods below read it, so it never changes a
    * lookup.
    */
   public final Throwable cause;
   private final g_2 delegate;

   public CombinedContext(Throwable cause, g_2 delegate) {
      this.cause = cause;
      this.delegate = delegate;
   }

   public g_2.b_2 b(g_2.c_2 key) {
      return this.delegate.b(key);
   }

   public Object g(Object initial, p_2 operation) {
      return this.delegate.g(initial, operation);
   }

   public g_2 k(g_2 context) {
      return this.delegate.k(context);
   }

   public g_2 p(g_2.c_2 key) {
      return this.delegate.p(key);
   }
}
