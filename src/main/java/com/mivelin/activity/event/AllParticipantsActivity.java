/*
 * Shows an event's participants as recycler view cells in two sections: going (or attended, once
 * the event is finished) and invited. The sections are built from a user list passed in the
 * launching intent. A host can kick participants of an unfinished event. After the dialog is
 * confirmed and the server call succeeds, the user is removed locally, every cell is cleared and
 * the list is rebuilt through bindParticipantsInfo. Successful kicks are recorded so that onStop
 * can post a sticky event telling the event detail screen its users changed. Tapping any user
 * opens their profile.
 */
package com.mivelin.activity.event;

import android.graphics.Typeface;
import android.os.Bundle;

import com.jaychang.nrv.NRecyclerView;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.friends.UserCell;
import com.mivelin.activity.member.UserProfileActivity;
import com.mivelin.app.App;
import com.mivelin.cells.PadCell;
import com.mivelin.model.Event;
import com.mivelin.model.User;
import com.mivelin.network.NetworkRepo;
import com.mivelin.util.ActivityUtils;
import com.mivelin.util.CollectionUtils;
import com.mivelin.widget.TopNavBar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AllParticipantsActivity extends MiveLinActivity {

    /**
     * Read from EXTRA_EVENT; its isFinished and isHost results decide which badges and kick
     * buttons each cell shows.
     */
    private Event event;
    /**
     * The source list from which the going and invited lists are derived again on every bind; a
     * successful kick removes entries from it.
     */
    private List<User> eventUsers;
    private List<User> goingUsers;
    private List<User> invitedUsers;
    private NRecyclerView recyclerView;
    private UserCell.OnCellKickListener onCellKickListener;
    private UserCell.OnCellClickListener onCellClickListener;

    public static final String EXTRA_EVENT = "EXTRA_EVENT";
    public static final String EXTRA_EVENT_USERS = "EXTRA_GOING_INVITED_USERS";

    /**
     * Only its size is read, in onStop, to decide whether to notify the detail screen.
     */
    private List<User> kickedUsers = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_participants);

        // init must run first because bindParticipantsInfo reads the event, the user list and both
        // listeners that init sets.
        init();
        bindParticipantsInfo();
    }

    private void init() {
        initTopNavBar();

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.useVerticalLinearMode();

        // The participants arrive as a single string extra that User.getUsers turns into the list.
        eventUsers = User.getUsers(getIntent().getStringExtra(EXTRA_EVENT_USERS));
        event = (Event) getIntent().getSerializableExtra(EXTRA_EVENT);

        // Handle remove user event
        onCellKickListener = (User user) -> {
            String dialogMsg = String.format(getString(R.string.TXT_EVENT_Kick_From_Event), user.name);
            showDialog(this, R.drawable.as_ic_popup_caution, dialogMsg,
                    R.string.TXT_APP_No, (dialog, which) -> dialog.dismiss(),
                    R.string.TXT_EVENT_Kick, (dialog, which) -> {
                        kickOutUserFromEvent(user);
                        dialog.dismiss();
                    });
        };

        onCellClickListener = (User user) -> {
            goToUserProfilePage(user.userId);
        };
    }

    private void initTopNavBar() {
        TopNavBar topNavBar = TopNavBar.create(this, R.id.topnavbarView);
        topNavBar.setBackgroundColor(R.color.COLOR_Blue);
        topNavBar.setLeftIcon(R.drawable.as_btn_top_back_white);
        topNavBar.getLeftIconView().setOnClickListener(v -> finish());
        topNavBar.setTitle(R.string.TXT_EVENT_All_Participants);
        topNavBar.setTitleTextTypeface(Typeface.BOLD);
    }

    private void loadParticipantsFromServer() {
        showLoading();
        // On success the server list replaces eventUsers and is bound again; on error only the
        // loading indicator is hidden.
        NetworkRepo.getInstance().getEventUsers(event.eventId, new NetworkRepo.EventCallback<List<User>>() {
            @Override
            public void onSuccess(List<User> users) {
                eventUsers = users;
                bindParticipantsInfo();
                hideLoading();
            }

            @Override
            public void onError(String message) {
                hideLoading();
            }
        });
    }

    /**
     * Appends cells without clearing the existing ones, so a caller that rebuilds the list must
     * call clearAllCells first, as kickOutUserFromEvent does.
     */
    private void bindParticipantsInfo() {
        goingUsers = Event.getGoingUsers(eventUsers);

        // Example: three going users on a finished event give the attended message formatted with
        // "3"; an unfinished event uses the going message with the same count.
        String goingHeaderText = event.isFinished() ?
                String.format(getString(R.string.TXT_EVENT_ATTENDED_Msg), String.valueOf(goingUsers.size())) :
                String.format(getString(R.string.TXT_EVENT_GOING_Msg), String.valueOf(goingUsers.size()));
        recyclerView.addCell(new HeaderCell(goingHeaderText));

        for (int i = 0; i < goingUsers.size(); i++) {
            User user = goingUsers.get(i);
            UserCell cell = new UserCell(user);

            // The owner is matched against the event's owner id case-insensitively.
            boolean isOwner = user.userId.equalsIgnoreCase(event.ownerId);

            if (isOwner) {
                cell.setShowHost(true);
            }

            // The kick button appears only for a host, never on the owner's row and never once the
            // event is finished; a host viewing an open event sees a host badge on the owner and
            // kick buttons on everyone else.
            if (event.isHost() && !isOwner && !event.isFinished()) {
                cell.setShowKick(true);
            }

            if(event.isFinished()) {
                cell.setShowDuration(true);
            }

            // The last row drops its divider; with a single user, index 0 already equals size
            // minus one.
            if (i == goingUsers.size() - 1) {
                cell.hideDivider();
            }

            cell.setOnCellKickListener(onCellKickListener);
            cell.setOnCellClickListener(onCellClickListener);
            recyclerView.addCell(cell);
        }

        // The 16dp spacer is always added, even when no invited section follows.
        recyclerView.addCell(new PadCell(App.dpToPx(16)));

        invitedUsers = Event.getInvitedUsers(eventUsers);

        // The invited header and rows are skipped entirely when no one is only invited.
        if (invitedUsers.size() > 0) {
            String invitedHeaderText = String.format(getString(R.string.TXT_EVENT_Invited), invitedUsers.size());
            recyclerView.addCell(new HeaderCell(invitedHeaderText));

            for (int i = 0; i < invitedUsers.size(); i++) {
                User user = invitedUsers.get(i);
                UserCell cell = new UserCell(user);

                // Unlike the going section, invited rows have no owner check, so a host sees a
                // kick button on every invited user.
                if (event.isHost() && !event.isFinished()) {
                    cell.setShowKick(true);
                }

                if (i == invitedUsers.size() - 1) {
                    cell.hideDivider();
                }

                cell.setOnCellKickListener(onCellKickListener);
                cell.setOnCellClickListener(onCellClickListener);
                recyclerView.addCell(cell);
            }
        }

        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private void kickOutUserFromEvent(User user) {
        showLoading();
        NetworkRepo.getInstance().kickFriend(user.userId, event.eventId, new NetworkRepo.EventCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The entry is found by matching ids case-insensitively, so the removal does not
                // depend on the list holding the same object as the kicked user.
                User removedUser = CollectionUtils.find(eventUsers, u -> {
                    return u.userId.equalsIgnoreCase(user.userId);
                });

                eventUsers.remove(removedUser);
                // Cells are cleared before rebinding because bindParticipantsInfo only appends.
                recyclerView.clearAllCells();
                kickedUsers.add(user);
                bindParticipantsInfo();
                hideLoading();
            }

            @Override
            public void onError(String message) {
                hideLoading();
            }
        });
    }

    private void goToUserProfilePage(String uid) {
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_UID", uid);

        ActivityUtils.startActivity(this, UserProfileActivity.class, bundle);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (kickedUsers.size() > 0) {
            // A sticky post stays available to a subscriber that registers after it is sent, so
            // the detail screen can pick it up when it becomes active again.
            EventBus.getDefault().postSticky(new EventDetailActivity.EventUsersRemovedEvent());
        }
    }
}
