/*
 * A separate labelled single-line input row that does not extend InfoBaseView and has no
 * separator. The constructor inflates part_info_input_horizontal, finds the field and the label,
 * sets the label text and the hint, and appends the row to the given parent.
 */
package com.mivelin.widget.labels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.redsobase.util.Ran;

public class InfoInputHorizontalView {
	
	View self;
	public EditText input_box;
	public TextView info_label;
	
	public InfoInputHorizontalView(LinearLayout parent, String label, String placeholder){
		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        self = inflater.inflate(R.layout.part_info_input_horizontal, null, false);

        
        input_box = (EditText) self.findViewById(R.id.info_input_box);
        // After this new id, the field is reached through input_box or getInputView, not by
        // R.id.info_input_box.
        input_box.setId(Ran.ranInt());
        input_box.setSingleLine(true);

        info_label = (TextView) self.findViewById(R.id.info_label);
        
        
        setLabel(label);
        input_box.setHint(placeholder);

        
        
        
        parent.addView(self);
	}
	
	public void setLabel(String label){
		info_label.setText(label);
	}
	
	public EditText getInputView(){
		return input_box;
	}
	
	public String getInput(){
		// Returns the current text as a String, which is empty when nothing has been typed.
		return input_box.getText().toString();
	}
}
