/*
 * String key constants. The first five are final, while EXTRA_DEVICE_ADDRESS and OTHER_CONNECTED
 * are non-final statics that any code can reassign.
 */
package com.valretec.listables.donate.constants;

public class Keys {
	public static final String TOAST = "toast";
	public static final String ALBUM_ID = "AlbumID";
	public static final String ACTION_START = "ActionStart";
	public static final String CURRENT_STATE = "CurrentState";
	
	public static final String DEVICE_NAME = "device_name";
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	public static String OTHER_CONNECTED = "other_connected";
}
