package com.renvodor.pharmacy;

import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.pharmacy.dialogs.ProgressDialogFragment;

/**
 * Base for the activities here. Subclasses must assign app themselves; MainActivity does so in
 * onCreate.
 */
public abstract class BaseActivity extends AppCompatActivity
        implements GoogleApiClient.OnConnectionFailedListener {

    public GoogleApiClient apiClient;
    public CommonApplication app;

    //Progress helper dialog.
    ProgressDialogFragment progressHelper = new ProgressDialogFragment();

    @Override
    protected void onStart() {

        super.onStart();

        // Each activity builds its own client on its first start; enableAutoManage ties it to this
        // activity's lifecycle, and later starts of the same activity reuse it.
        if (apiClient == null) {

            // Configure Google sign-in options.
            GoogleSignInOptions googleOptions = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

            // Build the Google API client.
            GoogleApiClient.Builder apiBuilder = new GoogleApiClient.Builder(this);
            apiBuilder.enableAutoManage(
                    this,
                    this
            );

            //Enable Google Sign options.
            apiBuilder.addApi(
                    com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API,
                    googleOptions
            );

            //Set Google scope.
            apiBuilder.addScope(
                    new Scope("profile")
            );

            //Configure API client.
            apiClient = apiBuilder.build();
        }

        // Attempt to silently sign in; use the cached result if it is already available.
        com.google.android.gms.common.api.OptionalPendingResult<com.google.android.gms.auth.api.signin.GoogleSignInResult> pendingResult = com.google.android.gms.auth.api.Auth.GoogleSignInApi.silentSignIn(apiClient);
        // A cached result is only logged. Otherwise a callback is set that ignores the result.
        if (pendingResult.isDone()) {

            Log.d("BaseDriveActivity", "Got cached sign-in");

        } else {

            pendingResult.setResultCallback(new ResultCallback<com.google.android.gms.auth.api.signin.GoogleSignInResult>() {
                @Override
                public void onResult(com.google.android.gms.auth.api.signin.GoogleSignInResult googleSignInResult) {

                }
            });
        }
    }

    /**
     * Failures are only logged, and sign-in is not retried.
     */
    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {

        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d("BaseDriveActivity", "onConnectionFailed:" + connectionResult);
    }
}
