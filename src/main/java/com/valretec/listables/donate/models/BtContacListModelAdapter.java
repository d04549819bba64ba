/*
 * Adapter for a contact list that keeps two parallel lists, the ContactVO objects and the
 * ContactDisplayVO each one produces, filled together so one index addresses both. getItem returns
 * from the first list while getView renders from the second, showing name, formatted number, email
 * and a photo. Photos start as the person_icon drawable when the contact uses the default icon and
 * can be replaced later by index through setPhoto.
 */
package com.valretec.listables.donate.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valretec.listables.R;
import com.valretec.listables.donate.vo.ContactDisplayVO;
import com.valretec.listables.donate.vo.ContactVO;

import java.util.ArrayList;
import java.util.List;

public class BtContacListModelAdapter extends BaseAdapter {
	private static final String TAG = "BtListModelAdapter";
	private static final boolean GLOBAL_DEBUG = false;
	private static final boolean LOCAL_DEBUG = true;
	private static final boolean D = false;

	private List<ContactVO> contacList = new ArrayList<ContactVO>();
	private List<ContactDisplayVO> contacDisplayList = new ArrayList<ContactDisplayVO>();
	private Context c;

	public BtContacListModelAdapter(Context c) {
		this.c = c;
	}

	public void addItem(ContactVO contactVO) {
		// Both ids take the current list sizes before the add, so each equals the new item's index
		// in its list.
		contactVO.contact_id = contacList.size();
		ContactDisplayVO contactDisplayVO = contactVO.getContactDisplayVO();
		contactDisplayVO.contactables_id = contacDisplayList.size();

		if (contactVO.useDefaultIcon) {
			// Loaded as a Drawable; getView draws it only if it is a BitmapDrawable.
			contactDisplayVO.photo = c.getResources().getDrawable(R.drawable.person_icon);
		}
		contacList.add(contactVO);
		contacDisplayList.add(contactDisplayVO);
	}

	public ContactVO getLastAdded() {
		return contacList.get(contacList.size() - 1);
	}

	public int getCount() {
		return contacList.size();
	}

	public Object getItem(int position) {
		return contacList.get(position);
	}

	/**
	 * photo is drawn only if it is a Bitmap or BitmapDrawable; position must be a valid index in
	 * the display list.
	 */
	public void setPhoto(int position, Object photo) {
		contacDisplayList.get(position).photo = photo;
		contacDisplayList.get(position).useDefaultIcon = false;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ContactDisplayVO contactDisplayVO = contacDisplayList.get(position);

		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.bt_contact_row, null);
		}

		TextView displayName = (TextView) convertView.findViewById(R.id.contact_name);
		displayName.setText(contactDisplayVO.name);

		TextView phoneTV = (TextView) convertView.findViewById(R.id.phone_number);
		phoneTV.setText(PhoneNumberUtils.formatNumber(contactDisplayVO.number));

		TextView emailTV = (TextView) convertView.findViewById(R.id.email_address);
		emailTV.setText(contactDisplayVO.email);

		ImageView ivAppIcon = (ImageView) convertView.findViewById(R.id.contact_icon);

		// A photo of any other type, including null, leaves the ImageView showing whatever it held
		// before.
		if (contactDisplayVO.photo instanceof Bitmap) {
			Bitmap bmp = (Bitmap) contactDisplayVO.photo;
			ivAppIcon.setImageBitmap(bmp);
		} else if (contactDisplayVO.photo instanceof BitmapDrawable) {
			BitmapDrawable bmpD = (BitmapDrawable) contactDisplayVO.photo;
			ivAppIcon.setImageDrawable(bmpD);
		}

		convertView.setId(contactDisplayVO.contactables_id);

		return convertView;
	}
}
