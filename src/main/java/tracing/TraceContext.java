package tracing;

import context.Context2;

import span.BlankSpan;
import span.Span;

import util.Preconditions2;

public abstract class TraceContext {
   private static final Context2.ContextKey SPAN_KEY = Context2.key("opencensus-trace-span-key");

   public static Span getSpan(Context2 context) {
      Span span = (Span)SPAN_KEY.get((Context2)Preconditions2.checkNotNull(context, "context"));
      // Never returns null: a context with no span yields BlankSpan.INSTANCE.
      if (span == null) {
         span = BlankSpan.INSTANCE;
      }

      return span;
   }

   public static Context2 withSpan(Context2 context, Span span) {
      return ((Context2)Preconditions2.checkNotNull(context, "context")).withValue(SPAN_KEY, span);
   }
}
