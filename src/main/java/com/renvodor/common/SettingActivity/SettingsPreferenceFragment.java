/*
 * Builds the main settings list from the preferences XML, removes its dividers, and wires two
 * entries found by key: the push-notification switch and the about item. Toggling the switch
 * writes the new boolean straight into the application's shared preferences under the same key and
 * updates the switch by hand. Tapping about asks the hosting SettingsActivity to show menu screen
 * 5. The activity and application references are set in onCreateView, so the listeners depend on
 * the view having been created before any click or change arrives.
 */
package com.renvodor.common.SettingActivity;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renvodor.common.R;
import com.renvodor.common.SettingActivity.SettingsActivity;
import com.renvodor.common.app.CommonApplication;

/**
 * Main screen for the Setting Preferences
 * Preference manager loads the preferences
 * Fragment receives a callback when a preference is clicked
 * Call activity's instance method to submit the menu action
 */

public class SettingsPreferenceFragment extends PreferenceFragment {

    SettingsActivity activity;
    private Context context;
    private CommonApplication app;

    private View rootView;
    private Preference aboutPreference;
    private SwitchPreference pushPreference;
    private ListView listView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
    }

    public android.view.View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        rootView = super.onCreateView(inflater, container, savedInstanceState);
        activity = (SettingsActivity) getActivity();
        context = getActivity().getApplicationContext();
        app = (CommonApplication) context;

        listView = (ListView) rootView.findViewById(android.R.id.list);
        if (listView != null) {
            //To remove line under each Item
            listView.setDividerHeight(0);
        }

        // The cast requires the push entry in the XML to be a SwitchPreference; a missing key
        // leaves null, and the listener calls below then throw.
        pushPreference = (SwitchPreference) getPreferenceManager().findPreference("preference_key_push_notification");
        aboutPreference = getPreferenceManager().findPreference("preference_key_about");

        // Set Listeners and show preferences
        pushPreference.setOnPreferenceChangeListener(pushChangeListener);
        aboutPreference.setOnPreferenceClickListener(aboutClickListener);


        return rootView;
    }

    // Click listeners
    private Preference.OnPreferenceClickListener accountClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            activity.showFragmentForMenu(1);
            return false;
        }
    };

    private Preference.OnPreferenceChangeListener pushChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Toggle value
            boolean value = (Boolean) newValue;
            // commit() writes synchronously and blocks until the value is stored, so the saved
            // state is in place before the switch is updated.
            app.getPrefs().edit().putBoolean("preference_key_push_notification", value).commit();

            ((SwitchPreference) preference).setChecked(value);
            // Returning false stops the framework from persisting the value itself, which is why
            // the write and setChecked above are done by hand; the cast of newValue assumes a
            // SwitchPreference sending a Boolean.
            return false;
        }
    };

    private Preference.OnPreferenceChangeListener connectionChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Toggle value
            boolean value = (Boolean) newValue;
            app.getPrefs().edit().putBoolean("preference_key_connection", value).commit();

            ((SwitchPreference) preference).setChecked(value);
            return false;
        }
    };

    private Preference.OnPreferenceClickListener aboutClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            activity.showFragmentForMenu(5);
            // Returning false leaves the click unhandled, so any default handling for the about
            // entry still runs.
            return false;
        }
    };
}
