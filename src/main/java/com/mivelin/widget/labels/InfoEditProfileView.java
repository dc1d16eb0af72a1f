/*
 * An editable profile row built on InfoBaseView with part_info_edit_profile. It colours the label
 * blue, finds the text field and the option icon, and starts with input enabled. Callers write and
 * read the field through setValue and getValue, and enableInput switches the field between typing
 * and passing taps on to the row.
 */
package com.mivelin.widget.labels;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivelin.R;
import com.mivelin.redsobase.util.Ran;

public class InfoEditProfileView extends InfoBaseView{

	EditText edit_input;
	ImageView imgOption;
	
	
	
	public InfoEditProfileView(LinearLayout parent, String label) {
		super(parent, R.layout.part_info_edit_profile, label);
		
		tvLabel.setTextColor(getView().getResources().getColor(R.color.COLOR_Blue));
		
		
		edit_input = (EditText)self.findViewById(R.id.edit_input);
		
		imgOption = (ImageView)self.findViewById(R.id.imgOption);
		// Once the icon has this new id from Ran.ranInt(), findViewById(R.id.imgOption) on this
		// row no longer finds it.
		imgOption.setId(Ran.ranInt());

		enableInput(true);
	}
	
	public void setValue(String input){
		edit_input.setText(input);

	}
	
	public void setIcon(int icon){
		imgOption.setImageResource(icon);
	}
	
	public String getValue(){
		return edit_input.getText().toString();
	}

	public EditText getEditText(){
		return edit_input;
	}
	
	public void enableInput(boolean enabled){
		edit_input.setFocusable(enabled);
		edit_input.setFocusableInTouchMode(enabled);
		// When not editable, a tap on the field acts as a tap on the whole row
		if(!enabled){
			edit_input.setOnClickListener((v) -> {
				// performClick runs the row's own click listener, if one is set.
				self.performClick();
			});
		} else {
			// Clearing the listener gives tap handling back to the field.
			edit_input.setOnClickListener(null);
		}
	}

}
