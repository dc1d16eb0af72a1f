package com.mivelin.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mivelin.R;

/**
 * Top navigation bar with view bindings.
 */
public final class TopNavBar
{
    // Instance vars
    private Context                 context;
    private RelativeLayout          rootView;
    private ImageView               leftIconView;
    private TextView                leftTextView;
    private ImageView               titleIconView;
    private TextView                titleTextView;
    private TextView                subtitleTextView;
    private ImageView               rightIconView;
    private TextView                rightTextView;
    private ImageView               backgroundImageView;

    /**
    * Binds the bar whose root view has the given id in the activity.
    */
    public static TopNavBar create( Activity activity, int id )
    {
        // Binds an existing view tree found by id in the activity. Nothing is inflated, and all
        // views are looked up once, here.
        return( new TopNavBar( activity, id ));
    }

    /**
    * Constructor
    */
    private TopNavBar( Activity activity, int id )
    {
        this.context = activity;
        // The root must be a RelativeLayout, or the cast throws. If the id is not found, the next
        // lookup fails on null.
        this.rootView = (RelativeLayout) activity.findViewById( id );
        leftIconView = (ImageView) rootView.findViewById( R.id.left_icon );
        leftTextView = (TextView) rootView.findViewById( R.id.left_text );
        titleIconView = (ImageView) rootView.findViewById( R.id.title_icon );
        titleTextView = (TextView) rootView.findViewById( R.id.title );
        subtitleTextView = (TextView) rootView.findViewById( R.id.subtitle );
        rightIconView = (ImageView) rootView.findViewById( R.id.right_icon );
        rightTextView = (TextView) rootView.findViewById( R.id.right_text );
        backgroundImageView = (ImageView) rootView.findViewById( R.id.backgroundImageView );
    }

    /**
    * Set title text to show.
    */
    public void setTitle( int stringId )
    {
        // Resolves the string and delegates, so that the text/icon visibility switch lives in one
        // place.
        setTitle( this.context.getResources().getString( stringId ));
    }

    /**
    * Set title text to show.
    */
    public void setTitle( CharSequence title )
    {
        // Title text and title icon are exclusive: showing the text hides the icon.
        titleTextView.setText( title );
        titleTextView.setVisibility(View.VISIBLE);
        titleIconView.setVisibility(View.GONE);
    }

    /**
    * Set title icon to show.
    */
    public void setTitleIcon( int imageResId )
    {
        // Showing the icon hides the title text.
        titleIconView.setImageResource( imageResId );
        titleTextView.setVisibility(View.GONE);
        titleIconView.setVisibility( View.VISIBLE );
    }

    /**
    * Set title text color.
    */
    public void setTitleTextColor( int colorResId )
    {
        // Takes a color resource id, not an ARGB value. ContextCompat.getColor throws
        // Resources.NotFoundException for an unknown id.
        titleTextView.setTextColor( ContextCompat.getColor( this.context, colorResId ));
    }

    /**
    * Set title text typeface style.
    */
    public void setTitleTextTypeface(int typeface) {
        // The argument is a Typeface style constant such as Typeface.BOLD. The null family applies
        // that style to the default typeface.
        titleTextView.setTypeface(null, typeface);
    }

    /**
    * Set sub-title text to show.
    */
    public void setSubtitle( int stringId )
    {
        setSubtitle( this.context.getString( stringId ));
    }

    /**
    * Set sub-title text to show.
    */
    public void setSubtitle( CharSequence subTitle )
    {
        // Showing the subtitle is one-way: nothing in this class hides it again.
        subtitleTextView.setText( subTitle );
        subtitleTextView.setVisibility( View.VISIBLE );
    }

    /**
    * Set sub-title text color.
    */
    public void setSubtitleTextColor( int colorResId )
    {
        subtitleTextView.setTextColor( ContextCompat.getColor( this.context, colorResId ));
    }

    /**
    * Set sub-title text typeface style.
    */
    public void setSubtitleTextTypeface( int typeface )
    {
        subtitleTextView.setTypeface(null, typeface);
    }

    /**
     * Set left text to show.
     */
    public void setLeftText(int stringId){
        setLeftText(this.context.getResources().getString(stringId));
    }

