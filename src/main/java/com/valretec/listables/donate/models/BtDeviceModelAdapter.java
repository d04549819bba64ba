/*
 * Lists Bluetooth devices, with each row showing name, MAC address, pairing state and a connect
 * button. getView stores that row's button, status text, progress bar and root view on the
 * DeviceVO and tags the button with it. This lets the single click listener passed to the
 * constructor find the device and update its row.
 */
package com.valretec.listables.donate.models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valretec.listables.R;
import com.valretec.listables.donate.vo.DeviceVO;

import java.util.ArrayList;
import java.util.List;

public class BtDeviceModelAdapter extends BaseAdapter {
	private static final String TAG = "BtListModelAdapter";
	private static final boolean GLOBAL_DEBUG = false;
	private static final boolean LOCAL_DEBUG = true;
	private static final boolean D = false;

	private List<DeviceVO> deviceList = new ArrayList<DeviceVO>();
	private Context c;
	private final View.OnClickListener listener;

	public BtDeviceModelAdapter(Context c, View.OnClickListener listener) {
		this.c = c;
		this.listener = listener;
	}

	public void addItem(DeviceVO vo) {
		// id equals the index in deviceList and is later used as the row view's id.
		vo.id = deviceList.size();
		deviceList.add(vo);
	}

	public int getCount() {
		return deviceList.size();
	}

	public Object getItem(int position) {
		return deviceList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup viewGroup) {
		DeviceVO vo = deviceList.get(position);

		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.device_name, null);
		}

		TextView nameTV = (TextView) convertView.findViewById(R.id.bt_device_name);
		nameTV.setText(vo.name);

		TextView macTV = (TextView) convertView.findViewById(R.id.bt_device_mac_tv);
		macTV.setText(vo.macAddress);

		TextView pairedTV = (TextView) convertView.findViewById(R.id.bt_device_paired_tv);
		Button btn = (Button) convertView.findViewById(R.id.bt_connect_device_button);

		if (vo.paired) {
			pairedTV.setText(c.getString(R.string.paired_but_not_conn));
		} else {
			pairedTV.setText(c.getString(R.string.not_paired));
		}

		convertView.setId(vo.id);
		// These references are rewritten on each getView call, so they point at the view most
		// recently bound to this device, even if that view is later recycled for another one.
		vo.btn = btn;
		vo.textView = (TextView) convertView.findViewById(R.id.bt_connect_btn_scanning_textview);
		vo.progressWheel = (ProgressBar) convertView.findViewById(R.id.bt_connect_btn_progressbar);
		vo.parentView = convertView;
		btn.setTag(vo);
		btn.setOnClickListener(listener);

		return convertView;
	}
}
