/*
 * Shows a list of app entries, each with its name, package name and icon. Every entry is checked
 * against the device's package manager and labelled "Installed" when that package is present.
 * Entries are appended with addItem and stay in insertion order, so a row's position is both its
 * list index and its item id. getView reuses a recycled row when one is given and rebinds every
 * field, so nothing from an earlier entry is left showing.
 */
package com.valretec.listables.donate.models;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valretec.listables.R;
import com.valretec.listables.donate.constants.AppListMode;
import com.valretec.listables.donate.vo.AppObjectVO;

import java.util.ArrayList;
import java.util.List;

public class BtListModelAdapter extends BaseAdapter {
    private Context mContext;
    private List<AppObjectVO> appList = new ArrayList<AppObjectVO>();
    /**
     * This field is private and no method in this class reassigns it, so getView always takes the
     * installed-check branch.
     */
    private String listMode = AppListMode.RECEIVED_FROM_BLUETOOTH;
    
    final private static boolean LOCAL_DEBUG = true;
    final private static boolean D = false;
    private static final String TAG = "BtListModelAdapter";
    private static final boolean GLOBAL_DEBUG = false;
    
    public BtListModelAdapter(Context context) {
        mContext = context;
    }

    public void addItem(AppObjectVO appVO){
        appList.add(appVO);
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has been added, because size() - 1 is then -1.
     */
    public AppObjectVO getLastAdded(){
        return appList.get(appList.size() - 1);
    }

    @Override
    public int getCount() {
        return appList.size();
    }

    @Override
    public Object getItem(int position) {
        return appList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position,  View convertView, ViewGroup viewGroup) {
        AppObjectVO appVO = appList.get(position);
        
        if(convertView == null){
            // A row is inflated, with a null parent, only when the list has no recycled row to
            // hand over.
            LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.bt_app_name, null);
        }
        
        TextView tvAppName = (TextView) convertView.findViewById(R.id.bt_app_name);
        tvAppName.setText(appVO.getName());
        
        TextView tvAppPName = (TextView) convertView.findViewById(R.id.bt_app_pname);
        tvAppPName.setText(appVO.getPackageName());

        if(listMode.equals(AppListMode.RECEIVED_FROM_BLUETOOTH)){
            
            TextView installedTextView = (TextView) convertView.findViewById(R.id.app_is_installed);
            PackageManager pkMgr = this.mContext.getPackageManager();
            String isInstalled = "";

            // throws when the package is not installed
            try{
                // Only whether this call throws matters, because the returned info is discarded.
                // Any exception leaves the label empty, so a recycled row does not keep an old
                // "Installed".
                pkMgr.getApplicationInfo(appVO.getPackageName(), PackageManager.GET_META_DATA);
                isInstalled = "Installed";
            }catch(Exception e){
               
            }
            
            installedTextView.setText(isInstalled);
        }

        ImageView ivAppIcon = (ImageView) convertView.findViewById(R.id.app_icon);
        // iconObj is cast straight to Bitmap, so it must hold a Bitmap or the cast throws
        // ClassCastException.
        Bitmap bmp = (Bitmap) appVO.iconObj;
        ivAppIcon.setImageBitmap(bmp);

        // The row's view id comes from the VO's own id, not from its position.
        convertView.setId(appVO.getId());
        return convertView;
    }
}
