/*
 * Serializable holder for one postal address of a contact, with its label and parts defaulting to
 * empty strings.
 */
package com.valretec.listables.donate.vo;

import java.io.Serializable;

public class AddressVO implements Serializable {
	public long id;
	public String type = "";
	public String fullAddress = "";
	public String street = "";
	public String city = "";
	public String regionState = "";
	public String country = "";
	public String zip = "";

}
