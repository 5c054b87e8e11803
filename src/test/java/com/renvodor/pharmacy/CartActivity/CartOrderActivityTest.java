/*
 * Drives the order-history screen against the test server, end to end. It opens CartOrderActivity
 * with the title extra, waits for the first row to bind, checks the row's text, then clicks the
 * row. The intent that click starts is used to build a fresh CartActivity. The cart screen is
 * checked as a read-only view of that order, with its ordering controls hidden, so the second
 * activity depends entirely on what the first one started.
 */
package com.renvodor.pharmacy.CartActivity;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.renvodor.TestSupport;
import com.renvodor.pharmacy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Order history as MainActivity.showOrderHistory opens it, and one order's cart. */
@RunWith(RobolectricTestRunner.class)
public class CartOrderActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test so the list and cart requests have a server to answer them.
        TestSupport.awaitServer();
    }

    @Test
    public void listsTheOrdersWithTheirStatesAndARowOpensThatOrdersCart() throws Exception {
        TestSupport.signInSara();   // seed order 1 (delivered); her cart 2 is not ordered
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, CartOrderActivity.class)
                .putExtra("Title", context.getString(R.string.order_histories));
        final CartOrderActivity history = Robolectric.buildActivity(CartOrderActivity.class, intent).setup().visible().get();
        final RecyclerView recycler = history.findViewById(R.id.category_products_recycler);
        // The view holder at position 0 is null until the order list has loaded and been bound,
        // and reading itemView before then would throw a NullPointerException.
        TestSupport.idleUntil(() -> recycler.findViewHolderForAdapterPosition(0) != null);

        assertEquals("Order history", ((TextView) history.findViewById(R.id.title)).getText().toString());
        assertEquals(1, history.orderHistory.length());
        View row = recycler.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Order #1", ((TextView) row.findViewById(R.id.listViewTitleText)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.listViewSubTitleText)).getText().toString().contains("Delivered"));

        row.performClick();
        Intent started = shadowOf(history).getNextStartedActivity();
        assertEquals(CartActivity.class.getName(), started.getComponent().getClassName());
        // The default of 0 means a missing ID extra fails this check rather than passing by
        // accident.
        assertEquals(1, started.getIntExtra("ID", 0));

        final CartActivity order = Robolectric.buildActivity(CartActivity.class, started).setup().visible().get();
        // The progress view turning GONE marks the end of the order's product request; every
        // assertion below reads data that request fills in.
        TestSupport.idleUntil(() -> order.progressView.getVisibility() == View.GONE);
        assertEquals("Order 1", ((TextView) order.findViewById(R.id.title)).getText().toString());
        assertEquals(2, order.products.length());
        assertEquals("103", order.products.getJSONObject(0).getString("ID"));
        // Both ordering controls must stay hidden, because an order that was already placed can't
        // be ordered again from here.
        assertEquals(View.GONE, order.orderButton.getVisibility());
        assertEquals(View.GONE, order.stepView.getVisibility());
    }
}
