/*
 * Acts as the Unity-facing store bridge: the static methods are called from Unity and forward to
 * one lazily created StoreManager, which owns a BillingManager. Results come back through
 * UnitySendMessage to the object named by the response listener, which Request overwrites on every
 * call. Init must run before Request, GetProductData, StopBillingService or
 * DispatchActivityResult, since these dereference m_billingManager without a null check. Product
 * IDs registered through request type 4 decide whether BillingManager consumes a purchase or
 * delivers it directly.
 */
package com.alvolia.plugins.android_billing;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Vector;

public class StoreManager {
    private BillingManager m_billingManager;
    private String m_responseListener;
    private static StoreManager _instance = null;
    /**
     * Only ever grows: IDs are appended by request type 4 and never removed, so repeated
     * registrations leave duplicates that do not change lookups.
     */
    private Vector<String> m_nonConsumableObjects = new Vector<>();

    private StoreManager() {
        this.m_responseListener = null;
        this.m_billingManager = null;
    }

    static synchronized StoreManager GetInstance() {
        if (_instance == null) {
            _instance = new StoreManager();
        }
        return _instance;
    }

    void setResponseListener(String aListener) {
        this.m_responseListener = aListener;
    }

    String getResponseListener() {
        return this.m_responseListener;
    }

    void requestPurchase(String aItemID) {
        if (this.m_billingManager.isBillingSupported()) {
            this.m_billingManager.requestPurchase(aItemID);
        } else {
            UnityPlayer.UnitySendMessage(getResponseListener(), "OnPurchasesDisabled", "");
        }
    }

    void requestRestorePurchases() {
        if (this.m_billingManager.isBillingSupported()) {
            this.m_billingManager.requestRestorePurchases();
        } else {
            UnityPlayer.UnitySendMessage(getResponseListener(), "OnPurchasesDisabled", "");
        }
    }

    /**
     * A linear scan in which any ID not registered as non-consumable counts as consumable, so the
     * default is true, including when the list is empty.
     */
    boolean shouldConsume(String aItemID) {
        for (int i = 0; i < this.m_nonConsumableObjects.size(); i++) {
            if (this.m_nonConsumableObjects.get(i).equals(aItemID)) {
                return false;
            }
        }
        return true;
    }

    void provideContent(String aItemID) {
        UnityPlayer.UnitySendMessage(getResponseListener(), "OnPurchaseSuccess", aItemID);
    }

    void refundContent(String aItemID) {
        UnityPlayer.UnitySendMessage(getResponseListener(), "OnRefund", aItemID);
    }

    /**
     * Only IABHELPER_USER_CANCELLED is reported as a cancellation; every other response code,
     * including a failed payload check, becomes OnPurchaseFailed.
     */
    void failedTransaction(String aItemID, IabResult aError) {
        Log.d("StoreManager", "response code: " + aError.getResponse());
        if (aError.getResponse() != IabHelper.IABHELPER_USER_CANCELLED) {
            UnityPlayer.UnitySendMessage(getResponseListener(), "OnPurchaseFailed", aItemID);
        } else {
            UnityPlayer.UnitySendMessage(getResponseListener(), "OnPurchaseCancelled", aItemID);
        }
    }

    void failedRestorePurchases(IabResult aError) {
        UnityPlayer.UnitySendMessage(getResponseListener(), "OnRestorePurchasesFailed", aError.getMessage());
    }

    void restorePurchasesFinished() {
        UnityPlayer.UnitySendMessage(getResponseListener(), "OnRestorePurchasesSuccess", "");
    }

    /**
     * Creates the BillingManager only once, on Unity's current activity; later calls with another
     * key are ignored.
     */
    public static void Init(String aKey) {
        if (GetInstance().m_billingManager == null) {
            GetInstance().m_billingManager = new BillingManager(aKey, UnityPlayer.currentActivity);
        }
    }

    /**
     * Returns 0 for an accepted request and -1 for any unknown type, including 3. The listener
     * name is stored even when the type is rejected.
     */
    public static int Request(int aRequestType, String aItemID, String aResponseListenerName) {
        GetInstance().setResponseListener(aResponseListenerName);
        switch (aRequestType) {
            case 1:
                GetInstance().requestPurchase(aItemID);
                break;
            case 2:
                GetInstance().requestRestorePurchases();
                break;
            case 3:
            default:
                Log.w("StoreManager", "invalid request type " + aRequestType);
                return -1;
            case 4:
                // Pipe-separated list of non-consumable product IDs
                String[] itemList = aItemID.split("\\|");
                for (int i = 0; i < itemList.length; i++) {
                    GetInstance().m_nonConsumableObjects.add(itemList[i]);
                }
                break;
        }
        return 0;
    }

    public static String GetProductData(String aItemID) {
        return GetInstance().m_billingManager.getProductData(aItemID);
    }

    public static void ReviewApp(String aAppID) {
        // Opens the store page through the market scheme; if no installed app handles it,
        // startActivity throws ActivityNotFoundException.
        UnityPlayer.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + aAppID)));
    }

    public static void StopBillingService() {
        GetInstance().m_billingManager.stopService();
    }

    public static boolean DispatchActivityResult(int requestCode, int resultCode, Intent data) {
        return GetInstance().m_billingManager.dispatchActivityResult(requestCode, resultCode, data);
    }
}
