package com.mivelin.redsobase.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.mivelin.redsobase.util.network.ServerTaskManager;

/**
 * Base of every screen. stm is ready from the start; subclasses override the loading indicator.
 */
public class BaseFragmentActivity extends AppCompatActivity {
    protected ServerTaskManager stm = new ServerTaskManager();

    /**
     * Creates the activity and sets its layout. It calls AppCompatActivity.onCreate directly, so a
     * subclass's own onCreate(Bundle) does not run a second time.
     */
    public void onCreate(Bundle savedInstanceState, int layoutResId) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);
    }

    /**
     * Shows nothing here; subclasses draw their own indicator.
     */
    public void showLoading() {
    }

    public void hideLoading() {
    }

    /**
     * This activity, for use inside anonymous classes where "this" means the inner object.
     */
    public BaseFragmentActivity me() {
        return this;
    }
}
