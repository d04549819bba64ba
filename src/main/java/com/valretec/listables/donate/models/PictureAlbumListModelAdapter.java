/*
 * Backs an Android list of picture albums: callers fill it with PictureVO entries through addItem
 * or setListItems, and the list view pulls rows through getCount, getItem and getView. Each row
 * shows the entry's album and description text and an image, and the row view carries its
 * PictureVO as a tag. Every entry also keeps a checked flag that selectAll, selectNone and the
 * counting methods read and write, so selection state lives in the value objects rather than in
 * the views.
 */
package com.valretec.listables.donate.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valretec.listables.R;
import com.valretec.listables.donate.vo.PictureVO;

import java.util.ArrayList;
import java.util.List;

public class PictureAlbumListModelAdapter extends BaseAdapter {
	
	//globals
	private static final boolean GLOBAL_DEBUG = false;
	private static final boolean LOCAL_DEBUG = true;
	private static final boolean D = false;
	protected static final String TAG = "PictureAlbumListModelAdapter";
	
	
    /**
     * Remember our context so we can use it when constructing views.
     */
    private Context mContext;
    
    /**
     * Our private list
     */
    private List<PictureVO> mItems = new ArrayList<PictureVO>();      
  

    /**
     * Public constructor
     */
    public PictureAlbumListModelAdapter(Context context) {
        mContext = context;        
    }
    
    /**
     * Add and item to our list
     */
    public void addItem(PictureVO it) {
    	// Stamps each entry with its index at insertion, so list_id matches the position getItem
    	// and getView use: the first item gets 0 and the third gets 2.
    	it.list_id = mItems.size();
        mItems.add(it);
    }    
    
    /**
     * Reset our list
     */
    public void reset() {
    	// Replaces the list rather than clearing it, so a list handed in earlier through
    	// setListItems is left untouched. Nothing here calls notifyDataSetChanged, so the view
    	// refreshes only when the caller does.
    	mItems = new ArrayList<PictureVO>();
    }
 
    
    /**
     * The copy shares the same PictureVO objects, so checking an entry in one adapter checks it in
     * the other; addItem also rewrites each shared entry's list_id to its index.
     */
    public Object clone() {
    	
    	//create a copy of this adapter
    	PictureAlbumListModelAdapter lma = new PictureAlbumListModelAdapter(this.mContext);
    	int size = mItems.size();
    	for(int i=0;i<size;i++) {
    		PictureVO vo = mItems.get(i);
    		lma.addItem(vo);
    	}
    	return lma;
    }
    
    public void setListItems(List<PictureVO> list) {
        // Keeps the caller's list itself, not a copy, and leaves each list_id as the caller set
        // it.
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
        	listRow = vi.inflate(R.layout.picture_album_row, null);    	
        } else {
        	listRow = convertView;
        }
        
        TextView displayName = (TextView) listRow.findViewById(R.id.picture_name_tv);
	    displayName.setText(vo.album);

	    TextView descriptionTV = (TextView) listRow.findViewById(R.id.picture_decription_tv);
	    descriptionTV.setText(vo.description);
        
	    ImageView ivIcon = (ImageView) listRow.findViewById(R.id.picture_iv);
	    Bitmap bmp = vo.imageObj;
	    // A cached bitmap wins; an entry still at the default id of -1 gets the bundled all_images
	    // drawable; any other entry clears the image, so a recycled row does not keep the previous
	    // row's picture.
	    if(bmp != null) {
	    	ivIcon.setImageBitmap(bmp);
	    }
	    else if(vo.id == -1) {
	    	BitmapDrawable bmpD = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.all_images);
	    	ivIcon.setImageDrawable(bmpD);
	    }
	    else {
	    	ivIcon.setImageDrawable(null);
	    }
	    
        //set as tag so we can read back
        listRow.setTag(vo);
        
        return listRow;
    }
    
}
