/*
 * Shows a paged news feed in a recycler list and opens a detail screen for whichever row is
 * tapped. loadNewsFeeds asks NewsFeedRepo for one page at startAt. Its callback appends the page
 * to userNewsFeeds and turns each item into a typed cell through bindNewsFeeds. A scroll listener
 * advances startAt by pageSize when the last item comes into view. reload resets paging and bumps
 * requestGeneration so that callbacks from earlier requests are dropped. The scroll listener,
 * reload and the repository callbacks all share startAt, canLoadMore, loadingFromServer and
 * requestGeneration.
 */
package com.mivelin.activity.newsfeed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivelin.R;
import com.mivelin.activity.browse.RouteDetailActivity;
import com.mivelin.activity.event.EventDetailActivity;
import com.mivelin.activity.fragment.MiveLinRecyclerListFragment;
import com.mivelin.activity.member.UserProfileActivity;
import com.mivelin.activity.tracking.TrackingDetailActivity;
import com.mivelin.manager.TrackingManager;
import com.mivelin.model.NewsFeed;

import java.util.ArrayList;
import java.util.List;

public class NewsFeedFragment extends MiveLinRecyclerListFragment {
    
    /**
     * Holds every item received since the last reload, across all pages. reload empties it.
     */
    ArrayList<NewsFeed> userNewsFeeds = new ArrayList<NewsFeed>();
    /**
     * Offset of the page requested or last loaded. With the default page size it steps 0, 20, 40.
     */
    private int startAt = 0;
	private int pageSize = 20;
	/**
	 * Cleared once a page comes back null or shorter than pageSize, which stops the scroll
	 * listener from asking for more.
	 */
	boolean canLoadMore = true;
	/**
	 * True while a request is out, so the scroll listener does not start a second one.
	 */
	boolean loadingFromServer = false;
	/**
	 * Each request captures this value. reload increments it, so a response to an older request
	 * sees a different number and is ignored.
	 */
	private int requestGeneration = 0;

	public static NewsFeedFragment create() {
		return new NewsFeedFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutRes = R.layout.fragment_news_feed;
		apiPath = "";
		super.onCreateView(inflater, container, savedInstanceState);
		init(rootView);
		return rootView;
	}

	@Override
	public void onInitRowType(ArrayList<String> rowTypes) {
		// One name for each cell class that bindNewsFeeds can add to rows.
		rowTypes.add("ArticleCell");
		rowTypes.add("FeatureRouteCell");
		rowTypes.add("FeatureRecordCell");
		rowTypes.add("FriendRequestCell");
		rowTypes.add("EventInviteCell");
		rowTypes.add("EventUpdatedCell");
	}

	@Override
	public void onResume() {
		super.onResume();
		TrackingManager.logScreen("Friends");
		TrackingManager.logEvent("Friends", "ViewNewsFeed", "");
	}
	
	@Override
	public void reload() {
		// Incremented first, so any request still in flight from before the reload is discarded
		// when it answers.
		requestGeneration++;
		userNewsFeeds.clear();
		super.reload();
		// Paging is reset after super.reload and before loadNewsFeeds. The new request therefore
		// starts at offset 0, and bindNewsFeeds clears rows.
		startAt = 0;
		canLoadMore = true;
		loadNewsFeeds();
	}

	private void init(View view) {
		initRecyclerView();
		// Marks all notifications as read on the server. Nothing from that call comes back to this
		// fragment.
		NewsFeedRepo.getInstance().readNotification();
	}

	private void initRecyclerView() {
		startAt = 0;
		canLoadMore = true;
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (dy > 0) { //only for scrolling down
					LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
					int visibleItemCount = layoutManager.getChildCount();
					int totalItemCount = layoutManager.getItemCount();
					int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
					// Fires when the last adapter item is on screen. For example, 5 visible
					// children starting at position 15 with 20 items gives 5 + 15 >= 20, so the
					// next page is requested.
					if (!loadingFromServer && canLoadMore && (visibleItemCount + firstVisibleItemPosition >= totalItemCount)) {
						// startAt moves before the request so that loadNewsFeeds sends the new
						// offset. onError moves it back.
						startAt = startAt + pageSize;
						loadNewsFeeds();
					}
				}
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadNewsFeeds();
	}

	private void loadNewsFeeds() {
		// Captured for this request and compared in both callbacks.
		final int generation = requestGeneration;
		loadingFromServer = true;
		showLoading();
		// Makes the repository skip its local cache, so every page, the first included, comes from
		// the server.
		NewsFeedRepo.getInstance().setAlwaysLoadFromServer(true);
		NewsFeedRepo.getInstance().getNewsFeeds(new NewsFeedRepo.NewsFeedCallback<List<NewsFeed>>() {
			@Override
			public void onSuccess(List<NewsFeed> newsFeeds) {
				// A response from before the latest reload is dropped without touching any state,
				// so loadingFromServer stays as the newer request left it.
				if (generation != requestGeneration) return;
				loadingFromServer = false;
				// A null list ends paging and leaves the rows as they are.
				if (newsFeeds == null) {
					canLoadMore = false;
					hideLoading();
					return;
				}
                userNewsFeeds.addAll(newsFeeds);
				// A full page means more may follow. With pageSize 20, a page of 20 items keeps
				// loading enabled and a page of 13 stops it.
				if (newsFeeds.size() >= pageSize) {
					canLoadMore = true;
				} else {
					canLoadMore = false;
				}
				bindNewsFeeds(newsFeeds);
				hideLoading();
			}

			@Override
			public void onError(String errorMessage) {
				if (generation != requestGeneration) return;
				loadingFromServer = false;
				// Undoes the scroll listener's advance so the next scroll asks for the same offset
				// again. For example, 40 becomes 20, and a failed first page stays at 0.
				// canLoadMore is left unchanged, so a retry remains possible.
				if (startAt >= pageSize) startAt -= pageSize;
				hideLoading();
			}
		}, pageSize, startAt);
	}

