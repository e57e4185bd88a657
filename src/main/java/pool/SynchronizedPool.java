/*
 * Wraps SimplePool so that acquire and release both run under one private lock object, letting
 * several threads share a pool holding at most maxPoolSize instances.
 */
package pool;

import androidx.core.util.Pools.SimplePool;

public class SynchronizedPool extends SimplePool {
   private final Object lock;

   @Override
   public boolean release(Object instance) {
      boolean released;
      synchronized(this.lock) {
         released = super.release(instance);
      }

      return released;
   }

   @Override
   public Object acquire() {
      Object acquired;
      synchronized(this.lock) {
         acquired = super.acquire();
      }

      return acquired;
   }

   public SynchronizedPool(int maxPoolSize) {
      super(maxPoolSize);
      this.lock = new Object();
   }
}
