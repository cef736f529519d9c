/*
 * Public entry points that each forward to one helper: building a flow from a block, flowOn with
 * an action, and two collect variants. Each returns the helper's result unchanged.
 */
package app.flow;

import coroutines.Continuation;

import functions.Function2;

public abstract class FlowOps {

  public static final Flow flowOn(Flow flow, Function2 action) {
    return FlowTransforms.flowOn(flow, action);
  }

  public static final Object collectFlow(FlowCollector collector, Flow flow, Continuation continuation) {
    Object result = FlowCollectHelper.collectInto(collector, flow, continuation);
    return result;
  }

  /**
   * Forwards to a method with an empty body, so calling this has no effect.
   */
  public static final void ignoreCollector(FlowCollector collector) {
    NoOpCollector.noOp(collector);
  }

  public static final Object collectIgnoring(Flow flow, Continuation continuation) {
    Object result = FlowTerminals.collectIgnoring(flow, continuation);
    return result;
  }

  public static final Flow flowFromBlock(Function2 block) {
    Flow flow = FlowFromBlock.create(block);
    return flow;
  }
}
