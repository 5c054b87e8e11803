package com.renvodor.common.Map;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.renvodor.common.R;

/**
 * Locates places on maps: hands a search for pharmacies near the user to the device's maps app
 * and closes. Without a maps app a message says so.
 */
public class GooglePlacesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // geo:0,0 with a query searches around the user's current location.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode("pharmacy")));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.no_maps_app, Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
