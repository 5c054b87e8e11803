/*
 * Builds the About settings page from a preference XML and wires up its entries. onCreateView
 * colours and pads the list, reports page code 2 to SettingsActivity, shows the installed version
 * as a summary and attaches a listener to each clickable entry. The info entry asks the activity
 * for the info page, and the help and update entries open outside pages. The feedback entry builds
 * a device report in reportText through appendReportLine and describePackage and hands it to an
 * e-mail chooser. reportText is rebuilt on each feedback click, so reports do not pile up.
 */
package com.renvodor.common.SettingActivity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renvodor.common.R;
import com.renvodor.common.app.CommonApplication;

/**
 * Fragment for About page in general settings
 */
public class AboutFragment extends PreferenceFragment {

    // E-mail addresses for support reference
    private static final String[] supportEmails = {"android.support@company.example"};

    private View rootView;
    private Context context;
    SettingsActivity settingsActivity;

    private CommonApplication appState;
    private ListView listView;

    // Define preference
    private Preference infoPref;
    private Preference helpPref;
    private Preference feedbackPref;
    private Preference updatePref;
    private Preference versionPref;

    // Feedback report text
    private String reportText = "Empty";

    // Device info subject
    private String reportSubject = "Device info";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preference from an XML resource
        addPreferencesFromResource(R.xml.settings_about);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The list comes from PreferenceFragment's own layout, so super inflates it instead of a
        // layout here.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Set white background to cover list
        if (rootView != null) {
            rootView.setBackgroundColor(getResources().getColor(R.color.white));
        }

        // Set context
        context = getActivity().getApplicationContext();

        settingsActivity = (SettingsActivity) getActivity();
        // The application context is cast to CommonApplication; the feedback and update listeners
        // read appState.
        appState = (CommonApplication) context;

        // Set list
        listView = (ListView) rootView.findViewById(android.R.id.list);

        // Set padding for full move by action bar manually
        TypedValue typedValue = new TypedValue();
        int actionBarHeight = 0;
        // If the theme has no action bar size, resolveAttribute returns false and the height stays
        // 0, so no extra bottom padding is added.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }
        // The bottom padding is three action-bar heights; for example, 56dp at density 2.0 is
        // 112px, giving 336px of space below the last entry.
        listView.setPadding(
                listView.getPaddingLeft(),
                listView.getPaddingTop(),
                listView.getPaddingRight(),
                actionBarHeight * 3
        );

        // Set about page
        settingsActivity.setCurrentFragment(2);

        // Initialize preference
        infoPref = getPreferenceManager().findPreference("preference_key_info");
        helpPref = getPreferenceManager().findPreference("preference_key_help");
        feedbackPref = getPreferenceManager().findPreference("preference_key_feedback");//Feedback
        updatePref = getPreferenceManager().findPreference("preference_key_update");//Update
        versionPref = getPreferenceManager().findPreference("preference_key_version");//Version number

        // Get package info
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    0
            );
            // The summary shows versionName, then versionCode in brackets, for example "2.3 (23)";
            // if the lookup fails, the summary stays as the XML set it.
            String versionNumber = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
            versionPref.setSummary(versionNumber);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The help entry uses the website listener. Each listener returns false, which reports the
        // click as not handled.
        infoPref.setOnPreferenceClickListener(infoClickListener);
        helpPref.setOnPreferenceClickListener(websiteClickListener);
        feedbackPref.setOnPreferenceClickListener(feedbackClickListener);
        updatePref.setOnPreferenceClickListener(updateClickListener);

        return rootView;
    }

    // Info button click
    private OnPreferenceClickListener infoClickListener = new OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Menu id 6 makes SettingsActivity replace this page with the info fragment.
            settingsActivity.showFragmentForMenu(6);
            return false;
        }
    };

    // Feedback button click
    private OnPreferenceClickListener feedbackClickListener = new OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The report is reset on each click; appendReportLine puts a newline before every
            // later line, so each item sits on its own line under this header.
            reportText = "Device information report:\n";
            // Only the getApiUrl value is described, and describePackage treats it as a package
            // name.
            String[] deviceInfoPackages = {appState.getApiUrl()};
            PackageInfo packageInfo;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(),
                        0
                );
                // reportSubject is built from the app version but only goes into the body; the
                // mail subject is a fixed string set below.
                reportSubject = "Device Info v" + packageInfo.versionName + "(" + packageInfo.versionCode + ")";
                appendReportLine(true, reportSubject);
                for (String packageName : deviceInfoPackages) {
                    String reportLine = describePackage(packageName);
                    appendReportLine(false, reportLine);
                }
                appendReportLine(false, "Brand: " + Build.BRAND);
                appendReportLine(false, "Build ID: " + Build.ID);
                appendReportLine(false, "Model: " + Build.MODEL);
                appendReportLine(
                        false,
                        "Build release: " + Build.VERSION.RELEASE + ", Inc: '"
                                + Build.VERSION.INCREMENTAL + "'"
                );
                appendReportLine(false, "OS Version: " + Build.VERSION.SDK_INT);
                appendReportLine(
                        false,
                        "UserID: " + appState.getUserInfoValue("UserID")
                );
                appendReportLine(
                        false,
                        "UserName: " + appState.getUserInfoValue("UserName")
                );
                appendReportLine(
                        false,
                        "Locale: " + getResources().getConfiguration().locale.toString()
                );
            } catch (Exception e) {
                e.printStackTrace();
                // A failure anywhere above still sends the mail, with the lines added so far plus
                // the exception text.
                appendReportLine(true, "Exception: " + e.toString());
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            // The message/rfc822 type narrows the chooser toward mail apps.
            intent.setType("message/rfc822");
            // EXTRA_EMAIL takes a String array of recipients, which is why the addresses are kept
            // in an array field.
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, supportEmails);
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Pharmacy Android App Feedback");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, reportText);
            startActivity(Intent.createChooser(intent, "Send mail..."));
            return false;
        }
    };

    // Update button click
    private OnPreferenceClickListener updateClickListener = new OnPreferenceClickListener() {

        // The store page is addressed with the getApiUrl value as the app id.
        public boolean onPreferenceClick(Preference preference) {

// Create new intent to load google play update page
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + appState.getApiUrl());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket);

            return false;
        }
    };

    private OnPreferenceClickListener websiteClickListener = new OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {

            Uri location = Uri.parse("http://company.example/");

            Intent websiteIntent = new Intent(Intent.ACTION_VIEW, location);
            startActivity(websiteIntent);

            return false;
        }
    };

    // Functions to generate device info:
    private void appendReportLine(boolean isFirst, String line) {
        // isFirst is not read; every call, first or not, adds a newline before its line.
        reportText = reportText + "\n" + line;
    }

    /**
     * Formats the package as name, versionName and versionCode, for example "pkg 1.0 (1)"; a
     * package that is not found gives a line with the lookup error, so every call adds a line to
     * the report.
     */
    private String describePackage(String packageName) {
        String report = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    packageName,
                    PackageManager.GET_ACTIVITIES
            );
            report = packageName + " " + packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            report = "Failed to get '" + packageName + "' info: " + e.getMessage();
        }
        return report;
    }
}
