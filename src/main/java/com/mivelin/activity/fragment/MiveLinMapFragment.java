/*
 * Fragment that runs the parent's onCreateView, then the empty init hook, and returns null, so it
 * supplies no view of its own; mapManager is not assigned here.
 */
package com.mivelin.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivelin.manager.MapManager;

public class MiveLinMapFragment extends MiveLinFragment
{
    MapManager mapManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        init();

        return null;

    }

    void init(){

    }

}
