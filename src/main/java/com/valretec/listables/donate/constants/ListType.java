package com.valretec.listables.donate.constants;

/**
 * List type tags whose values equal their own constant names; for example, IMAGES is "IMAGES".
 */
public class ListType {
	public static final String IMAGES = "IMAGES";
	public static final String CONTACTS = "CONTACTS";
	public static final String APPS = "APPS";
	public static final String MUSIC = "MUSIC";
}
