/*
 * Loads and lists the tracking updates of one incident point, which arrives as JSON in the "point"
 * extra. onCreate decodes the point, builds the nav bar, and wires the adapter event that opens
 * photos; then getTracking asks the server for the trackings keyed by the point's serverKey. On
 * success the nested JSON response is unpacked into the updates list, and bindInfo turns each
 * update into a block of rows. A block holds a date header when the time changes, then a text row,
 * an optional separator, image rows of three and a "more" row, then a status row, a bottom row and
 * 8 dp of padding.
 */
package com.mivelin.activity.incident;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinRecyclerActivity;
import com.mivelin.activity.browse.PhotoActivity;
import com.mivelin.activity.browse.PhotoAllActivity;
import com.mivelin.app.App;
import com.mivelin.app.AppServerTaskListener;
import com.mivelin.app.ServerLink;
import com.mivelin.listrow.IncidentUpdateBottomRow;
import com.mivelin.listrow.IncidentUpdateImageMoreRow;
import com.mivelin.listrow.IncidentUpdateImageRow;
import com.mivelin.listrow.IncidentUpdateSepRow;
import com.mivelin.listrow.IncidentUpdateStatusAndUpdateByRow;
import com.mivelin.listrow.IncidentUpdateTextTopRow;
import com.mivelin.listrow.PadRow;
import com.mivelin.listrow.TextRow;
import com.mivelin.manager.TopNavManager;
import com.mivelin.model.IncidentUpdate;
import com.mivelin.model.server.IncidentPoint;
import com.mivelin.redsobase.util.network.ServerTaskManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IncidentMarkerInfoBrowseUpdateActivity extends MiveLinRecyclerActivity {
    IncidentPoint incidentPoint;
    /**
     * Filled only by a successful getTracking and then sorted and turned into rows by bindInfo.
     */
    ArrayList<IncidentUpdate> updates = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_browse_incident_update);
        swipeLayoutView.setEnabled(false);
        incidentPoint = null;
        String pointJsonString = getIntent().getStringExtra("point");
        if (pointJsonString != null) {
            try {
                incidentPoint = new Gson().fromJson(pointJsonString, new TypeToken<IncidentPoint>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        init();
        // "bindData" opens a single photo at pos within the tapped update's URL list; "loadAll"
        // opens that update's whole photo list.
        listAdapter.event = (view, sender, data) -> {
            String action = (String) data.get("action");
            if (action.equalsIgnoreCase("bindData")) {
                int pos = (int) data.get("pos");
                Intent it2 = new Intent(me(), PhotoActivity.class);
                it2.putExtra("isIncident", true);
                it2.putExtra("target", ((IncidentUpdate) data.getSerializable("target")).getIncidentImageServerUrlList());
                it2.putExtra("pos", pos);
                startActivity(it2);
            }
            if (action.equalsIgnoreCase("loadAll")) {
                Intent intent = new Intent(me(), PhotoAllActivity.class);
                intent.putExtra("isIncident", true);
                IncidentUpdate update = (IncidentUpdate) data.getSerializable("target");
                intent.putExtra("target", update.getIncidentImageServerUrlList());
                intent.putExtra("incidentPhotos", update.getIncidentImageServerUrlList());
                startActivity(intent);
            }
        };

        // Called after the event handler is in place, so rows built from the response can already
        // dispatch taps.
        getTracking();
    }

    @Override
    public void onInitRowType(ArrayList<String> types) {
        // Registers every row class that bindInfo can add.
        types.add(PadRow.class.getSimpleName());
        types.add(IncidentUpdateTextTopRow.class.getSimpleName());
        types.add(IncidentUpdateBottomRow.class.getSimpleName());
        types.add(IncidentUpdateImageRow.class.getSimpleName());
        types.add(IncidentUpdateSepRow.class.getSimpleName());
        types.add(IncidentUpdateImageMoreRow.class.getSimpleName());
        types.add(TextRow.class.getSimpleName());
        types.add(IncidentUpdateStatusAndUpdateByRow.class.getSimpleName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //=====HELPERS START=====
    @Override
    public void onLoadSuccess(Map params, Map result) {
    }

    void init() {
        //Nav start
        String title = getString(R.string.TXT_INCIDENT_Incident_Updates);
        TopNavManager topNavManager = new TopNavManager(this, (LinearLayout) findViewById(R.id.layoutNavTop), title, R.drawable.as_btn_share, 0, new TopNavManager.OnTopNavManagerCallBack() {
            @Override
            public void onTitleClicked() {

            }

            @Override
            public void onLeftIconClicked() {

            }

            @Override
            public void onRightIconClicked() {

            }
        });
        topNavManager.addLeftItem((RelativeLayout) findViewById(R.id.layoutNavContent), R.drawable.as_btn_top_back_white, "", v -> onBackPressed());
    }

    void getTracking() {
        HashMap<String, String> map = new HashMap<>();
        // Common parameters are prepared first, and the request-specific keys are then added to
        // the returned map.
        map = ServerLink.prepareParams(map);
        map.put("t", "getTrackings");
        map.put("ticket", incidentPoint.serverKey);
        map.put("action", "r");
        map.put("mode", "o");
        // An existing task manager is reused; one is created only on the first request.
        if (stm == null) stm = new ServerTaskManager();
        stm.startTask(ServerLink.SERVER_PREFIX, map, new HashMap<String, String>(), new AppServerTaskListener() {
            @Override
            public void onError(final String errorCode, final String errorMsg, String res) {
                // On error the spinner is hidden and no rows are added, so the list stays empty.
                hideLoading();
            }

            @Override
            public void onSuccess(String res) {
                hideLoading();
                // The body is parsed in stages: the whole JSON into a Map, the "response" value
                // serialized and parsed again, then "trackings" parsed into a map of
                // IncidentUpdate values. For example, {"response":{"trackings":{"a":{…},"b":{…}}}}
                // yields two updates, and the keys "a" and "b" are dropped.
                Map resultMap = new Gson().fromJson(res, new TypeToken<Map>() {
                }.getType());
                String resString = new Gson().toJson(resultMap.get("response"));
                Map responseMap = new Gson().fromJson(resString, new TypeToken<Map>() {
                }.getType());
                String trackingsString = new Gson().toJson(responseMap.get("trackings"));
                HashMap<String, IncidentUpdate> trackingMap = null;
                try {
                    trackingMap = new Gson().fromJson(trackingsString, new TypeToken<HashMap<String, IncidentUpdate>>() {
                    }.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If the trackings failed to parse, an empty set is used, so bindInfo still runs
                // and shows no update blocks.
                Set trackingSet = trackingMap != null ? trackingMap.entrySet() : Collections.EMPTY_SET;
                for (Object o : trackingSet) {
                    Map.Entry mapEntry = (Map.Entry) o;
                    updates.add((IncidentUpdate) mapEntry.getValue());
                }

                bindInfo();
            }

            @Override
            public void onStart() {
                showLoading();
            }
        }, 1);
    }

    void bindInfo() {
        Collections.sort(updates, new IncidentUpdateComparer());
        // sorted newest first, so this drops the oldest entry
        if (updates.size() > 0) updates.remove(updates.size() - 1);
        // A date header is added only when an update's time differs (ignoring case) from the one
        // before it; times A, A, B give headers before the first and third blocks.
        String _lastTime = "";
        for (IncidentUpdate u : updates) {
            if (!_lastTime.equalsIgnoreCase(u.getUpdateTime()))
                rows.add(new TextRow(u.getUpdateTime()));
            _lastTime = u.getUpdateTime();
            rows.add(new IncidentUpdateTextTopRow(u));
            // pos is the offset passed with a count of 3; it stays 0 for the first fetch, which is
            // also used for the separator check.
            int pos = 0;
            ArrayList<String> urlList = u.getIncidentImageServerUrlListByOffset(3, pos);
            // The separator appears only when there is both a non-empty remark and at least one
            // image.
            if (u.remark != null && u.remark.length() > 0 && urlList.size() > 0)
                rows.add(new IncidentUpdateSepRow());
            // three images per row; after two rows the rest goes behind a "more" row
            while (urlList.size() > 0) {
                // If the fetches at offsets 0 and 3 return images and the fetch at 6 is still
                // non-empty, two image rows are added, then the "more" row, and the loop stops.
                if (pos >= 6) {
                    rows.add(new IncidentUpdateImageMoreRow(u));
                    break;
                }
                rows.add(new IncidentUpdateImageRow(u, urlList, pos));
                pos += 3;
                urlList = u.getIncidentImageServerUrlListByOffset(3, pos);
            }
            rows.add(new IncidentUpdateStatusAndUpdateByRow(u));
            rows.add(new IncidentUpdateBottomRow());
            rows.add(new PadRow(App.dpToPx(8)));

        }
        // One adapter refresh after every block has been added.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Orders updates newest first by getCreateTimeLong: for times 200 and 100 it returns -1, so
     * 200 comes first, and equal times return 0.
     */
    public class IncidentUpdateComparer implements Comparator<Object> {
        @Override
        public int compare(Object a, Object b) {
            if (a instanceof IncidentUpdate) {
                try {
                    long jobA_UpdateTime = ((IncidentUpdate) a).getCreateTimeLong();
                    long jobB_UpdateTime = ((IncidentUpdate) b).getCreateTimeLong();

                    return jobA_UpdateTime > jobB_UpdateTime ? -1 : (jobA_UpdateTime == jobB_UpdateTime) ? 0 : 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while reading the times is printed and counted as "a after b".
                    return 1;
                }
            }
            return 1;
        }
    }


    //=====HELPERS END=====
}
