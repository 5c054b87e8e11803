/*
 * Shows the details of one place. onCreate reads the name, photo URL, description, phone and work
 * time from the launching Intent's extras. It puts the name in a collapsing toolbar and the other
 * values into text views, and loads the photo with Picasso. The toolbar's navigation icon goes
 * back.
 */
package com.renvodor.pharmacy.ActivityDetails;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.renvodor.common.font.FontLoader;
import com.renvodor.pharmacy.R;

public class DetailsActivity extends AppCompatActivity {
    String name;
    String photoUrl;
    String description;
    String phone;
    String workTime;
    Toolbar toolbar;
    Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application context is stored before super.onCreate and is used for both the font
        // lookups and Picasso, so nothing here holds the activity itself.
        context=getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        Intent intent = getIntent();

        name = intent.getStringExtra("Name");
        photoUrl = intent.getStringExtra("Photo");
        description = intent.getStringExtra("Desc");
        phone = intent.getStringExtra("Phone");
        workTime=intent.getStringExtra("WorkTime");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar);
        // The title gets two leading spaces before the name, so an extra "Name" of "Central" shows
        // as "  Central".
        collapsingToolbarLayout.setTitle("  "+name);
        // The collapsed and expanded titles both get the same localized "Bold" typeface, so the
        // font does not change while the toolbar collapses.
        collapsingToolbarLayout.setCollapsedTitleTypeface(FontLoader.getLocalizedTypeface(context,"Bold"));
        collapsingToolbarLayout.setExpandedTitleTypeface(FontLoader.getLocalizedTypeface(context,"Bold"));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ImageView image = (ImageView)findViewById(R.id.backdrop);
        // The backdrop image is requested only when the "Photo" extra is not empty. Otherwise the
        // ImageView keeps whatever the layout gives it.
        if(!photoUrl.isEmpty()){
            Picasso.with(context).load(photoUrl).into(image);
        }
        TextView pNum=(TextView) findViewById(R.id.phoneNumber);
        pNum.setText(phone);
        TextView addessDesc=(TextView) findViewById(R.id.addessDesc);
        addessDesc.setText(description);
        TextView mailText=(TextView) findViewById(R.id.mailText);
        mailText.setText("contact@shop.example");
        TextView timeDesc=(TextView) findViewById(R.id.timeDesc);
        // The work-time text gets the Roboto-Regular face loaded from assets, not the localized
        // typeface used for the title.
        timeDesc.setTypeface(FontLoader.loadFromAssets(context,"Roboto-Regular"));
        timeDesc.setText(workTime);

    }


    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            String clickedItemId = (String)view.getTag(R.string.ID);

            if (clickedItemId.equals("0")) {
            }
        }
    };


}
