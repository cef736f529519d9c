/*
 * Collects a flow into a collector after making a call that has no effect, and turns any result
 * other than the suspension marker into Unit.
 */
package app.flow;

import coroutines.Continuation;

import core.Unit;

import intrinsics.CoroutineIntrinsics;

abstract class FlowCollectHelper {

  public static final Object collectInto(FlowCollector collector, Flow flow, Continuation continuation) {
    FlowOps.ignoreCollector(collector);
    Object result = flow.collect(collector, continuation);
    // Pass the suspension marker through; otherwise report completion.
    return result == CoroutineIntrinsics.suspendedMarker() ? result : Unit.INSTANCE;
  }
}
