/*
 * Checks that CombinedContext answers key lookups from the context it wraps and ignores the
 * exception it carries.
 */
package app.coroutines;

import static org.junit.Assert.assertSame;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineName;
import org.junit.Test;

public class CombinedContextTest {
    @Test
    public void lookupsGoToTheWrappedContext() {
        CoroutineName name = new CoroutineName("flow");
        CombinedContext context = new CombinedContext(new RuntimeException("downstream"), name);
        assertSame(name, context.get(CoroutineName.Key));
        // Removing the only element leaves the empty context.
        assertSame(EmptyCoroutineContext.INSTANCE, context.minusKey(CoroutineName.Key));
    }
}
