/*
 * Asks Android's USB manager for permission to access a device on behalf of a UsbController,
 * through that controller's mManager and pi, unless the static device-filter flag is set.
 */
package com.zallatia.device.usb;

import android.hardware.usb.UsbDevice;

import com.zallatia.device.IDT_Device;
import com.zallatia.device.audiojack.UMLog;

final class PermissionRequester implements UsbController.DeviceCallback {
  private UsbController controller;

  PermissionRequester(UsbController usbController) { this.controller = usbController; }

  @Override
  public final void requestDevicePermission(UsbDevice device) {
    // When the flag is true, nothing is logged or requested.
    if (!IDT_Device._isDeviceFilter) {
      UMLog.i("SDK::USB Controller", "Asking a permission for accessing USB-HID device");
      this.controller.mManager.requestPermission(device, this.controller.pi);
    }
  }
}
