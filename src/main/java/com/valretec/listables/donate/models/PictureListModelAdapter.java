/*
 * Backs an Android list of individual pictures with a checkbox per row, holding PictureVO entries
 * added through addItem or setListItems. getView fills each row with name, date, album, dimensions
 * and a formatted file size, fetches a micro thumbnail from MediaStore through the ContentResolver
 * taken at construction, and caches it on the entry. A tap on a row toggles both the row's
 * CheckBox and the entry's checked flag. getNumberOfSelected, getTotalBytesSelected and
 * getSelectedAsList then read those flags, so selection survives row recycling.
 */
package com.valretec.listables.donate.models;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.valretec.listables.R;
import com.valretec.listables.donate.vo.PictureVO;

import java.util.ArrayList;
import java.util.List;

public class PictureListModelAdapter extends BaseAdapter {
	
	//globals
	private static final boolean GLOBAL_DEBUG = false;
	private static final boolean LOCAL_DEBUG = true;
	private static final boolean D = false;
	protected static final String TAG = "PictureListModelAdapter";
	
	public int albumID;
	
    /**
     * Remember our context so we can use it when constructing views.
     */
    private Context mContext;
    
    private ContentResolver cr;
    
    /**
     * Our private list
     */
    private List<PictureVO> mItems = new ArrayList<PictureVO>();      
  

    /**
     * Public constructor
     */
    public PictureListModelAdapter(Context context) {
        mContext = context;
        // Obtained once, so getView can query thumbnails without looking the resolver up for every
        // row.
        cr = context.getContentResolver();
    }
    
    /**
     * Add and item to our list
     */
    public void addItem(PictureVO it) {
    	// list_id becomes the entry's index at insertion, so the fourth item added gets 3 and
    	// matches its position.
    	it.list_id = mItems.size();
        mItems.add(it);
    }    
    
    /**
     * Reset our list
     */
    public void reset() {
    	mItems = new ArrayList<PictureVO>();
    }
 
    
    /**
     * Entries are shared with the copy, not duplicated, so their checked flags and cached bitmaps
     * are common to both adapters.
     */
    public Object clone() {
    	
    	//create a copy of this adapter
    	PictureListModelAdapter lma = new PictureListModelAdapter(this.mContext);
    	int size = mItems.size();
    	for(int i=0;i<size;i++) {
    		PictureVO vo = mItems.get(i);
    		lma.addItem(vo);
    	}
    	return lma;
    }
    
    public void setListItems(List<PictureVO> list) {
        mItems = list;
    }

    
    public void selectAll() {
    	int len = mItems.size();
    	for(int i=0;i<len;i++) {
    		PictureVO vo = mItems.get(i);
    		vo.setChecked(true);
    	}
    }
    
    public void selectNone() {
    	int len = mItems.size();
    	for(int i=0;i<len;i++) {
    		PictureVO vo = mItems.get(i);
    		vo.setChecked(false);    		
    	}
    }
    
    @Override
    public int getCount() {
        return mItems.size();
    }
    
    @Override
    public PictureVO getItem(int position) {
        return mItems.get(position);
    }
    
    
    public int getNumberOfSelected() {
    	int numSelected = 0;
    	int size = mItems.size();
    	for(int i=0;i<size;i++) {
    		PictureVO vo = mItems.get(i);
    		if(vo.isChecked()) {
    			numSelected++;
    		}
    	}
    	return numSelected;
    }
    
    public long getTotalBytesSelected() {
    	long totalBytes = 0;
    	int size = mItems.size();
    	for(int i=0;i<size;i++) {
    		PictureVO vo = mItems.get(i);
    		if(vo.isChecked()) {
    			// fileSize defaults to -1 in PictureVO, so a checked entry whose size was never
    			// set lowers the total by one: sizes 2048 and unset give 2047.
    			totalBytes += vo.fileSize;
    		}
    	}
    	return totalBytes;
    }
    
    public List<PictureVO> getSelectedAsList() {
    	//create a temp arrayList
    	List<PictureVO> list = new ArrayList<PictureVO>();
    	
    	int size = mItems.size();
    	for(int i=0;i<size;i++) {
    		PictureVO vo = mItems.get(i);
    		if(vo.isChecked()) {
    			list.add(vo);
    		}
    	}
    	return list;
    }
    
    public boolean isSelectable(int position) {
    	return true;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PictureVO vo = mItems.get(position);
        
        View listRow;
		if (convertView == null) {
        	LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	listRow = vi.inflate(R.layout.picture_row, null);    	
        } else {
        	listRow = convertView;
        }
        
        TextView displayName = (TextView) listRow.findViewById(R.id.picture_name_tv);
	    displayName.setText(vo.name);

	    TextView descriptionTV = (TextView) listRow.findViewById(R.id.picture_decription_tv);
	    descriptionTV.setText(vo.date);
	    
	    TextView albumTV = (TextView) listRow.findViewById(R.id.picture_album_tv);
	    albumTV.setText(vo.album);
	    
	    TextView dimensionsTV = (TextView) listRow.findViewById(R.id.picture_dimensions_tv);
	    dimensionsTV.setText(vo.width+" x "+vo.height);
	    
	    TextView filesizeTV = (TextView) listRow.findViewById(R.id.picture_file_size_tv);
	    // formatFileSize turns the byte count into a short size string for the context's locale.
	    filesizeTV.setText(Formatter.formatFileSize(mContext, vo.fileSize));
	    
	    ImageView ivIcon = (ImageView) listRow.findViewById(R.id.picture_iv);
	    // Starts from the cached bitmap; if the thumbnail lookup below runs out of memory, this
	    // cached value is what gets stored back and displayed.
	    Bitmap bmp = vo.imageObj;
	    // load the thumbnail for each row
	    try {
		    // Queried on every bind, even when a bitmap is already cached, with default decode
		    // options.
		    bmp = MediaStore.Images.Thumbnails.getThumbnail(cr, 
		            vo.id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
	    } catch(OutOfMemoryError oome) {
	    	try {
	    		System.gc();
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    	Log.e(TAG, "out of memory.... sadpanda");
	    }
	    // A null result from MediaStore also overwrites any bitmap cached earlier.
	    vo.imageObj = bmp;
	    if(bmp != null) {
	    	ivIcon.setImageBitmap(bmp);
	    	ivIcon.setVisibility(View.VISIBLE);
	    }
	    else {
	    	// INVISIBLE rather than GONE keeps the icon's space in the layout.
	    	ivIcon.setVisibility(View.INVISIBLE);
	    }
	    
	    CheckBox checkbox = (CheckBox) listRow.findViewById( R.id.checkbox_tv);
	    // Set on every bind, because the view may be recycled from another entry.
	    checkbox.setChecked(vo.isChecked());
	    
        //set as tag so we can read back
        listRow.setTag(vo);
        
        listRow.setOnClickListener(
        	new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag holds the entry bound last; the box and the flag are each flipped
					// from their own current value rather than one being copied from the other.
					PictureVO pvo = (PictureVO)v.getTag();
					
					CheckBox checkbox = (CheckBox) v.findViewById( R.id.checkbox_tv);
					checkbox.toggle();
					
					pvo.setChecked(!pvo.isChecked());
				}
        		
        	}
        );
        listRow.setOnLongClickListener(
    		new View.OnLongClickListener() {
    			@Override
    			public boolean onLongClick(View v) {
    				Log.d(TAG, "onLongClick: "+v.getId());
    				// Returning false leaves the long press unconsumed.
    				return false;
    			}
        		
        	}
        );
        
        return listRow;
    }
    
}
