package com.valretec.listables.donate.constants;

/**
 * Two String state tags whose values carry a "STATE_" prefix.
 */
public class States {
	public static final String NONE = "STATE_NONE";
	public static final String LOADED = "STATE_LOADED";
}
