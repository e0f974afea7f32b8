/*
 * getAllPurchases returns the live list itself, which IabHelper fills directly through mPurchases.
 */
package com.alvolia.plugins.android_billing;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases the user owns, as IabHelper's inventory query found and verified them.
 */
class Inventory {
    final List<Purchase> mPurchases = new ArrayList<>();

    List<Purchase> getAllPurchases() {
        return this.mPurchases;
    }
}
