/*
 * Binds to the Play Store's billing service in Init, and once the connection arrives checks for
 * version 3 "inapp" support. The service handle mService then serves every later call:
 * RefreshProducts asks prices for the registered ids and lists owned purchases, Purchase starts
 * the store's purchase screen, and Consume spends an owned purchase by its token. Owned purchases
 * pass through Verify against the key given to Init. Each outcome is logged and also sent to Unity
 * through Send. Calls made before onServiceConnected find mService null and end in their catch
 * blocks with a failure message.
 */
package pl.obberel.androidnative;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app purchases through Google Play's In-app Billing service, version 3. Status reaches Unity
 * as "onInAppBilling" messages: Ready, Unavailable, Product|id|price, Owned|id, Purchased|id,
 * PurchaseFailed|id, Consumed|id and ConsumeFailed|id.
 */
public class InAppBilling implements ServiceConnection {

    // Constants

    protected static final int API_VERSION = 3;
    /**
     * Differs from the request codes that the tests show for the achievements and leaderboard
     * screens (1001 and 1002), so onActivityResult can pick out the purchase screen's answer.
     */
    protected static final int REQUEST_PURCHASE = 1003;
    protected static final String TYPE = "inapp";

    // Private

    private IInAppBillingService mService = null;
    private boolean mBound = false;
    private String mPublicKey = null;
    /**
     * Holds only the id of the latest Purchase, so a second Purchase before the first screen
     * answers makes both results name the second id.
     */
    private String mPurchasing = null;
    /**
     * Kept free of duplicates by RegisterProduct, so each id is asked once and reported at most
     * once per refresh.
     */
    private final ArrayList<String> mProducts = new ArrayList<String>();

    // Methods

    /**
     * Only the first call binds, and later calls with another key are ignored. The answer comes
     * in onServiceConnected.
     */
    public void Init (String publicKey) {
        // The key doubles as the "already initialised" flag, so even after a failed bind later
        // calls do nothing.
        if (mPublicKey == null) {
            Log.d("UnityNative", "InAppBilling init");

            mPublicKey = publicKey;

            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            intent.setPackage("com.android.vending");

            // False when nothing answers the intent; Unity then hears Unavailable at once, since
            // onServiceConnected will never come.
            mBound = UnityPlayer.currentActivity.bindService(intent, this, Context.BIND_AUTO_CREATE);

            if (!mBound) {
                Send("Unavailable");
            }
        }
    }

    public void RegisterProduct (String id) {
        if (!mProducts.contains(id)) {
            mProducts.add(id);
        }
    }

    public void RefreshProducts () {
        try {
            Bundle query = new Bundle();
            // The whole registered list goes out, and the store answers only ids it sells, so
            // unknown ids simply get no Product message.
            query.putStringArrayList("ITEM_ID_LIST", mProducts);

            Bundle details = mService.getSkuDetails(API_VERSION, PackageName(), TYPE, query);

            // A non-zero code skips prices but still reports owned purchases below; an exception
            // in either part ends the whole refresh.
            if (details.getInt("RESPONSE_CODE") == 0) {
                for (String json: details.getStringArrayList("DETAILS_LIST")) {
                    JSONObject product = new JSONObject(json);

                    Send("Product|" + product.getString("productId") + "|" + product.getString("price"));
                }
            }

            for (JSONObject purchase: OwnedPurchases()) {
                Send("Owned|" + purchase.getString("productId"));
            }
        }
        catch (Exception e) {
            Log.d("UnityNative", "InAppBilling refresh error: " + e.getMessage());
        }
    }

    /**
     * The purchase screen answers through AndroidNativeBridge.onActivityResult with
     * REQUEST_PURCHASE.
     */
    public void Purchase (String id) {
        // Set before the try so that both the failure message below and a later onActivityResult
        // name this id.
        mPurchasing = id;

        try {
            Bundle buy = mService.getBuyIntent(API_VERSION, PackageName(), id, TYPE, "");
            PendingIntent intent = buy.getParcelable("BUY_INTENT");

            if ( (buy.getInt("RESPONSE_CODE") == 0) && (intent != null) ) {
                // The return keeps the failure message below for the three failure paths: a
                // non-zero code, no intent, or an exception.
                UnityPlayer.currentActivity.startIntentSenderForResult(intent.getIntentSender(), REQUEST_PURCHASE, new Intent(), 0, 0, 0);
                return;
            }
        }
        catch (Exception e) {
            Log.d("UnityNative", "InAppBilling purchase error: " + e.getMessage());
        }

        Send("PurchaseFailed|" + id);
    }

