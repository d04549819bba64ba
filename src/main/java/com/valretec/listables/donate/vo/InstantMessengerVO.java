/*
 * Serializable instant-messenger entry of a contact: handle, label and protocol.
 */
package com.valretec.listables.donate.vo;

import java.io.Serializable;

public class InstantMessengerVO implements Serializable {
	public String im = "";
	public String type = "";
	public String protocol = "";
	public long id = -1;

}
