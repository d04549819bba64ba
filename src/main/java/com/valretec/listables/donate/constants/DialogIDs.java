package com.valretec.listables.donate.constants;

/**
 * Int dialog IDs 600 to 604, outside the 700 to 703 range used by ReceiverCodes.
 */
public class DialogIDs {
	public static final int EULA = 600;
	public static final int EMAIL = 601;
	public static final int LOAD = 602;
	public static final int SAVE = 603;
	public static final int COPY = 604;
}
