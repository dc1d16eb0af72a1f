/*
 * Screen for choosing an event's route, hosting either a my-routes fragment or a bookmarked-routes
 * fragment in one container, switched by two tabs. It opens on my-routes, and each tab click
 * updates both tabs' selected state before swapping the fragment. RESULT_PICKED_ROUTE is the
 * result extra key that EventFormFragment reads. The back icon finishes without a result, so the
 * form keeps its current route.
 */
package com.mivelin.activity.event;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.widget.TopNavBar;

public class PickRouteActivity extends MiveLinActivity
{
	public static final String RESULT_PICKED_ROUTE = "RESULT_PICKED_ROUTE";

	private TextView myRouteTabView;
	private TextView bookmarkedTabView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_event_pick_route);

		init();
		switchToMyRouteFragment();
	}

	public void init()
	{
		TopNavBar topNavBar = TopNavBar.create(this, R.id.topnavbarView);

		topNavBar.setLeftIcon(R.drawable.as_btn_top_back_white);
		topNavBar.getLeftIconView().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		topNavBar.setTitle(getString(R.string.TXT_EVENT_Pick_a_Route));
		topNavBar.setTitleTextTypeface(Typeface.BOLD);
		topNavBar.setBackgroundColor(R.color.COLOR_Blue);

		myRouteTabView = (TextView) findViewById(R.id.myRouteTabView);
		// Marked selected up front to match the my-routes fragment that onCreate shows first.
		myRouteTabView.setSelected(true);
		myRouteTabView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				myRouteTabView.setSelected(true);
				bookmarkedTabView.setSelected(false);
				switchToMyRouteFragment();
			}
		});

		bookmarkedTabView = (TextView) findViewById(R.id.bookmarkedTabView);
		bookmarkedTabView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				bookmarkedTabView.setSelected(true);
				myRouteTabView.setSelected(false);
				switchToBookmarkedFragment();
			}
		});
	}

	private void switchToBookmarkedFragment()
	{
		// replace builds a fresh fragment on every tab switch, so the previous tab's state is not
		// kept.
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.fragmentContainer, PickRouteBookmarkedFragment.newInstance())
			.commit();
	}

	private void switchToMyRouteFragment()
	{
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.fragmentContainer, PickRouteMyRouteFragment.newInstance())
			.commit();
	}

	/**
	 * Public, so code holding this activity can show the private-route notice; the OK button only
	 * dismisses the dialog and leaves this screen open.
	 */
	public void showCannotChoosePrivateRouteDialog()
	{
		new AlertDialog.Builder(PickRouteActivity.this)
			.setMessage(R.string.TXT_EVENT_Pick_Route_Private_Msg)
			.setPositiveButton(R.string.TXT_APP_OK, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			})
			.create()
			.show();
	}
}
