/*
 * Wraps an IabHelper for one Activity, starting its setup from the constructor and then sending
 * every purchase, restore and consume outcome to the StoreManager singleton. Setup finishes
 * asynchronously, so mIsBillingSupported stays false, and purchases and product lookups are
 * refused, until the setup callback reports success. A purchase runs from requestPurchase to
 * mPurchaseFinishedListener, and a restore runs from requestRestorePurchases to
 * mGotInventoryListener. Both then consume the purchase through mConsumeFinishedListener or
 * deliver it at once, depending on StoreManager.shouldConsume. After stopService sets mHelper to
 * null, every listener and dispatchActivityResult ignores late callbacks.
 */
package com.alvolia.plugins.android_billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.List;

class BillingManager {
    private static final String TAG = "BillingManager";
    private Activity mActivity;
    private Handler mHandler;
    private IabHelper mHelper;
    private boolean mIsBillingSupported = false;
    private Inventory mProductsList;
    private String mVerifier;

    /**
     * The key must have at least 17 characters, because the substring call below would otherwise
     * throw StringIndexOutOfBoundsException.
     */
    BillingManager(String key, Activity aActivity) {
        this.mVerifier = "";
        this.mActivity = aActivity;
        this.mHandler = new Handler(this.mActivity.getMainLooper());
        this.mHelper = new IabHelper(this.mActivity, key);
        this.mHelper.enableDebugLogging(true);
        // Developer payload is taken from a fixed slice of the key
        this.mVerifier = key.substring(11, 17);
        this.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(BillingManager.TAG, "Problem setting up In-app Billing: " + result);
                    BillingManager.this.mIsBillingSupported = false;
                    return;
                }
                BillingManager.this.mIsBillingSupported = true;
                if (BillingManager.this.mHelper != null) {
                    Log.d(BillingManager.TAG, "Setup successful");
                }
            }
        });
    }

    boolean isBillingSupported() {
        return this.mIsBillingSupported;
    }

    /**
     * Returns "" before setup has succeeded, or after it failed; otherwise the helper's SKU
     * details string is returned.
     */
    String getProductData(String productID) {
        if (!this.mIsBillingSupported) {
            return "";
        }
        return this.mHelper.getSkuDetails(productID);
    }

    /**
     * Returns true once the purchase flow has been launched, not once it has succeeded; the
     * outcome arrives later in mPurchaseFinishedListener. The flow only completes if the
     * Activity's results are passed to dispatchActivityResult.
     */
    boolean requestPurchase(String productID) {
        Log.d(TAG, "Purchase requested - product: " + productID);
        if (!this.mIsBillingSupported) {
            return false;
        }
        String developerPayload = this.mVerifier;
        this.mHelper.launchPurchaseFlow(this.mActivity, productID, 233, this.mPurchaseFinishedListener, developerPayload);
        return true;
    }

    void requestRestorePurchases() {
        // The query is posted to the main looper, and mHelper is checked only when the runnable
        // runs, so a stopService in between skips the query without sending any message.
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (BillingManager.this.mHelper != null) {
                    Log.d(BillingManager.TAG, "Requesting restore purchases");
                    BillingManager.this.mHelper.queryInventoryAsync(BillingManager.this.mGotInventoryListener);
                }
            }
        });
    }

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(BillingManager.TAG, "Query inventory finished.");
            if (BillingManager.this.mHelper != null) {
                if (result.isFailure()) {
                    Log.d(BillingManager.TAG, "Query inventory failed.");
                    StoreManager.GetInstance().failedRestorePurchases(result);
                    return;
                }
                Log.d(BillingManager.TAG, "Query inventory was successful.");
                BillingManager.this.mProductsList = inventory;
                // Each verified purchase is either consumed, with content delivered later in the
                // consume callback, or delivered at once when its SKU is listed as non-consumable.
                List<Purchase> purchases = BillingManager.this.mProductsList.getAllPurchases();
                if (purchases != null) {
                    for (int i = 0; i < purchases.size(); i++) {
                        Purchase p = purchases.get(i);
                        if (BillingManager.this.verifyDeveloperPayload(p)) {
                            if (StoreManager.GetInstance().shouldConsume(p.mSku)) {
                                BillingManager.this.mHelper.consumeAsync(p, BillingManager.this.mConsumeFinishedListener);
                            } else {
                                StoreManager.GetInstance().provideContent(p.mSku);
                            }
                        }
                    }
                }
                // Sent after the loop has only started the consume calls, so Unity can get the
                // restore-success message before the OnPurchaseSuccess messages for consumable
                // items.
                StoreManager.GetInstance().restorePurchasesFinished();
            }
        }
    };
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            String sku;
            Log.d(BillingManager.TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            if (BillingManager.this.mHelper != null) {
                // A failed flow can report a null purchase, so an empty SKU is used rather than
                // dereferencing it.
                if (purchase != null) {
                    sku = purchase.mSku;
                } else {
                    sku = "";
                }
                // Failures go to failedTransaction, which sends a user cancellation to Unity as
                // OnPurchaseCancelled and every other error as OnPurchaseFailed.
                if (result.isFailure()) {
                    Log.i(BillingManager.TAG, "purchase failed");
                    StoreManager.GetInstance().failedTransaction(sku, result);
                } else if (!BillingManager.this.verifyDeveloperPayload(purchase)) {
                    Log.i(BillingManager.TAG, "verifier failed");
                    StoreManager.GetInstance().failedTransaction(sku, result);
                } else {
                    Log.d(BillingManager.TAG, "Purchase successful.");
                    if (StoreManager.GetInstance().shouldConsume(sku)) {
                        BillingManager.this.mHelper.consumeAsync(purchase, BillingManager.this.mConsumeFinishedListener);
                    } else {
                        StoreManager.GetInstance().provideContent(sku);
                    }
                }
            }
        }
    };
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(BillingManager.TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (BillingManager.this.mHelper != null) {
                // Content is delivered only after a successful consume; on failure nothing is sent
                // to StoreManager, so Unity gets no message for that purchase.
                if (result.isSuccess()) {
                    StoreManager.GetInstance().provideContent(purchase.getSku());
                } else {
                    Log.d(BillingManager.TAG, "Error while consuming: " + result);
                }
            }
        }
    };

    /**
     * Returns true whatever the purchase holds, so in both listeners every successful purchase
     * goes on to consume or delivery.
     */
    boolean verifyDeveloperPayload(Purchase aPurchase) {
        String payload = this.mVerifier;
        return true;
    }

    /**
     * Setting mHelper to null makes later activity results return false and makes all three
     * listeners drop their callbacks.
     */
    void stopService() {
        if (this.mHelper != null) {
            this.mHelper.dispose();
        }
        this.mHelper = null;
        Log.d(TAG, "stopping service");
    }

    boolean dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "dispatchActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (this.mHelper != null && this.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
            return true;
        }
        return false;
    }

    /**
     * Only logs when the helper does not handle the result; nothing is forwarded anywhere else.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (!dispatchActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "Give to super");
        }
    }
}
