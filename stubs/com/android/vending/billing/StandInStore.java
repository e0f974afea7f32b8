package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's in-app billing service (v3) and its buy screen. It charges nobody:
 * whoever plays the store's console lists its products, and a buy completes only through pay(),
 * which a test calls with the private key that signs the purchase.
 */
public class StandInStore extends IInAppBillingService.Stub
{
	private final Context mContext;
	private final Map<String, String> mProducts = new LinkedHashMap<>();
	// sku -> {purchase data, signature, purchase token}
	private final Map<String, String[]> mOwned = new LinkedHashMap<>();

	public StandInStore(Context context)
	{
		mContext = context;
	}

	public void listProduct(String sku, String title, String price) throws JSONException
	{
		mProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
				.put("title", title).put("price", price).toString());
	}

	/** The buy screen's answer once the user has paid: the purchase, signed with the given key. */
	public Intent pay(Intent buyIntent, PrivateKey key) throws JSONException, GeneralSecurityException
	{
		String sku = buyIntent.getStringExtra("sku");
		String token = UUID.randomUUID().toString();
		String json = new JSONObject().put("packageName", buyIntent.getStringExtra("packageName"))
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", buyIntent.getStringExtra("developerPayload"))
				.put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key);
		signer.update(json.getBytes());
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		mOwned.put(sku, new String[] {json, signature, token});
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mProducts.containsKey(sku)) {
				details.add(mProducts.get(sku));
			}
		}
		Bundle answer = response(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (!mProducts.containsKey(sku)) {
			return response(4);
		}
		if (mOwned.containsKey(sku)) {
			return response(7);
		}
		Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku)
				.putExtra("packageName", packageName).putExtra("developerPayload", developerPayload);
		Bundle answer = response(0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		// apiVersion, packageName, type and continuationToken are ignored, and every owned item
		// comes back in one answer; Play can split a long list into pages and hand back a
		// continuation token for the rest.
		ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
		for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
			skus.add(owned.getKey());
			data.add(owned.getValue()[0]);
			signatures.add(owned.getValue()[1]);
		}
		Bundle answer = response(0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (Iterator<String[]> owned = mOwned.values().iterator(); owned.hasNext(); ) {
			if (owned.next()[2].equals(purchaseToken)) {
				owned.remove();
				return 0;
			}
		}
		return 8;
	}

	private static Bundle response(int code)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}
}
