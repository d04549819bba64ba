/*
 * Declares an Activity subclass whose only members are two mutable public static string keys.
 */
package com.valretec.listables.bluetooth;

import android.app.Activity;

public class DeviceListActivity extends Activity {
  public static String EXTRA_DEVICE_ADDRESS = "device_address";
  public static String OTHER_CONNECTED = "other_connected";
}
