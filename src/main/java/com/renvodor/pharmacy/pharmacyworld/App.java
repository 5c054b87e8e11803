/*
 * Provides the application's fixed configuration to CommonApplication. onCreate runs the base
 * startup first, then sets the inherited appContext and prefs fields. The remaining overrides
 * return constant values for user, API, server, app type, launcher activity and the debug flag.
 */
package com.renvodor.pharmacy.pharmacyworld;

import com.renvodor.common.app.CommonApplication;
import com.renvodor.pharmacy.LauncherActivity.LauncherActivity;

public class App extends CommonApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Preferences are stored in a file named after the package, with MODE_PRIVATE so only this
        // app can read or write it.
        prefs = getSharedPreferences("com.renvodor.pharmacy.pharmacyworld", MODE_PRIVATE);
    }

    @Override
    public boolean isLicenseCheckEnabled() {
        return false;
    }

    @Override
    public String getUserID() {
        return "3";
  }

    @Override
    public String getUserKey() {
        return "YOUR_LICENSE_KEY";
}

    @Override
    public String getApiUrl() {
        return "com.renvodor.pharmacy.pharmacyworld";
    }

    @Override
    public String getApiKey() {
        return "pharmacy.pharmacyworld";
    }

    @Override
    public String getServerUrl() {
        return "";
    }


    @Override
    public String getAppId() {
        return "http://pharmacy.example/";
    }

    @Override
    public int getAppType() {
        return 1;
    }

    @Override
    public Class<LauncherActivity> getLauncherClass() {
        return LauncherActivity.class;
    }

    @Override
    public boolean isDebugBuild() {
        return false;
    }
}
