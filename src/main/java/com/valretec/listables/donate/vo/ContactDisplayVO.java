/*
 * Serializable summary of one contact for display and selection, sortable by name.
 */
package com.valretec.listables.donate.vo;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class ContactDisplayVO implements Comparable<ContactDisplayVO>, Serializable  {
	
	public boolean mSelectable = true;
	
	private boolean mChecked = false;
	
	public long id = -1;
	public String name = "";
	public String lookup = "";
	public String number = "";
	public String email = "";
	
	public Drawable mIcon;
	public transient Object photo;
	public boolean useDefaultIcon = true;
	
	public int contactables_id = -1;

    public transient boolean hasBitmap = false;
	
	public ContactDisplayVO(long l, String n, boolean c, String num, String ls, String em) {
		this.id = l;
		this.name = n;
		this.setChecked(c);

		this.lookup = ls;
		this.number = num;
		this.email = em;
	}

	/**
	 * Orders by name with String.compareTo, so sorting needs non-null names: a null name on this
	 * side throws IllegalArgumentException, and a null on the other side fails inside compareTo.
	 */
	public int compareTo(ContactDisplayVO other) {
		
		if ( this.name != null )
			return this.name.compareTo( other.name );
		else {
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public ContactDisplayVO clone() {
		return new ContactDisplayVO(this.id, this.name, this.getChecked(), this.number, this.lookup, this.email);
	}

	public void setChecked(boolean c) {
		mChecked = c;
	}
	
	public boolean getChecked() {
		return mChecked;
	}
	
}
