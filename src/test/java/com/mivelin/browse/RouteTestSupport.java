package com.mivelin.browse;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.mivelin.AppTestSupport;
import com.mivelin.R;
import com.mivelin.activity.browse.RouteDetailActivity;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.member.LoginActivity;
import com.mivelin.app.App;
import com.mivelin.model.InterestPoint;
import com.mivelin.model.LocationPoint;
import com.mivelin.model.Route;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;


/** Screen helpers of the route tests; a tall screen keeps every list row laid out. */
@Config(qualifiers = "h2000dp")
public abstract class RouteTestSupport extends AppTestSupport {

    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : visibleText(dialog.getWindow().getDecorView());
    }

    /** The home screen with the Browse tab of the bottom bar tapped and its routes loaded. */
    protected HomeActivity browseTab() {
        HomeActivity home = launch();
        ((ViewGroup) home.findViewById(R.id.layout_nav_bot)).getChildAt(0).performClick();
        waitFor(() -> screenText(home).contains("Reservoir Loop"));
        return home;
    }

    /**
     * Saves a route planned by the signed-in user, as the plan screen does, with a photo at each of
     * its points of interest; the app uploads it in the background.
     */
    protected static void planRoute(String title, int photos) throws IOException {
        Route route = new Route();
        route.title = title;
        route.description = "Planned for a test";
        route.privacy = "PUBLIC";
        for (int i = 0; i < 5; i++) {
            route.routePoints.add(point(22.35 + i * 0.002, 114.18 + i * 0.001));
        }
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        for (int i = 0; i < photos; i++) {
            InterestPoint poi = new InterestPoint();
            poi.latitude = 22.35 + i * 0.001;
            poi.longitude = 114.18;
            poi.interestrDesc = "View " + i;
            poi.interestIconType = "SC_HILL";
            poi.interestIconPath = "marker_sc_hill.png";
            File photo = new File(dir, "20240501_12000" + i + ".jpg");
            try (OutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            poi.interestImageLocalUri = Uri.fromFile(photo).toString();
            route.interestPoints.add(poi);
        }
        route.setStatusForUpload();
        App.me.saveMyRoute(route);
    }

    private static LocationPoint point(double lat, double lon) {
        LocationPoint p = new LocationPoint();
        p.latitude = lat;
        p.longitude = lon;
        return p;
    }

    /** Opens the planned route from the dashboard's My plans tab once the app has uploaded it. */
    protected RouteDetailActivity openMyPlan(String title) {
        HomeActivity home = launch();
        home.findViewById(R.id.my_plan).performClick();
        waitFor(() -> screenText(home).contains(title) && home.findViewById(R.id.imgIndicatorView).getVisibility() == View.GONE);
        tap(home, title);
        return startNextActivity(home, RouteDetailActivity.class);
    }

    protected static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The login popup is up; its Yes opens the login screen. */
    protected void acceptLoginPopup(Activity on) {
        tap(dialogView(), "Yes");
        startNextActivity(on, LoginActivity.class);
    }
}
