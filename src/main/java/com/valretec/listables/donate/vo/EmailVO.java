/*
 * Serializable email entry of a contact with its label and type code.
 */
package com.valretec.listables.donate.vo;

import java.io.Serializable;

public class EmailVO implements Serializable {
	public String email = "";
	public String type = "";
	public int typeID = 0;
	public long id = -1;

}
