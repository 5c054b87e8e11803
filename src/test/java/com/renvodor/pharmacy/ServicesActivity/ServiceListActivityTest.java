/*
 * Exercises ServiceListActivity across the list kinds picked by the fragmentId extra, each paired
 * in the tests with a Title such as Customer service, Branches or Notifications. Row clicks are
 * followed to ServicesDetailsActivity or SellerActivity. A click is not launched under
 * Robolectric; open reads back the intent the activity asked to start, and each test builds that
 * target itself. The static helpers startList, row, text and open are shared with the other
 * ServicesActivity tests, and the one offline test turns the connection back on before retrying.
 */
package com.renvodor.pharmacy.ServicesActivity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renvodor.TestSupport;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.SellerActivity.SellerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The service-centre, branch, medical-network, medical-service and notification lists. */
@RunWith(RobolectricTestRunner.class)
public class ServiceListActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
    }

    /**
     * Waits only for a first child, not a count, so it suits lists expected to be non-empty.
     */
    static ServiceListActivity startList(Intent intent) throws Exception {
        ServiceListActivity activity = Robolectric.buildActivity(ServiceListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.category_products_recycler);
        TestSupport.idleUntil(() -> list.getChildCount() > 0);
        return activity;
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position not laid out, so this only works
     * for rows already on screen; WishlistActivityTest's own row scrolls first for that reason.
     */
    static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.category_products_recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The id must name a TextView inside parent, or the cast fails.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Opens the row's screen and returns the intent it started. */
    static Intent open(Activity activity, int position) {
        row(activity, position).performClick();
        // getNextStartedActivity removes the recorded intent, so each call returns the next one,
        // or null when the click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void serviceCentreProvincesOpenTheirServicesWhichOpenTheDetails() throws Exception {
        ServiceListActivity provinces = startList(new Intent().putExtra("fragmentId", 13).putExtra("Title", "Customer service"));
        assertEquals("Riyadh", text(row(provinces, 0), R.id.listViewTitleText));

        Intent services = open(provinces, 0);
        // The province row passes on fragmentId 12 and its own ID 1, which the services list uses
        // to load that province.
        assertEquals(12, services.getIntExtra("fragmentId", 0));
        assertEquals(1, services.getIntExtra("ID", 0));
        ServiceListActivity riyadh = startList(services);
        assertEquals(services.getStringExtra("Title"), text(riyadh.getWindow().getDecorView(), R.id.title));
        assertEquals("Riyadh Customer Care", text(row(riyadh, 0), R.id.listViewTitleText));

        Intent details = open(riyadh, 0);
        assertEquals(ServicesDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(201, details.getIntExtra("ID", 0));
        // The seller email carried here becomes the message form's recipient, which
        // ServicesDetailsActivityTest checks.
        assertEquals("care.riyadh@pharmacy.example", details.getStringExtra("SellerEmail"));
        ServicesDetailsActivity screen = Robolectric.buildActivity(ServicesDetailsActivity.class, details).setup().get();
        TestSupport.idleFor(300);
        assertEquals("King Fahd Road 12", text(screen.getWindow().getDecorView(), R.id.tvNumber2));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.customers_satisfaction).getVisibility());
    }

    @Test
    public void aServiceWithoutRatingsShowsNoStarsAndOpensUnrated() throws Exception {
        ServiceListActivity riyadh = startList(new Intent().putExtra("fragmentId", 12).putExtra("ID", 1));
        // Removing both rating keys from the in-memory item and notifying the adapter rebinds row
        // 0 without any server change. Both the row's bar and the click's extra must fall back to
        // 0; the -1 default proves the extra is actually present.
        riyadh.items.getJSONObject(0).remove("Rate");
        riyadh.items.getJSONObject(0).remove("SatisfactionRatingValue");
        riyadh.adapter.notifyDataSetChanged();
        assertEquals(0f, ((RatingBar) TestSupport.rowAt(riyadh.recyclerView, 0).findViewById(R.id.rating_bar)).getRating(), 0f);
        assertEquals(0f, open(riyadh, 0).getFloatExtra("SatisfactionRatingValue", -1f), 0f);
    }

    @Test
    public void aMedicalNetworkWithoutARatingOpensUnrated() throws Exception {
        // Opens the medical-network provinces (25), then starts the networks list from row 0's
        // intent.
        ServiceListActivity networks = startList(open(startList(new Intent().putExtra("fragmentId", 25)), 0));
        // Here the rating is JSON null rather than missing; no rebind is needed because only the
        // click's intent is checked.
        networks.items.getJSONObject(0).put("SatisfactionRatingValue", JSONObject.NULL);
        assertEquals(0f, open(networks, 0).getFloatExtra("SatisfactionRatingValue", -1f), 0f);
    }

    @Test
    public void aBranchOpensItsSellerScreen() throws Exception {
        ServiceListActivity branches = startList(new Intent().putExtra("fragmentId", 14).putExtra("Title", "Branches"));
        Intent seller = open(branches, 0);
        assertEquals(SellerActivity.class.getName(), seller.getComponent().getClassName());
        assertEquals(1, seller.getIntExtra("SellerID", 0));
        SellerActivity screen = Robolectric.buildActivity(SellerActivity.class, seller).setup().get();
        assertEquals(seller.getStringExtra("NameEn"), text(screen.getWindow().getDecorView(), R.id.title));
    }

    @Test
    public void medicalNetworksOpenTheirDetailsWithRating() throws Exception {
        ServiceListActivity provinces = startList(new Intent().putExtra("fragmentId", 25).putExtra("Title", "Medical networks"));
        Intent networks = open(provinces, 0);
        assertEquals(24, networks.getIntExtra("fragmentId", 0));
        Intent details = open(startList(networks), 0);
        // The details intent keeps fragmentId 24, and the screen then shows network fields such as
        // tvNumber22 and the rate title.
        assertEquals(24, details.getIntExtra("fragmentId", 0));
        ServicesDetailsActivity screen = Robolectric.buildActivity(ServicesDetailsActivity.class, details).setup().get();
        TestSupport.idleFor(300);
        View window = screen.getWindow().getDecorView();
        assertEquals("Makkah Road 7", text(window, R.id.tvNumber22));
        assertEquals(screen.getString(R.string.rate_service_center), text(window, R.id.customers_satisfaction_title));
    }

    @Test
    public void medicalServiceDetailsLinkTheInfoFile() throws Exception {
        ServiceListActivity services = startList(new Intent().putExtra("fragmentId", 26).putExtra("Title", "Medical services"));
        Intent details = open(services, 0);
        ServicesDetailsActivity screen = Robolectric.buildActivity(ServicesDetailsActivity.class, details).setup().get();
        TestSupport.idleFor(300);
        assertEquals("90%", text(screen.getWindow().getDecorView(), R.id.tvNumber23));
        // The info-file button must start ACTION_VIEW on the service's contract file.
        screen.findViewById(R.id.download_info).performClick();
        Intent file = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, file.getAction());
        assertEquals("http://pharmacy.example/uploads/services/contract-401.pdf", file.getDataString());
    }

    @Test
    public void aNotificationOpensItsFile() throws Exception {
        ServiceListActivity notifications = startList(new Intent().putExtra("fragmentId", 27).putExtra("Title", "Notifications"));
        // The second notification is expected to have no file, so its download button is hidden.
        assertEquals(View.GONE, row(notifications, 1).findViewById(R.id.btnDownload).getVisibility());
        row(notifications, 0).findViewById(R.id.btnDownload).performClick();
        Intent file = shadowOf(notifications).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, file.getAction());
        assertEquals("http://pharmacy.example/uploads/notifications/circular-501.pdf", file.getDataString());
    }

    @Test
    public void offlineOffersRetry() throws Exception {
        TestSupport.setOnline(false);
        // Offline at creation, the first load fails and a no-internet snackbar must appear; the
        // wait is needed because the snackbar view exists only after it is shown.
        ServiceListActivity branches = Robolectric.buildActivity(ServiceListActivity.class,
                new Intent().putExtra("fragmentId", 14)).setup().get();
        TestSupport.idleUntil(() -> branches.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(branches.getString(R.string.no_internet_connection),
                text(branches.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));

        TestSupport.setOnline(true);
        // Back online, the snackbar's action retries the load and the list must fill.
        branches.findViewById(android.support.design.R.id.snackbar_action).performClick();
        RecyclerView list = branches.findViewById(R.id.category_products_recycler);
        TestSupport.idleUntil(() -> list.getChildCount() > 0);
    }
}
