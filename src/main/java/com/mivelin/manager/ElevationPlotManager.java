/*
 * Draws an elevation profile in a CombinedChart inflated into a caller's layout. The data comes
 * from one of three sources: a tracking activity, a route's points, or a server elevation profile
 * fetched when the route has no heights. For a tracking activity, setTrackingActivity picks one of
 * three paths. With no elevations it plots the last route. With usable timestamps it builds
 * distance-spaced elevation and pace samples on a ThreadTask. Otherwise it plots one entry per
 * point. Background results return through GraphDataCallback, which posts to the chart to set
 * axes, data and caption, while isLoading blocks overlapping calls.
 */
package com.mivelin.manager;

import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.app.ServerLink;
import com.mivelin.model.Elevation;
import com.mivelin.model.LocationPoint;
import com.mivelin.model.Route;
import com.mivelin.model.TrackPoint;
import com.mivelin.model.TrackingActivity;
import com.mivelin.redsobase.util.TaskManager;
import com.mivelin.redsobase.util.network.ServerTaskListener;
import com.mivelin.redsobase.util.network.ServerTaskManager;
import com.mivelin.util.Common;
import com.mivelin.util.CustomChartFillFormatter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ElevationPlotManager {

    /**
     * Only line data sets are ever put into its CombinedData; the background paths hand data back
     * through the callback, and only the posted callback touches the chart from there.
     */
    CombinedChart mChart;

    View plotLayout;
    TextView textChartDesc;
    TextView textChartTitle;
    /**
     * Set by setRoute; generateRouteData and getDistanceElevation read this field, so
     * setTrackingActivity's no-elevation path depends on an earlier setRoute call.
     */
    Route route;
    View plotCoverView;

    /**
     * Assigned on the calling thread, then read by the ThreadTask bodies and the generate methods.
     */
    TrackingActivity trackingActivity;

    /**
     * Created on the first elevation request and reused for later ones.
     */
    private ServerTaskManager stm;

    /**
     * Set just before track data is built and cleared by the callback or the no-elevation path;
     * setTrackingActivity reads it.
     */
    boolean isLoading = false;

    /**
     * The inflated view is added to parent before init runs, so init's findViewById calls on
     * parent reach the new views.
     */
    public ElevationPlotManager(LinearLayout parent, View.OnClickListener plotCoverClickLister) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View view = mInflater.inflate(R.layout.part_elevation_graph, null);
        parent.addView(view);
        init(parent, plotCoverClickLister);
    }

    /**
     * Every other public method uses the views found here, so this must run first; the constructor
     * does that.
     */
    public void init(View parent, View.OnClickListener additionalTouchListener) {
        plotLayout = parent.findViewById(R.id.plotLayout);
        textChartDesc = (TextView) parent.findViewById(R.id.textChartDesc);
        textChartTitle = (TextView) parent.findViewById(R.id.textChartTitle);
        plotCoverView = parent.findViewById(R.id.plotCoverView);
        mChart = (CombinedChart) parent.findViewById(R.id.chartView);
        // The same colour that setWhiteBg(false) restores.
        plotLayout.setBackgroundColor(App.me.getResources().getColor(R.color.COLOR_Blue_Ultra_Light));
        mChart.setDrawGridBackground(false);
        mChart.setDrawBarShadow(false);
        // no description text
        mChart.getDescription().setEnabled(false);

        // The cover view takes the caller's click listener, so taps on the plot area go to the
        // caller.
        plotCoverView.setOnClickListener(additionalTouchListener);

        // paint for the chart's info text (no data / loading)
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(App.me.getResources().getColor(R.color.COLOR_Red));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Utils.convertDpToPixel(12f));
        mChart.setPaint(paint, 7);

        // Only line data is drawn; any other data kind placed in the CombinedData would be
        // skipped.
        mChart.setDrawOrder(new CombinedChart.DrawOrder[]{CombinedChart.DrawOrder.LINE});
        mChart.getLegend().setEnabled(false);
        mChart.getXAxis().setDrawLabels(false);

        // The right axis starts off; the callback in setTrackingActivity turns it on when a pace
        // set is present.
        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setEnabled(false);

        mChart.getXAxis().setDrawGridLines(false);
    }

    /**
     * Writes the height, in pixels or a LayoutParams size constant, into plotLayout's current
     * LayoutParams object in place.
     */
    public void setHeight(int height) {
        ViewGroup.LayoutParams params = plotLayout.getLayoutParams();
        params.height = height;
    }

    public void setWhiteBg(boolean enable) {
        if (enable) {
            plotLayout.setBackgroundColor(App.me.getResources().getColor(R.color.COLOR_White));
        } else {
            plotLayout.setBackgroundColor(App.me.getResources().getColor(R.color.COLOR_Blue_Ultra_Light));
        }
    }

    /**
     * Hiding zeroes the margins between description and title; showing again does not restore
     * them.
     */
    public void setTitleEnabled(boolean enable) {
        if (enable) {
            textChartTitle.setVisibility(View.VISIBLE);
        } else {
            textChartTitle.setVisibility(View.GONE);

            ((LinearLayout.LayoutParams)textChartDesc.getLayoutParams()).bottomMargin = 0;
            ((LinearLayout.LayoutParams)textChartTitle.getLayoutParams()).topMargin = 0;
        }
    }

    /**
     * Carries finished chart data, or null on failure, from a background task back to
     * setTrackingActivity's handler.
     */
    interface GraphDataCallback {
        void onDataReady(CombinedData data);
    }

    /**
     * Chooses a path from the activity's points: all elevations zero or null points means the
     * route plot, first and last timestamps set with a non-zero first one means the sampled plot,
     * anything else means the per-point plot.
     */
    public void setTrackingActivity(TrackingActivity trackingActivity) {
        // Calls are ignored while a load is in progress. The flag is cleared five seconds after
        // data has been shown, or at once when no data is shown.
        if (isLoading) return;

        // Later background work reads this field, the result of clone(), rather than the argument.
        this.trackingActivity = (TrackingActivity) trackingActivity.clone();

        // Shown while the chart has no data, that is until the callback sets some.
        mChart.setNoDataText(App.appContext.getString(R.string.TXT_APP_Loading));

        mChart.invalidate();

        // The ThreadTask calls this on its own thread; mChart.post moves the chart, axis and
        // caption updates onto the view's UI thread.
        GraphDataCallback handler = data -> mChart.post(() -> {

            mChart.setNoDataText(App.appContext.getString(R.string.TXT_CHART_Loading_Chart_Data));

            // A failed build leaves the old data in place, only redraws and unblocks new calls.
            if (data == null) {
                mChart.invalidate();
                isLoading = false;
                return;
            }

            // The second data set (pace) is shown on the right axis
            if (data.getDataSetCount() > 1) {
                YAxis rightAxis = mChart.getAxisRight();
                rightAxis.setStartAtZero(false);
                rightAxis.setEnabled(true);
                // Padding of 2 around the pace range; for pace values 3 to 12 the axis spans 0 to
                // 14, for -1 to 12 it spans -3 to 14.
                rightAxis.setAxisMaxValue(data.getDataSetByIndex(1).getYMax() + 2f);
                // Only init turns the right axis off again, so it stays on for later data with a
                // single set.
                if (data.getDataSetByIndex(1).getYMin() >= 0f) {
                    rightAxis.setAxisMinValue(0f);
                }
                if (data.getDataSetByIndex(1).getYMin() < 0f) {
                    rightAxis.setAxisMinValue(data.getDataSetByIndex(1).getYMin() - 2f);
                }
            }

            mChart.setData(data);

            mChart.invalidate();
            // The caption gives the elevation set's own range (set 0), not the pace set's.
            textChartDesc.setText(App.appContext.getString(R.string.TXT_BROWSE_Trail_Stat_Elevation_Max) + App.me.formatDouble(data.getDataSetByIndex(0).getYMax()) + "m " + App.appContext.getString(R.string.TXT_BROWSE_Trail_Stat_Elevation_Min) + App.me.formatDouble(data.getDataSetByIndex(0).getYMin()) + "m");
            // Runs on the UI thread like this callback, so the flag keeps blocking calls for five
            // more seconds after display.
            mChart.postDelayed(() -> isLoading = false, 5000);
        });

        // Set before either path starts so a second call during the background build returns at
        // once.
        isLoading = true;

        ArrayList<TrackPoint> trackPoints = this.trackingActivity.getTrackPoints();
        boolean trackPointHasElevation = false;
        // The loop does not stop at the first hit; any single non-zero elevation selects a data
        // path below.
        for (TrackPoint trackPoint : trackPoints) {
            if (trackPoint != null && trackPoint.elevation != 0) {
                trackPointHasElevation = true;
            }
        }
        // 側寫圖當中，需要高度的信息
        // 並且，我們需要知道這條 Tracking 是否具有 timestamp 的信息

        if (!trackPointHasElevation) {
            // Falls back to the route's elevations; generateRouteData throws if no route was set,
            // and then the chart gets the empty CombinedData.
            mChart.setNoDataText(App.appContext.getString(R.string.TXT_CHART_Loading_Chart_Data));
            String[] mMonths = new String[1];
            Arrays.fill(mMonths, "");
            CombinedData data = new CombinedData();
            try {
                data.setData(generateRouteData());
            } catch (Exception e) {
                e.printStackTrace();
            }
            mChart.setData(data);
            mChart.invalidate();
            isLoading = false;
            return;
        }

        // Reaching here means some point had elevation, so the list is non-empty and get(0) is
        // valid.
        TrackPoint firstTrackPoint = trackPoints.get(0);
        TrackPoint lastTrackPoint = trackPoints.get(trackPoints.size()-1);

        // 如果沒有 timeStamp，就依序繪製
        if (lastTrackPoint.timestamp != null && firstTrackPoint.timestamp != null) {
            // A zero first timestamp is treated like no timestamps, as the sampled plot needs real
            // times.
            if (firstTrackPoint.timestamp == 0) {
                setTrackingActivityWithoutTimeStamp(handler);
            } else {
                setTrackingActivityWithTimeStamp(handler);
            }
        } else {
            setTrackingActivityWithoutTimeStamp(handler);
        }
    }

    /**
     * Builds one entry per track point on a ThreadTask and always answers through the handler,
     * with null when anything throws.
     */
    public void setTrackingActivityWithoutTimeStamp(GraphDataCallback handler) {

        new TaskManager.ThreadTask() {
            @Override
            public void doInBackground() {
                try {
                    ArrayList<TrackPoint> trackPoints = trackingActivity.getTrackPoints();
                    String[] mMonths = new String[trackPoints.size()];
                    Arrays.fill(mMonths, "");
                    CombinedData data = new CombinedData();
                    if (trackingActivity != null) {
                        data.setData(generateTrackingDataWithoutTimeStamp(trackPoints));
                    }
                    // Called from the ThreadTask; the handler does its own posting to the UI
                    // thread.
                    handler.onDataReady(data);
                } catch (Exception e) {
                    handler.onDataReady(null);
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Elevation is sampled at 200 evenly spaced distances, giving x values 0 to 199.
     */
    private static final int DESIRED_DATA_POINTS_FOR_ELEVATION = 200;
    /**
     * Pace is sampled at 100 distances; its x values are doubled to 0 to 198 to line up with the
     * elevation samples.
     */
    private static final int MINIMUM_DATA_POINT_FOR_PACE = 100;

    /**
     * Runs on a ThreadTask; checks timestamps again because this method is public and may be
     * called directly.
     */
    public void setTrackingActivityWithTimeStamp(GraphDataCallback handler) {

        new TaskManager.ThreadTask() {
            @Override
            public void doInBackground() {
                try {

                    ArrayList<TrackPoint> trackPoints = trackingActivity.getTrackPoints();

                    TrackPoint firstTrackPoint = trackPoints.get(0);
                    TrackPoint lastTrackPoint = trackPoints.get(trackPoints.size()-1);

                    if (lastTrackPoint.timestamp == null || firstTrackPoint.timestamp == null) {
                        handler.onDataReady(null);
                        return;
                    }

                    double amountOfDistanceTimeFrame = trackingActivity.distance;
                    long amountOfTimeFrame = lastTrackPoint.timestamp - firstTrackPoint.timestamp;

                    String[] mMonths = new String[DESIRED_DATA_POINTS_FOR_ELEVATION];
                    Arrays.fill(mMonths, "");

                    CombinedData data = new CombinedData();

                    if (trackingActivity != null) {

                        // Elevation goes in first and pace second; the callback reads index 1 as
                        // pace and index 0 for the caption.
                        LineData lineData = new LineData();

                        LineDataSet elevationDataSet = generateTrackingDataWithTimeStamp(trackPoints);
                        if (elevationDataSet != null) {
                            lineData.addDataSet(elevationDataSet);
                        }

                        LineDataSet paceDataSet = generateTrackingPaceDataWithTimeStamp(trackPoints);
                        if (paceDataSet != null) {
                            lineData.addDataSet(paceDataSet);
                        }

                        // If one generator returns null the chart shows only the other set.
                        data.setData(lineData);
                    }
                    handler.onDataReady(data);
                } catch (Exception e) {
                    handler.onDataReady(null);
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Plots the route's own elevations when any point has one; otherwise asks the server and
     * leaves drawing to setDistanceElevation.
     */
    public void setRoute(Route route) {
        this.route = (Route)route.clone();

        boolean routeHasElevation = false;
        // Reads the argument's points; the field holds the result of clone().
        for (LocationPoint locationPoints : route.routePoints) {
            if (locationPoints != null && locationPoints.elevation != 0) {
                routeHasElevation = true;
                break;
            }
        }

        // The request is async, so the loading text stays until the server answers.
        if (!routeHasElevation) {
            mChart.setNoDataText(App.appContext.getString(R.string.TXT_CHART_Loading_Chart_Data));
            getDistanceElevation();
        }

        String[] mMonths = new String[route.routePoints.size()];
        Arrays.fill(mMonths, "");
        CombinedData data = new CombinedData();

        if (route != null && routeHasElevation) {

            // One entry per route point, with x as the point's index.
            data.setData(generateRouteData());

            mChart.setData(data);

            mChart.invalidate();
            textChartDesc.setText(App.appContext.getString(R.string.TXT_BROWSE_Trail_Stat_Elevation_Max) + App.me.formatDouble(data.getYMax()) + "m " + App.appContext.getString(R.string.TXT_BROWSE_Trail_Stat_Elevation_Min) + App.me.formatDouble(data.getYMin()) + "m");
        }
    }

    /**
     * Plots server heights indexed by sample order; an empty profile leaves the chart on its
     * no-data text.
     */
    public void setDistanceElevation(Elevation elevation) {
        ArrayList<Elevation.ElevationProfile> elevationProfiles = elevation.elevationProfile;

        if (elevationProfiles.size() > 0) {
            String[] mMonths = new String[elevationProfiles.size()];
            Arrays.fill(mMonths, "");
            CombinedData data = new CombinedData();

            data.setData(generateDistanceElevationData(elevationProfiles));

            mChart.setData(data);

            mChart.invalidate();
            textChartDesc.setText(App.appContext.getString(R.string.TXT_BROWSE_Trail_Stat_Elevation_Max) + " " + App.me.formatDouble(data.getYMax()) + "m " + App.appContext.getString(R.string.TXT_BROWSE_Trail_Stat_Elevation_Min) + " " + App.me.formatDouble(data.getYMin()) + "m");
        } else {
            mChart.setNoDataText(App.appContext.getString(R.string.TXT_CHART_Loading_Chart_Data));
        }
    }

    /**
     * Builds a single filled line set on the left axis, with x as the profile index and y as its
     * height.
     */
    private LineData generateDistanceElevationData(ArrayList<Elevation.ElevationProfile> elevationProfiles) {

        LineData data = new LineData();

        ArrayList<Entry> values = new ArrayList<Entry>();

        for (int i = 0; i < elevationProfiles.size(); i++) {
            if (elevationProfiles.get(i).height == 0) {
                values.add(new Entry(i, 0));
            } else {
                values.add(new Entry(i, elevationProfiles.get(i).height));
            }
        }

        LineDataSet set = new LineDataSet(values, "");
        set.setColor(App.me.getResources().getColor(R.color.COLOR_Green_Light));
        set.setCircleColor(App.me.getResources().getColor(R.color.COLOR_Green_Light));
        set.setLineWidth(1.0f);
        set.setFillColor(App.me.getResources().getColor(R.color.COLOR_Green_Light));
        set.setDrawCircles(false);
        set.setDrawValues(false);
        set.setValueTextSize(4f);
        set.setValueTextColor(App.me.getResources().getColor(R.color.COLOR_Blue_Text));
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setDrawFilled(true);

        data.addDataSet(set);

        return data;
    }

    /**
     * Reads the route field; throws if no route has been set, which setTrackingActivity's
     * no-elevation path catches.
     */
    private LineData generateRouteData() {

        CombinedData combinedData = new CombinedData();

        LineData data = new LineData();

        ArrayList<Entry> values = new ArrayList<Entry>();

        for (int i = 0; i < route.routePoints.size(); i++) {
            if (route.routePoints.get(i).elevation == 0) {
                values.add(new Entry(i, 0));
            } else {
                // Converts through the value's decimal text, so an elevation of 1234.5 becomes
                // 1234.5f.
                values.add(new Entry(i, Float.parseFloat(String.valueOf(route.routePoints.get(i).elevation))));
            }
        }

        LineDataSet d = new LineDataSet(values, "Route DataSet");
        d.setColor(App.me.getResources().getColor(R.color.COLOR_Green_Light));
        d.setCircleColor(App.me.getResources().getColor(R.color.COLOR_Green_Light));
        d.setLineWidth(1.0f);
        d.setFillColor(App.me.getResources().getColor(R.color.COLOR_Green_Light));
        d.setDrawCircles(false);
        d.setDrawValues(false);
        d.setValueTextSize(4f);
        d.setValueTextColor(App.me.getResources().getColor(R.color.COLOR_Blue_Text));
        d.setAxisDependency(YAxis.AxisDependency.LEFT);
        d.setDrawFilled(true);

        data.addDataSet(d);

        return data;
    }

    // Samples the elevation at evenly spaced distances along the track
    private LineDataSet generateTrackingDataWithTimeStamp(ArrayList<TrackPoint> trackPoints) {
        // One entry per sample index that the walk reaches; if the summed distance never reaches a
        // sample's target, that sample and later ones get no entry.
        ArrayList<Entry> values = new ArrayList<Entry>();

        // Sample targets are spread over this stored total, not over the distance summed from the
        // points.
        double totalDistance = trackingActivity.distance;
        double accumulatedDistance = 0;

        TrackPoint firstTrackPoint = trackPoints.get(0);
        TrackPoint lastTrackPoint = trackPoints.get(trackPoints.size()-1);

        if (lastTrackPoint.timestamp == null || firstTrackPoint.timestamp == null) {
            return null;
        }

        // Feed in trackPoints

        int i = 0;
        TrackPoint currentPoint;
        // The first point is compared with itself, so sample 0 at distance 0 is taken from point
        // 0.
        TrackPoint previousPoint = trackPoints.get(0);

        // For a total of 1000 m, sample k targets k*5 m, so sample 199 targets 995 m.
        for (int index = 0; index < DESIRED_DATA_POINTS_FOR_ELEVATION; index++) {
            // The distance at which the current sample is taken
            double currentPointAtDistance = ((double)index * totalDistance)/DESIRED_DATA_POINTS_FOR_ELEVATION;

            // i could be the same as the last one
            // we keep looking for the next i
            while (i < trackPoints.size()) {

                // i is shared across samples and only advances on misses, so each point is walked
                // once overall.
                currentPoint = trackPoints.get(i);

                // We iterate and add our distance calculated so far
                double incDistance = App.me.calDistance(previousPoint.latitude,
                        previousPoint.longitude, currentPoint.latitude, currentPoint.longitude);

                accumulatedDistance += incDistance;

                previousPoint = currentPoint;

                // The current point is further away than the sample point we desire
                if (accumulatedDistance >= currentPointAtDistance) {
                    // Takes the elevation of the first point whose summed distance reaches the
                    // target; points between targets are skipped.
                    values.add(new Entry(index, Float.parseFloat(String.valueOf(currentPoint.elevation))));
                    // i is not advanced, so the next sample starts from the same point with
                    // previousPoint already set to it.
                    break;
                }

                i++;

            }

        }

        LineDataSet d;
        d = new LineDataSet(values, "Line DataSet");
        d.setColor(App.me.getResources().getColor(R.color.COLOR_Green_Light));
        d.setCircleColor(App.me.getResources().getColor(R.color.COLOR_Green_Light));
        d.setLineWidth(1.0f);
        d.setFillColor(App.me.getResources().getColor(R.color.COLOR_Green_Light));
        // The fill edge comes from CustomChartFillFormatter rather than the library default used
        // by the other elevation sets.
        d.setFillFormatter(new CustomChartFillFormatter());
        d.setDrawCircles(false);
        d.setDrawValues(false);
        d.setValueTextSize(4f);
        d.setDrawFilled(true);

        return d;
    }

    /**
     * Walks the points like the elevation sampler, but with 100 targets, and plots pace between
     * sampled points on the right axis.
     */
    private LineDataSet generateTrackingPaceDataWithTimeStamp(ArrayList<TrackPoint> trackPoints) {
        ArrayList<Entry> values = new ArrayList<Entry>();

        double totalDistance = trackingActivity.distance;
        double accumulatedDistance = 0;

        TrackPoint firstTrackPoint = trackPoints.get(0);
        TrackPoint lastTrackPoint = trackPoints.get(trackPoints.size()-1);

        if (lastTrackPoint.timestamp == null || firstTrackPoint.timestamp == null) {
            return null;
        }

        int i = 0;
        TrackPoint currentPoint;
        TrackPoint previousPoint = trackPoints.get(0);

        // Index of the point used for the last pace entry; the next pace covers that point up to
        // the newly hit one.
        int previousAddedPaceIndex = 0;

        // Starts at zero and carries over when two samples hit the same point, so sample 0 always
        // plots 0.
        float currentPace = 0f;

        for (int index = 0; index < MINIMUM_DATA_POINT_FOR_PACE; index++) {
            // The distance at which the current sample is taken

            double currentPointAtDistance = ((double)index * totalDistance)/MINIMUM_DATA_POINT_FOR_PACE;

            // i could be the same as the last one
            // we keep looking for the next i
            while (i < trackPoints.size()) {

                currentPoint = trackPoints.get(i);

                // We iterate and add our distance calculated so far
                double incDistance = App.me.calDistance(previousPoint.latitude,
                        previousPoint.longitude, currentPoint.latitude, currentPoint.longitude);

                accumulatedDistance+=incDistance;

                Log.e("debug:: ", "debug:: index " + i + "accumulatedDistance" + accumulatedDistance + " calDis " + App.me.calDistance(previousPoint.latitude,
                        previousPoint.longitude, currentPoint.latitude, currentPoint.longitude));

                // The current point is further away than the sample point we desire
                if (accumulatedDistance >= currentPointAtDistance) {

                    // getPaceAtRange is only asked for a non-empty range; for a repeated point the
                    // previous pace is plotted again.
                    if (previousAddedPaceIndex != i) {
                        currentPace = (float)trackingActivity.getPaceAtRange(previousAddedPaceIndex, i);
                    }

                    // Spread the pace samples over the same x range as the elevation samples
                    values.add(new Entry(index * 2, currentPace));

                    // Same as the update after i++ on a miss; either way the next distance step
                    // starts from this point.
                    previousPoint = currentPoint;
                    previousAddedPaceIndex = i;
                    break;
                }

                i++;

                previousPoint = currentPoint;
            }
        }

        LineDataSet d;

        d = new LineDataSet(values, "Line DataSet2");

        d.setDrawCircles(false);
        d.setDrawValues(false);
        d.setValueTextSize(4f);

        d.setDrawFilled(true);
        // Cubic smoothing applies only to pace; the elevation sets are drawn as straight segments.
        d.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        d.setLineWidth(1.0f);

        d.setColor(App.me.getResources().getColor(R.color.COLOR_Blue));
        d.setCircleColor(App.me.getResources().getColor(R.color.COLOR_Blue));
        d.setFillColor(App.me.getResources().getColor(R.color.COLOR_Blue_Light));
        // Bound to the right axis, whose range the callback sets from this set's min and max.
        d.setAxisDependency(YAxis.AxisDependency.RIGHT);

        return d;
    }

    /**
     * A null track point throws here; the calling ThreadTask catches that and reports null data.
     */
    private LineData generateTrackingDataWithoutTimeStamp(ArrayList<TrackPoint> trackPoints) {
        LineData data = new LineData();
        ArrayList<Entry> values = new ArrayList<Entry>();

        for (int i = 0; i < trackPoints.size(); i++) {
            values.add(new Entry(i, Float.parseFloat(String.valueOf(trackPoints.get(i).elevation))));
        }

        LineDataSet d1 = new LineDataSet(values, "Line DataSet");
        d1.setColor(App.me.getResources().getColor(R.color.COLOR_Green_Light));
        d1.setCircleColor(App.me.getResources().getColor(R.color.COLOR_Green_Light));
        d1.setLineWidth(1.0f);
        d1.setFillColor(App.me.getResources().getColor(R.color.COLOR_Green_Light));
        d1.setDrawCircles(false);
        d1.setDrawValues(false);
        d1.setValueTextSize(4f);
        d1.setDrawFilled(true);

        data.addDataSet(d1);
        // Setting the axis after adding the set still applies, as the set object itself is
        // changed.
        d1.setAxisDependency(YAxis.AxisDependency.LEFT);

        return data;
    }

    /**
     * Sends the route's coordinates to the elevation service; on success the reply is drawn
     * through setDistanceElevation.
     */
    private void getDistanceElevation() {

        HashMap<String,String> param = new HashMap<>();

        ArrayList<LocationPoint> locationPoints = new ArrayList<>();

        // Send at most about 100 points
        if (route.routePoints.size() > 100) {
            // For 250 points every is ceil(2.5) = 3, so indices 0, 3, ..., 249 give 84 points; 100
            // or fewer points are all sent.
            int every = (int)Math.ceil(route.routePoints.size()/100f);
            for (int i = 0; i < route.routePoints.size(); i+=every) {
                locationPoints.add(route.routePoints.get(i));
            }
        } else {
            locationPoints.addAll(route.routePoints);
        }

        // Joins each point's toString() text with commas into the one request parameter.
        String latLngCollection = TextUtils.join(",", locationPoints);

        param.put("latLngCollection", latLngCollection);

        HashMap<String,String> files = new HashMap<String,String>();

        if (stm == null) {
            stm = new ServerTaskManager();
        }

        // No files are attached; the last argument is passed to the task manager as is.
        stm.startTask(ServerLink.SERVER_ELEVATION, param , files, new ServerTaskListener() {
            @Override
            public void onSuccess(String jsonData) {

                // using GSON to deserialize the objects
                Gson gson = new Gson();

                // Parses the whole reply into one Elevation object; its elevationProfile list
                // feeds the plot.
                Type type = new TypeToken<Elevation>() {}.getType();

                Elevation elevation = gson.fromJson(jsonData, type);

                setDistanceElevation(elevation);
            }

            @Override
            public void onError(String status, String statusCode, String errorMessage) {
                // Failures are only logged; the chart keeps its loading text.
                Common.e(getClass().getName() + " error:" + errorMessage);
            }

            @Override
            public void onStart() {

            }

        }, 1);
    }

    /**
     * Returns a value in [startsfrom, startsfrom + range), from Math.random().
     */
    private float getRandom(float range, float startsfrom) {
        return (float) (Math.random() * range) + startsfrom;
    }

    public void setTextChartTitle(String string) {
        textChartTitle.setText(string);
    }
}
