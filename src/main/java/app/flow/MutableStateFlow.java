/*
 * A flow that is also a collector and exposes a current value that can be read and set.
 */
package app.flow;

public interface MutableStateFlow extends Flow, FlowCollector {
  Object getValue();
  void setValue(Object value);
}
