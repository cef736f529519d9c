/*
 * Contract for a source that delivers its values to a collector, given a continuation.
 */
package app.flow;

import coroutines.Continuation;

public interface Flow {
  Object collect(FlowCollector collector, Continuation continuation);
}
