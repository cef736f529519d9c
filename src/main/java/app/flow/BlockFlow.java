/*
 * Adapts a two-argument function into a flow: collecting it calls the stored function with the
 * collector and continuation, then passes a suspension through or returns Unit.
 */
package app.flow;

import coroutines.Continuation;

import core.Unit;

import functions.Function2;

import intrinsics.CoroutineIntrinsics;

final class BlockFlow extends AbstractFlow {
  private final Function2 block;

  public BlockFlow(Function2 block) {
    this.block = block;
  }

  @Override
  public Object doCollect(FlowCollector collector, Continuation continuation) {
    Object result = this.block.invoke(collector, continuation);
    // Pass the suspension marker through; otherwise report completion.
    return result == CoroutineIntrinsics.suspendedMarker() ? result : Unit.INSTANCE;
  }
}
