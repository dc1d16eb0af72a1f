/*
 * Base for the labelled rows. It inflates a layout chosen by the subclass, looks up the shared
 * tvLabel and vLine children, sets the label, shows the separator and appends the row to the
 * parent LinearLayout. Subclasses do their own lookups after this constructor returns, so by then
 * self is already attached to the parent.
 */
package com.mivelin.widget.labels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.redsobase.util.Ran;

public abstract class InfoBaseView {
	
	protected View self;
	
	
	protected TextView tvLabel;
	protected View vLine;
	
	public InfoBaseView(LinearLayout parent, int layout, String label){
		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With no parent, the root's layout attributes are not applied here; addView below gives
        // the row the parent's default params.
        self = inflater.inflate(layout, null, false);

        
        tvLabel = (TextView) self.findViewById(R.id.tvLabel);
        vLine = self.findViewById(R.id.vLine);
        
        // Give each inflated row a unique id so repeated rows do not clash
        if(tvLabel != null){
        	tvLabel.setId(Ran.ranInt());
        }
        
        
		// setLabel and showSepLine both dereference tvLabel and vLine, so every layout passed in
		// needs both ids.
		setLabel(label);
		showSepLine(true);
        parent.addView(self);
	}
	
	public void setLabel(String label){
		tvLabel.setText(label);

	}
	
	public View getView(){
		return self;
	}
	

	public TextView getLabel(){
		return tvLabel;
	}

	public void setVisibility(int visibility){
		self.setVisibility(visibility);
	}
	

	public void showSepLine(boolean isShow){
		vLine.setVisibility(isShow?View.VISIBLE:View.GONE);

	}
	
}
