/*
 * Plain key, value and display-name triple for one preference entry.
 */
package com.valretec.listables.donate.vo;

public class PrefsVO {
	public String key = "";
	public String value = "";
	public String displayName = "";
	
	public PrefsVO(String key, String value, String displayName) {
		this.key = key;
		this.value = value;
		this.displayName = displayName;
	}

}
