/*
 * A label and value row with an edit icon, built on InfoBaseView with part_info_label_edit and
 * given a 44 dp height at construction. setValue writes the value text, setIconEnabled shows or
 * hides the edit icon, and setTextLeftIcon puts a drawable before the value.
 */
package com.mivelin.widget.labels;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.app.App;

public class InfoLabelEditView extends InfoBaseView{
	
	TextView tv_value;
	
	View img_edit;
	
	public InfoLabelEditView(LinearLayout parent, String label) {
		super(parent, R.layout.part_info_label_edit, label);
		setHeight(44);
		
		tv_value = (TextView)self.findViewById(R.id.tv_value);
		img_edit = self.findViewById(R.id.img_edit);
	}
	
	/**
	 * Replaces the row's layout params with new LinearLayout params: MATCH_PARENT width and a
	 * height from App.dpToPx(dpVal). Any margins or weight set earlier are lost.
	 */
	public void setHeight(int dpVal){
		LinearLayout.LayoutParams lParam =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lParam.height = App.dpToPx(dpVal);
        
        self.setLayoutParams(lParam);
	}

	public void setValue(String value){
		tv_value.setText(value);
	}


	public void setIconEnabled(boolean isEnable){

		if(isEnable && img_edit != null){

			img_edit.setVisibility(View.VISIBLE);
		}
		else{
			// INVISIBLE keeps the icon's space, so the value text does not move when the icon is
			// toggled.
			if(img_edit != null)
				img_edit.setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * An iconResId of 0 removes the left drawable; padding is in pixels.
	 */
	public void setTextLeftIcon(int iconResId, int padding){
		tv_value.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
		tv_value.setCompoundDrawablePadding(padding);
	}

	public View getRootView(){
		return self;
	}
	
}
