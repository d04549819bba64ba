package com.valretec.listables.donate.constants;

/**
 * Menu item IDs 1 to 9, one per constant with no repeats, so each ID maps back to exactly one
 * item.
 */
public class MenuIDs {
	public static final int EMAIL = 1;
	public static final int SAVE_PLS = 2;
	public static final int BT_MENU = 3;
	public static final int REFRESH_MENU = 4;
	public static final int SAVE_VCARD = 5;
	public static final int SAVE_CSV = 6;
	public static final int COPT_TEXT = 7;
	public static final int ABOUT_MENU = 8;
	public static final int LOAD_PLAYLIST = 9;
}
