/*
 * Holds two string constants naming the class-object and property node kinds.
 */
package com.valretec.listables.donate.xml;

public class XMLNodeType {
	public static final String CLASS_OBJECT = "classObj";
	public static final String PROPERTY = "property";
}
