/*
 * Lists the info preferences loaded from the settings_info XML and routes each tap to another
 * screen. onCreate loads the XML before onCreateView runs, and onCreateView then looks up three
 * preferences by key and attaches a click listener to each. The developer entry opens
 * DialogAboutActivity, while the content and credits entries ask the hosting SettingsActivity to
 * switch screens through showFragmentForMenu. The list also gets bottom padding of three
 * action-bar heights, and the fragment reports screen 3 as current to the activity.
 */
package com.renvodor.common.SettingActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renvodor.common.R;
import com.renvodor.common.DialogAboutActivity;
import com.renvodor.common.SettingActivity.SettingsActivity;
import com.renvodor.common.app.CommonApplication;

/**
 * Info screen for the Setting Preferences
 * Menu provides the following options
 * Developer option
 * Content option
 * Credits option
 */

public class SettingsInfoFragment extends PreferenceFragment {

    SettingsActivity activity;
    private Context context;
    private CommonApplication app;

    private View rootView;
    private ListView listView;

    // Developer
    private Preference developerPreference;

    // Contents
    private Preference contentPreference;

    // Credits
    private Preference creditsPreference;

    private String emptyValue = "Empty";
    private String deviceInfoTitle = "Device info";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings_info);

    }

    public android.view.View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (rootView != null) {
            rootView.setBackgroundColor(getResources().getColor(R.color.white));
        }

        context = getActivity().getApplicationContext();
        activity = (SettingsActivity) getActivity();
        app = (CommonApplication) context;

        listView = (ListView) rootView.findViewById(android.R.id.list);

        // Apply bottom padding
        TypedValue typedValue = new TypedValue();
        int actionbarHeight = 0;
        // Resolves the theme's action bar height in pixels; if the attribute cannot be resolved,
        // the height stays 0 and so does the padding. Example: 56dp at a density of 2 gives 112
        // px, so bottomPadding becomes 336 px.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            actionbarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }
        int bottomPadding = 3 * actionbarHeight;
        // Only the bottom edge changes; the other three paddings are copied from the list's
        // current values.
        listView.setPadding(listView.getPaddingLeft(),
                listView.getPaddingTop(), listView.getPaddingRight(),
                bottomPadding);


        // Set current fragment
        activity.setCurrentFragment(3);

        // Apply Listeners on Preferences
        developerPreference = getPreferenceManager().findPreference("preference_key_developer");
        contentPreference = getPreferenceManager().findPreference("preference_key_content");
        creditsPreference = getPreferenceManager().findPreference("preference_key_credits");


        // Each of these calls throws NullPointerException if settings_info lacks the matching key,
        // since findPreference then returns null.
        developerPreference.setOnPreferenceClickListener(dialogAboutClickListener);
        contentPreference.setOnPreferenceClickListener(contentClickListener);
        creditsPreference.setOnPreferenceClickListener(creditsClickListener);

        return rootView;
    }


    /// Click listeners for Preferences


    private Preference.OnPreferenceClickListener dialogAboutClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            // show About Dialog
            startActivity(new Intent(activity, DialogAboutActivity.class));

            // Returning false reports the click as unhandled, so the framework's default handling
            // for the preference, such as an attached intent, still runs.
            return false;
        }
    };

    private Preference.OnPreferenceClickListener contentClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            // show Content Fragment
            activity.showFragmentForMenu(7);

            // The value 7 is only passed through; which screen it selects is decided by the
            // activity's showFragmentForMenu.
            return false;
        }
    };


    private Preference.OnPreferenceClickListener creditsClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            // show Credits Fragment
            activity.showFragmentForMenu(8);

            return false;
        }
    };


}
