/*
 * Returns a new CloudTracePropagator on each call, exposed only as a TextFormat.
 */
package tracing2;

import io.opencensus.trace.propagation.TextFormat;

public abstract class CloudTracePropagatorFactory {
  public static TextFormat create() {
    return new CloudTracePropagator();
  }
}
