/*
 * Shows a single line of text as a list row, with an optional text appearance, background colour,
 * margins and upper-casing. When the ViewHolder is created, it records the text view's colour,
 * size and typeface and the row's background. bindViewHolderData first restores these defaults and
 * then applies the row's own settings, so a recycled holder does not keep another row's styling.
 * When an event is given, tapping the text reports "titleClicked" along with the title.
 */
package com.mivelin.listrow;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.listrow.base.BaseRecyclerEvent;
import com.mivelin.listrow.base.BaseRecyclerRow;

public class TextRow extends BaseRecyclerRow {


    String title;
    /**
     * Style resource passed to setTextAppearance; 0 keeps the defaults.
     */
    int style = 0;
        /**
         * Colour int for the row background; 0 restores the original background, so a colour value
         * of 0 cannot be chosen here.
         */
        int background = 0;
    /**
     * One margin for all four sides, 8 dp converted to pixels, used only while isAllMarginSet is
     * false.
     */
    int margin = App.dpToPx(8);
    int left = 0,top = 0,right = 0,bottom = 0;
    boolean isAllMarginSet = false;
    boolean isCap = false;

    public TextRow(String title) {
        this.title = title;
    }

    public void setTextStyle(int textStyle) {
        this.style=textStyle;
    }
    public void setBackground(int background) {
        this.background=background;
    }
    /**
     * Once this is called, isAllMarginSet stays true and a later setMargin(int) has no effect:
     * after setMargin(0, 4, 0, 4) and then setMargin(16), bind still uses 0, 4, 0, 4.
     */
    public void setMargin(int left, int top, int right, int bottom){
        this.isAllMarginSet = true;
        this.left =left;
        this.right =right;
        this.top =top;
        this.bottom =bottom;
    }
    public void setCap( boolean isCap) {this.isCap=isCap; }

    public void setMargin( int margin) {this.margin=margin; }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View mainView= LayoutInflater.from(parent.getContext()).inflate(R.layout.list_text,parent,false);
        return new ViewHolder(mainView);
    }

    @Override
    public void bindViewHolderData(RecyclerView.ViewHolder holder, int position, BaseRecyclerEvent event) {

        ViewHolder viewHolder=((ViewHolder)holder);
        viewHolder.textTitle.setTextColor(viewHolder.defaultTextColors);
        viewHolder.textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,viewHolder.defaultTextSize);
        viewHolder.textTitle.setTypeface(viewHolder.defaultTypeface);
        // Applied after the reset, so the appearance overrides the default size, colour and
        // typeface wherever it sets them.
        if(style!=0){viewHolder.textTitle.setTextAppearance(viewHolder.textTitle.getContext(),style);}
        // Without a set colour, a fresh Drawable is built from the saved constant state instead of
        // reusing the original object; a null state means the layout had no background.
        if(background!=0){viewHolder.mainView.setBackgroundColor(background);}
        else{viewHolder.mainView.setBackground(viewHolder.defaultBackground==null?null:viewHolder.defaultBackground.newDrawable());}

        // The cast holds because the view was inflated with the RecyclerView as parent, which
        // gives it RecyclerView.LayoutParams; the margins are changed on this object in place.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) viewHolder.mainView.getLayoutParams();

        if(isAllMarginSet){
            params.setMargins(left,top,right,bottom);
        }else{
            params.setMargins(margin,margin,margin,margin);
        }

        // toUpperCase() with no argument uses the default locale.
        if(isCap){
            viewHolder.textTitle.setText(title.toUpperCase());
        }else{
            viewHolder.textTitle.setText(title);
        }

        // Without an event, this bind sets no click listener.
        if(event!=null) {
            viewHolder.textTitle.setOnClickListener(v -> {
                Bundle info = new Bundle();
                info.putString("action","titleClicked");
                info.putString("target",title);
                event.onRowBtnClick(v,TextRow.this,info);
            });
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View mainView,layoutContent;
        TextView textTitle;
        ColorStateList defaultTextColors;
        float defaultTextSize;
        Typeface defaultTypeface;
        /**
         * Kept as a ConstantState so each reset can create a new Drawable from it.
         */
        Drawable.ConstantState defaultBackground;
        public View getMainView() {return mainView;}

        public ViewHolder(View itemView) {
            super(itemView);
            mainView=itemView;
            textTitle=mainView.findViewById(R.id.textTitle);
            layoutContent=mainView.findViewById(R.id.layoutContent);
            defaultTextColors=textTitle.getTextColors();
            defaultTextSize=textTitle.getTextSize();
            defaultTypeface=textTitle.getTypeface();
            Drawable bg=mainView.getBackground();
            defaultBackground=bg==null?null:bg.getConstantState();

        }
    }

}
