package com.valtarex.device;

import com.valtarex.link.Connection;

public interface DeviceEventListener {
  public void onPortStatus(int status);
  public void onDeviceAdded(Connection conn);
  public void onTransfer(Connection conn, int mode, long sectorCount, long busyTime);
  public void onDeviceEvent(Connection conn, int event, int status);
  public void onDeviceStateChanged(Connection conn, int status, int errorCode);
}
