/*
 * Backs a checkable list of apps, each row showing a name, package name, version and icon. In the
 * LOADED_FROM_XML mode a row also shows whether the package is installed on the device. Entries
 * come in through addItem, addAllListItems or addGenericVOandCast, which builds a fresh VO and
 * loads its icon from a cached PNG. Selection is the checked flag on each ListableVO: row clicks,
 * selectAll, selectNone and setCheckedByID set it, and getNumberOfSelected and getSelectedAsList
 * read it. sortAlphabetically reorders entries in place without renumbering their ids.
 */
package com.valretec.listables.donate.models;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.valretec.listables.R;
import com.valretec.listables.donate.constants.AppListMode;
import com.valretec.listables.donate.interfaces.IGenericAdapter;
import com.valretec.listables.donate.vo.ListableVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListModelAdapter extends BaseAdapter implements IGenericAdapter {
    private List<ListableVO>mItems = new ArrayList<ListableVO>();
    private String listMode = AppListMode.CURRENTLY_INSTALLED; //LoadedFromXML
   
    
    final private static boolean LOCAL_DEBUG = true;
    final private static boolean D = false;
    private static final String TAG = "ListModelAdapter";
    private static final boolean GLOBAL_DEBUG = false;
   
    /**
     * Returns -1 when o1's lowercased name sorts first, otherwise 1. Example: "Apple" against
     * "banana" gives -1. Names equal but for case, null VOs, or any exception give 0.
     */
    private Comparator<ListableVO> nameComparator = new Comparator<ListableVO>() {
		
		@Override
		public int compare(ListableVO o1, ListableVO o2) {
			try {
				if(o1 != null && o2 != null){
					// Names that are equal ignoring case fall through to the final return 0.
					// Because Collections.sort is stable, such entries keep their relative order.
					if(!o1.name.equalsIgnoreCase(o2.name)){
						
						// Sorting the two lowercased names and checking which comes first acts as
						// a two-way compareTo. A null name throws here, and the catch below turns
						// that into 0.
						String values[] = new String[]{o1.name.toLowerCase(), o2.name.toLowerCase()};
						Arrays.sort(values);
						
						if(values[0].equals(o1.name.toLowerCase()))
							return -1;
						else
							return 1;
					}
				}
			} catch (Exception e) {
				return 0;
			}
			return 0;
		}
	};
	private Context mContext;
    
    public ListModelAdapter(Context context) {
        mContext = context;
    }

    public void sortAlphabetically(){
    	try{
    		// Any exception from the sort is printed instead of reaching the caller.
    		Collections.sort(this.mItems, this.nameComparator);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    public void addItem(ListableVO listableVO){
        // id is the index at insertion time; after sortAlphabetically it no longer matches the
        // position.
        listableVO.id = mItems.size();
        mItems.add(listableVO);
    }

	@Override
	public void addGenericVOandCast(Object vo) {
		// Name, packageName and versionName are copied into a fresh VO; every other field keeps its
		// default. The argument must be a ListableVO, or the cast throws.
		ListableVO castedVO = new ListableVO();
		castedVO.name = ((ListableVO)vo).name; 
		castedVO.packageName = ((ListableVO)vo).packageName;
		castedVO.versionName = ((ListableVO)vo).versionName;
    	
		// The icon is read from the per-package PNG cache that Listables writes on external
		// storage. Any exception is printed, and the VO is added without an icon.
		String filePath = Environment.getExternalStorageDirectory() + "/" + mContext.getString(R.string.app_name) + "/"
				+ mContext.getString(R.string.folder_apps) + "/" + mContext.getString(R.string.folder_bitmap_cache) + "/" + castedVO.packageName+".png";
		if(filePath != null){
			try{
				BitmapDrawable bmpD = new BitmapDrawable(filePath);
				castedVO.icon = bmpD;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		// addItem then overwrites the new VO's id with its position.
		this.addItem(castedVO);
	}
	
	
	public Object clone(){
    	ListModelAdapter lma = new ListModelAdapter(this.mContext);
    	
    	// The VOs are shared with the original, and addItem rewrites each shared VO's id to its
    	// current position. So cloning after a sort renumbers the original's entries too. For
    	// example, a VO with id 3 that now sits at position 0 gets id 0 in both adapters.
    	int size = this.mItems.size();
    	for(int i = 0; i < size; i++){
    		ListableVO vo = this.mItems.get(i);
    		lma.addItem(vo);
    	}
    	
    	return lma;
    }

    public void reset(){
    	// A new empty list is swapped in; the previous list object is left as it was.
    	mItems = new ArrayList<ListableVO>();
    }

    public void setCheckedByID(int id, boolean checked){
        // id is treated as a position in mItems, not as a search for the VO holding that id. The
        // two differ after sortAlphabetically or addAllListItems.
        ListableVO vo = mItems.get(id);
        vo.checked = checked;
    }
    
    public void setListMode(String mode){
        listMode = mode;
    }
   
    public void addAllListItems(List<ListableVO> list){
        // The added VOs keep their own id values; none are renumbered.
        mItems.addAll(list);
    }
   
    public void selectAll(){
    	int len = mItems.size();
    	for(int i = 0; i < len; i++){
    		ListableVO tempVO = getItem(i);
    		tempVO.checked = true;
    	}
    }
    
    public void selectNone(){
    	int len = mItems.size();
    	for(int i = 0; i < len; i++){
    		ListableVO tempVO = getItem(i);
    		tempVO.checked = false;
    	}
    }
  
    @Override
    public int getCount() {
        return mItems.size();
    }
    
    @Override
    public ListableVO getItem(int position) {
        return mItems.get(position);
    }

    public int getNumberOfSelected(){
    	int size = mItems.size();
    	int numSelected = 0;
    	for(int i=0; i< size; i++){
    		ListableVO vo = mItems.get(i);
    		if(vo.checked)
    			numSelected++;
    	}
    	 
    	return numSelected;
    }
    
	public List<ListableVO> getSelectedAsList() {
		List<ListableVO> list = new ArrayList<ListableVO>();
    	int size = mItems.size();
    	for(int i=0; i< size; i++){
    		ListableVO vo = mItems.get(i);
    		if(vo.checked)
    			list.add(vo);
    	}
    		
		return list;
	}

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position,  View convertView, ViewGroup parent) {
        ListableVO vo = mItems.get(position);
        
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.app_name, null);
        }
        
        TextView tvAppName = (TextView) convertView.findViewById(R.id.bt_app_name);
        tvAppName.setText(vo.name);
        
        TextView tvAppPName = (TextView) convertView.findViewById(R.id.bt_app_pname);
        tvAppPName.setText(vo.packageName);
        
       
        TextView versionTextView = (TextView) convertView.findViewById(R.id.app_versionname);
        // The prefix is fixed text; for example, a versionName of "1.2" shows as "version 1.2".
        versionTextView.setText("version " + vo.versionName);
        
        ImageView ivAppIcon = (ImageView) convertView.findViewById(R.id.app_icon);
        Drawable icon = vo.icon;
        ivAppIcon.setImageDrawable(icon);
        
        
        // The installed check runs only after setListMode(LOADED_FROM_XML); the default
        // CURRENTLY_INSTALLED skips it.
        if(listMode.equals(AppListMode.LOADED_FROM_XML)){
            
            TextView installedTextView = (TextView) convertView.findViewById(R.id.app_is_installed);
            PackageManager pkMgr = this.mContext.getPackageManager();
            String isInstalled = "";

            // throws when the package is not installed
            try{
                // Only whether this call throws matters, because the returned info is discarded.
                // Any exception leaves the label empty, so a recycled row drops an old
                // "Installed".
                pkMgr.getApplicationInfo(vo.packageName, PackageManager.GET_META_DATA);
                isInstalled = "Installed";
            }catch(Exception e){
            }
            
            installedTextView.setText(isInstalled);
        }

       
        CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.app_checkbox);
        checkbox.setChecked(vo.checked);

        convertView.setId(vo.id);
        // The listener reads the VO from the tag, so a recycled row toggles the app it currently
        // shows.
        convertView.setTag(vo);
        convertView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Log.d("listables", "clickyyyy" + v.getId());
				CheckBox checkbox = (CheckBox) v.findViewById(R.id.app_checkbox);
				 checkbox.toggle();
				 
				ListableVO clickedVO = (ListableVO) v.getTag();
				// The box and the flag are flipped separately. They stay equal because getView set
				// the box from the flag.
				clickedVO.checked = !clickedVO.checked;
			}
           
        });
        
        convertView.setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				Log.d(TAG, "onLongClick: " + v.getId());
				// After logging the view id, returning false leaves the long press unconsumed.
				return false;
			}
        });
                
        return convertView;
    }

	
}
