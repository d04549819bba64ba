/*
 * Holds an app's name, package name and id as a Serializable record; the icon stays local.
 */
package com.valretec.listables.donate.vo;

import java.io.Serializable;

/**
 * The part of an app entry that travels over Bluetooth. The icon goes separately, so iconObj is
 * transient.
 */
public class AppObjectVO implements Serializable {
	public String name = "";
	public String packageName = "";
	/**
	 * -1 until assigned; with no setter, code sets the public field directly.
	 */
	public int id = -1;
	public transient Object iconObj;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getId() {
		return id;
	}
}
