/*
 * Hosts a PhotoAllFragment, stored in the inherited curFragment field, inside the layout's
 * fragment container. The transaction is committed with commitAllowingStateLoss, so it does not
 * throw if the activity state has already been saved.
 */
package com.mivelin.activity.browse;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;
import com.mivelin.activity.fragment.PhotoAllFragment;

public class PhotoAllActivity extends MiveLinActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_photos_all);

		curFragment = new PhotoAllFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fragment_container_home, curFragment);
		ft.commitAllowingStateLoss();

	}
	
	
}
