/*
 * Shows the privacy policy in a ContentWebView placed inside the settings content layout. The
 * address is the server base from getAppId, then main/privacy/, then the API key. The page reports
 * code 4 to SettingsActivity, so the activity rebuilds this page after recreation.
 */
package com.renvodor.common.SettingActivity;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renvodor.common.R;
import com.renvodor.common.Views.ContentWebView;
import com.renvodor.common.app.CommonApplication;

/***
 * Fragment showing the privacy policy page in settings
 */

public class PrivacyPolicyFragment extends Fragment {

    ContentWebView webView;
    SettingsActivity settingsActivity;
    private Context context;
    private View rootView;
    private CommonApplication appState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.settings_content, container, false);
        if (rootView != null) {
            rootView.setBackgroundColor(getResources().getColor(R.color.white));
        }
        context = getActivity().getApplicationContext();
        settingsActivity = (SettingsActivity) getActivity();
        appState = (CommonApplication) context;

        webView = new ContentWebView(settingsActivity);

        // A non-null Bundle means the fragment is being recreated, so the web view restores its
        // state from the Bundle instead of loading the page again.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(appState.getAppId() + "main/privacy/" + appState.getApiKey());
        }

        // Show web view
        FrameLayout customViewContainer = (FrameLayout)
                rootView.findViewById(R.id.fullscreen_custom_content2);
        // The web view is placed inside the layout's container view through getLayout, not added
        // as a plain child.
        customViewContainer.addView(webView.getLayout());

        settingsActivity.setCurrentFragment(4);

        return rootView;
    }
}
