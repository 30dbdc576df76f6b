// Test-only state of the Google Play Billing stand-in (see BillingClient). This class and its fields
// are package-private on purpose: main code cannot reach them, so only a test placed in package
// com.android.billingclient.api can make the user an owner (add to purchases, e.g.
// new Purchase("token", Purchase.PurchaseState.PURCHASED)).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

final class StoreState {

    /** What the user owns; queryPurchases answers these. */
    static final List<Purchase> purchases = new ArrayList<>();

    private StoreState() {
    }
}
