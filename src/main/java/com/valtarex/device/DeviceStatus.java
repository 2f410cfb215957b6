/*
 * Marker type with no members, handed to listeners through fireDeviceStatusUpdated.
 */
package com.valtarex.device;

public interface DeviceStatus {
}
