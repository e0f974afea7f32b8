/*
 * Exercises StoreManager end to end against HTRActivity and a StandInStore, reading what it sends
 * to the game from Robolectric's "Unity"-tagged log lines, each in the form
 * object.method(argument). setUp clears the static _instance, so every test starts uninitialised,
 * then lists gold and premium in a fresh store. A test binds a store with openStore, or skips it
 * to leave billing unbound. It buys by capturing the buy intent, pays with the matching private
 * key or an unrelated one, and drains the main looper so the posted inventory and consume work
 * finishes before messages() is read.
 */
package com.alvolia.plugins.android_billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.alvolia.htr.HTRActivity;
import com.android.vending.billing.StandInStore;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StoreManagerTest {
    private HTRActivity activity;
    private KeyPair keys;
    private StandInStore store;

    @Before
    public void setUp() throws Exception {
        // Without clearing _instance, a StoreManager left from an earlier test, bound to that
        // test's activity and store, would carry over.
        Field instance = StoreManager.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(HTRActivity.class).setup().get();
        keys = newKeys();
        store = new StandInStore(activity);
        store.listProduct("gold", "Gold", "$0.99");
        store.listProduct("premium", "Premium", "$4.99");
    }

    @Test
    public void withoutPlayBillingIsDisabled() {
        // No binder is registered for the billing intent here, so setup can't succeed and every
        // request answers as disabled.
        init();
        assertEquals(0, StoreManager.Request(1, "gold", "Store"));
        StoreManager.Request(2, "", "Store");
        assertEquals(Arrays.asList("Store.OnPurchasesDisabled()", "Store.OnPurchasesDisabled()"), messages());
        assertEquals("", StoreManager.GetProductData("gold"));
        assertEquals(-1, StoreManager.Request(3, "", "Store"));
    }

    @Test
    public void consumableBoughtIsConsumedThenDelivered() throws Exception {
        openStore(store);
        pay(buy("gold"), keys.getPrivate());
        assertEquals(Arrays.asList("Store.OnPurchaseSuccess(gold)"), messages());
        // Reading the store directly shows that nothing stays owned, which proves gold was
        // consumed, not just delivered.
        assertTrue(store.getPurchases(3, activity.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void nonConsumableBoughtIsDeliveredAndRestored() throws Exception {
        openStore(store);
        // Request code 4 registers skus, separated by '|', as not to be consumed; premium then
        // stays owned, so the restore at code 2 delivers it a second time.
        StoreManager.Request(4, "premium|extra", "Store");
        pay(buy("premium"), keys.getPrivate());
        StoreManager.Request(2, "", "Store");
        idle();
        assertEquals(Arrays.asList("Store.OnPurchaseSuccess(premium)", "Store.OnPurchaseSuccess(premium)",
                "Store.OnRestorePurchasesSuccess()"), messages());
    }

    @Test
    public void cancelledForgedAndUnknownPurchasesAreNotDelivered() throws Exception {
        openStore(store);
        // Three failures in turn: a cancel, a purchase signed with an unrelated key, and an
        // unlisted sku that the store refuses before any buy screen starts. The forged gold stays
        // owned in the store, but the restore drops it at verification, so only
        // OnRestorePurchasesSuccess follows.
        shadowOf(activity).receiveResult(buy("gold"), Activity.RESULT_CANCELED, null);
        pay(buy("gold"), newKeys().getPrivate());
        StoreManager.Request(1, "unknown", "Store");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        StoreManager.Request(2, "", "Store");
        idle();
        assertEquals(Arrays.asList("Store.OnPurchaseCancelled()", "Store.OnPurchaseFailed()",
                "Store.OnPurchaseFailed()", "Store.OnRestorePurchasesSuccess()"), messages());
    }

    @Test
    public void failedRestoreQueryIsReported() throws Exception {
        // This store answers getPurchases with code 6 and no lists; IabHelper reads the lists only
        // on OK, so its "Error refreshing inventory." message reaches the script.
        openStore(new StandInStore(activity) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", 6);
                return answer;
            }
        });
        StoreManager.Request(2, "", "Store");
        idle();
        assertEquals(Arrays.asList("Store.OnRestorePurchasesFailed(Error refreshing inventory.)"), messages());
    }

    @Test
    public void productDataReviewAndStop() throws Exception {
        openStore(store);
        // Product data is the store's JSON for the sku, taken from the first DETAILS_LIST entry.
        assertTrue(StoreManager.GetProductData("gold").contains("\"productId\":\"gold\""));
        assertEquals("", StoreManager.GetProductData("unknown"));
        // ReviewApp opens the market details page of whatever package it is given, here a fixed
        // one.
        StoreManager.ReviewApp("com.alvolia.mobile.htrplus");
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals("market://details?id=com.alvolia.mobile.htrplus", review.getDataString());
        StoreManager.StopBillingService();
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    private void init() {
        StoreManager.Init(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        idle();
    }

    /**
     * The bind answer must be registered before init, so that Init's setup connects to playStore.
     */
    private void openStore(StandInStore playStore) {
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), playStore);
        init();
    }

    /**
     * Request code 1 buys; Robolectric doesn't open the buy screen, so its intent comes from the
     * started-for-result queue.
     */
    private Intent buy(String sku) {
        StoreManager.Request(1, sku, "Store");
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void pay(Intent buyIntent, PrivateKey key) throws Exception {
        // store.pay signs with the given key and builds the buy screen's answer; receiveResult
        // delivers it, and idle() runs the consume and the messages posted afterwards.
        shadowOf(activity).receiveResult(buyIntent, Activity.RESULT_OK, store.pay(buyIntent, key));
        idle();
    }

    /**
     * Each call makes an unrelated RSA pair, which is how the forged purchase gets a key the app
     * doesn't know.
     */
    private static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /**
     * Robolectric clears ShadowLog between tests, so these are only this test's "Unity" lines, in
     * order.
     */
    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
