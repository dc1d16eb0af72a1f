/*
 * A row with a grey label and a Switch, built on InfoBaseView with part_info_switch; callers reach
 * the switch through switchView or getSwitchView.
 */
package com.mivelin.widget.labels;

import android.widget.LinearLayout;
import android.widget.Switch;

import com.mivelin.R;
import com.mivelin.redsobase.util.Ran;

public class InfoSwitchView extends InfoBaseView {
	
	public Switch switchView;

	public InfoSwitchView(LinearLayout parent, String label) {
		super(parent, R.layout.part_info_switch, label);
		tvLabel.setTextColor(getView().getResources().getColor(R.color.COLOR_Gray_Text));

		switchView = (Switch)self.findViewById(R.id.switchView);
		// After this new id, findViewById(R.id.switchView) no longer finds the switch.
		switchView.setId(Ran.ranInt());
		

	}


	public void setLabelColor(int color){
		tvLabel.setTextColor(color);
	}

	public Switch getSwitchView() {
		return switchView;
	}
}
