/*
 * Creates a new event from the form fragment declared in the layout. The create button validates
 * the form, builds the event and sends it to the server; any exception thrown along the way is
 * shown as a toast with its message. On success the activity finishes, opens the event detail
 * screen with the id the server returned and posts a sticky event so the dashboard refreshes its
 * event list.
 */
package com.mivelin.activity.event;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.fragment.DashboardFragment;
import com.mivelin.model.Event;
import com.mivelin.network.NetworkRepo;
import com.mivelin.widget.TopNavBar;

import org.greenrobot.eventbus.EventBus;

public class CreateEventActivity extends MiveLinActivity {

    private EventFormFragment eventFormFragment;
    private TextView createEventView;

    public static final String EXTRA_EVENT_ID = "EXTRA_EVENT_ID";

    /**
     * Launches with no extras, since the form starts empty.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, CreateEventActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_event);

        init();
    }

    private void init() {
        TopNavBar topNavBar = TopNavBar.create(this, R.id.topnavbarView);
        topNavBar.setBackgroundColor(R.color.COLOR_Blue);
        topNavBar.setLeftIcon(R.drawable.as_btn_top_cancel_white);
        topNavBar.getLeftIconView().setOnClickListener(v -> finish());
        topNavBar.setTitle(R.string.TXT_EVENT_Create_Event);
        topNavBar.setTitleTextTypeface(Typeface.BOLD);

        // The fragment is declared in the layout, so it can be looked up right after
        // setContentView instead of being added by a transaction.
        eventFormFragment = (EventFormFragment) getSupportFragmentManager().findFragmentById(R.id.eventFormFragment);
        createEventView = findViewById(R.id.createEventView);

        createEventView.setOnClickListener(v -> createEvent());
    }

    private void createEvent() {
        try {
            // validate stops the flow by throwing, and the request is then never sent; the catch
            // below shows the exception message as a toast.
            eventFormFragment.validate();
            Event event = eventFormFragment.makeEvent();

            NetworkRepo.getInstance().createEvent(event, new NetworkRepo.EventCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    // The result string is taken as the new event's id and handed to the detail
                    // screen under EXTRA_EVENT_ID. This screen is finished first, so leaving the
                    // detail screen does not return to the filled-in form.
                    CreateEventActivity.this.finish();

                    Bundle bundle = new Bundle();
                    bundle.putString(EXTRA_EVENT_ID, result);
                    EventDetailActivity.start(CreateEventActivity.this, bundle);

                    // Notify DashboardFragment to refresh event list
                    EventBus bus = EventBus.getDefault();
                    // A sticky post stays available to the dashboard even if it registers only
                    // after this screen closes.
                    bus.postSticky(new DashboardFragment.EventListUpdatedEvent());
                }

                @Override
                public void onError(String message) {
                    showToast(message);
                }
            });
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }
}
