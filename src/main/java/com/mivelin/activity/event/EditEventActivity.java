/*
 * Edits an existing event whose data and route come from the launching intent, with the form
 * fragment created and placed by a transaction. Two actions share that form: cancelling the event
 * and saving changes. Both read the event back through updateEvent on the fragment, and only
 * saving validates the form first. On success the activity finishes and posts a sticky event for
 * EventDetailActivity. Errors from the server, and exceptions thrown before the request, are shown
 * as toasts.
 */
package com.mivelin.activity.event;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.model.Event;
import com.mivelin.model.Route;
import com.mivelin.network.NetworkRepo;
import com.mivelin.widget.TopNavBar;

import org.greenrobot.eventbus.EventBus;

public class EditEventActivity extends MiveLinActivity {

    private EventFormFragment eventFormFragment;
    private TextView cancleEventView;
    private TextView saveChangeView;

    public static final String EXTRA_EVENT_ID = "EXTRA_EVENT_ID";
    public static final String EXTRA_EVENT = "EXTRA_EVENT";
    public static final String EXTRA_ROUTE = "EXTRA_ROUTE";

    /**
     * The caller's bundle must carry EXTRA_EVENT and EXTRA_ROUTE; EXTRA_EVENT_ID is not read in
     * this class.
     */
    public static void start(Context context, Bundle bundle) {
        Intent intent = new Intent(context, EditEventActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_event);

        init();
    }

    private void init() {
        TopNavBar topNavBar = TopNavBar.create(this, R.id.topnavbarView);
        topNavBar.setBackgroundColor(R.color.COLOR_Blue);
        topNavBar.setLeftIcon(R.drawable.as_btn_top_cancel_white);
        topNavBar.getLeftIconView().setOnClickListener(v -> finish());
        topNavBar.setTitle(R.string.TXT_EVENT_Edit_Event);
        topNavBar.setTitleTextTypeface(Typeface.BOLD);

        Route route = (Route) getIntent().getSerializableExtra(EXTRA_ROUTE);
        // commit is asynchronous, so the fragment's views exist only after the transaction runs;
        // the buttons below call into it only once clicked.
        eventFormFragment = EventFormFragment.newInstance((Event) getIntent().getSerializableExtra(EXTRA_EVENT), route);
        getSupportFragmentManager().beginTransaction().replace(R.id.eventFormFragment, eventFormFragment).commit();

        cancleEventView = findViewById(R.id.cancleEventView);
        saveChangeView = findViewById(R.id.saveChangeView);

        cancleEventView.setOnClickListener(v -> cancelEvent());
        saveChangeView.setOnClickListener(v -> updateEvent());
    }

    /**
     * Cancelling skips validate and sends the event built from whatever the form currently holds.
     */
    private void cancelEvent() {
        try {
            showLoading();
            Event event = eventFormFragment.updateEvent();

            NetworkRepo.getInstance().cancelEvent(event, new NetworkRepo.EventCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    EditEventActivity.this.finish();

                    // Notify EventDetailActivity that the event was cancelled
                    EventBus bus = EventBus.getDefault();
                    // A sticky post lets the detail screen receive the cancellation even if it
                    // registers after this screen has finished.
                    bus.postSticky(new EventDetailActivity.EventCancelledEvent());

                    hideLoading();
                }

                @Override
                public void onError(String message) {
                    hideLoading();
                    showToast(message);
                }
            });
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    private void updateEvent() {
        try {
            eventFormFragment.validate();
            Event event = eventFormFragment.updateEvent();
            // The loading indicator is shown only after validation and form reading succeed, so a
            // failure there shows a toast without a loader.
            showLoading();
            NetworkRepo.getInstance().updateEvent(event, new NetworkRepo.EventCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    EditEventActivity.this.finish();
                    EventBus bus = EventBus.getDefault();
                    // The posted event carries the edited event and the route the fragment
                    // currently holds.
                    bus.postSticky(new EventDetailActivity.EventUpdatedEvent(event, eventFormFragment.getRoute()));
                    hideLoading();
                }

                @Override
                public void onError(String message) {
                    hideLoading();
                    showToast(message);
                }
            });
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }
}
