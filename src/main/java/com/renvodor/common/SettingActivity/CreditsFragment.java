/*
 * Shows the static credits layout on a white background and tells the hosting settings activity
 * that screen 5 is now current.
 */
package com.renvodor.common.SettingActivity;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvodor.common.R;
import com.renvodor.common.SettingActivity.SettingsActivity;
import com.renvodor.common.app.CommonApplication;

/**
 * Credits screen for the Setting Preferences
 */

public class CreditsFragment extends Fragment {

    SettingsActivity activity;
    private Context context;
    private CommonApplication app;

    private View rootView;


    public android.view.View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.settings_credits, container, false);

        if (rootView != null) {
            rootView.setBackgroundColor(getResources().getColor(R.color.white));
        }

        context = getActivity().getApplicationContext();
        // Both casts throw ClassCastException unless the host is a SettingsActivity and the
        // application object is a CommonApplication; the activity reference is then used to report
        // the current screen.
        activity = (SettingsActivity) getActivity();
        app = (CommonApplication) context;

        // Set current fragment
        activity.setCurrentFragment(5);


        return rootView;
    }
}
