/*
 * Static helpers that show modal dialogs for GPS being off, discarding the unsaved planned route,
 * a missing location, and a plain message. Texts are read through App.appContext, and actions
 * beyond the dialog go through App.me. The caller's Handler gets an empty message with what 0 only
 * after a route deletion or after OK on the plain message.
 */
package com.mivelin.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.app.App;

public class DialogManager {
    public static void gpsDialog(Context context, final Handler handler){

        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);

        builder.setTitle(App.appContext.getString( R.string.TXT_TRACK_Msg_Gps_Off));
        builder.setMessage(App.appContext.getString( R.string.TXT_MSG_Turn_On_GPS));
        builder.setPositiveButton(R.string.TXT_APP_Yes, (dialog, which) -> {
            dialog.dismiss();
            // Opens the system location-source settings screen; the new-task flag lets it start as
            // its own task.
            Intent gpsOptionsIntent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            gpsOptionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.me.startActivity(gpsOptionsIntent);
        });
        builder.setNegativeButton(R.string.TXT_APP_Cancel, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    public static void cancelPlanDialog(Activity context, final Handler handler) {

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_plan_route_delete);

        View btnCancel = dialog.findViewById(R.id.btnCancel);
        View btnDelete = dialog.findViewById(R.id.btnDelete);
        TextView textDelete = (TextView) dialog.findViewById(R.id.textDelete);
        // The delete button is relabelled with the OK text and the title is hidden below, so only
        // the subtitle asks the question.
        textDelete.setText( App.appContext.getString(R.string.TXT_APP_OK) );
        TextView textTitle = (TextView) dialog.findViewById(R.id.textTitle);
        TextView textSubTitle = (TextView) dialog.findViewById(R.id.textSubTitle);

        textTitle.setVisibility(View.GONE);
        textSubTitle.setText( App.appContext.getString(R.string.TXT_PLAN_Delete_Unsaved_Route) );

        btnDelete.setOnClickListener(view -> {
            // The dialog is dismissed first, then the route is deleted and both planning flags are
            // cleared before the handler is messaged, so the caller refreshes against a state with
            // no route planned.
            dialog.dismiss();

            App.me.deleteCurrentRoute();

           App.me.isRoutePlanned = false;
           App.me.isPlanningRoute = false;

            handler.sendEmptyMessage(0);
        });

        // Cancel leaves the route and both flags untouched.
        btnCancel.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    public static void showNoLocationErrorDialog(Context context, final Handler handler) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);

        builder.setMessage(App.appContext.getString(R.string.TXT_MSG_No_Location) );
        // OK only dismisses; the handler is not messaged.
        builder.setPositiveButton( R.string.TXT_APP_OK, (dialog, which) -> dialog.dismiss());

        builder.show();
    }

    public static void showMsgDialog(Context context, String msg, final Handler handler) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);

        builder.setMessage(msg);
        builder.setPositiveButton( R.string.TXT_APP_OK, (dialog, which) -> {
                // A null handler is allowed and just skips the notification.
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
                dialog.dismiss();
        });

        builder.show();
    }
}
