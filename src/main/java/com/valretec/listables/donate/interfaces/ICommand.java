/*
 * Declares a single no-argument exec call for implementers to run.
 */
package com.valretec.listables.donate.interfaces;

public interface ICommand {
	public void exec();
}
