/*
 * Serializable record for one picture's metadata and selection state. list_id is stamped by the
 * adapters' addItem, and numeric fields use -1 for unset. imageObj is a transient bitmap cache
 * that the row adapters fill and that serialization drops.
 */
package com.valretec.listables.donate.vo;

import android.graphics.Bitmap;

import java.io.Serializable;

public class PictureVO implements Serializable {
    
    public long id = -1;
    public int list_id = -1;
    public int album_id = -1;
    public int width = -1;
    public int height = -1;
    public String name = "";
    public String type = "";
    public String date = "";
    public String album = "";
    public String location = "";
    public String description = "";
    public String latitude = "";
    public String longitude = "";
    public String orientation = "";
    public String fullPath = "";
    public String fileName;
    public long fileSize = -1;
    
    private boolean checked = false;
    public transient Bitmap imageObj = null;
    
    public void setChecked(boolean b) {
    	this.checked = b;
    }
    
    public boolean isChecked() {
    	return this.checked;
    }

}
