/*
 * Binds the map overlay controls found in an activity or a given view: the locate, map-source and
 * info buttons, the attribution text, the scale labels and the compass, plus a MapZoomView for the
 * zoom buttons. One MapStatus field is shared by the locate button, the map touch listener and the
 * status accessors. Each successful locate tap advances it through NORMAL, LOCATION, COMPASS and
 * back to NORMAL, a drag on the map resets it to NORMAL, and the button icon is redrawn from it.
 * The map-source dialog writes the chosen index back through MapManager, and the host hears of
 * clicks through Callback.
 */
package com.mivelin.widget.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.adapter.SosAdapter;
import com.mivelin.app.App;
import com.mivelin.manager.DialogManager;
import com.mivelin.manager.MapManager;
import com.mivelin.manager.TrackingManager;
import com.mivelin.model.MapStatus;
import com.mivelin.service.TrackingService;
import com.mivelin.util.Common;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class MapPanelViewHolder {

    /**
     * Hooks the host implements: the info button calls onUsefulInfoClicked, the map-source dialog
     * calls onMapChangeClicked before switching tiles, and the locate button calls
     * onLocateBtnClicked.
     */
    public interface Callback {
        void onMapChangeClicked();
        void onUsefulInfoClicked();
        void onLocateBtnClicked();
    }

    View compassView;
    TextView mapContributeTextView;
    TextView textZoomMeterView;
    TextView textZoomRatioView;
    ImageView sosBtnView;
    ImageView mapBtnView;
    ImageView locationBtnView;

    MapZoomView mapZoomView;
    /**
     * Locate mode, read by updateMarkerImage to pick the icon; it starts at NORMAL and is changed
     * by the locate button, a drag on the map, or setStatus.
     */
    MapStatus status = MapStatus.NORMAL;

    Callback callback;

    /**
     * Looks the controls up in the activity's own layout; every id must be present there, because
     * each lookup result is used without a null check.
     */
    public MapPanelViewHolder(final Activity act, final MapManager mapManager, Callback callback) {
        this.callback = callback;
        mapContributeTextView = (TextView) act.findViewById(R.id.mapContributeTextView);
        mapContributeTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // Attribution text depends on the current map source; onMapUpdate repeats this when the
        // source changes.
        SpannableString ret = Common.getMapContributeText(mapManager.getMapSrc());
        mapContributeTextView.setText(ret);
        compassView = act.findViewById(R.id.compassView);
        textZoomMeterView = (TextView) act.findViewById(R.id.textZoomMeterView);
        textZoomRatioView = (TextView) act.findViewById(R.id.textZoomRatioView);

        sosBtnView = (ImageView) act.findViewById(R.id.sosBtnView);
        sosBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onUsefulInfoClicked();
            }
        });
        mapBtnView = (ImageView) act.findViewById(R.id.mapBtnView);
        mapBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMapDialog(act, mapManager);
            }
        });

        locationBtnView = (ImageView) act.findViewById(R.id.locationBtnView);
        locationBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Centres on the best known position: the current tracking activity's last point
                // first, then the service's last fix. Without either, a GPS-off dialog or a
                // no-location dialog is shown and the tap returns early, so the mode does not
                // advance and the callback is not called.
                if(App.me.currentTrackingActivity != null && App.me.currentTrackingActivity.trackingLastPoint() != null) {
                   mapManager.moveTo(App.me.currentTrackingActivity.trackingLastPoint().toGetPoint());
                }
                else if(TrackingService.getLastLocation() != null) {
                   mapManager.moveTo(new GeoPoint(TrackingService.getLastLocation().getLatitude(), TrackingService.getLastLocation().getLongitude()));
                } else if(!TrackingService.isGpsEnabled()) {
                   DialogManager.gpsDialog(locationBtnView.getContext(), null);
                    return;
                } else if(TrackingService.getLastLocation() ==null) {
                   DialogManager.showNoLocationErrorDialog(locationBtnView.getContext(), null);
                    return;
                }

                // Reached only after a move, so each successful tap steps the mode once (for
                // example NORMAL to LOCATION), and the icon follows.
                updateMarkerStatus();
                updateMarkerImage();

                callback.onLocateBtnClicked();
            }
        });

        // MapZoomView shows the zoom buttons itself when constructed and fades them out later;
        // onMapTouch replaces any touch listener the map view already had.
        mapZoomView = new MapZoomView(act, mapManager);
        onMapTouch(mapManager);
    }

    /**
     * Same wiring as the activity constructor, but the lookups run inside the given view and ctx
     * is used for the map dialog.
     */
    public MapPanelViewHolder(final Context ctx, final View v, final MapManager mapManager, Callback callback) {
        this.callback = callback;
        mapContributeTextView = (TextView) v.findViewById(R.id.mapContributeTextView);
        mapContributeTextView.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableString ret = Common.getMapContributeText(mapManager.getMapSrc());
        mapContributeTextView.setText(ret);
        compassView = v.findViewById(R.id.compassView);
        textZoomMeterView = (TextView) v.findViewById(R.id.textZoomMeterView);
        textZoomRatioView = (TextView) v.findViewById(R.id.textZoomRatioView);

        sosBtnView = (ImageView) v.findViewById(R.id.sosBtnView);
        sosBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onUsefulInfoClicked();
            }
        });
        mapBtnView = (ImageView) v.findViewById(R.id.mapBtnView);
        mapBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMapDialog(ctx, mapManager);
            }
        });

        locationBtnView = (ImageView) v.findViewById(R.id.locationBtnView);
        locationBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here the host is notified before the position checks, so onLocateBtnClicked runs
                // even when a dialog is shown and the tap returns early.
                callback.onLocateBtnClicked();
                if(App.me.currentTrackingActivity != null && App.me.currentTrackingActivity.trackingLastPoint() != null) {
                    mapManager.moveTo(App.me.currentTrackingActivity.trackingLastPoint().toGetPoint());
                }
                else if(TrackingService.getLastLocation() != null) {
                    mapManager.moveTo(new GeoPoint(TrackingService.getLastLocation().getLatitude(), TrackingService.getLastLocation().getLongitude()));
                } else if(!TrackingService.isGpsEnabled()) {
                    DialogManager.gpsDialog(locationBtnView.getContext(), null);
                    return;
                } else if(TrackingService.getLastLocation() ==null) {
                    DialogManager.showNoLocationErrorDialog(locationBtnView.getContext(), null);
                    return;
                }

                updateMarkerStatus();
                updateMarkerImage();
            }
        });

        mapZoomView = new MapZoomView(v, mapManager);
        // showZoom runs a second time after the MapZoomView constructor has already called it,
        // which pushes the hide deadline later.
        mapZoomView.showZoom();
        onMapTouch(mapManager);
    }

    /**
     * Advances the mode one step in the cycle NORMAL, LOCATION, COMPASS, NORMAL; a value outside
     * these three is left unchanged.
     */
    private void updateMarkerStatus() {
        if(status == MapStatus.NORMAL) {
            status = MapStatus.LOCATION;
        } else if(status == MapStatus.LOCATION) {
            status = MapStatus.COMPASS;
        } else if(status == MapStatus.COMPASS) {
            status = MapStatus.NORMAL;
        }
    }

    /**
     * NORMAL and LOCATION share one icon, so only COMPASS looks different; any other status leaves
     * the current image.
     */
    private void updateMarkerImage() {
        if(status == MapStatus.NORMAL) {
            locationBtnView.setImageResource(R.drawable.as_btn_location);
        } else if(status == MapStatus.LOCATION) {
            locationBtnView.setImageResource(R.drawable.as_btn_location);
        } else if(status == MapStatus.COMPASS) {
            locationBtnView.setImageResource(R.drawable.as_btn_location2);
        }
    }

    /**
     * Detects a drag. The listener keeps the down position in its own fields, and on release a
     * move of more than 10 dp along either axis returns the mode to NORMAL. For example, a release
     * 40 px to the right on a screen where 40 px is 20 dp resets the mode, while a tap that moves
     * a few pixels keeps it.
     */
    private void onMapTouch(MapManager mapManager) {
        mapManager.getMap().setOnTouchListener(new View.OnTouchListener() {

            float x;
            float y;
            int diffX;
            int diffY;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        x = motionEvent.getX();
                        y = motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        diffX = Math.abs((int) (motionEvent.getX() - x));
                        diffY = Math.abs((int) (motionEvent.getY() - y));
                        if(Common.pxToDp(diffX) > 10 || Common.pxToDp(diffY) > 10) {
                            status = MapStatus.NORMAL;
                        }
                        break;
                }
                // Runs for every event, not only release, so the icon catches up with any status
                // set through setStatus as soon as the map is touched.
                updateMarkerImage();
                // Returning false leaves the event unconsumed, so the map still pans and zooms.
                return false;
            }
        });
    }

    /**
     * Called after the map source changes, to refresh the attribution for the new source and
     * redraw the icon.
     */
    public void onMapUpdate(MapManager mapManager) {
        if(mapContributeTextView != null) {
            SpannableString ret = Common.getMapContributeText(mapManager.getMapSrc());
            mapContributeTextView.setText(ret);
        }
        updateMarkerImage();
    }

    /**
     * Offers the four tile sources as a single-choice list with the current one checked. The list
     * position is passed straight to setTileSrc, so the item order must match the indexes
     * MapManager uses, and getMapSrc must return 0 to 3 for an item to appear checked.
     */
    public void showMapDialog(final Context ctx, final MapManager mapManager) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.TXT_MAP_Selector);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ctx, R.layout.dialog_list_singlechoice);
        arrayAdapter.add(App.appContext.getString(R.string.TXT_MAP_Trail_Watch));
        arrayAdapter.add(App.appContext.getString(R.string.TXT_MAP_Trail_Watch_Terrian));
        arrayAdapter.add(App.appContext.getString(R.string.TXT_MAP_Open_Cycle));
        arrayAdapter.add(App.appContext.getString(R.string.TXT_MAP_Mapbox_Street));

        // Choosing an item notifies the host first, then switches tiles, logs an event naming the
        // source and closes the dialog; choosing the already checked item switches to it again.
        builder.setSingleChoiceItems(arrayAdapter, mapManager.getMapSrc(), (dialog, which) -> {
            if(callback != null) {
                callback.onMapChangeClicked();
            }
            if (which == 0) {
                mapManager.setTileSrc(0);
                TrackingManager.logEvent("Map", "ChangeMap", "hk");
            }
            if (which == 1) {
                mapManager.setTileSrc(1);
                TrackingManager.logEvent("Map", "ChangeMap", "terrain");
            }
            if (which == 2) {
                mapManager.setTileSrc(2);
                TrackingManager.logEvent("Map", "ChangeMap", "opencycle");
            }
            if (which == 3) {
                mapManager.setTileSrc(3);
                TrackingManager.logEvent("Map", "ChangeMap", "mapbox");
            }
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.TXT_APP_Cancel,
                (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Builds eight label-and-number pairs from string resources and lists them through SosAdapter;
     * the adapter position indexes the same list in the click handler.
     */
    public void showSosDialog(final Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.TXT_SOS_Info);
        ArrayList<Pair<String, String>> sosItems = new ArrayList<Pair<String, String>>();
        sosItems.add(new Pair<String, String>(App.appContext.getString(R.string.TXT_SOS_Emergency_HK_Label), App.appContext.getString(R.string.TXT_SOS_Emergency_Value_999)));
        sosItems.add(new Pair<String, String>(App.appContext.getString(R.string.TXT_SOS_Emergency_Label), App.appContext.getString(R.string.TXT_SOS_Emergency_Value_112)));
        sosItems.add(new Pair<String, String>(App.appContext.getString(R.string.TXT_SOS_Civil_Aid_Service_Label), App.appContext.getString(R.string.TXT_SOS_Civil_Aid_Service_Value)));
        sosItems.add(new Pair<String, String>(App.appContext.getString(R.string.TXT_SOS_Government_Hotline_Label), App.appContext.getString(R.string.TXT_SOS_Government_Hotline_Value)));
        sosItems.add(new Pair<String, String>(App.appContext.getString(R.string.TXT_SOS_Afcd_Hotline_Label), App.appContext.getString(R.string.TXT_SOS_Afcd_Hotline_Value)));
        sosItems.add(new Pair<String, String>(App.appContext.getString(R.string.TXT_SOS_Fsd_Ambulance_Label), App.appContext.getString(R.string.TXT_SOS_Fsd_Ambulance_Value)));
        sosItems.add(new Pair<String, String>(App.appContext.getString(R.string.TXT_SOS_St_John_Ambulance_Label), App.appContext.getString(R.string.TXT_SOS_St_John_Ambulance_Value)));
        sosItems.add(new Pair<String, String>(App.appContext.getString(R.string.TXT_SOS_Afcd_Fire_Control_Label), App.appContext.getString(R.string.TXT_SOS_Afcd_Fire_Control_Value)));
        builder.setAdapter(new SosAdapter(ctx, (ArrayList) sosItems), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the dialler prefilled with the tapped entry's number rather than placing
                // the call; the new-task flag lets it start from App.me instead of from the
                // dialog's context.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + sosItems.get(which).second));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.me.startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.TXT_APP_Cancel,
                (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    public void showZoom() {
        if(mapZoomView != null) {
            mapZoomView.showZoom();
        }
    }

    public void disableZoom() {
        if(mapZoomView != null) {
            mapZoomView.disableZoom();
        }
    }

    /**
     * GONE hides the SOS and locate buttons and also frees their layout space.
     */
    public void disableSOSAndLocaleMe() {
        if(sosBtnView != null) {
            sosBtnView.setVisibility(View.GONE);
        }
        if(locationBtnView != null) {
            locationBtnView.setVisibility(View.GONE);
        }
    }

    public void disableSOS() {
        if(sosBtnView != null) {
            sosBtnView.setVisibility(View.GONE);
        }
    }


    /**
     * Sets the scale label to the ground distance covered by 140 dp and the ratio label to a value
     * that halves with each zoom level.
     */
    public void onZoomLevelUpdate(MapManager _mapManager) {
        int meter = 100; //scale in meters
        float scale = _mapManager.getMap().getProjection().metersToPixels(meter); //meters converted to pixel
        // If 100 m spans 50 px and 140 dp is 420 px, meterWidth is 420 * 100 / 50 = 840, shown as
        // 840m.
        int meterWidth = (int)(App.dpToPx(140) * meter / scale);

        // At zoom level 1 the divisor is 1, giving 591657550; at level 3 it is 4, giving
        // 147914387.
        int zoomRatio = (int)(591657550.50000 / Math.pow(2, _mapManager.getZoomLevel() - 1));

        String zoomText = "";
        String textUnit = "m";
        // Above 1000 m the value is shown in km as a float string, so 2345 becomes 2.345.
        if(meterWidth > 1000) {
            zoomText = (meterWidth / 1000.0f) + "";
            textUnit = "km";
        } else {
            zoomText = meterWidth + "";
        }
        // Long decimal strings are cut to four characters, or to three when the fourth would be
        // the point. So 2.345 becomes 2.34km, 12.345 becomes 12.3km and 123.456 becomes 123km.
        // Whole metre values and short strings such as 1.5 only get the unit appended.
        if(zoomText.length() > 4 && zoomText.contains(".")) {
            zoomText = zoomText.substring(0, zoomText.charAt(3) == '.' ? 3 : 4) + textUnit;
        } else {
            zoomText = zoomText + textUnit;
        }
        if(textZoomMeterView != null) {
            textZoomMeterView.setText(zoomText);
        }
        if(textZoomRatioView != null) {
            textZoomRatioView.setText("1: " + zoomRatio);
        }
    }

    /**
     * Plays the caller's animation on the compass view; this class does not build the animation.
     */
    public void adjustArrow(Animation animation) {
        if(compassView != null) {
            compassView.startAnimation(animation);
        }
    }

    public MapStatus getStatus() {
        return status;
    }

    /**
     * Does not redraw the icon; the new mode shows on the next map touch or onMapUpdate.
     */
    public void setStatus(MapStatus status) {
        this.status = status;
    }
}
