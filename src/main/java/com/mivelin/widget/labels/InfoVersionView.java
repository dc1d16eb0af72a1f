/*
 * A row built on InfoBaseView with part_info_version, with a pale blue background, grey label and
 * grey value text. setSelected and setUnSelected only recolour the label, blue or grey; the value
 * keeps the grey set in the constructor.
 */
package com.mivelin.widget.labels;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.redsobase.util.Ran;

public class InfoVersionView extends InfoBaseView {
	
	TextView tvOption;

	public InfoVersionView(LinearLayout parent, String label) {
		super(parent, R.layout.part_info_version, label);
		tvLabel.setTextColor(getView().getResources().getColor(R.color.COLOR_Gray_Text));

		tvOption = (TextView)self.findViewById(R.id.tvOption);
		// After this new id, R.id.tvOption no longer finds this text on the row.
		tvOption.setId(Ran.ranInt());
		tvOption.setTextColor(getView().getResources().getColor(R.color.COLOR_Gray_Text));
		
		self.setBackgroundColor(getView().getResources().getColor(R.color.COLOR_Blue_Ultra_Light));


	}


	public void setValue(String value){
		tvOption.setText(value);
	}
	
	public void setSelected(){
		tvLabel.setTextColor(getView().getResources().getColor(R.color.COLOR_Blue));
		
	}
	
	public void setUnSelected(){
		tvLabel.setTextColor(getView().getResources().getColor(R.color.COLOR_Gray_Text));

	}

	public void setLabelColor(int color){
		tvLabel.setTextColor(color);
	}
}
