/*
 * inject and extract are inverses over a single header. The TraceId is written as lowercase hex,
 * and the 8-byte SpanId is read as a big-endian long and written as an unsigned decimal. The
 * sampled bit becomes the options value. extract treats a missing ";o=" as not sampled and turns
 * every parse error into SpanContextParseException. The tracestate it returns is always empty.
 */
package tracing2;

import com.google.common.base.Preconditions;
import com.google.common.primitives.UnsignedLongs;

import io.opencensus.trace.SpanContext;
import io.opencensus.trace.SpanId;
import io.opencensus.trace.TraceId;
import io.opencensus.trace.TraceOptions;
import io.opencensus.trace.Tracestate;
import io.opencensus.trace.propagation.SpanContextParseException;
import io.opencensus.trace.propagation.TextFormat;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * Writes the X-Cloud-Trace-Context header as "<trace id hex>/<span id decimal>;o=<0|1>" and reads
 * it back.
 */
final class CloudTracePropagator extends TextFormat {
  /**
   * The length of ";o=", used to skip to the options value.
   */
  static final int TRACE_OPTION_DELIMITER_SIZE = 3;
  static final List traceHeaders = Collections.singletonList("X-Cloud-Trace-Context");
  static final TraceOptions sampledOptions =
      TraceOptions.builder().setIsSampled(true).build();
  static final TraceOptions defaultTraceOptions = TraceOptions.DEFAULT;
  private static final Tracestate defaultTracestate = Tracestate.builder().build();

  @Override
  public void inject(SpanContext spanContext, Object carrier, TextFormat.Setter setter) {
    Preconditions.checkNotNull(spanContext, "spanContext");
    Preconditions.checkNotNull(setter, "setter");
    Preconditions.checkNotNull(carrier, "carrier");

    StringBuilder builder = new StringBuilder();
    // Span id bytes 00 00 00 00 00 00 00 FF give "255"; all bytes FF give "18446744073709551615"
    // rather than a negative number, because the value is printed unsigned.
    builder.append(spanContext.getTraceId().toLowerBase16())
        .append('/')
        .append(
            UnsignedLongs.toString(spanIdToLong(spanContext.getSpanId()))).append(";o=").append(spanContext.getTraceOptions().isSampled() ? "1" : "0");

    setter.put(carrier, "X-Cloud-Trace-Context", builder.toString());
  }

  @Override
  public List<String> fields() {
    return traceHeaders;
  }

  @Override
  public SpanContext extract(Object carrier, TextFormat.Getter getter) throws SpanContextParseException {
    Preconditions.checkNotNull(carrier, "carrier");
    Preconditions.checkNotNull(getter, "getter");

    String header = getter.get(carrier, "X-Cloud-Trace-Context");
    if (header == null) {
      throw new SpanContextParseException("Missing X-Cloud-Trace-Context");
    }
    int slash = header.indexOf('/');
    // The search starts after the slash; the result is -1 when there is no options part, and then
    // the span id runs to the end of the header.
    int options = header.indexOf(";o=", slash + 1);
    // NumberFormatException from parseUnsignedLong is an IllegalArgumentException, so
    // checkArgument, hex parsing and number parsing failures all surface as
    // SpanContextParseException.
    try {
      // This check runs before substring, because substring(0, -1) would throw an index exception
      // that the catch below does not handle.
      Preconditions.checkArgument(slash >= 0, "no span id");
      TraceId traceId = TraceId.fromLowerBase16(header.substring(0, slash));
      long spanId = UnsignedLongs.parseUnsignedLong(header.substring(slash + 1, options < 0 ? header.length() : options));
      // Only exactly "1" after ";o=" marks the trace sampled; "0", an empty value or "1;x" all
      // give the default options.
      TraceOptions traceOptions =
          options >= 0 && header.substring(options + TRACE_OPTION_DELIMITER_SIZE).equals("1") ? sampledOptions : defaultTraceOptions;
      return SpanContext.create(
          traceId, SpanId.fromBytes(ByteBuffer.allocate(SpanId.SIZE).putLong(spanId).array()), traceOptions, defaultTracestate);
    } catch (IllegalArgumentException e) {
      throw new SpanContextParseException("Invalid X-Cloud-Trace-Context: " + header, e);
    }
  }

  /**
   * The bytes are copied in, then the absolute getLong(0) reads them big-endian without needing a
   * flip.
   */
  private static long spanIdToLong(SpanId spanId) {
    ByteBuffer buffer = ByteBuffer.allocate(SpanId.SIZE);
    buffer.put(spanId.getBytes());

    return buffer.getLong(0);
  }
}
