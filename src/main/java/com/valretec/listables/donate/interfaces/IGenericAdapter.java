/*
 * Declares one call taking an untyped object for the implementer to cast and add.
 */
package com.valretec.listables.donate.interfaces;

public interface IGenericAdapter {
	public void addGenericVOandCast(Object vo);
}
