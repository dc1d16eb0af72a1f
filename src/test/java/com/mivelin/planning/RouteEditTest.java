/*
 * Drives route duplication, modification and deletion through the real screens. Each test first
 * sets up data on the server: a new account, and for the owner tests a route stored through
 * createMyRoute. It then opens the route's detail screen from Browse or from the dashboard's Plans
 * list and acts on it. Robolectric only records the activities a screen starts, so each step takes
 * the intent recorded by the previous screen and starts it by hand. Results travel back the same
 * way, through receiveResult. openMyRoute is the shared path Dashboard › Plans › row › detail, and
 * it expects home to be showing the dashboard.
 */
package com.mivelin.planning;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.mivelin.R;
import com.mivelin.activity.browse.RouteDetailActivity;
import com.mivelin.activity.fragment.BrowseFragment;
import com.mivelin.activity.fragment.DashboardFragment;
import com.mivelin.activity.fragment.PlanRouteFragment;
import com.mivelin.activity.home.HomeActivity;
import com.mivelin.activity.member.LoginActivity;
import com.mivelin.activity.planning.PlanFinishActivity;
import com.mivelin.activity.planning.PlanRouteActivity;
import com.mivelin.app.App;
import com.mivelin.model.Route;
import com.mivelin.widget.DistanceElevationDialog;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Duplicate and edit, modify, and delete a route from its detail screen. */
public class RouteEditTest extends PlanningTestSupport {

    @Test
    public void duplicateOthersRouteAfterLoggingIn() throws Exception {
        // The account is created but the app is not signed in, so the first Duplicate and Edit tap
        // has to go through the login prompt.
        String email = newAccount("Copier");
        HomeActivity home = launch();
        tab(home, HomeActivity.MenuPos.BROWSE);
        BrowseFragment browse = (BrowseFragment) home.curFragment;
        // Browse fills its list asynchronously; tapping before the title is visible would find no
        // row.
        waitFor(() -> visibleText(browse.recyclerView).contains("Reservoir Loop"));
        tap(browse.recyclerView, "Reservoir Loop");
        // The detail screen is started for result from home, and the test starts it from that
        // recorded intent.
        ShadowActivity.IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
        RouteDetailActivity detail = start(RouteDetailActivity.class, open.intent);
        // The edit button showing is used as the sign that the route's details have finished
        // loading.
        waitFor(() -> detail.findViewById(R.id.btnEditPlan).isShown());

        tap(detail, "Duplicate and Edit");
        // When signed out, the tap opens a dialog; its yes button leads on to the login screen.
        Dialog login = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.btnYesView).performClick();
        LoginActivity loginScreen = start(LoginActivity.class, shadowOf(detail).getNextStartedActivity());
        ((EditText) loginScreen.findViewById(R.id.emailInputView)).setText(email);
        ((EditText) loginScreen.findViewById(R.id.passwordInputView)).setText(PASSWORD);
        loginScreen.findViewById(R.id.loginBtnView).performClick();
        // Login finishing means the session is in place, so the next Duplicate and Edit tap goes
        // straight to planning with no dialog.
        waitFor(loginScreen::isFinishing);

        tap(detail, "Duplicate and Edit");
        ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        PlanRouteActivity planning = start(PlanRouteActivity.class, edit.intent);
        PlanRouteFragment plan = (PlanRouteFragment) planning.getSupportFragmentManager().findFragmentById(R.id.fragment_container_home);
        // The copied route arrives already routed, so Done can be pressed without planning any
        // points.
        assertEquals(PlanRouteFragment.MODE_ROUTED, plan.getMode());
        plan.getView().findViewById(R.id.btnDone).performClick();
        ShadowActivity.IntentForResult done = shadowOf(planning).getNextStartedActivityForResult();
        PlanFinishActivity finish = start(PlanFinishActivity.class, done.intent);
        // The finish screen is prefilled with the source route's title; renaming it lets the
        // dashboard check tell the copy apart.
        assertEquals("Reservoir Loop", finish.titleInputView.getInput());
        finish.titleInputView.getInputView().setText("My loop");
        finish.saveBtnView.performClick();
        // The finish screen's OK result is handed back to planning by hand, and planning finishing
        // in response is what leads back to home.
        shadowOf(planning).receiveResult(done.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(planning.isFinishing());

        tab(home, HomeActivity.MenuPos.DASHBOARD);
        DashboardFragment dashboard = (DashboardFragment) home.curFragment;
        // The list row shows the title with the region on the next line, so the new title followed
        // by its region proves that the copy was saved.
        waitFor(() -> listText(dashboard).contains("My loop\nKowloon"));
    }

