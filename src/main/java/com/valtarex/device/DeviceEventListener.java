/*
 * Callbacks for port status, added connections, transfer progress with free and total counts, and
 * per-id device events and state changes.
 */
package com.valtarex.device;

import com.valtarex.link.Connection;

public interface DeviceEventListener {
  public void onPortStatus(int status);
  public void onDeviceAdded(Connection conn);
  public void onTransfer(Connection conn, int code, long free, long total);
  public void onDeviceEvent(Connection conn, int id, int code);
  public void onDeviceStateChanged(Connection conn, int id, int code);
}
