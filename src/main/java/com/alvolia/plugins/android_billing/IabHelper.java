/*
 * Wraps Google Play's in-app billing service. startSetup binds it and fills mService, and every
 * other call goes through that field, so setup must have reported success before any of them is
 * used. A purchase starts in launchPurchaseFlow, which records the request code and listener, and
 * ends when the activity result reaches handleActivityResult. Data from the buy screen and from
 * the owned-purchase query both pass through verifiedPurchase. The async calls post to the main
 * looper, and dispose unbinds and drops the service and any pending listener.
 */
package com.alvolia.plugins.android_billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Speaks to Google Play's in-app billing service (v3) for BillingManager. Every purchase that the
 * service reports is verified with the app's public key; one that fails is not handed on as bought.
 */
class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Codes from -1001 down come from this class, not from the service; IabResult treats every
     * code but 0 as a failure.
     */
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * This is the application context, not the one passed in, so binding and unbinding always use
     * the same context, whichever activity built the helper.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * The async methods post their work here, so it runs, and their listeners are called, on the
     * main thread once the current main-thread task ends.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Set in onServiceConnected and cleared on disconnect or dispose; the service calls below use
     * it directly, so they need a connected service.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * One purchase at a time: launchPurchaseFlow sets both fields and handleActivityResult clears
     * the listener, so a newer launch replaces an older pending one.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    IabHelper(Context ctx, String base64PublicKey) {
        this.mContext = ctx.getApplicationContext();
        this.mSignatureBase64 = base64PublicKey;
    }

    void enableDebugLogging(boolean enable) {
        this.mDebugLog = enable;
    }

    /** Binds Play's billing service and asks whether it sells in-app items to this app. */
    void startSetup(final OnIabSetupFinishedListener listener) {
        this.mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IabHelper.this.mService = IInAppBillingService.Stub.asInterface(service);
                // Starts as unavailable, so a binder that asInterface turns into null reports
                // failure, not success.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (IabHelper.this.mService != null) {
                        response = IabHelper.this.mService.isBillingSupported(API_VERSION, IabHelper.this.mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only response 0 is success; this runs inside onServiceConnected, which Android
                // calls on the main thread.
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing unavailable."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // mServiceConn stays set, so dispose still unbinds; service calls made before a
                // reconnect find no service.
                IabHelper.this.mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        if (!this.mContext.bindService(serviceIntent, this.mServiceConn, Context.BIND_AUTO_CREATE)) {
            // A refused bind will never connect, so the listener hears at once and dispose skips
            // unbinding.
            this.mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /** Starts Play's buy screen for the sku; its answer comes back through handleActivityResult. */
    void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result;
        try {
            // extraData becomes the developer payload; the bundle's RESPONSE_CODE says whether a
            // buy screen was issued.
            Bundle buyIntentBundle = this.mService.getBuyIntent(API_VERSION, this.mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                this.mRequestCode = requestCode;
                this.mPurchaseListener = listener;
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item " + sku);
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Each failure path calls back here with a null purchase; success calls back later, from
        // handleActivityResult.
        listener.onIabPurchaseFinished(result, null);
    }

    /** Turns the buy screen's answer into a verified purchase or a failure; false if it isn't one. */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, or a result with no purchase pending, go back to the caller as
        // false.
        if (requestCode != this.mRequestCode || this.mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = this.mPurchaseListener;
        // Cleared before the callback, so one result can't be delivered twice and a purchase the
        // listener launches is not wiped afterwards.
        this.mPurchaseListener = null;
        // A missing RESPONSE_CODE extra reads as 0; a null intent becomes IABHELPER_BAD_RESPONSE.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", 0);
        IabResult result;
        Purchase purchase = null;
        // The checks run in order: cancel, then any other non-OK activity result, then the service
        // code. For example, RESULT_OK with null data gives -1002 and "Problem purchasing item.".
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            // This is the only place purchase becomes non-null; a signature that fails leaves it
            // null, and the result becomes IABHELPER_VERIFICATION_FAILED.
            purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            result = purchase != null ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                    : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Lists the owned purchases that pass verification, on the main looper. */
    void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // A single call with a null continuation token; no further page is requested.
                    Bundle owned = IabHelper.this.mService.getPurchases(API_VERSION, IabHelper.this.mContext.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = owned.getInt("RESPONSE_CODE");
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // Data and signatures are paired by index; an entry that fails
                        // verification is dropped while the result stays OK.
                        for (int i = 0; i < data.size(); i++) {
                            Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
                            if (purchase != null) {
                                inventory.mPurchases.add(purchase);
                            }
                        }
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                }
                // The inventory is passed on failure too, and is then empty, because entries are
                // added only after an OK response.
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    /** Consumes the purchase, so that it can be bought again, on the main looper. */
    void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // The service consumes by the token taken from the signed JSON; mSku only
                    // labels the message.
                    int response = IabHelper.this.mService.consumePurchase(API_VERSION, IabHelper.this.mContext.getPackageName(), purchase.mToken);
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.mSku);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.mSku);
                }
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /** The store's details of the sku as JSON, "" when the store has none. */
    String getSkuDetails(String sku) {
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Collections.singletonList(sku)));
        try {
            Bundle details = this.mService.getSkuDetails(API_VERSION, this.mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            List<String> list = details.getStringArrayList("DETAILS_LIST");
            // Only the first entry is used; a non-OK code, a missing list or an empty list all
            // fall through to the empty string.
            if (details.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK && list != null && !list.isEmpty()) {
                return list.get(0);
            }
        } catch (RemoteException e) {
            // Logged and swallowed, so a caller sees "" for a remote failure just as for an
            // unknown sku; the query runs on the calling thread.
            Log.w(TAG, "Remote exception while querying " + sku, e);
        }
        return "";
    }

    void dispose() {
        // A second call finds mServiceConn null and skips unbinding; with the listener gone,
        // handleActivityResult returns false for a purchase still on screen.
        if (this.mServiceConn != null) {
            this.mContext.unbindService(this.mServiceConn);
        }
        this.mServiceConn = null;
        this.mService = null;
        this.mPurchaseListener = null;
    }

    /** The purchase if its data carries a SHA1withRSA signature by the app's key, else null. */
    private Purchase verifiedPurchase(String data, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // The public key is decoded from its Base64 X.509 form and rebuilt on every call.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(this.mSignatureBase64, Base64.DEFAULT))));
            // getBytes uses the default charset, UTF-8 on Android, so these bytes match the signed
            // ones only if the JSON was signed as UTF-8.
            verifier.update(data.getBytes());
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return new Purchase(data);
            }
        } catch (Exception e) {
            Log.w(TAG, "Purchase verification failed", e);
        }
        if (this.mDebugLog) {
            Log.d(TAG, "Purchase signature does not verify: " + data);
        }
        return null;
    }
}
