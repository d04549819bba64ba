/*
 * Backs a selectable list of audio tracks: each AudioVO is shown in a music_row view with its
 * name, artist, album, formatted duration, size and an album-art icon. The checked state lives on
 * the VO itself, so row taps and the bulk select methods change the same flag that the count, byte
 * total and selected-list methods read. Album art is loaded once per VO through
 * ThumbnailFactory.createFromPath and then reused from the VO.
 */
package com.valretec.listables.donate.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.valretec.listables.R;
import com.valretec.listables.donate.factories.ThumbnailFactory;
import com.valretec.listables.donate.util.TimeUtil;
import com.valretec.listables.donate.vo.AudioVO;

import java.util.ArrayList;
import java.util.List;

public class AudioListModelAdapter extends BaseAdapter {

	protected static final String TAG = "AudioListModelAdapter";
	private static final boolean GLOBAL_DEBUG = false;
	private static final boolean LOCAL_DEBUG = true;
	private static final boolean D = false;

	/**
	 * Position in this list equals each item's list_id as long as items arrive through addItem.
	 */
	private List<AudioVO> mItems = new ArrayList<AudioVO>();
	private Context mContext;

	public AudioListModelAdapter(Context context) {
		mContext = context;
	}

	public void addItem(AudioVO it) {
		// Assigned before the add, so the first item gets 0, the second 1, and so on.
		it.list_id = mItems.size();
		mItems.add(it);
	}

	public void reset() {
		mItems = new ArrayList<AudioVO>();
	}

	/**
	 * Builds a new adapter holding the same AudioVO objects, not copies. addItem rewrites each
	 * list_id with its index, which is the value it already had if the source was filled by
	 * addItem.
	 */
	public Object clone() {
		AudioListModelAdapter alma = new AudioListModelAdapter(mContext);
		int size = mItems.size();
		for (int i = 0; i < size; i++) {
			AudioVO vo = mItems.get(i);
			alma.addItem(vo);
		}
		return alma;
	}

	/**
	 * id is used directly as a list index, which relies on list_id matching position.
	 */
	public void setCheckedByID(int id, boolean checked) {
		AudioVO vo = mItems.get(id);
		vo.setChecked(checked);
	}

	/**
	 * The given list is used as is; list_id values are not renumbered.
	 */
	public void setListItems(List<AudioVO> lit) {
		mItems = lit;
	}

	public void selectAll() {
		int len = mItems.size();
		for (int i = 0; i < len; i++) {
			mItems.get(i).setChecked(true);
		}
	}

	public void selectNone() {
		int len = mItems.size();
		for (int i = 0; i < len; i++) {
			mItems.get(i).setChecked(false);
		}
	}

	public int getCount() {
		return mItems.size();
	}

	public AudioVO getItem(int position) {
		return mItems.get(position);
	}

	public int getNumberOfSelected() {
		int size = mItems.size();
		int numSelected = 0;
		for (int i = 0; i < size; i++) {
			AudioVO vo = mItems.get(i);
			if (vo.isChecked()) {
				numSelected++;
			}
		}
		return numSelected;
	}

	/**
	 * Accumulated in a long so large totals fit.
	 */
	public long getTotalBytesSelected() {
		int size = mItems.size();
		long totalBytes = 0;
		for (int i = 0; i < size; i++) {
			AudioVO vo = mItems.get(i);
			if (vo.isChecked()) {
				totalBytes += vo.fileSize;
			}
		}
		return totalBytes;
	}

	public List<AudioVO> getSelectedAsList() {
		List<AudioVO> list = new ArrayList<AudioVO>();
		int size = mItems.size();
		for (int i = 0; i < size; i++) {
			AudioVO vo = mItems.get(i);
			if (vo.isChecked()) {
				list.add(vo);
			}
		}
		return list;
	}

	public boolean isSelectable(int position) {
		return true;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final AudioVO vo = mItems.get(position);

		// Recycled rows keep their inflated layout; only the widget contents and listeners are
		// reset below.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.music_row, null);
		}
		TextView displayName = (TextView) convertView.findViewById(R.id.music_display_name);
		displayName.setText(vo.name);

		TextView artistTV = (TextView) convertView.findViewById(R.id.music_artist_tv);
		artistTV.setText(vo.artistName);

		TextView albumTV = (TextView) convertView.findViewById(R.id.music_album_tv);
		albumTV.setText(vo.albumName);

		TextView durationTV = (TextView) convertView.findViewById(R.id.music_time_tv);
		durationTV.setText(TimeUtil.millisecondsToTime(vo.duration));

		TextView filesizeTV = (TextView) convertView.findViewById(R.id.music_file_size_tv);
		filesizeTV.setText(Formatter.formatFileSize(mContext, vo.fileSize));

		ImageView ivIcon = (ImageView) convertView.findViewById(R.id.album_art_iv);
		setBitmap(vo, ivIcon);

		CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.music_checkbox);
		checkbox.setChecked(vo.isChecked());

		// The tag carries the VO to the click listener, because a recycled view may later show a
		// different position.
		convertView.setTag(vo);

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AudioVO avo = (AudioVO) v.getTag();
				CheckBox checkbox = (CheckBox) v.findViewById(R.id.music_checkbox);
				checkbox.toggle();
				// The checkbox and the VO are flipped together so the displayed state matches the
				// flag the selection methods read.
				avo.setChecked(!avo.isChecked());
			}
		});

		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

		return convertView;
	}

	/**
	 * hasBitmap records that the first render has happened; after that the icon comes from iconObj
	 * or the default drawable without calling ThumbnailFactory again.
	 */
	private void setBitmap(AudioVO vo, ImageView ivIcon) {
		Bitmap bmp = null;
		if (!vo.hasBitmap) {
			if (vo.useDefaultIcon) {
				BitmapDrawable bmpD = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.album_icon);
				ivIcon.setImageDrawable(bmpD);
			} else {
				// Decoded at a 64-pixel limit and cached by path; a null result is kept in iconObj
				// too, so the row then shows no image.
				bmp = ThumbnailFactory.createFromPath(vo.albumArtPath);
				vo.iconObj = bmp;
				vo.useDefaultIcon = false;
				ivIcon.setImageBitmap(bmp);
			}
			vo.hasBitmap = true;
		} else {
			if (vo.useDefaultIcon) {
				BitmapDrawable bmpD = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.album_icon);
				ivIcon.setImageDrawable(bmpD);
			} else {
				bmp = vo.iconObj;
				ivIcon.setImageBitmap(bmp);
			}
		}
	}

}
