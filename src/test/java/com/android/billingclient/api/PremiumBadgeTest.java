/*
 * Runs MainActivity with the AppTest helpers while StoreState.purchases holds paid Purchase
 * objects, then checks the premiumHome badge and the stored user's isPremium flag. One case starts
 * out already owning a purchase. The other opens the support dialog, taps a buy button and
 * delivers the purchase to the home fragment's PurchasesUpdatedListener by hand.
 */
package com.android.billingclient.api;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.valroto.topspots.AppTest;
import com.valroto.topspots.R;
import com.valroto.topspots.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Paid cases of the home screen's premium badge; only a test in this package can make the store paid. */
public class PremiumBadgeTest extends AppTest {

    /**
     * The purchase list is shared across tests, so it is emptied afterwards to keep later tests
     * unpaid.
     */
    @After
    public void unpaid() {
        StoreState.purchases.clear();
    }

    @Test
    public void ownedPurchaseShowsTheBadge() {
        createUser("rider1", "rider1@example.com");
        // Added before sign-in and start, so the purchase is already there when MainActivity
        // starts.
        StoreState.purchases.add(new Purchase("token-1", Purchase.PurchaseState.PURCHASED));
        signIn("rider1@example.com");

        MainActivity main = startMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.premiumHome).getVisibility());
        assertTrue(user("rider1").isPremium());
    }

    @Test
    public void buyingFromTheSupportDialogThanksAndShowsTheBadge() {
        createUser("rider1", "rider1@example.com");
        // With LAUNCHES set to 10 before start, the test expects the "support" dialog to be
        // showing; commit writes synchronously, so the value is in place first.
        app.getSharedPreferences("APP_SUPPORT", Context.MODE_PRIVATE).edit().putInt("LAUNCHES", 10).commit();
        signIn("rider1@example.com");
        MainActivity main = startMain();
        assertEquals(View.GONE, main.findViewById(R.id.premiumHome).getVisibility());

        ((DialogFragment) fragment(main, "support")).getView().findViewById(R.id.buy299Btn).performClick();
        settle();
        // The store stand-in always cancels; the approval comes from this test alone.
        Purchase bought = new Purchase("token-2", Purchase.PurchaseState.PURCHASED);
        // Added to the list before the update is delivered, so index 0 below is this purchase when
        // acknowledgment is checked.
        StoreState.purchases.add(bought);
        ((PurchasesUpdatedListener) fragment(main, "home")).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(bought));
        settle();
        assertTrue(StoreState.purchases.get(0).isAcknowledged());
        assertTrue(user("rider1").isPremium());
        // The support dialog is gone once the purchase is handled, and the activity keeps running.
        assertNull(fragment(main, "support"));
        assertEquals("Thank you for supporting Top Spots!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.premiumHome).getVisibility());
        assertFalse(main.isFinishing());
    }
}
