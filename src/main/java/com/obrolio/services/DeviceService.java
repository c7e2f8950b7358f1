package com.obrolio.services;

/**
 * Slot for an external-device service of the layout screen (LayoutActivity.deviceService).
 */
public class DeviceService {
}
