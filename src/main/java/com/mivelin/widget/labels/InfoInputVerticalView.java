/*
 * A labelled input laid out vertically, inflated from part_info_input_vertical and appended to the
 * parent at construction. Besides the label, hint and text, callers can set the content block's
 * minimum height and side margins, and can show, hide or inset a separate padding view.
 */
package com.mivelin.widget.labels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivelin.R;

public class InfoInputVerticalView {
	
	View self;
	
	public LinearLayout layoutContent;
	View padView;
	public EditText input_box;
	public TextView info_label;
	
	
	public InfoInputVerticalView(LinearLayout parent, String label, String placeholder){
		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        self = inflater.inflate(R.layout.part_info_input_vertical, null, false);
        
        layoutContent = (LinearLayout)self.findViewById(R.id.layoutContent);
        padView = self.findViewById(R.id.padView);

        input_box = (EditText) self.findViewById(R.id.info_input_box);
        info_label = (TextView) self.findViewById(R.id.info_label);
        
        setLabel(label);
        input_box.setHint(placeholder);

        parent.addView(self);
	}
	

	/**
	 * Sets a floor in pixels on layoutContent's height; taller content still grows past it.
	 */
	public void setMinHeight(int heightPx){
		layoutContent.setMinimumHeight(heightPx);
	}

	public void setPadEnabled(boolean isEnabled){
		if(isEnabled){
			padView.setVisibility(View.VISIBLE);
		}
		else{
			// GONE, unlike INVISIBLE, also gives up the pad's space in the layout.
			padView.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets only the left and right margins and resets top and bottom to 0. The existing params are
	 * cast to LinearLayout.LayoutParams and changed in place, so layoutContent must sit inside a
	 * LinearLayout.
	 */
	public void setMargin(int marginPx){
		((LinearLayout.LayoutParams)layoutContent.getLayoutParams()).setMargins(marginPx, 0, marginPx, 0);
	}

	/**
	 * Works like setMargin but on padView, and padView likewise must sit inside a LinearLayout.
	 */
	public void setPadMargin(int marginPx){
		((LinearLayout.LayoutParams)padView.getLayoutParams()).setMargins(marginPx, 0, marginPx, 0);
	}
	
	public void setLabel(String label){
		info_label.setText(label);
	}
	
	
	public String getInput(){
		return input_box.getText().toString();
	}
	
	public EditText getInputView(){
		return input_box;
	}
}
