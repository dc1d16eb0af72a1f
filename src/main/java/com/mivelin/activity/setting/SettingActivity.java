/*
 * Shows the settings screen by inflating its layout on creation and adds no behavior of its own.
 */
package com.mivelin.activity.setting;

import android.os.Bundle;

import com.mivelin.R;
import com.mivelin.activity.base.MiveLinActivity;

public class SettingActivity extends MiveLinActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }
}
