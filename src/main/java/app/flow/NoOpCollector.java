package app.flow;

/**
 * Holds the empty hook behind FlowOps.ignoreCollector.
 */
abstract class NoOpCollector {

  // Intentionally does nothing.
  public static final void noOp(FlowCollector collector) {
  }
}
