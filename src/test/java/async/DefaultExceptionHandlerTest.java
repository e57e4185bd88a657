/*
 * Checks that a DefaultExceptionHandler joined to a context with plus is the element that context
 * returns for CoroutineExceptionHandler.Key, even next to another element such as a CoroutineName.
 */
package async;

import static org.junit.Assert.assertSame;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.CoroutineName;
import org.junit.Test;

public class DefaultExceptionHandlerTest {
    @Test
    public void foundAsTheContextsExceptionHandler() {
        DefaultExceptionHandler handler = new DefaultExceptionHandler();
        CoroutineContext context = new CoroutineName("main").plus(handler);
        assertSame(handler, context.get(CoroutineExceptionHandler.Key));
    }
}
