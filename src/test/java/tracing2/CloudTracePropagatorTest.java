/*
 * Round-trips a sampled span context through the Cloud Trace propagator, using a plain map as the
 * header carrier, and checks the exact X-Cloud-Trace-Context text. It then checks that a header
 * with no span id fails to parse.
 */
package tracing2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import io.opencensus.trace.SpanContext;
import io.opencensus.trace.SpanId;
import io.opencensus.trace.TraceId;
import io.opencensus.trace.TraceOptions;
import io.opencensus.trace.propagation.SpanContextParseException;
import io.opencensus.trace.propagation.TextFormat;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class CloudTracePropagatorTest {
    /**
     * SETTER and GETTER adapt a HashMap as the carrier; its keys are case-sensitive, so the exact
     * header name must be used.
     */
    private static final TextFormat.Setter<Map<String, String>> SETTER = new TextFormat.Setter<Map<String, String>>() {
        @Override public void put(Map<String, String> headers, String key, String value) { headers.put(key, value); }
    };
    private static final TextFormat.Getter<Map<String, String>> GETTER = new TextFormat.Getter<Map<String, String>>() {
        @Override public String get(Map<String, String> headers, String key) { return headers.get(key); }
    };

    @Test
    public void injectedHeaderExtractsToTheSameSpanContext() throws Exception {
        TextFormat format = CloudTracePropagatorFactory.create();
        SpanContext sent = SpanContext.create(TraceId.fromLowerBase16("4bf92f3577b34da6a3ce929d0e0e4736"),
                SpanId.fromLowerBase16("ffffffffffffff01"), TraceOptions.builder().setIsSampled(true).build());
        Map<String, String> headers = new HashMap<>();
        format.inject(sent, headers, SETTER);
        // The span id goes out as an unsigned decimal. ffffffffffffff01 is 2^64 − 255 =
        // 18446744073709551361, which is above Long.MAX_VALUE, so a signed conversion would give a
        // negative number. o=1 carries the sampled flag.
        assertEquals("4bf92f3577b34da6a3ce929d0e0e4736/18446744073709551361;o=1", headers.get("X-Cloud-Trace-Context"));
        assertEquals(sent, format.extract(headers, GETTER));

        // A trace id with options but no "/spanid" part must be rejected; no default span id is
        // filled in.
        headers.put("X-Cloud-Trace-Context", "4bf92f3577b34da6a3ce929d0e0e4736;o=1");
        assertThrows(SpanContextParseException.class, () -> format.extract(headers, GETTER));
    }
}
