/*
 * Adapter for a read-only list of audio tracks rendered with the bt_music_row layout, showing
 * name, artist, album, duration and size. Its item list is static, so every instance and the
 * static setCheckedByID read and change one shared list. A reset or setListItems on any instance
 * replaces that list for all of them. Selection state lives on each AudioVO and changes only
 * through the methods here, since the rows have no click handling.
 */
package com.valretec.listables.donate.models;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valretec.listables.R;
import com.valretec.listables.donate.util.TimeUtil;
import com.valretec.listables.donate.vo.AudioVO;

import java.util.ArrayList;
import java.util.List;

public class BtAudioListModelAdapter extends BaseAdapter {
	protected static final String TAG = "AudioListModelAdapter";
	private static final boolean GLOBAL_DEBUG = false;
	private static final boolean LOCAL_DEBUG = true;
	private static final boolean D = false;

	/**
	 * Static, so it is shared by all instances of this adapter.
	 */
	private static List<AudioVO> mItems = new ArrayList<AudioVO>();
	private Context mContext;

	public BtAudioListModelAdapter(Context context) {
		mContext = context;
	}

	public void addItem(AudioVO it) {
		it.list_id = mItems.size();
		mItems.add(it);
	}

	/**
	 * Throws IndexOutOfBoundsException when the list is empty.
	 */
	public AudioVO getLastAdded() {
		return mItems.get(mItems.size() - 1);
	}

	public void reset() {
		mItems = new ArrayList<AudioVO>();
	}

	/**
	 * Static so it can be called without an instance; id is treated as an index into the shared
	 * list.
	 */
	public static void setCheckedByID(int id, boolean checked) {
		AudioVO vo = mItems.get(id);
		vo.setChecked(checked);
	}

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

		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.bt_music_row, null);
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

		convertView.setTag(vo);
		// The view id is set to the VO's list_id, which equals the position for items added
		// through addItem.
		convertView.setId(vo.list_id);

		return convertView;
	}
}
