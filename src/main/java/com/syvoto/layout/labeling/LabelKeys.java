/*
 * Callback handed each routed item, as layout.routing's ForwardingListener passes on the subject
 * of every route event.
 */
package com.syvoto.layout.labeling;

public interface LabelKeys {
  void process(Object subject);
}
