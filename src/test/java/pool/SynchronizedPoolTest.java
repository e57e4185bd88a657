/*
 * Checks that a pool of size one keeps one released object, answers false to a second release,
 * hands back the kept instance, and then gives null once it is empty.
 */
package pool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SynchronizedPoolTest {
    @Test
    public void handsBackWhatWasReleasedUpToItsSize() {
        SynchronizedPool pool = new SynchronizedPool(1);
        Object kept = new Object();
        assertTrue(pool.release(kept));
        assertFalse(pool.release(new Object()));
        assertSame(kept, pool.acquire());
        assertNull(pool.acquire());
    }
}
