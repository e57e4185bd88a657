/*
 * Starts coroutines through CoroutineStartKt and UndispatchedKt from Java, passing a plain
 * Function2 as the block. Both tests share one completion continuation with an empty context. Its
 * resumeWith stores whatever it receives in delivered, so a test reads how the coroutine finished
 * from there.
 */
package coroutines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicReference;
import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.internal.ScopeCoroutine;
import org.junit.Test;

/** Coroutines started through the bundled kotlinx starters. */
public class CoroutineStartKtTest {
    /**
     * Holds the raw object passed to resumeWith; on failure this is a kotlin Result.Failure, whose
     * exception field the first test reads.
     */
    private final AtomicReference<Object> delivered = new AtomicReference<>();
    private final Continuation<Object> completion = new Continuation<Object>() {
        @Override public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
        @Override public void resumeWith(Object result) { delivered.set(result); }
    };

    @Test
    public void startedCoroutineRunsAndDeliversItsFailure() {
        IllegalStateException boom = new IllegalStateException("boom");
        AtomicReference<Object> received = new AtomicReference<>();
        Function2<Object, Object, Object> block = (receiver, cont) -> {
            received.set(receiver);
            throw boom;
        };
        // The block receives the receiver first and the continuation second, so "receiver" is
        // stored before the throw.
        CoroutineStartKt.startCoroutineWith(block, "receiver", completion, null);
        assertEquals("receiver", received.get());
        // The thrown exception does not escape startCoroutineWith; it reaches completion wrapped
        // as a failure.
        assertSame(boom, ((Result.Failure) delivered.get()).exception);
    }

    /** A scope whose child still runs cannot complete yet: its caller must suspend. */
    @Test
    public void scopeWithRunningChildSuspendsItsCaller() {
        // The scope itself completes into the shared completion.
        ScopeCoroutine<Object> scope = new ScopeCoroutine<>(EmptyCoroutineContext.INSTANCE, completion);
        // JobKt.Job with scope as parent makes an active child job, so the scope cannot complete
        // when the block returns.
        JobKt.Job(scope);
        Function2<Object, Object, Object> block = (receiver, cont) -> "done";
        // Although the block returns "done" at once, invokeSafely returns COROUTINE_SUSPENDED
        // because the scope still waits for its running child.
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), UndispatchedKt.invokeSafely(scope, "r", block));
    }
}
