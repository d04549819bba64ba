/*
 * Serializable record for one audio item with its metadata and a checked flag for selection. The
 * bitmap is transient, so serialization drops it and it comes back null; id, list_id and seconds
 * use -1 as unset.
 */
package com.valretec.listables.donate.vo;

import android.graphics.Bitmap;

import java.io.Serializable;

public class AudioVO implements Serializable {

    public long id = -1;
    public int list_id = -1;
    public String name = "";
    public String artistName = "";
    public String albumName = "";
    public String fullPath = "";
    public String fileName;
    public long fileSize;
    public int seconds = -1;
    public String albumArtPath;
    
    public transient Bitmap iconObj;
    public boolean hasBitmap;
    public boolean useDefaultIcon = true;
    
    public long duration;
    
    private boolean checked = false;

    
    public void setChecked(boolean b) {
    	this.checked = b;
    }
    
    public boolean isChecked() {
    	return this.checked;
    }
    
}