	private void bindNewsFeeds(List<NewsFeed> newsFeeds) {
		// Only the first page replaces existing rows. Later pages are appended after them.
		if (startAt == 0) rows.clear();
		for (NewsFeed newsFeed : newsFeeds) {
			// An item whose type matches none of these checks gets no row, though it stays in
			// userNewsFeeds.
			if (newsFeed.isFeedType()) {
				rows.add(makeArticleCell(newsFeed));
			} else if (newsFeed.isSentRequestType() || newsFeed.isAcceptRequestType()) {
				rows.add(makeFriendRequestCell(newsFeed));
			} else if (newsFeed.isEventInviteType()) {
				rows.add(makeEventInviteCell(newsFeed));
			} else if (newsFeed.isFeatureRouteType()) {
				rows.add(makeFeatureRouteCell(newsFeed));
			} else if (newsFeed.isFeatureAcitvityType()) {
				rows.add(makeFeatureActivityCell(newsFeed));
			} else if (newsFeed.isEventUpdateType()) {
				rows.add(makeEventUpdateCell(newsFeed));
			}
		}
		// The whole list is redrawn after each page, not just the inserted range.
		listAdapter.notifyDataSetChanged();
	}

	private ArticleCell makeArticleCell(NewsFeed newsFeed) {
		ArticleCell articleCell = new ArticleCell(newsFeed);
		// Each cell calls back with its own NewsFeed, and the callback chosen here decides which
		// detail screen opens.
		articleCell.setCallback(this::goToArticlePage);
		return articleCell;
	}

	private FeatureRouteCell makeFeatureRouteCell(NewsFeed newsFeed) {
		FeatureRouteCell featureRouteCell = new FeatureRouteCell(newsFeed);
		featureRouteCell.setCallback(this::goRoutePage);
		return featureRouteCell;
	}

	private FeatureRecordCell makeFeatureActivityCell(NewsFeed newsFeed) {
		FeatureRecordCell featureRecordCell = new FeatureRecordCell(newsFeed);
		featureRecordCell.setCallback(this::goActivityPage);
		return featureRecordCell;
	}

	private FriendRequestCell makeFriendRequestCell(NewsFeed newsFeed) {
		FriendRequestCell friendRequestCell = new FriendRequestCell(newsFeed);
		friendRequestCell.setCallback(this::goToUserProfile);
		return friendRequestCell;
	}

	private EventInviteCell makeEventInviteCell(NewsFeed newsFeed) {
		EventInviteCell eventRequestCell = new EventInviteCell(newsFeed);
		eventRequestCell.setCallback(this::goToEventDetail);
		return eventRequestCell;
	}

	private EventUpdatedCell makeEventUpdateCell(NewsFeed newsFeed) {
		EventUpdatedCell eventUpdatedCell = new EventUpdatedCell(newsFeed);
		eventUpdatedCell.setCallback(this::goToEventDetail);
		return eventUpdatedCell;
	}

	private void goToArticlePage(NewsFeed newsFeed) {
		Intent intent = new Intent(getActivity(), NewsFeedArticleActivity.class);
		// The NewsFeed goes across as a Serializable extra, which NewsFeedArticleActivity reads
		// back under the same key.
		intent.putExtra(NewsFeedArticleActivity.EXTRA_NEWSFEED, newsFeed);
		startActivity(intent);
	}

	private void goToUserProfile(NewsFeed newsFeed) {
		Intent intent = new Intent(getActivity(), UserProfileActivity.class);
		intent.putExtra("EXTRA_UID", newsFeed.UID);
		startActivity(intent);
	}

	private void goToEventDetail(NewsFeed newsFeed) {
		Intent intent = new Intent(getActivity(), EventDetailActivity.class);
		// Both event cell kinds route here and use referenceId as the event id.
		intent.putExtra("EXTRA_EVENT_ID", newsFeed.referenceId);
		startActivity(intent);
	}

	private void goRoutePage(NewsFeed newsFeed) {
		Intent intent = new Intent(getActivity(), RouteDetailActivity.class);
		intent.putExtra("rid", newsFeed.referenceId);
		startActivity(intent);
	}

	private void goActivityPage(NewsFeed newsFeed) {
		Intent intent = new Intent(getActivity(), TrackingDetailActivity.class);
		intent.putExtra("aid", newsFeed.referenceId);
		startActivity(intent);
	}

}
