/*
 * Build constants: version 1.2.9, edition tag "donate", a store URI and a discoverable duration of
 * 300.
 */
package com.valretec.listables.donate.cache;

public class ApplicationBuild {
	public final static String VERSION = "1.2.9";
	public final static String DONATE = "donate";
    public final static String DONATE_URI = "market://details?id=com.valretec.listables.donate";
    public final static int DISCOVERABLE_DURATION = 300;
}
