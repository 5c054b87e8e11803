/*
 * Builds the details screen with name, photo, description, phone and working-hours extras, then
 * checks that each text lands in its view.
 */
package com.renvodor.pharmacy.ActivityDetails;

import android.content.Intent;
import android.support.design.widget.CollapsingToolbarLayout;
import android.widget.TextView;

import com.renvodor.TestSupport;
import com.renvodor.pharmacy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The shop card screen, which nothing in the app starts; started with the extras it reads. */
@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {

    @Test
    public void showsTheEntryFromItsExtras() throws Exception {
        // The server must be ready before the screen is built.
        TestSupport.awaitServer();
        Intent intent = new Intent().putExtra("Name", "Central Pharmacy")
                .putExtra("Photo", "http://pharmacy.example/uploads/sellers/logo-1.png")
                .putExtra("Desc", "King Fahd Road 12").putExtra("Phone", "011 400 0111")
                .putExtra("WorkTime", "8 am to midnight");
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().visible().get();
        // A fixed 300 ms of idling lets work the screen posts run before the views are read.
        TestSupport.idleFor(300);

        // The collapsing toolbar's title carries two leading spaces before the name, so the whole
        // string is compared.
        assertEquals("  Central Pharmacy", String.valueOf(
                ((CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar)).getTitle()));
        assertEquals("011 400 0111", ((TextView) activity.findViewById(R.id.phoneNumber)).getText().toString());
        // addessDesc is the view that shows the Desc extra.
        assertEquals("King Fahd Road 12", ((TextView) activity.findViewById(R.id.addessDesc)).getText().toString());
        assertEquals("8 am to midnight", ((TextView) activity.findViewById(R.id.timeDesc)).getText().toString());
    }
}
