/*
 * Hosts the settings pages in one content frame and handles going back between them. Each page is
 * shown by replacing the frame's fragment under a fixed tag. onBackPressed finds the visible page
 * by its tag and moves one level up: credits or privacy go to info, info goes to about, any other
 * page goes to the preference list, and the list itself takes the default back action.
 * currentFragment holds a page code (0 list, 2 about, 3 info, 4 privacy, 5 credits) that is saved
 * in onSaveInstanceState and read in onCreate to rebuild the same page.
 */
package com.renvodor.common.SettingActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvodor.common.R;
import com.renvodor.common.app.CommonApplication;

public class SettingsActivity extends android.support.v7.app.AppCompatActivity {

    FrameLayout contentFrame;
    TextView titleView;

    private Context context;
    private CommonApplication appState;

    /**
     * Going back and the pages' own setCurrentFragment calls keep this current;
     * showFragmentForMenu does not change it.
     */
    int currentFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = getApplicationContext();
        appState = (CommonApplication) context;

        // The theme is set before super.onCreate and setContentView, so the toolbar and views are
        // inflated with it.
        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        // The empty toolbar title and setDisplayShowTitleEnabled(false) leave the title to the
        // separate title TextView.
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Set up the "navigation" item (Back arrow)
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The up arrow acts just like the hardware back key, so both go through the level
                // logic in onBackPressed.
                onBackPressed();
            }
        });

        titleView = (TextView) findViewById(R.id.title);

        contentFrame = (FrameLayout) findViewById(R.id.content_frame);

        // Restore view
        if (savedInstanceState != null) {


            // getInt returns 0 when the key is missing, which restores the preference list; a code
            // with no case here, such as 1, commits no transaction. currentFragment is not
            // assigned on this path; pages that call setCurrentFragment assign it when their view
            // is created.
            switch (savedInstanceState.getInt("currentFragment")) {
                case 0:
                    getFragmentManager()
                            .beginTransaction()
                            .replace(
                                    R.id.content_frame,
                                    new SettingsPreferenceFragment(),
                                    "SettingsFragment"
                            )
                            .commit();
                    break;
                case 2:
                    getFragmentManager()
                            .beginTransaction()
                            .replace(
                                    R.id.content_frame,
                                    new AboutFragment(),
                                    "SettingsAboutFragment"
                            )
                            .commit();
                    break;
                case 3:
                    getFragmentManager()
                            .beginTransaction()
                            .replace(
                                    R.id.content_frame,
                                    new SettingsInfoFragment(),
                                    "SettingsInfoFragment"
                            )
                            .commit();
                    break;
                case 4:
                    getFragmentManager()
                            .beginTransaction()
                            .replace(
                                    R.id.content_frame,
                                    new PrivacyPolicyFragment(),
                                    "SettingsContentFragment"
                            )
                            .commit();
                    break;
                case 5:
                    getFragmentManager()
                            .beginTransaction()
                            .replace(
                                    R.id.content_frame,
                                    new CreditsFragment(),
                                    "SettingsCreditsFragment"
                            )
                            .commit();
                    break;
            }
        } else {
            // A fresh start always opens the preference list, with code 0.
            currentFragment = 0;

            getFragmentManager()
                    .beginTransaction()
                    .replace(
                            R.id.content_frame,
                            new SettingsPreferenceFragment(),
                            "SettingsFragment"
                    )
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Store current menu choice
        outState.putInt("currentFragment", currentFragment);

        super.onSaveInstanceState(outState);
    }

    /**
     * Menu ids have their own numbering, apart from the saved codes: 5 about, 6 info, 7 privacy, 8
     * credits, and any other id does nothing. The tags match those in onCreate and onBackPressed,
     * which find the pages by tag.
     */
    public void showFragmentForMenu(final int menuID) {
        switch (menuID) {
            case 5:
                getFragmentManager()
                        .beginTransaction()
                        .replace(
                                R.id.content_frame,
                                new AboutFragment(),
                                "SettingsAboutFragment"
                        )
                        .commit();
                break;
            case 6:
                getFragmentManager()
                        .beginTransaction()
                        .replace(
                                R.id.content_frame,
                                new SettingsInfoFragment(),
                                "SettingsInfoFragment"
                        )
                        .commit();
                break;
            case 7:
                getFragmentManager()
                        .beginTransaction()
                        .replace(
                                R.id.content_frame,
                                new PrivacyPolicyFragment(),
                                "SettingsContentFragment"
                        )
                        .commit();
                break;
            case 8:
                getFragmentManager()
                        .beginTransaction()
                        .replace(
                                R.id.content_frame,
                                new CreditsFragment(),
                                "SettingsCreditsFragment"
                        )
                        .commit();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Back button of hardware control or action bar
     */
    @Override
    public void onBackPressed() {

        // Check if the first level
        SettingsPreferenceFragment firstFragment = (SettingsPreferenceFragment) getFragmentManager()
                .findFragmentByTag("SettingsFragment");

        // Each check needs both the tag lookup and isVisible, so only the page now on screen
        // decides where going back leads.
        if (firstFragment != null && firstFragment.isVisible()) {
            // Exit app
            super.onBackPressed();
        } else {
            // Check info page
            SettingsInfoFragment infoPage = (SettingsInfoFragment) getFragmentManager()
                    .findFragmentByTag("SettingsInfoFragment");

            // From the info page, going back opens about and records code 2.
            if (infoPage != null && infoPage.isVisible()) {
                currentFragment = 2;

                // Go back to about page
                getFragmentManager()
                        .beginTransaction()
                        .replace(
                                R.id.content_frame,
                                new AboutFragment(),
                                "SettingsAboutFragment"
                        )
                        .commit();
            } else {
                // Check privacy page
                PrivacyPolicyFragment contentPage = (PrivacyPolicyFragment) getFragmentManager()
                        .findFragmentByTag("SettingsContentFragment");

                CreditsFragment creditsPage = (CreditsFragment) getFragmentManager()
                        .findFragmentByTag("SettingsCreditsFragment");

                // Privacy and credits both step back to the info page, with code 3.
                if ((contentPage != null && contentPage.isVisible()) ||
                        (creditsPage != null && creditsPage.isVisible())
                        ) {

                    // Go back to info page
                    currentFragment = 3;

                    getFragmentManager()
                            .beginTransaction()
                            .replace(
                                    R.id.content_frame,
                                    new SettingsInfoFragment(),
                                    "SettingsInfoFragment"
                            )
                            .commit();

                } else {
                    // Go to preference page
                    currentFragment = 0;
                    // Any other page, about included, goes back to the preference list, with code
                    // 0.
                    getFragmentManager()
                            .beginTransaction()
                            .replace(
                                    R.id.content_frame,
                                    new SettingsPreferenceFragment(),
                                    "SettingsFragment"
                            )
                            .commit();
                }
            }
        }
    }

    /**
     * Pages call this from onCreateView, so the activity saves the code of the page actually
     * shown.
     */
    public void setCurrentFragment(int currFragment) {
        currentFragment = currFragment;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is only logged and passed on; no request code is handled here.
        Log.d(
                "SettingActivity",
                "onActivityResult(" + requestCode + "," + resultCode + "," + data
        );
        super.onActivityResult(requestCode, resultCode, data);
    }
}
