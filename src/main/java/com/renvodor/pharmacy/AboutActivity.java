/*
 * Shows a dialog-themed about screen. Tapping either the dismiss or the send control closes it.
 * Tapping the logo container opens a fixed web address in whichever app handles ACTION_VIEW.
 */
package com.renvodor.pharmacy;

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

public class AboutActivity extends AppCompatActivity {

    private Context context;
    private CommonApplication app;
    public ImageView dismissView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        this.context = getApplicationContext();
        // The cast requires the application object to be a CommonApplication; any other
        // Application class throws ClassCastException here.
        this.app = (CommonApplication)context;

        // The theme is applied before super.onCreate and setContentView so that the window and the
        // inflated views take the dialog style; setting it later would not restyle the window that
        // already exists.
        applyDialogTheme();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dialog_about);
        dismissView = (ImageView) findViewById(R.id.dismiss_text);
        dismissView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        TextView sendView = (TextView)findViewById(R.id.send_text);
        // Send performs no action beyond closing the screen, exactly like the dismiss control.
        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Close dialog.
                finish();
            }
        });

        RelativeLayout logoLayout = (RelativeLayout)findViewById(R.id.app_logo_container);
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Uri uri = Uri.parse("http://www.developer.example");
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        uri
                );

                startActivity(intent);
            }
        });
    }

    private void applyDialogTheme()
    {
        setTheme(R.style.AppTheme_Dialog);
    }
}
