/*
 * Serializable entry for an installed app with a checked flag; the icon is transient.
 */
package com.valretec.listables.donate.vo;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class ListableVO implements Serializable {
	public boolean checked = false;
	public String packageName = "";
	public String versionName = "";
	public String name = "";
	public transient Drawable icon;
	public int id = -1;
		
	public AppObjectVO getSerializableVO() {
		// Only name and packageName are carried into the AppObjectVO.
		AppObjectVO avo = new AppObjectVO();
		avo.setName(this.name);
		avo.setPackageName(this.packageName);
		return avo;
	}
	
}
