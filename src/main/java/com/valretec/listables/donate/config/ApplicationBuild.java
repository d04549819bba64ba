/*
 * Build constants: version 1.3.0, edition tag "free", a store URI and a discoverable duration of
 * 300.
 */
package com.valretec.listables.donate.config;

public class ApplicationBuild {
	public final static String VERSION = "1.3.0";
	public final static String DONATE = "free";
    public final static String DONATE_URI = "market://details?id=com.valretec.listables.donate";
    public final static int DISCOVERABLE_DURATION = 300;
}
