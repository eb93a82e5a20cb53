/*
 * Answers billing calls from in-memory product and ownership tables.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.PlayConsole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Play Store's billing service (not rebuilt). It sells the products of
 * play-console.txt and answers unpaid: the purchase screen comes back cancelled and nothing is
 * owned. Only a test's own call sets mPaid, and even then it has no key to sign its purchases with.
 */
public class PlayStore extends IInAppBillingService.Stub {

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    public boolean mPaid = false;

    private final Context mContext;
    private final Map<String, String> mProducts = PlayConsole.read("product");
    private final Map<String, String> mOwned = new LinkedHashMap<>();

    public PlayStore(Context context) {
        mContext = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return (apiVersion == 3 && type.equals("inapp")) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mProducts.containsKey(id)) {
                details.add("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"price\":\"" + mProducts.get(id) + "\"}");
            }
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    /** The purchase screen carries its own answer, which the host hands back to the activity. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mProducts.containsKey(sku)) {
            return answer(ITEM_UNAVAILABLE);
        }
        if (mOwned.containsKey(sku)) {
            return answer(ITEM_ALREADY_OWNED);
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("RESPONSE_CODE", USER_CANCELED);
        if (mPaid) {
            String data = "{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"token." + sku + "\",\"developerPayload\":\"" + developerPayload + "\"}";
            mOwned.put(sku, data);
            // Signatures are empty here, unlike the Play Store, which signs purchase data with the
            // app's key; ownership is also recorded when the buy intent is made, not when payment
            // completes.
            screen.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "");
        }
        Bundle answer = answer(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = answer(OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(mOwned.keySet()));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(mOwned.values()));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.nCopies(mOwned.size(), "")));
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Derives the product id from its own "token." form, unlike the Play Store's opaque
        // tokens.
        return mOwned.keySet().remove(purchaseToken.substring("token.".length())) ? OK : ITEM_NOT_OWNED;
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }
}
