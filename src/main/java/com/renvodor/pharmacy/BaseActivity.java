package com.renvodor.pharmacy;

import android.support.v7.app.d;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.c;
import com.google.android.gms.common.api.i;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.pharmacy.dialogs.ProgressDialogFragment;

/**
 * Base for the activities here. Subclasses must assign app themselves; MainActivity does so in
 * onCreate.
 */
public abstract class BaseActivity extends d
        implements c.c_2 {

    public static c apiClient;
    public CommonApplication app;

    //Progress helper dialog.
    ProgressDialogFragment helper = new ProgressDialogFragment();

    @Override
    protected void onStart() {

        super.onStart();

        // The client is static: the first activity to start builds it, and every later activity
        // reuses it unchanged.
        if (apiClient == null) {

            // Configure Google sign-in options.
            GoogleSignInOptions googleOptions = new GoogleSignInOptions
                    .a_2(GoogleSignInOptions.e)
                    .b()
                    .d();

            // Build the Google API client.
            c.a_2 apiBuilder = new c.a_2(this);
            apiBuilder.a(
                    this,
                    this
            );

            //Enable Google Sign options.
            apiBuilder.a(
                    com.google.android.gms.auth.api.a_2.f,
                    googleOptions
            );

            //Set Google scope.
            apiBuilder.a(
                    new Scope("profile")
            );

            //Configure API client.
            apiClient = apiBuilder.b();
        }

        // Attempt to silently sign in; use the cached result if it is already available.
        com.google.android.gms.common.api.d<com.google.android.gms.auth.api.signin.b> sResult = com.google.android.gms.auth.api.a_2.k.b(apiClient);
        // A cached result is only logged. Otherwise a callback is set that ignores the result.
        if (sResult.a()) {

            Log.d("BaseDriveActivity", "Got cached sign-in");

        } else {

            sResult.a(new i<com.google.android.gms.auth.api.signin.b>() {
                @Override
                public void a(com.google.android.gms.auth.api.signin.b googleSignInResult) {

                }
            });
        }
    }

    /**
     * Failures are only logged, and sign-in is not retried.
     */
    @Override
    public void a(com.google.android.gms.common.a_2 connectionResult) {

        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d("BaseDriveActivity", "onConnectionFailed:" + connectionResult);
    }
}
