package async;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.coroutines.Delay;
import kotlinx.coroutines.MainCoroutineDispatcher;

/**
 * Base for main-thread coroutine dispatchers that also offer Delay.
 */
public abstract class AbstractTaskBase extends MainCoroutineDispatcher implements Delay {
   // The marker only tells this constructor apart; it delegates to the private one.
   public AbstractTaskBase(DefaultConstructorMarker marker) {
      this();
   }

   private AbstractTaskBase() {
   }
}
