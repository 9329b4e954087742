package com.sendbird.calls.handler;

import com.sendbird.calls.ConnectionMetrics;

/**
 * A listener interface that receives the connection quality of a direct call.
 */
public interface ConnectionQualityListener {
  /**
   * Called with new connection metrics, as often as the chosen monitoring mode asks.
   *
   * @param connectionMetrics The current {@link ConnectionMetrics}.
   */
  void onConnectionQualityUpdate(ConnectionMetrics connectionMetrics);
}
