/*
 * A cell with a label, a value and an icon, inflated from part_info_profile and appended to a
 * container where it takes an equal share of space. The four-argument constructor runs the basic
 * one first, then sets the label text and the icon resource.
 */
package com.mivelin.widget.labels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivelin.R;

public class InfoProfileView {
	
	public View self;
	
	public TextView txt_label;
	public TextView txt_value;
	public ImageView img_icon;

	public InfoProfileView(Context context, LinearLayout container, String label, int icon){
		this(context, container);
		txt_label.setText(label);
		img_icon.setImageResource(icon);
	}
	
	public InfoProfileView(Context context, LinearLayout container){
		// Inflated without a parent, so the root's own layout attributes are ignored and the
		// params below decide its size.
		View roowView = LayoutInflater.from(context).inflate(R.layout.part_info_profile,null);
		txt_label = (TextView) roowView .findViewById(R.id.txt_label);
		txt_value = (TextView) roowView .findViewById(R.id.txt_value);
		img_icon = (ImageView) roowView .findViewById(R.id.img_icon);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// When every cell has weight 1 and MATCH_PARENT, the container splits its space evenly:
		// three cells get a third each.
		params.weight = 1;
		roowView.setLayoutParams(params);
		
		container.addView(roowView);
		self = roowView;
	}
	
	public void setValue(String val){
		txt_value.setText(val);

	}
	
	public View getView(){
		return self;
	}
	
	

}
