/*
 * Supplies rows of name, description and icon from FormatVO entries kept in insertion order, with
 * each row's position as its item id. getView reuses a recycled row when one is given and rebinds
 * all three fields. It also stores the VO as the row's tag, so click handling can read the entry
 * back from the view.
 */
package com.valretec.listables.donate.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valretec.listables.R;
import com.valretec.listables.donate.vo.FormatVO;

import java.util.ArrayList;
import java.util.List;

public class FormatAdapter extends BaseAdapter {

	
	final private static boolean LOCAL_DEBUG = true;
    final private static boolean D = false;
    private static final boolean GLOBAL_DEBUG = false;
    

    private List<FormatVO> list = new ArrayList<FormatVO>();
	private final Context context;

	public FormatAdapter(Context context) {    
	    this.context = context;
	  }

	@Override
	public int getCount() {
		return list.size();
	}
	
	@Override
	public FormatVO getItem(int position) {
		
		return list.get(position);
	}
		public void addItem(FormatVO vo){
			this.list.add(vo);
		}
	   public void clear() {
		    // Replaces the list with a new empty one, so getCount reports zero afterwards.
		    list = new ArrayList<FormatVO>();
		  }
	
    @Override
    public long getItemId(int position) {
        return position;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing the parent with attachToRoot false lets the row take layout parameters from
			// the list without being added to it here.
			convertView = inflater.inflate(R.layout.format_row, parent, false);
		}
        TextView firstAccountLine = (TextView) convertView.findViewById(R.id.fmt_text1);
        TextView secondAccountLine = (TextView) convertView.findViewById(R.id.fmt_text2);
        ImageView accountIcon = (ImageView) convertView.findViewById(R.id.fmt_icon);

        FormatVO vo = getItem(position);
        
        firstAccountLine.setText(vo.name);
        secondAccountLine.setText(vo.description);
        Bitmap icon = vo.icon;
        accountIcon.setImageBitmap(icon);
        
        convertView.setTag(vo);
        return convertView;
	}

	
}
