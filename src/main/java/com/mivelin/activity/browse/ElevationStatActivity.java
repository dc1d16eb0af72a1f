/*
 * Shows an elevation plot on a white background for a route and/or a tracking activity, each
 * passed as a JSON string extra. Each extra is parsed on its own; if one is missing or fails to
 * parse, that field stays null and the plot is simply not given it. The plot draws into the
 * layout's content container at full screen height.
 */
package com.mivelin.activity.browse;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.app.App;
import com.mivelin.manager.ElevationPlotManager;
import com.mivelin.model.Route;
import com.mivelin.model.TrackingActivity;

public class ElevationStatActivity extends MiveLinActivity {
	Route route;
	TrackingActivity trackingActivity;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		App.me.updateAppLanguage();
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_elevation);
		
		// Each extra is parsed in its own try block, so a bad route string does not stop the
		// tracking activity from being read.
		try{
			String jstr = getIntent().getStringExtra("route");
			route  = new Gson().fromJson(jstr, new TypeToken<Route>(){}.getType());
		}catch (Exception e) {
			
		}
		
		try{
			String jstr = getIntent().getStringExtra("trackingActivity");
			trackingActivity  = new Gson().fromJson(jstr, new TypeToken<TrackingActivity>(){}.getType());
		}catch (Exception e) {
			
		}

		
		findViewById(R.id.imgCloseView).setOnClickListener(v -> finish());
		 
		LinearLayout layoutContent = (LinearLayout) findViewById(R.id.layoutContent);
		
		ElevationPlotManager elevationPlotManager = new ElevationPlotManager(layoutContent, null);
		elevationPlotManager.setWhiteBg(true);
		
		elevationPlotManager.setHeight(App.screenHeight());
		// When both extras are present, the manager gets the tracking activity first and then the
		// route.
		if(trackingActivity!=null)
			 elevationPlotManager.setTrackingActivity(trackingActivity);
		
		if(route!=null)
			 elevationPlotManager.setRoute(route);
	}	
}
