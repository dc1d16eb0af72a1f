/*
 * Lets the user pick friends to invite to an event. The intent carries the event id and a string
 * of the event's users that User.getUsers turns into a list, which is split into going and invited
 * lists. Loaded friends found in either list are left out, and the rest are shown as multi-select
 * rows. Each selection adds or removes a userId in uids, and the invite button is enabled only
 * while uids is non-empty. Sending the invitation finishes the screen and posts a sticky
 * FriendsInvitedEvent carrying the updated event users for the event detail screen.
 */
package com.mivelin.activity.friends;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jaychang.nrv.NRecyclerView;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.event.EventDetailActivity;
import com.mivelin.app.App;
import com.mivelin.cells.PadCell;
import com.mivelin.listrow.EmptyFriendsMsgRow;
import com.mivelin.model.Event;
import com.mivelin.model.User;
import com.mivelin.network.NetworkRepo;
import com.mivelin.util.CollectionUtils;
import com.mivelin.widget.TopNavBar;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class InviteFriendsActivity extends MiveLinActivity {
    public static final String EXTRA_EVENT_ID = "EXTRA_EVENT_ID";
    public static final String EXTRA_EVENT_USERS = "EXTRA_EVENT_USERS";

    private SwipeRefreshLayout swipeLayoutView;
    private NRecyclerView recyclerView;
    private TextView inviteFrdView;

    private List<User> goingUsers;
    private List<User> invitedUsers;
    /**
     * The userIds of the rows currently selected; replaced with a new empty set each time the rows
     * are rebuilt.
     */
    private Set<String> uids = new HashSet<>();
    private String eventId;
    private List<User> eventUsers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);

        init();
        initTopNavBar();
        // Loads once as the repository serves it, then again after setting its reload flag; each
        // answer rebuilds the rows.
        loadFriendsInfo();

        UserRepo.getInstance().setLoadFromServerNextTime(true);
        loadFriendsInfo();
    }

    private void init() {
        recyclerView = (NRecyclerView) findViewById(R.id.recyclerView);
        recyclerView.useVerticalLinearMode();

        swipeLayoutView = (SwipeRefreshLayout) findViewById(R.id.swipeLayoutView);
        // Pull-to-refresh reloads without setting the reload flag. The selection is reset when the rows are rebuilt.
        swipeLayoutView.setOnRefreshListener(() -> {
            recyclerView.clearAllCells();
            loadFriendsInfo();
        });

        inviteFrdView = (TextView) findViewById(R.id.inviteFrdView);
        // Reads the uids field at click time, so it sends the set from the latest rebuild.
        inviteFrdView.setOnClickListener(v -> {
            inviteFriends(uids);
        });
        // Starts disabled because nothing is selected yet.
        disableView(inviteFrdView);

        eventId = getIntent().getStringExtra(EXTRA_EVENT_ID);
        eventUsers = User.getUsers(getIntent().getStringExtra(EXTRA_EVENT_USERS));
        goingUsers = Event.getGoingUsers(eventUsers);
        invitedUsers = Event.getInvitedUsers(eventUsers);
    }

    private void initTopNavBar() {
        TopNavBar topNavBar = TopNavBar.create(this, R.id.topnavbarView);
        topNavBar.setBackgroundColor(R.color.COLOR_Blue);
        topNavBar.setLeftIcon(R.drawable.as_btn_top_back_white);
        topNavBar.getLeftIconView().setOnClickListener(view -> finish());
        topNavBar.setTitle(R.string.TXT_EVENT_Invite_Friends);
        topNavBar.setTitleTextTypeface(Typeface.BOLD);
    }

    private void loadFriendsInfo() {
        showRefreshing(swipeLayoutView);
        UserRepo.getInstance().getFriends(new UserRepo.UserCallback<List<User>>() {
            @Override
            public void onSuccess(List<User> result) {
                // contains compares by User equality, so a friend present in either the going or
                // the invited list is dropped. For example, five friends with one going and one
                // invited leave three rows.
                List<User> filteredUsers = (List<User>) CollectionUtils.filter(result, f -> !goingUsers.contains(f) && !invitedUsers.contains(f));

                recyclerView.clearAllCells();
                // New rows start unselected, so the old selection and the button state are reset
                // to match.
                uids = new HashSet<>();
                disableView(inviteFrdView);

                if (filteredUsers.size() <= 0) {
                    recyclerView.addCell(new EmptyFriendsMsgRow());
                } else {
                    for (int i = 0; i < filteredUsers.size(); i++) {
                        User user = filteredUsers.get(i);
                        UserCell cell = new UserCell(user);
                        cell.setShowMultiSelection(true);
                        // The invite button follows the set size: enabled at one or more selected
                        // ids, disabled when the last one is cleared.
                        cell.setOnCellSelectListener((user1, isSelected) -> {
                            if (isSelected) {
                                uids.add(user1.userId);
                            } else {
                                uids.remove(user1.userId);
                            }
                            if (uids.isEmpty()) {
                                disableView(inviteFrdView);
                            } else {
                                enableView(inviteFrdView);
                            }
                        });
                        if (i == filteredUsers.size() - 1) {
                            cell.hideDivider();
                        }
                        recyclerView.addCell(cell);
                    }
                    recyclerView.addCell(new PadCell(App.dpToPx(61)));
                }

                recyclerView.getAdapter().notifyDataSetChanged();
                hideRefreshing(swipeLayoutView);
            }

            @Override
            public void onError(String error) {
                hideRefreshing(swipeLayoutView);
            }
        });
    }

    private void inviteFriends(Set<String> uids) {
        showLoading();
        NetworkRepo.getInstance().inviteFriends(uids, eventId, new NetworkRepo.EventCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The same uids set sent to the server is passed on to update the event's user
                // list.
                finish();
                hideLoading();

                notifyEventDetailPage(uids);
            }

            @Override
            public void onError(String error) {
                hideLoading();
            }
        });
    }

    private void notifyEventDetailPage(Set<String> uids) {
        for (String uid : uids) {
            // Looks each invited id up in App.me.friends and sets status on that shared object, so
            // the change is also seen there.
            User user = CollectionUtils.find(App.me.friends, u -> u.userId.equals(uid));
            user.status = "invited";
            // contains and indexOf use User equality: an existing entry is replaced by the updated
            // user, otherwise the user is appended.
            if (eventUsers.contains(user)) {
                eventUsers.set(eventUsers.indexOf(user), user);
            } else {
                eventUsers.add(user);
            }
        }
        // Posted sticky so the event detail screen still receives it after this activity has
        // finished.
        EventBus.getDefault().postSticky(new EventDetailActivity.FriendsInvitedEvent(eventUsers));
    }
}
