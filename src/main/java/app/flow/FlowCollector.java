/*
 * Receiving side of a flow: emit takes one value and a continuation.
 */
package app.flow;

import coroutines.Continuation;

public interface FlowCollector {
  Object emit(Object value, Continuation continuation);
}
