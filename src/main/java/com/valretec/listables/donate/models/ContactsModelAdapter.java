/*
 * Backs a checkable contact list built from two parallel lists: display entries shown as rows, and
 * full contact records returned on selection. addItem and addCVOItem number each entry by its
 * index in its own list. getSelectedAsList uses those numbers to map each checked display entry to
 * the record at the same index, so both lists must be filled in the same order. Rows show a name,
 * number, email and a photo, which is loaded at most once per entry and then reused from the
 * entry.
 */
package com.valretec.listables.donate.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.valretec.listables.R;
import com.valretec.listables.donate.factories.ContactVOFactory;
import com.valretec.listables.donate.factories.ThumbnailFactory;
import com.valretec.listables.donate.vo.ContactDisplayVO;
import com.valretec.listables.donate.vo.ContactVO;

import java.util.ArrayList;
import java.util.List;

public class ContactsModelAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * For these display entries, an entry's contactables_id is also the index of its record in
     * contactList.
     */
    private List<ContactDisplayVO>mItems = new ArrayList<ContactDisplayVO>();
    private List<ContactVO>contactList = new ArrayList<ContactVO>();

    final private static boolean LOCAL_DEBUG = true;
    final private static boolean D = false;
    private static final String TAG = "ContactsModelAdapter";
    private static final boolean GLOBAL_DEBUG = false;

    private ContactVOFactory cvoFactory;
    
    public ContactsModelAdapter(Context context) {
        mContext = context;
    }

    public void addItem(ContactDisplayVO contactDisplayVO){
    	// This index becomes the VO's contactables_id and, in getView, the row's view id.
    	contactDisplayVO.contactables_id = mItems.size();
     	mItems.add(contactDisplayVO);
    }
    
    public void reset(){
    	// Both lists are replaced together, so the index pairing starts over.
    	mItems = new ArrayList<ContactDisplayVO>();
    	contactList = new ArrayList<ContactVO>();
    }
    
    public void addCVOItem(ContactVO contactVO){
    	contactVO.contact_id = contactList.size();
    	contactList.add(contactVO);
    }

    public void setListItems(List<ContactDisplayVO> items){
        // Only the display list is replaced. The given entries keep their existing
        // contactables_id, which must still point at valid indexes in contactList.
        mItems = items;
    }

    /**
     * VOs are shared by reference. Re-adding them renumbers contactables_id and contact_id to
     * their positions, which are the values they already hold when both lists were built with
     * addItem and addCVOItem.
     */
    public Object clone(){
    	ContactsModelAdapter clma = new ContactsModelAdapter(this.mContext);
    	
    	int size = this.mItems.size();
    	for(int i = 0; i < size; i++){
    		ContactDisplayVO vo = this.mItems.get(i);
    		clma.addItem(vo);
    	}
    	int sizeCVO = this.contactList.size();
    	for(int i = 0; i < sizeCVO; i++){
    		ContactVO cvo = this.contactList.get(i);
    		clma.addCVOItem(cvo);
    	}
    	return clma;
    }
    
    @Override
    public int getCount() {
        return mItems.size();
    }
    
    @Override
    public ContactDisplayVO getItem(int position) {
        return mItems.get(position);
    }

    public void setCheckedByID(int id, boolean checked){
    	// id is used as a position in mItems, which matches contactables_id only for entries added
    	// through addItem.
    	ContactDisplayVO vo = mItems.get(id);
        vo.setChecked(checked);
    }

	public void selectAll(){
    	int len = mItems.size();
    	for(int i = 0; i < len; i++){
    		ContactDisplayVO tempVO = getItem(i);
    		tempVO.setChecked(true);
    	}
    }
    
    public void selectNone(){
    	int len = mItems.size();
    	for(int i = 0; i < len; i++){
    		ContactDisplayVO tempVO = getItem(i);
    		tempVO.setChecked(false);
    	}
    }
    
    public int getNumberOfSelected(){
    	int size = mItems.size();
    	int numSelected = 0;
    	for(int i=0; i< size; i++){
    		ContactDisplayVO vo = mItems.get(i);
    		if(vo.getChecked())
    			numSelected++;
    	}
    	 
    	return numSelected;
    }
    
    public List<ContactVO> getSelectedAsList() {
		List<ContactVO> list = new ArrayList<ContactVO>();
		// The loop runs to contactList's size but reads mItems, so mItems needs at least that many
		// entries or get throws IndexOutOfBoundsException. Display entries past that count are
		// never checked. For example, with 3 records and display entries 0 and 2 checked, the
		// result holds records 0 and 2.
		int size = contactList.size();
		for(int i=0; i< size; i++){
			ContactDisplayVO vo = mItems.get(i);
			if(vo.getChecked()){
				list.add(contactList.get(vo.contactables_id));
			}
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
    	final ContactDisplayVO vo = mItems.get(position);

        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.contact_row, null);
            
        }
        
        TextView contactNameTV = (TextView)convertView.findViewById(R.id.contact_name);
        contactNameTV.setText(vo.name);
        
        TextView phoneTV = (TextView)convertView.findViewById(R.id.phone_number);
        phoneTV.setText(vo.number);
        
        TextView emailTV = (TextView)convertView.findViewById(R.id.email_address);
        emailTV.setText(vo.email);
        // An empty email removes the line with GONE so it takes no space, and the other branch
        // restores it on a recycled row. vo.email must not be null here, or equalsIgnoreCase
        // throws NullPointerException.
        if(vo.email.equalsIgnoreCase(""))
        	emailTV.setVisibility(View.GONE);
        else
        	emailTV.setVisibility(View.VISIBLE);
        
        ImageView ivAppIcon = (ImageView) convertView.findViewById(R.id.contact_icon);
        setBitmap(vo, ivAppIcon);
        
        CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.contact_checkbox);
        checkbox.setChecked(vo.getChecked());
        
        // The click listener reads the VO from the tag, so a recycled row toggles the entry it
        // currently shows.
        convertView.setId(vo.contactables_id);
        convertView.setTag(vo);
        convertView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				CheckBox checkbox = (CheckBox) v.findViewById(R.id.contact_checkbox);
				checkbox.toggle();
				ContactDisplayVO clickedVO = (ContactDisplayVO) v.getTag();
				// The box and the flag are flipped separately. They stay equal because getView set
				// the box from the flag.
				clickedVO.setChecked(!clickedVO.getChecked());
			}
        });
        
        convertView.setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long press unconsumed.
				return false;
			}
        });

        return convertView;
    }

	// loads the contact photo once and caches it (or the default-icon flag) on the VO
	private void setBitmap(ContactDisplayVO vo, ImageView ivIcon) {
		// hasBitmap records that a load was already tried, whether or not it found a photo, so
		// later calls never repeat the lookup for this entry.
		if(!vo.hasBitmap){
			// vo.id is narrowed to int before the lookup.
			Bitmap bmp = ThumbnailFactory.createFromContactID((int)vo.id, 64, mContext);
			if(bmp == null){
				// A failed load is remembered as useDefaultIcon, so later calls show the bundled
				// person icon without another lookup.
				vo.useDefaultIcon = true;
				BitmapDrawable bmpD = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.person_icon);
				ivIcon.setImageDrawable(bmpD);
			}else{
				vo.photo = bmp;
				vo.useDefaultIcon = false;
				ivIcon.setImageBitmap(bmp);
			}
			vo.hasBitmap = true;
			
		}else{
			// Cached path: no lookup is made here, only the stored result is applied.
			if(vo.useDefaultIcon){
				BitmapDrawable bmpD = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.person_icon);
				ivIcon.setImageDrawable(bmpD);
			}else{
				Bitmap bmp = (Bitmap) vo.photo;
				ivIcon.setImageBitmap(bmp);
			}
		}
	}
}
