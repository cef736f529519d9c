/*
 * Builds DefaultMutableStateFlow instances and keeps two Symbol constants, created once at class
 * load, which the getters hand out so every caller gets the same instances.
 */
package app.flow;

import surrogates.NullSurrogate;

import symbols.Symbol;

public abstract class StateFlowUtils {
  private static final Symbol noneState = new Symbol("NONE");
  private static final Symbol pendingState = new Symbol("PENDING");

  public static final MutableStateFlow createStateFlow(Object initialValue) {
    // A null initial value is stored as the null surrogate.
    if (initialValue == null) {
      initialValue = NullSurrogate.NULL;
    }
    return new DefaultMutableStateFlow(initialValue);
  }

  public static final Symbol getNoneState() {
    return noneState;
  }

  public static final Symbol getPendingState() {
    return pendingState;
  }
}
