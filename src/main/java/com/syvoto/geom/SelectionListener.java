package com.syvoto.geom;

import com.syvoto.annotations.Internal;

/**
 * Listener that is notified of selection events.
 */
@Internal
@Deprecated
public interface SelectionListener {

  /**
   * Notifies the listener of a selection event.
   */
  void onSelectionChanged( SelectionEvent info);
}
