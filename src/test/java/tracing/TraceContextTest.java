/*
 * Checks that TraceContext.withSpan puts a span into a new gRPC Context derived from ROOT and that
 * getSpan reads back the same instance. ROOT, which holds no span, reads as BlankSpan.INSTANCE.
 */
package tracing;

import static org.junit.Assert.assertSame;

import io.grpc.Context;
import io.opencensus.trace.Annotation;
import io.opencensus.trace.AttributeValue;
import io.opencensus.trace.BlankSpan;
import io.opencensus.trace.EndSpanOptions;
import io.opencensus.trace.Link;
import io.opencensus.trace.Span;
import io.opencensus.trace.SpanContext;
import java.util.Map;
import org.junit.Test;

public class TraceContextTest {
    /** A span that records nothing; only its identity matters here. */
    private static final class TestSpan extends Span {
        /**
         * The INVALID context and null options are enough because nothing reads them here; the
         * four overrides are the methods Span leaves abstract.
         */
        TestSpan() { super(SpanContext.INVALID, null); }
        @Override public void addAnnotation(String description, Map<String, AttributeValue> attributes) {}
        @Override public void addAnnotation(Annotation annotation) {}
        @Override public void addLink(Link link) {}
        @Override public void end(EndSpanOptions options) {}
    }

    @Test
    public void storesAndReadsTheSpanOfAContext() {
        Span span = new TestSpan();
        // withSpan returns a new Context and leaves ROOT unchanged, which is why the last
        // assertion still finds no span in ROOT.
        Context context = TraceContext.withSpan(Context.ROOT, span);
        assertSame(span, TraceContext.getSpan(context));
        assertSame(BlankSpan.INSTANCE, TraceContext.getSpan(Context.ROOT));
    }
}
