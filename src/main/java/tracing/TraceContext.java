/*
 * Stores an OpenCensus Span in a gRPC Context under one private key; withSpan returns a new
 * Context carrying the span, and getSpan reads it back.
 */
package tracing;

import io.grpc.Context;

import io.opencensus.trace.BlankSpan;
import io.opencensus.trace.Span;

import io.opencensus.internal.Utils;

public abstract class TraceContext {
   private static final Context.Key SPAN_KEY = Context.key("opencensus-trace-span-key");

   public static Span getSpan(Context context) {
      Span span = (Span)SPAN_KEY.get(Utils.checkNotNull(context, "context"));
      // A context without a span yields BlankSpan.INSTANCE, so getSpan never returns null.
      if (span == null) {
         span = BlankSpan.INSTANCE;
      }

      return span;
   }

   public static Context withSpan(Context context, Span span) {
      return Utils.checkNotNull(context, "context").withValue(SPAN_KEY, span);
   }
}
