/*
 * Hosts a FriendsTabView over a container and swaps the container between a news feed fragment and
 * a FriendsFragment as tabs are tapped. Each child fragment is created on first use and then
 * reused. Because replace removes whichever child was shown, the reused fragment's view is built
 * again, and FriendsFragment reloads its list on every return. The news feed is shown first,
 * matching the tab view's initial selection.
 */
package com.mivelin.activity.friends;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mivelin.R;
import com.mivelin.activity.fragment.MiveLinFragment;
import com.mivelin.activity.newsfeed.NewsFeedFragment;

public class MyFriendsTabFragment extends MiveLinFragment {
    private NewsFeedFragment newsFeedFragment;
    private FriendsFragment friendsFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_friends_tab, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FriendsTabView tabView = (FriendsTabView) view.findViewById(R.id.topTabView);

        changeToNewFeedFragment();

        tabView.setCallback(index -> {
            // Indexes follow FriendsTabView's callback: 0 for the news feed, 1 for friends; any
            // other value is ignored.
            if (index == 0) {
                changeToNewFeedFragment();
            } else if (index == 1) {
                changeToFriendsFragment();
            }
        });
    }

    private void changeToNewFeedFragment() {
        if (newsFeedFragment == null) {
            newsFeedFragment = NewsFeedFragment.create();
        }

        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, newsFeedFragment)
                .commit();
    }

    private void changeToFriendsFragment() {
        if (friendsFragment == null) {
            friendsFragment = FriendsFragment.create();
        }

        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, friendsFragment)
                .commit();
    }
}
