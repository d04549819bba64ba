/*
 * Plain holder for one device's name, MAC address and paired state, together with the views that
 * show it in a row; not serializable.
 */
package com.valretec.listables.donate.vo;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DeviceVO {

    public int id;
    public String name = "";
    public String macAddress = "";
    public boolean paired = false;
    public Button btn;
    public ProgressBar progressWheel;
    public TextView textView;
    public View parentView;
	
}
