/*
 * Factory that wraps a two-argument block in a BlockFlow and does nothing else.
 */
package app.flow;

import functions.Function2;

abstract class FlowFromBlock {

  public static final Flow create(Function2 block) {
    return new BlockFlow(block);
  }
}
