/*
 * Declares three no-argument control calls, cancel, pause and unPause, for implementers.
 */
package com.valretec.listables.donate.interfaces;

public interface ICancelable {
	public void cancel();
	
	public void pause();
	
	public void unPause();
}