    public void Consume (String id) {
        try {
            // The productId test comes first, so consumePurchase runs only for a matching
            // purchase, and the first one the store accepts ends the loop. Only verified purchases
            // reach here, so an unverified one always gives ConsumeFailed.
            for (JSONObject purchase: OwnedPurchases()) {
                if (purchase.getString("productId").equals(id) && (mService.consumePurchase(API_VERSION, PackageName(), purchase.getString("purchaseToken")) == 0)) {
                    Send("Consumed|" + id);
                    return;
                }
            }
        }
        catch (Exception e) {
            Log.d("UnityNative", "InAppBilling consume error: " + e.getMessage());
        }

        Send("ConsumeFailed|" + id);
    }

    /**
     * Only purchases whose signature verifies count as owned.
     */
    private ArrayList<JSONObject> OwnedPurchases () throws Exception {
        ArrayList<JSONObject> owned = new ArrayList<JSONObject>();

        // A null continuation token reads only the first page of purchases.
        Bundle purchases = mService.getPurchases(API_VERSION, PackageName(), TYPE, null);

        if (purchases.getInt("RESPONSE_CODE") == 0) {
            ArrayList<String> data = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

            // Data and signatures are paired by index, so both lists must be the same length.
            for (int i = 0; i < data.size(); i++) {
                if (Verify(data.get(i), signatures.get(i))) {
                    owned.add(new JSONObject(data.get(i)));
                }
            }
        }

        return owned;
    }

    /**
     * SHA1withRSA over the purchase data, against the app's public key from the Play Console.
     */
    private boolean Verify (String data, String signature) {
        try {
            // The key is decoded on every call. A key that is not base64 of an X.509 RSA key, such
            // as the tests' "key", throws here, so nothing verifies.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));

            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(data.getBytes());

            // A null data or signature throws before this, and an empty signature cannot match, so
            // both give false.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e) {
            Log.d("UnityNative", "InAppBilling signature not verified: " + e.getMessage());
        }

        return false;
    }

    private String PackageName () {
        return UnityPlayer.currentActivity.getPackageName();
    }

    private void Send (String message) {
        Log.d("UnityNative", "InAppBilling " + message);
        // The tests read these as "UnityNative.onInAppBilling(message)" from the UnitySendMessage
        // log.
        UnityPlayer.UnitySendMessage("UnityNative", "onInAppBilling", message);
    }

    // Callbacks

    @Override
    public void onServiceConnected (ComponentName name, IBinder service) {
        // Gives null for a binder of another kind, which the check below turns into Unavailable.
        mService = IInAppBillingService.Stub.asInterface(service);

        try {
            if ( (mService != null) && (mService.isBillingSupported(API_VERSION, PackageName(), TYPE) == 0) ) {
                Send("Ready");
                return;
            }
        }
        catch (Exception e) {
            Log.d("UnityNative", "InAppBilling init error: " + e.getMessage());
        }

        Send("Unavailable");
    }

    @Override
    public void onServiceDisconnected (ComponentName name) {
        // mBound stays true, so onDestroy still unbinds the connection.
        mService = null;
    }

    /**
     * Every result reaches this method, so only REQUEST_PURCHASE is handled.
     */
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PURCHASE) {
            // Null extras make Verify fail inside its own try, so a result without purchase data
            // counts as PurchaseFailed.
            if ( (resultCode == Activity.RESULT_OK) && (data != null) && Verify(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE")) ) {
                Send("Purchased|" + mPurchasing);
            }
            else {
                Send("PurchaseFailed|" + mPurchasing);
            }
        }
    }

    public void onDestroy () {
        // Guarded so the service is unbound once; the tests expect exactly one unbound connection
        // after destroy.
        if (mBound) {
            UnityPlayer.currentActivity.unbindService(this);
            mBound = false;
        }
    }
}
