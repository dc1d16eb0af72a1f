/*
 * Shows the user's friends in a pull-to-refresh list and, while the search box holds text, shows
 * users found for that keyword instead. Friend loads from UserRepo are kept in friends and drawn
 * by bindFriendsList under a header with their count. Searches go through loadUsersList and
 * bindUsersList and leave friends as it was. Search text reaches onNext through a debounced
 * observable subscribed in onStart and released in onStop, and a sticky UpdateFriendsListEvent on
 * the EventBus triggers a reload.
 */
package com.mivelin.activity.friends;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.jaychang.nrv.NRecyclerView;
import com.mivelin.R;
import com.mivelin.activity.event.HeaderCell;
import com.mivelin.activity.fragment.MiveLinFragment;
import com.mivelin.activity.member.UserProfileActivity;
import com.mivelin.manager.TrackingManager;
import com.mivelin.model.User;
import com.mivelin.util.ActivityUtils;
import com.mivelin.widget.MiveLinSearchView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class FriendsFragment extends MiveLinFragment {

    /**
     * Posted sticky, so a request made while this fragment is stopped still reloads it on the next
     * onStart.
     */
    public static class UpdateFriendsListEvent {
    }

    public static FriendsFragment create() {
        return new FriendsFragment();
    }

    private SwipeRefreshLayout swipeLayoutView;
    private NRecyclerView recyclerView;
    private EditText searchView;
    private Observable<String> searchObservable;
    private Subscription searchSubscription;
    /**
     * Kept so that clearing the search redraws friends without another request.
     */
    private List<User> friends = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_friends_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // init must run before onStart, which subscribes to the searchObservable built there.
        init(view);
        loadFriendsList();

        // The first load takes the repository's answer as it stands, and this second one follows
        // setting its reload flag. Each answer redraws the list when the box is empty.
        UserRepo.getInstance().setLoadFromServerNextTime(true);
        loadFriendsList();
    }

    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);

        // A new subscription on each start; skip(1) drops the text emitted on subscribe, so a
        // restart does not repeat a search.
        searchSubscription = searchObservable.subscribe(new Observer<String>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(String keyword) {
                // An emptied box redraws the stored friends without a request.
                if (TextUtils.isEmpty(keyword)) {
                    bindFriendsList();
                } else {
                    loadUsersList(keyword);
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);

        // onStart makes a new subscription, so none is left running while stopped.
        searchSubscription.unsubscribe();
    }

    @Subscribe(sticky = true)
    public void onFriendsListUpdate(UpdateFriendsListEvent event) {
        // Removed so it is not delivered again on the next register, which would reload a second
        // time.
        EventBus.getDefault().removeStickyEvent(event);
        loadFriendsList();
    }

    private void init(View rootView) {
        recyclerView = (NRecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.useVerticalLinearMode();

        swipeLayoutView = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeLayoutView);
        swipeLayoutView.setOnRefreshListener(() -> {
            UserRepo.getInstance().setLoadFromServerNextTime(true);
            loadFriendsList();
        });

        MiveLinSearchView miveLinSearchView = (MiveLinSearchView) rootView.findViewById(R.id.searchView);
        searchView = miveLinSearchView.getSearchEditTextView();
        // Passes a text only after 400 ms without typing, so typing three letters quickly yields
        // one keyword, not three. observeOn returns delivery to the main thread because debounce
        // emits on another scheduler.
        searchObservable = RxTextView.textChangeEvents(searchView)
                .skip(1)
                .map(e -> e.text().toString())
                .debounce(400, TimeUnit.MILLISECONDS)
                .switchMap(o -> Observable.just(o))
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void loadFriendsList() {
        showRefreshing(swipeLayoutView);
        UserRepo.getInstance().getFriends(new UserRepo.UserCallback<List<User>>() {
            @Override
            public void onSuccess(List<User> result) {
                friends = result;
                // Skipped while a keyword is in the box so a friend load does not overwrite search
                // results; clearing the box shows the stored list.
                if (TextUtils.isEmpty(searchView.getText())) {
                    bindFriendsList();
                }
                hideRefreshing(swipeLayoutView);
            }

            @Override
            public void onError(String error) {
                hideRefreshing(swipeLayoutView);
            }
        });
    }

    private void bindFriendsList() {
        // Callbacks can arrive after the fragment is detached, where getString would fail.
        if (!isAdded()) {
            return;
        }

        recyclerView.clearAllCells();

        // The header fills the format string with the count, e.g. 3 for three friends; an empty
        // list gets only the header.
        String msg = String.format(getString(R.string.TXT_FRIENDS_My_Friends_Msg), friends.size());
        recyclerView.addCell(new HeaderCell(msg));

        for (int i = 0; i < friends.size(); i++) {
            User user = friends.get(i);
            final UserCell cell = new UserCell(user);
            cell.setOnCellClickListener(friend -> goToFriendProfile(friend.userId));
            recyclerView.addCell(cell);
            // The last row hides its divider.
            if (i == friends.size() - 1) {
                cell.hideDivider();
            }
        }

        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private void loadUsersList(String keyword) {
        TrackingManager.logEvent("Friends", "SeachUser", "");

        UserRepo.getInstance().getUsers(keyword, new UserRepo.UserCallback<List<User>>() {
            @Override
            public void onSuccess(List<User> result) {
                // Only the results for the keyword still in the box are shown.
                if (!keyword.equals(searchView.getText().toString())) {
                    return;
                }
                bindUsersList(result);
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    private void bindUsersList(List<User> users) {
        // Results replace every row, header included.
        recyclerView.clearAllCells();

        for (int i = 0; i < users.size(); i++) {
            User user = users.get(i);
            final UserCell cell = new UserCell(user);
            cell.setOnCellClickListener(friend -> goToFriendProfile(friend.id));
            recyclerView.addCell(cell);
            if (i == users.size() - 1) {
                cell.hideDivider();
            }
        }

        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private void goToFriendProfile(String uid) {
        Bundle args = new Bundle();
        args.putString("EXTRA_UID", uid);
        ActivityUtils.startActivity(getActivity(), UserProfileActivity.class, args);
    }
}
