/*
 * Keeps the user on a blocking screen while the application checks the license. It shows a
 * progress indicator, asks the application to run the check, then waits for handleResult. A true
 * result opens the application's launcher class with option 0 and closes this screen. A false
 * result hides the progress so the user can tap try again, which re-runs the check. handleResult
 * is not called inside this class, so results come from outside, and the static instance lets
 * outside code find the live screen.
 */
package com.renvodor.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvodor.common.app.CommonApplication;

public class ForceCloseActivity extends AppCompatActivity {
    /**
     * Set in onCreate and cleared only on a successful result; reads go through the synchronized
     * getInstance.
     */
    private static ForceCloseActivity instance = null;

    public Context context;
    public CommonApplication app;

    TextView updateTitleText;
    TextView updateDescText;
    ImageView updateImage;
    View progressView;
    TextView tryAgainText;

    String[] strings = new String[5];
    public Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.context = getApplicationContext();
        this.app = (CommonApplication) getApplicationContext();

        super.onCreate(savedInstanceState);

        instance = this;

        // Inflate the layout
        setContentView(R.layout.activity_force_close);

        updateTitleText = (TextView) findViewById(R.id.required_update_text);
        updateDescText = (TextView) findViewById(R.id.required_update_desc);
        updateImage = (ImageView) findViewById(R.id.update_image);

        progressView = findViewById(R.id.linlaHeaderProgress);

        progressView.setVisibility(View.VISIBLE);

        tryAgainText = (TextView) findViewById(R.id.required_update_try_again_text);

        tryAgainText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the progress again before re-checking; a false result hides it once more.
                progressView.setVisibility(View.VISIBLE);
                app.checkLicense(app);
            }
        });

        app.checkLicense(app);
    }

    public void handleResult(boolean result) {
        if (result) {
            Bundle posBundle = new Bundle();
            // The launcher activity receives option 0 in its extras.
            posBundle.putInt("option", 0);

            Intent launcherIntent = new Intent(this, app.getLauncherClass());
            launcherIntent.putExtras(posBundle);

            startActivity(launcherIntent);

            // Cleared before finish so getInstance stops returning an activity that is closing.
            instance = null;

            finish();
        } else {
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public static synchronized ForceCloseActivity getInstance() {
        return instance;
    }
}
