/*
 * Shows a dialog-styled about screen. The dismiss icon and the send text both just close it, and
 * tapping the logo container opens a web page in the browser. The theme is set first, then the
 * layout is inflated, then click listeners are attached to its views.
 */
package com.renvodor.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvodor.common.app.CommonApplication;

public class DialogAboutActivity extends AppCompatActivity {

    private Context context;
    private CommonApplication app;
    public ImageView dismissView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.context = getApplicationContext();
        // The cast assumes the application class is CommonApplication; any other Application class
        // makes this throw ClassCastException.
        this.app = (CommonApplication) context;

        // setTheme has to run before super.onCreate and setContentView, so AppCompat builds the
        // window and inflates the layout with the dialog style instead of the theme declared for
        // the activity.
        applyTheme();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dialog_about);

        dismissView = (ImageView) findViewById(R.id.dismiss_text);

        dismissView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView sendText = (TextView) findViewById(R.id.send_text);

        sendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Setup Logo
        RelativeLayout logoContainer = (RelativeLayout) findViewById(R.id.app_logo_container);

        logoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW with an http Uri is resolved by whatever app handles web links;
                // startActivity throws ActivityNotFoundException if none is installed.
                Uri uri = Uri.parse("http://www.studio.example");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(browserIntent);
            }
        });
    }

    private void applyTheme() {
        setTheme(R.style.AppTheme_Dialog);
    }

}
