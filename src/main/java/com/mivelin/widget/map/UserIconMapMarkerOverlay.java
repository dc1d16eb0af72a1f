/*
 * Extends the osmdroid Marker with a route point type and label text, and maps the type to a
 * localized label. It also keeps its own references to the icon and to a CustMarkerInfoWindow, so
 * release can clear them when the marker is dropped. The paints for label text and for a red
 * indicator circle with a white 1dp outline are built in the constructor, while drawing itself is
 * left to Marker.
 */
package com.mivelin.widget.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.mivelin.R;
import com.mivelin.app.App;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

public class UserIconMapMarkerOverlay extends Marker {

    public static final String MARKER_START = "MARKER_START";
    public static final String MARKER_VIA = "MARKER_VIA";
    public static final String MARKER_END = "MARKER_END";
    public static final String MARKER_POI = "MARKER_POI";
    public static final String MARKER_MARKER = "MARKER_MARKER";
    public static final String MARKER_INCIDENT = "MARKER_INCIDENT";

    public String text;
    /**
     * Expected to hold one of the MARKER_ constants; getTypeText compares it ignoring case.
     */
    public String type;
    Paint textPaint;
    Paint indicatorPaint;
    Paint indicatorBorderPaint;
    boolean hasIndicator;
    boolean isCovered = false;
    boolean isEditing = false;
    Drawable icon;

    /**
     * Set only when a CustMarkerInfoWindow is passed to setInfoWindow; release reads it.
     */
    CustMarkerInfoWindow infoWindow;
    public UserIconMapMarkerOverlay(MapView mapView) {
        super(mapView);
        // Field initializers such as PADDING have already run at this point, since they run right
        // after super returns.
        initTextPaint();
    }
    /**
     * 初始化图标文字和指示圆圈的画笔
     */
    public void initTextPaint(){
        textPaint = new Paint();
        textPaint.setTextSize(App.dpToPx(10));
        textPaint.setColor(App.me.getResources().getColor(R.color.COLOR_White));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // circle
        indicatorPaint = new Paint();
        indicatorPaint.setColor(Color.RED);

        indicatorBorderPaint = new Paint();
        indicatorBorderPaint.setStyle(Paint.Style.STROKE);
        indicatorBorderPaint.setStrokeWidth(App.dpToPx(1));
        indicatorBorderPaint.setAntiAlias(true);
        indicatorBorderPaint.setColor(Color.WHITE);

    }
    int PADDING = App.dpToPx(10);
    int PADDING_EDIT = App.dpToPx(10);

    public void setCovered(boolean covered)
    {
        this.isCovered = covered;
    }
    public void setEditingPositing(boolean isEditing){
        this.isEditing = isEditing;
    }
    public void setText(String s){
        this.text = s;
    }
    public void setType(String t){
        this.type = t;
    }
    public void setIndicator(boolean hasIndicator){
        this.hasIndicator = hasIndicator;
    }

    /**
     * 获得显示的图标文字
     * @return 显示文字
     */
    public String getTypeText() {
        // A null type, or any value without a branch, including MARKER_POI, gives an empty string;
        // "marker_end" matches MARKER_END because case is ignored.
        if (this.type == null){
            return "";
        }
        if (this.type.equalsIgnoreCase(UserIconMapMarkerOverlay.MARKER_START))
            return App.me.getResources().getString(R.string.TXT_MARKER_Start_Point);
        else if (this.type.equalsIgnoreCase(UserIconMapMarkerOverlay.MARKER_END))
            return App.me.getResources().getString(R.string.TXT_MARKER_End_Point);
        else if (this.type.equalsIgnoreCase(UserIconMapMarkerOverlay.MARKER_VIA))
            return App.me.getResources().getString(R.string.TXT_MARKER_Via_Point);
        else if (this.type.equalsIgnoreCase(UserIconMapMarkerOverlay.MARKER_MARKER))
            return App.me.getResources().getString(R.string.TXT_MARKER_Marker);
        else if (this.type.equalsIgnoreCase(UserIconMapMarkerOverlay.MARKER_INCIDENT))
            return App.me.getResources().getString(R.string.TXT_MARKER_Incident_Point);
        return "";
    }

    @Override
    public void draw(final Canvas c, final MapView osmv, final boolean shadow){
        super.draw(c, osmv, shadow);
    }
    public void setIcon(final Drawable icon)
    {
        // Kept here so getIcon returns exactly what was last set, whatever Marker does with it.
        this.icon = icon;
        super.setIcon(icon);
    }
    public Drawable getIcon()
    {
        return icon;
    }
    public void setInfoWindow(org.osmdroid.views.overlay.infowindow.MarkerInfoWindow infoWindow) {
        // Other window types still go to Marker, but the stored reference keeps its previous
        // value.
        if(infoWindow instanceof CustMarkerInfoWindow){
            this.infoWindow = (CustMarkerInfoWindow) infoWindow;
        }
        super.setInfoWindow(infoWindow);
    }
    public void release() {
        // Without a stored custom window nothing is cleared, not even the icon. Otherwise the
        // window's map and marker links are dropped, and setIcon(null) clears the icon both here
        // and in Marker.
        if(this.infoWindow != null) {
            this.infoWindow.mapView = null;
            this.infoWindow.nodeMarker = null;
            this.setIcon(null);
        }
    }

}
