/*
 * A selectable option row built on InfoBaseView with part_info_selection, with a grey label, an
 * option text and a marker icon. The isMutli flag decides whether setValue shows or hides the
 * marker. setSelected and setUnSelected set the marker and the label colour directly, blue when
 * selected and grey otherwise, and whichever call runs last wins.
 */
package com.mivelin.widget.labels;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.redsobase.util.Ran;

public class InfoSelectionView extends InfoBaseView {
	
	TextView tvOption;
	ImageView imgOption;

	boolean isMutli = false;

	public InfoSelectionView(LinearLayout parent, String label) {
		super(parent, R.layout.part_info_selection, label);
		tvLabel.setTextColor(getView().getResources().getColor(R.color.COLOR_Gray_Text));
		
		
		tvOption = (TextView)self.findViewById(R.id.tvOption);
		tvOption.setId(Ran.ranInt());
		
		imgOption = (ImageView)self.findViewById(R.id.imgOption);
		imgOption.setId(Ran.ranInt());
		// Rows from this constructor start with the marker hidden; the constructor that takes
		// isMutli leaves the marker's visibility as the layout sets it.
		imgOption.setVisibility(View.GONE);

	}

	public InfoSelectionView(LinearLayout parent, String label, boolean isMutli) {
		super(parent, R.layout.part_info_selection, label);
		tvLabel.setTextColor(getView().getResources().getColor(R.color.COLOR_Gray_Text));

		tvOption = (TextView)self.findViewById(R.id.tvOption);
		tvOption.setId(Ran.ranInt());

		imgOption = (ImageView)self.findViewById(R.id.imgOption);
		imgOption.setId(Ran.ranInt());

		this.isMutli = isMutli;
	}


	public void setMulti(boolean isMulti){
		this.isMutli = isMulti;
	}
	
	public void setValue(String value){
		// With isMutli true, setValue shows the marker even on a row that setUnSelected had
		// hidden.
		if(isMutli){
			imgOption.setVisibility(View.VISIBLE);
		}
		else{
			imgOption.setVisibility(View.GONE);
		}

		tvOption.setText(value);
	}
	
	public void setSelected(){
		imgOption.setVisibility(View.VISIBLE);
		tvLabel.setTextColor(getView().getResources().getColor(R.color.COLOR_Blue));
		
	}
	
	public void setUnSelected(){
		imgOption.setVisibility(View.GONE);
		tvLabel.setTextColor(getView().getResources().getColor(R.color.COLOR_Gray_Text));

	}

	/**
	 * Shows the marker whatever the multi flag is; a later setValue with isMutli false hides it
	 * again.
	 */
	public void setIcon(int iconResId){
		imgOption.setVisibility(View.VISIBLE);
		imgOption.setImageResource(iconResId);

	}

	public void setLabelColor(int color){
		tvLabel.setTextColor(color);
	}
}