    @Test
    public void modifyOwnRouteUpdatesIt() throws Exception {
        // The route is stored under the account that is signed in, so it appears among this user's
        // Plans.
        signIn(newAccount("Owner"));
        String key = createMyRoute("Hill path");
        HomeActivity home = launch();
        RouteDetailActivity detail = openMyRoute(home, "Hill path");
        tap(detail, "Modify");
        // Modify puts the route's server key on the app-wide planning route; the end of the test
        // checks that saving kept that same key.
        assertEquals(key, App.me.currentPlanningRoute.refServerKey);
        ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        PlanRouteActivity planning = start(PlanRouteActivity.class, edit.intent);
        PlanRouteFragment plan = (PlanRouteFragment) planning.getSupportFragmentManager().findFragmentById(R.id.fragment_container_home);
        // The via point joins the stored start and end, so the wait below looks for a routed line
        // of three points.
        longPress(plan, 22.366, 114.155, R.id.btnAddViaPoint);
        // The first routing on this screen also opens the distance and elevation dialog.
        waitFor(() -> line(plan) != null && line(plan).getActualPoints().size() == 3
                && ShadowDialog.getLatestDialog() instanceof DistanceElevationDialog && ShadowDialog.getLatestDialog().isShowing());
        plan.getView().findViewById(R.id.btnDone).performClick();
        ShadowActivity.IntentForResult done = shadowOf(planning).getNextStartedActivityForResult();
        PlanFinishActivity finish = start(PlanFinishActivity.class, done.intent);
        finish.titleInputView.getInputView().setText("Hill path by the dam");
        finish.saveBtnView.performClick();

        // The same route is replaced on the server: the list shows it once, under the same key.
        DashboardFragment dashboard = (DashboardFragment) home.curFragment;
        waitFor(() -> listText(dashboard).contains("Hill path by the dam\nKowloon"));
        // Replacing rather than adding leaves exactly one local route row, and that row carries
        // the key returned by createMyRoute.
        List<Route> mine = App.me.databaseManager.getRouteRuntimeDao().queryForAll();
        assertEquals(1, mine.size());
        assertEquals(key, mine.get(0).serverKey);
    }

    @Test
    public void deleteMyRoute() throws Exception {
        signIn(newAccount("Owner"));
        createMyRoute("Old path");
        HomeActivity home = launch();
        RouteDetailActivity detail = openMyRoute(home, "Old path");
        tap(detail, "Delete");
        // Delete asks for confirmation first; only the dialog's delete button removes the route.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnDelete).performClick();
        waitFor(detail::isFinishing);
        // The detail screen closes before the local delete may be done, so the row count is
        // awaited separately.
        waitFor(() -> App.me.databaseManager.getRouteRuntimeDao().countOf() == 0);

        DashboardFragment dashboard = (DashboardFragment) home.curFragment;
        // Back on the Plans tab the list is synced from the server again.
        dashboard.recyclerView.findViewById(R.id.recent_records).performClick();
        dashboard.recyclerView.findViewById(R.id.my_plan).performClick();
        // "No result found." is the list's text when it has no rows, showing that the server no
        // longer returns the route.
        waitFor(() -> listText(dashboard).contains("No result found."));
    }

    /** Dashboard › Plans › the route's row. */
    private RouteDetailActivity openMyRoute(HomeActivity home, String title) {
        // The cast holds because launch leaves home on the dashboard.
        DashboardFragment dashboard = (DashboardFragment) home.curFragment;
        tap(dashboard.recyclerView, "Plans");
        // The Plans list loads from the server asynchronously; the row is tapped only once its
        // title and region lines are shown.
        waitFor(() -> listText(dashboard).contains(title + "\nKowloon"));
        tap(dashboard.recyclerView, title);
        RouteDetailActivity detail = start(RouteDetailActivity.class, shadowOf(home).getNextStartedActivityForResult().intent);
        waitFor(() -> detail.findViewById(R.id.btnEditPlan).isShown());
        return detail;
    }
}
