/*
 * A read-only label and value row built on InfoBaseView with part_info_label. At construction it
 * is 44 dp high, with a blue label on a white background. setSection restyles the same row as a
 * taller section header, and the value setters write black text, with or without a leading icon.
 */
package com.mivelin.widget.labels;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.app.App;

public class InfoLabelView extends InfoBaseView {

	TextView tv_value;
	ImageView imgIndicatorView;
	public InfoLabelView(LinearLayout parent, String label) {
		super(parent, R.layout.part_info_label, label);
		setHeight(44);
		
		tv_value = (TextView)self.findViewById(R.id.tv_value);
		imgIndicatorView = (ImageView) self.findViewById(R.id.imgIndicatorView);


		tvLabel.setTextColor(getView().getResources().getColor(R.color.COLOR_Blue));
		
		self.setBackgroundColor(getView().getResources().getColor(R.color.COLOR_White));
	}

	public void setBackgroundColor(int color){
		self.setBackgroundColor(color);
	}
	
	public void setTextColor(int color){
		tvLabel.setTextColor(color);

	}
	
	/**
	 * Changes the label's weight in its existing LinearLayout params, so the label must sit inside
	 * a LinearLayout or the cast fails.
	 */
	public void setLabelWidthWeight(float weight){
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)tvLabel.getLayoutParams();
		param.weight = weight;
		tvLabel.invalidate();
	}
	
	/**
	 * Replaces the layout params the same way as in the edit row: full width and a height of
	 * App.dpToPx(dpVal), with earlier margins and weight dropped.
	 */
	public void setHeight(int dpVal){
		LinearLayout.LayoutParams lParam =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lParam.height = App.dpToPx(dpVal);
        
        self.setLayoutParams(lParam);
        
       
	}
	
	/**
	 * Header style: 50 dp high, 16 sp label, pale blue background and no separator. No method in
	 * this class turns it back.
	 */
	public void setSection(){

		setHeight(50);
		tvLabel.setTextSize(16);
		self.setBackgroundColor(getView().getResources().getColor(R.color.COLOR_Blue_Ultra_Light));
		showSepLine(false);
		
		
	}

	public void setValue(String value){
		tv_value.setText(value);
		tv_value.setTextColor(getView().getResources().getColor(R.color.COLOR_Black));
	}

	/**
	 * The icon sits left of the text with a padding of App.dpToPx(3); a later plain setValue does
	 * not remove an icon set here.
	 */
	public void setValueWithIcon(String value, int iconResId){
		tv_value.setText(value);
		tv_value.setTextColor(getView().getResources().getColor(R.color.COLOR_Black));
		tv_value.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
		tv_value.setCompoundDrawablePadding(App.dpToPx(3));
	}



}
