/*
 * Shows a member's profile by chaining three server calls, each started from the previous call's
 * success callback: the viewer's friend list, then the profile, then that user's activities. Once
 * the profile arrives it fills the header, a blurred nav bar background, the dashboard stats and a
 * friend action panel chosen from the own-profile, friend and request flags. Those flags also
 * decide how many activities are requested and whether an add-friends hint row is shown. The
 * friend buttons call the repository and swap which buttons are visible on success. An app bar
 * offset listener shrinks the avatar and fades the title in as the header collapses.
 */
package com.mivelin.activity.member;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.friends.FriendsFragment;
import com.mivelin.activity.friends.UserRepo;
import com.mivelin.activity.tracking.TrackingDetailActivity;
import com.mivelin.app.App;
import com.mivelin.listrow.EmptyRecordMsgRow;
import com.mivelin.listrow.RouteRow;
import com.mivelin.listrow.TextRow;
import com.mivelin.listrow.base.BaseRecyclerAdapter;
import com.mivelin.listrow.base.BaseRecyclerRow;
import com.mivelin.manager.TrackingManager;
import com.mivelin.manager.UserManager;
import com.mivelin.model.TrackingActivity;
import com.mivelin.model.User;
import com.mivelin.util.AppUtils;
import com.mivelin.util.CollectionUtils;
import com.mivelin.util.NRichText;
import com.mivelin.widget.TopNavBar;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.picasso.transformations.BlurTransformation;
import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import mehdi.sakout.fancybuttons.FancyButton;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class UserProfileActivity extends MiveLinActivity
{
    /**
     * Intent extra key for the viewed user's id; init reads it into uid, which is then passed to
     * the profile and activities requests.
     */
    public static final String EXTRA_UID = "EXTRA_UID";
    /**
     * Duration in milliseconds shared by the avatar scale animations and the title fade
     * animations.
     */
    private static final int ANIMATION_DURATION = 300;
    private AppBarLayout appBarLayout;
    private View topnavCover;
    private TopNavBar topNavBar;
    private RecyclerView recyclerView;
    private ImageView avatarView;
    private TextView nameView;
    private TextView descpView;
    private TextView expView;
    private FancyButton addFriendBtn;
    private FancyButton friendRequestSentBtn;
    private FancyButton acceptFriendBtn;
    private FancyButton ignoreFriendBtn;
    private FancyButton isFriendBtn;
    private TextView kilometresTextView;
    private TextView hourTextView;
    private TextView paceTextView;
    private TextView markersTextView;
    private TextView activitiesTextView;
    private TextView eventsTextView;
    private FrameLayout friendActionPanel;
    private BaseRecyclerAdapter listAdapter;
    /**
     * Backing list shared with listAdapter; bindUserActivities rebuilds it in place and then
     * notifies the adapter.
     */
    private ArrayList<BaseRecyclerRow> rows = new ArrayList<>();
    private String uid;
    private User user;

    /**
     * Set in bindFriendRequestInfo. isOwnProfile and isFriend are read again when activities are
     * requested and bound, so binding the profile must come first.
     */
    private boolean isOwnProfile;
    private boolean isFriendRequestReceived;
    private boolean isFriendRequestSent;
    private boolean isFriend;
    /**
     * These two flags record the current animation state, so each animation starts once when a
     * threshold is crossed rather than on every offset callback.
     */
    private boolean isAvatarShown = true;
    private boolean isTitleShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppUtils.setStatusBarTranslucent(this);
        setContentView(R.layout.activity_user_profile);

        // init must run before loading, because it reads uid and looks up the views that the load
        // callbacks write to.
        init();
        loadFriendsFromServer();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every resume, not only the first, and passes the viewed uid as the event label.
        TrackingManager.logScreen("Friends");
        TrackingManager.logEvent("Friends", "ViewUserProfile", uid);
    }

    private void init()
    {
        avatarView = findViewById(R.id.avatarView);
        nameView = findViewById(R.id.nameView);
        descpView = findViewById(R.id.descpView);
        expView = findViewById(R.id.expView);
        friendActionPanel = findViewById(R.id.friendActionPanel);
        addFriendBtn = findViewById(R.id.addFriendBtn);
        friendRequestSentBtn = findViewById(R.id.friendRequestSentBtn);
        acceptFriendBtn = findViewById(R.id.acceptFriendBtn);
        ignoreFriendBtn = findViewById(R.id.ignoreFriendBtn);
        isFriendBtn = findViewById(R.id.isFriendBtn);
        kilometresTextView = findViewById(R.id.kilometresTextView);
        hourTextView = findViewById(R.id.hourTextView);
        paceTextView = findViewById(R.id.paceTextView);
        markersTextView = findViewById(R.id.markersTextView);
        activitiesTextView = findViewById(R.id.activitiesTextView);
        eventsTextView = findViewById(R.id.eventsTextView);
        recyclerView = findViewById(R.id.recyclerView);
        appBarLayout = findViewById(R.id.appbar);
        topnavCover = findViewById(R.id.topnavCover);

        ArrayList<String> rowNames = new ArrayList<>();
        rowNames.add("RouteRow");
        rowNames.add("PadRow");
        rowNames.add("TextRow");
        rowNames.add("EmptyRecordMsgRow");

        listAdapter = new BaseRecyclerAdapter(rows, rowNames);

        // Only the "goTrackDetail" action is handled; it opens the tracking detail screen and
        // forwards the whole row args bundle as its extras.
        listAdapter.event = (view, row, args) -> {
            String gotoPage = args.getString("action");

            if (gotoPage.equals("goTrackDetail"))
            {
                Intent intent = new Intent(this, TrackingDetailActivity.class);
                intent.putExtras(args);
                startActivity(intent);
            }
        };

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(listAdapter);

        // The offset is zero when fully expanded and grows more negative as the bar collapses.
        // Integer math turns it into a collapse percentage: with a total range of 500, an offset
        // of -10 gives 2 (avatar stays shown), and -100 gives 20 (the title fades in).
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (layout, offset) -> {
            int maxScroll = layout.getTotalScrollRange();
            int percentage = (Math.abs(offset)) * 100 / maxScroll;

            if (percentage >= 4 && isAvatarShown)
            {
                avatarView.animate().scaleX(0f).scaleY(0f).setDuration(ANIMATION_DURATION).start();
                isAvatarShown = false;
            }
            if (percentage < 4 && !isAvatarShown)
            {
                avatarView.animate().scaleX(1f).scaleY(1f).setDuration(ANIMATION_DURATION).start();
                isAvatarShown = true;
            }

            // topNavBar stays null until the profile is bound, so the title cannot appear before
            // then. The hide branch needs no null check, because isTitleShown only becomes true
            // here.
            if (percentage >= 20 && !isTitleShown && topNavBar != null)
            {
                topNavBar.getTitleTextView().animate().alpha(1f).setDuration(ANIMATION_DURATION).start();
                isTitleShown = true;
            }

            if (percentage < 20 && isTitleShown)
            {
                topNavBar.getTitleTextView().animate().alpha(0f).setDuration(ANIMATION_DURATION).start();
                isTitleShown = false;
            }
        });

        // Read here so that uid is set before onCreate starts the friend-list request.
        uid = getIntent().getStringExtra(EXTRA_UID);
    }

    /**
     * Needs user to be set. The friend state bound here is what the activities request, sent next
     * by the caller, depends on.
     */
    private void bindUserInfo()
    {
        initTopNavBar();
        bindUserIntroductionInfo();
        bindFriendRequestInfo();
        bindUserDashboardInfo(R.string.TXT_TRACK_Kilometers, user.getDistance(), kilometresTextView);
        bindUserDashboardInfo(R.string.TXT_APP_Hours, user.getTotalHour(), hourTextView);
        bindUserDashboardInfo(R.string.TXT_TRACK_Pace, user.getPace(), paceTextView);
        bindUserDashboardInfo(R.string.TXT_MARKER_Markers, user.totalMarkers, markersTextView);
        bindUserDashboardInfo(R.string.TXT_PROFILE_Activities, user.totalActivities, activitiesTextView);
        bindUserDashboardInfo(R.string.TXT_EVENT_Events, user.totalEvents, eventsTextView);
    }

    private void initTopNavBar()
    {
        topNavBar = TopNavBar.create(this, R.id.topnavbarView);

        // On success, the blurred avatar becomes the nav bar background and the cover switches to
        // blue. A failed load leaves both unchanged.
        Target target = new Target()
        {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
            {
                topNavBar.setBackgroundImage(bitmap);
                topnavCover.setBackgroundResource(R.color.COLOR_Blue);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable)
            {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable)
            {
            }
        };
        // Keep a strong reference so the target is not garbage collected while loading
        topNavBar.getRootView().setTag(target);

        // Loads the same avatar URL used for the round header image, with a blur radius of 25.
        Picasso.with(this)
            .load(user.getAvator())
            .transform(new BlurTransformation(this, 25))
            .into(target);

        topNavBar.setTitle(user.name);
        // The title starts invisible; the offset listener fades it in once the header is 20
        // percent collapsed.
        topNavBar.getTitleTextView().setAlpha(0f);
        topNavBar.setLeftIcon(R.drawable.as_btn_top_back_white);
        topNavBar.getLeftIconView().setOnClickListener((v) -> finish());
    }

    private void bindUserIntroductionInfo()
    {
        Picasso.with(this)
            .load(user.getAvator())
            .transform(new CropCircleTransformation())
            .into(avatarView);

        nameView.setText(user.getName());

        // A null level hides the label; otherwise the level is mapped to display text through
        // UserManager.Exp_Type.
        if (user.expLevel == null) expView.setVisibility(View.GONE);
        else expView.setText(UserManager.Exp_Type.get(user.expLevel));

        if (StringUtils.isBlank(user.aboutMe))
        {
            descpView.setText("");
            descpView.setVisibility(View.GONE);
        }
        else
        {
            descpView.setVisibility(View.VISIBLE);

            String moreTxt = getString(R.string.TXT_APP_More);

            // Text longer than 80 characters is cut by abbreviate to 77 characters plus "...", and
            // the "more" text is added after that. For 100 characters the result is 77 + "..." +
            // more. The "...more" tail is colored and clickable, and tapping it replaces the view
            // text with the full aboutMe.
            if (user.aboutMe.length() > 80)
            {
                String desc = StringUtils.abbreviate(user.aboutMe, 80) + moreTxt;

                NRichText txt = NRichText.create(this, desc)
                    .matchLast("..." + moreTxt).textColor(R.color.COLOR_Blue)
                    .clickable(view -> {
                        descpView.setText(user.aboutMe);
                    })
                    .activateLink(descpView);

                descpView.setText(txt);
            }
            else
            {
                descpView.setText(user.aboutMe);
            }
        }
    }

    private void bindFriendRequestInfo()
    {
        // Compares the viewed user with the logged-in user, ignoring case.
        isOwnProfile = user.userId.equalsIgnoreCase(UserManager.getUser().userId);
        // Looks for the viewed user in the viewer's own friend list, skipping entries with a null
        // id.
        isFriend = CollectionUtils.find(App.me.friends, u -> u.userId == null ? false : u.userId.equals(user.userId)) != null;
        // Both request flags search the viewed user's friendRequests for an entry carrying the
        // viewer's id, matching "Sent" and "Received" respectively, case-insensitively.
        isFriendRequestSent = CollectionUtils.find(user.friendRequests, f -> f.userId == null ? false : f.userId.equals(UserManager.getUser().userId) && f.request.equalsIgnoreCase("Sent")) != null;
        isFriendRequestReceived = CollectionUtils.find(user.friendRequests, f -> f.userId == null ? false : f.userId.equals(UserManager.getUser().userId) && f.request.equalsIgnoreCase("Received")) != null;

        // The checks run in priority order, so only one state is shown: own profile hides the
        // whole panel, then friend, then a "Sent" entry (accept and ignore), then a "Received"
        // entry (request-sent button), else add friend.
        if (isOwnProfile) friendActionPanel.setVisibility(View.GONE);
        else if (isFriend) isFriendBtn.setVisibility(View.VISIBLE);
        else if (isFriendRequestSent)
        {
            acceptFriendBtn.setVisibility(View.VISIBLE);
            ignoreFriendBtn.setVisibility(View.VISIBLE);
            ignoreFriendBtn.setAlpha(0.7f);
        }
        else if (isFriendRequestReceived) friendRequestSentBtn.setVisibility(View.VISIBLE);
        else addFriendBtn.setVisibility(View.VISIBLE);

        // Listeners are attached in every state. Ignore removes directly, while the is-friend
        // button first asks for confirmation.
        addFriendBtn.setOnClickListener((v) -> addFriend());
        acceptFriendBtn.setOnClickListener(v -> acceptFriend());
        ignoreFriendBtn.setOnClickListener(v -> removeFriend());
        isFriendBtn.setOnClickListener(v -> showRemoveFriendDialog());
    }


    /**
     * Builds "label\nvalue" and styles the first match of each part: the label at size 16, and the
     * value at size 22 and bold, both in blue.
     */
    private void bindUserDashboardInfo(int labelResId, String value, TextView textView)
    {
        NRichText infoTxt = NRichText.create(this, getString(labelResId) + "\n" + value)
            .matchFirst(getString(labelResId)).size(16).textColor(R.color.COLOR_Blue)
            .matchFirst(value).size(22).textColor(R.color.COLOR_Blue).bold();

        textView.setText(infoTxt);
    }

    private void loadFriendsFromServer()
    {
        showLoading();

        // Makes the repository skip its cache and fetch the friend list again.
        UserRepo.getInstance().setLoadFromServerNextTime(true);
        UserRepo.getInstance().getFriends(new UserRepo.UserCallback<List<User>>()
        {
            @Override
            public void onSuccess(List<User> result)
            {
                // The profile is requested only after the friend list succeeds. On any error the
                // chain stops with the loading indicator hidden and nothing bound.
                loadUserProfileFromServer(uid);
            }

            @Override
            public void onError(String message)
            {
                hideLoading();
            }
        });
    }

    private void loadUserProfileFromServer(String uid)
    {
        UserRepo.getInstance().getUserProfile(uid, new UserRepo.UserCallback<User>()
        {
            @Override
            public void onSuccess(User result)
            {
                // Stored before bindUserInfo, which reads every field from user.
                user = result;
                bindUserInfo();
                loadUserActivitiesFromServer(uid);
            }

            @Override
            public void onError(String message)
            {
                hideLoading();
            }
        });
    }

    private void loadUserActivitiesFromServer(String uid)
    {
        // Sends "0" when viewing one's own profile or a friend's, and "5" for anyone else.
        String count = isOwnProfile || isFriend ? "0" : "5";
        UserRepo.getInstance().getUserActivities(uid, count, new UserRepo.UserCallback<List<TrackingActivity>>()
        {
            @Override
            public void onSuccess(List<TrackingActivity> result)
            {
                bindUserActivities(result);
                hideLoading();
            }

            @Override
            public void onError(String message)
            {
                hideLoading();
            }
        });
    }

    private void bindUserActivities(List<TrackingActivity> activities)
    {
        // An empty result shows one empty-message row and returns early, so the add-friends hint
        // is never added under it.
        rows.clear();
        if (activities.isEmpty())
        {
            EmptyRecordMsgRow emptyMsg = new EmptyRecordMsgRow();
            rows.add(emptyMsg);
            listAdapter.notifyDataSetChanged();
            hideLoading();
            return;
        }

        for (TrackingActivity activity : activities)
        {
            rows.add(new RouteRow(activity));
        }

        // Non-friends see the hint row after the activity rows.
        if (!isFriend && !isOwnProfile)
        {
            rows.add(new TextRow(getString(R.string.TXT_PROFILE_Add_Friends_to_see)));
        }

        listAdapter.notifyDataSetChanged();
    }

    private void addFriend()
    {
        showLoading();

        UserRepo.getInstance().addFriend(user.userId, new UserRepo.UserCallback<String>()
        {
            @Override
            public void onSuccess(String result)
            {
                // Only button visibility changes here; the relationship flags keep the values
                // bound when the profile loaded.
                addFriendBtn.setVisibility(View.GONE);
                friendRequestSentBtn.setVisibility(View.VISIBLE);
                hideLoading();
            }

            @Override
            public void onError(String message)
            {
                hideLoading();
            }
        });
    }

    private void acceptFriend()
    {
        showLoading();

        UserRepo.getInstance().acceptFriend(user.userId, new UserRepo.UserCallback<String>()
        {
            @Override
            public void onSuccess(String result)
            {
                // Accepting hides both request buttons and shows the is-friend button.
                acceptFriendBtn.setVisibility(View.GONE);
                ignoreFriendBtn.setVisibility(View.GONE);
                isFriendBtn.setVisibility(View.VISIBLE);
                hideLoading();
            }

            @Override
            public void onError(String message)
            {
                hideLoading();
            }
        });
    }

    private void showRemoveFriendDialog()
    {
        // Cancel only dismisses the dialog; OK dismisses it and then removes the friend.
        showDialog(this, R.drawable.as_ic_popup_caution,
            getString(R.string.TXT_FRIENDS_Confirm_Remove_Friend),
            R.string.TXT_APP_Cancel, 0, (dialog, v) -> dialog.dismiss(),
            R.string.TXT_APP_OK, R.drawable.as_ic_button_delete, (dialog, v) -> {
                dialog.dismiss();
                removeFriend();
            }
        );
    }

    private void removeFriend()
    {
        showLoading();

        UserRepo.getInstance().removeFriend(user.userId, new UserRepo.UserCallback<String>()
        {
            @Override
            public void onSuccess(String result)
            {
                // Resets the panel to the add-friend state, hiding the accept, ignore and
                // is-friend buttons.
                acceptFriendBtn.setVisibility(View.GONE);
                ignoreFriendBtn.setVisibility(View.GONE);
                isFriendBtn.setVisibility(View.GONE);
                addFriendBtn.setVisibility(View.VISIBLE);

                // Posted as sticky, so a FriendsFragment subscriber that registers after this
                // still receives the list refresh event.
                EventBus.getDefault().postSticky(new FriendsFragment.UpdateFriendsListEvent());

                hideLoading();
            }

            @Override
            public void onError(String message)
            {
                hideLoading();
            }
        });
    }
}
