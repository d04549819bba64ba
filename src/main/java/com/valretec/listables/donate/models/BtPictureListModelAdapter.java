/*
 * Backs a checkable list of pictures, each row showing a path, date, album, pixel size, file size
 * in MB and a thumbnail. Selection lives on the PictureVO objects. Row clicks, selectAll and
 * selectNone flip each VO's checked flag, and getNumberOfSelected, getTotalBytesSelected and
 * getSelectedAsList read those flags back in list order. addItem stamps each VO with its index as
 * list_id. clone re-adds the same VO objects, so the copy and the original share selection state.
 */
package com.valretec.listables.donate.models;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.valretec.listables.R;
import com.valretec.listables.donate.vo.PictureVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class BtPictureListModelAdapter extends BaseAdapter {
    private Context mContext;
    private List<PictureVO> mItems = new ArrayList<PictureVO>();
    private ContentResolver cr;

    
    final private static boolean LOCAL_DEBUG = true;
    final private static boolean D = false;
    protected static final String TAG = "PictureListModelAdapter";
    private static final boolean GLOBAL_DEBUG = false;
    
    public BtPictureListModelAdapter(Context context) {
        mContext = context;
        cr = context.getContentResolver();
    }

    public void addItem(PictureVO pictureVO){
        // list_id equals the item's position only while items come in through addItem.
        // setListItems keeps whatever list_id values the given VOs already carry.
        pictureVO.list_id = mItems.size();
        mItems.add(pictureVO);
    }
    
    public void reset(){
    	// This swaps in a new empty list rather than clearing the old one, so a list passed
    	// earlier to setListItems is left intact.
    	mItems = new ArrayList<PictureVO>();
    }
    
    /**
     * The VOs are not copied; each is re-added by reference. That rewrites its list_id, which
     * gives the same index it already had when the original was built with addItem.
     */
    public Object clone(){
    	BtPictureListModelAdapter lma = new BtPictureListModelAdapter(this.mContext);
    	
    	int size = this.mItems.size();
    	for(int i = 0; i < size; i++){
    		PictureVO vo = this.mItems.get(i);
    		lma.addItem(vo);
    	}
    	
    	return lma;
    }

    public PictureVO getLastAdded(){
        // Throws IndexOutOfBoundsException on an empty list.
        return mItems.get(mItems.size() - 1);
    }

    public void setListItems(List<PictureVO> list){
        // The adapter keeps the caller's list object itself, so later changes made through either
        // reference show up in both.
        mItems = list;
    }

    public void selectAll(){
    	int len = mItems.size();
    	for(int i = 0; i < len; i++){
    		PictureVO tempVO = getItem(i);
    		tempVO.setChecked(true);
    	}
    }
    
    public void selectNone(){
    	int len = mItems.size();
    	for(int i = 0; i < len; i++){
    		PictureVO tempVO = getItem(i);
    		tempVO.setChecked(false);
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
    
    public int getNumberOfSelected(){
    	int size = mItems.size();
    	int numSelected = 0;
    	for(int i=0; i< size; i++){
    		PictureVO vo = mItems.get(i);
    		if(vo.isChecked())
    			numSelected++;
    	}
    	 
    	return numSelected;
    }
    
    public long getTotalBytesSelected(){
    	int size = mItems.size();
    	// The total is a long, so it can go past Integer.MAX_VALUE. For example, three checked
    	// files of 2,000,000,000 bytes each give 6,000,000,000.
    	long totalBytes = 0L;
    	for(int i=0; i< size; i++){
    		PictureVO vo = mItems.get(i);
    		if(vo.isChecked())
    			totalBytes += vo.fileSize;
    	}
    	 
    	return totalBytes;
    }
    
    public List<PictureVO> getSelectedAsList() {
    	List<PictureVO> list = new ArrayList<PictureVO>();
    	int size = mItems.size();
    	for(int i=0; i< size; i++){
    		PictureVO vo = mItems.get(i);
    		if(vo.isChecked())
    			list.add(vo);
    	}
    		
		return list;
	}
    
    public boolean isSelectable(int position){
    	    	
    	return true;
    }

  
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position,  View convertView, ViewGroup parent) {
        PictureVO vo = mItems.get(position);
        
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.picture_row, null);
        }
        
        TextView displayName = (TextView) convertView.findViewById(R.id.picture_name_tv);
        displayName.setText(vo.fullPath);
        
        TextView descriptionTV = (TextView) convertView.findViewById(R.id.picture_decription_tv);
        descriptionTV.setText(vo.date);

        TextView albumTV = (TextView) convertView.findViewById(R.id.picture_album_tv);
        albumTV.setText(vo.album);
    
        TextView dimensionsTV = (TextView) convertView.findViewById(R.id.picture_dimensions_tv);
        dimensionsTV.setText(vo.width + " x " + vo.height);
        
        TextView filesizeTV = (TextView) convertView.findViewById(R.id.picture_file_size_tv);
        // Converts bytes to decimal megabytes; for example, 2,345,678 bytes becomes 2.345678.
        double fileSizeInMB = (double)vo.fileSize / 1000000.00;
        // toPlainString keeps small sizes out of scientific notation. For example, 500 bytes is
        // 5.0E-4 as a double but becomes "0.00050" here, which the cut below turns into "0.0".
        String fileSizeString = BigDecimal.valueOf(fileSizeInMB).toPlainString();
        // keep one digit after the decimal point
        fileSizeString = fileSizeString.substring(0, fileSizeString.indexOf(".") + 2);
        // The substring above truncates rather than rounds: "2.345678" becomes "2.3" and "2.99"
        // becomes "2.9".
        filesizeTV.setText(fileSizeString + " MB");
        
        ImageView ivIcon = (ImageView) convertView.findViewById(R.id.picture_iv);
  
        Bitmap bmp = vo.imageObj;
        // Both branches set the visibility, because a recycled row may carry the other state.
        // INVISIBLE hides a missing thumbnail but keeps its layout space.
        if(bmp != null){
            ivIcon.setImageBitmap(bmp);
            ivIcon.setVisibility(View.VISIBLE);
         }else{
           ivIcon.setVisibility(View.INVISIBLE);
        }
       
        CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkbox_tv);
        checkbox.setChecked(vo.isChecked());
        
        // The tag holds the VO bound right now. The listener reads the tag, so a recycled row acts
        // on the picture it currently shows, not the one the view first held.
        convertView.setTag(vo);
        convertView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				PictureVO pvo = (PictureVO) v.getTag();
				CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkbox_tv);
				// The box and the VO flag are each inverted on their own. They stay equal because
				// getView set the box from the flag.
				checkbox.toggle();
				pvo.setChecked(!pvo.isChecked());
			}
        });
     
        return convertView;
    }

	
}