    /**
     * Set left text to show.
     */
    public void setLeftText( CharSequence leftText )
    {
        // Left text and left icon are exclusive: showing one hides the other.
        leftTextView.setText( leftText );
        leftTextView.setVisibility(View.VISIBLE);
        leftIconView.setVisibility(View.GONE);
    }

    /**
     * Set left text color.
     */
    public void setLeftTextColor( int colorResId )
    {
        // Takes a color resource id, not an ARGB value.
        leftTextView.setTextColor( ContextCompat.getColor( this.context, colorResId ));
    }

    /**
     * Set left text typeface style.
     */
    public void setLeftTextTypeface( int typeface )
    {
        leftTextView.setTypeface(null, typeface);
    }

    /**
     * Set left icon to show.
     */
    public void setLeftIcon( int imageResId )
    {
        // Showing the left icon hides the left text.
        leftIconView.setImageResource( imageResId );
        leftTextView.setVisibility(View.GONE);
        leftIconView.setVisibility( View.VISIBLE );
    }

    /**
     * Set right text to show.
     */
    public void setRightText(int stringId){
        setRightText(this.context.getResources().getString(stringId));
    }

    /**
     * Set right text to show.
     */
    public void setRightText( CharSequence rightText )
    {
        // Right text and right icon are exclusive: showing one hides the other.
        rightTextView.setText( rightText );
        rightTextView.setVisibility(View.VISIBLE);
        rightIconView.setVisibility(View.GONE);
    }

    /**
     * Set right text color.
     */
    public void setRightTextColor( int colorResId )
    {
        rightTextView.setTextColor( ContextCompat.getColor( this.context, colorResId ));
    }

    /**
     * Set right text typeface style.
     */
    public void setRightTextTypeface( int typeface )
    {
        rightTextView.setTypeface(null, typeface);
    }

    /**
     * Set right icon to show.
     */
    public void setRightIcon( int imageResId )
    {
        // Showing the right icon hides the right text.
        rightIconView.setImageResource( imageResId );
        rightTextView.setVisibility(View.GONE);
        rightIconView.setVisibility( View.VISIBLE );
    }

    /**
    * Set background color.
    */
    public void setBackgroundColor( int colorResId )
    {
        // Takes a color resource id, not an ARGB value.
        rootView.setBackgroundColor( ContextCompat.getColor( this.context, colorResId ));
    }

    /**
    * Set background resource.
    */
    public void setBackgroundResource( int resourceId )
    {
        rootView.setBackgroundResource( resourceId );
    }

    /**
    * Set background drawable.
    * @param drawable Drawable
    */
    public void setBackgroundDrawable( Drawable drawable )
    {
        rootView.setBackgroundDrawable( drawable );
    }

    /**
     * Hide left.
     */
    public void hideLeft(){
        // Hides both left views. A later setLeftText or setLeftIcon shows only the one chosen.
        leftIconView.setVisibility( View.GONE );
        leftTextView.setVisibility( View.GONE );
    }

    /**
     * Hide right.
     */
    public void hideRight(){
        rightIconView.setVisibility( View.GONE );
        rightTextView.setVisibility( View.GONE );
    }

    /**
    * Set the background image.
    * @param bm Bitmap
    */
    public void setBackgroundImage( Bitmap bm )
    {
        // The background image is a separate view, independent of the root background set above.
        backgroundImageView.setImageBitmap( bm );
    }

    // Accessors

    /**
     * Get left icon view.
     */
    public ImageView getLeftIconView()
    {
        // The accessors expose the bound views directly. Changes made through them bypass the
        // text/icon exclusivity kept by the setters.
        return( leftIconView );
    }

    /**
     * Get left text view.
     */
    public TextView getLeftTextView()
    {
        return( leftTextView );
    }

    /**
     * Get title icon view.
     */
    public ImageView getTitleIconView()
    {
        return( titleIconView );
    }

    /**
     * Get title text view.
     */
    public TextView getTitleTextView()
    {
        return( titleTextView );
    }

    /**
     * Get subtitle text view.
     */
    public TextView getSubtitleTextView()
    {
        return( subtitleTextView );
    }

    /**
     * Get right icon view.
     */
    public ImageView getRightIconView()
    {
        return( rightIconView );
    }

    /**
     * Get right text view.
     */
    public TextView getRightTextView()
    {
        return( rightTextView );
    }

    // Get root view
    public RelativeLayout getRootView()
        { return( rootView ); }
}
