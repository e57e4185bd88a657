/*
 * A coroutine exception handler registered under CoroutineExceptionHandler.Key whose
 * handleException does nothing, so any exception routed to it is dropped.
 */
package async;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class DefaultExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
   private volatile Object _preHandler = this;

   @Override
   public void handleException(CoroutineContext context, Throwable exception) {
   }

   public DefaultExceptionHandler() {
      super(CoroutineExceptionHandler.Key);
   }
}
