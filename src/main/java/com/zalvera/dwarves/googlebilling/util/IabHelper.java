/*
 * Wraps the Play billing service's binder calls for one app. startSetup binds the service and
 * hands its listener the result either at once, when binding fails, or from onServiceConnected;
 * every other call then uses the bound mService, so setup must have succeeded first. Inventory
 * queries and consumes each run on a new thread and post their results through a main-looper
 * Handler. The purchase flow starts Play's buy screen from the caller's activity and stores the
 * listener, request code and sku until the activity passes the answer to handleActivityResult;
 * dispose unbinds and drops that stored listener.
 */
package com.zalvera.dwarves.googlebilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.zalvera.android.dwarves.util.SafeTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service: setup, owned items, purchases and their consumption.
 * Results of the asynchronous calls reach their listeners on the UI thread.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String VENDING_PACKAGE = "com.android.vending";
    public static final int API_VERSION = 3;
    public static final String ITEM_TYPE_INAPP = "inapp";

    // Response codes of the billing service
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also returned here when binding fails or the service is gone.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Also stands for local failures: remote exceptions, unreadable JSON or a missing result
     * intent.
     */
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    // Keys of the service's bundles and of the purchase's result intent
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Posts to the main looper, so listeners of the asynchronous calls run on the UI thread
     * whichever thread did the work.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;

    /**
     * Set when the service connects and cleared on disconnect or dispose; calls made while it is
     * null end in an exception that their catch turns into an error result, while
     * checkBillingSupported tests for null first.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConnection;

    /**
     * State of the one purchase in flight; a second launch overwrites it, so only the latest
     * purchase's answer is matched.
     */
    private int mRequestCode;
    private String mPurchasingSku;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept, so the binding is not tied to the context passed in.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Runs once the bind completes, so the listener learns whether in-app billing is
                // supported only from here.
                listener.onIabSetupFinished(checkBillingSupported());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

        };
        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(VENDING_PACKAGE);
        // bindService returns false when nothing in Play's package answers the action; the
        // listener then gets BILLING_UNAVAILABLE synchronously and no connection is kept for
        // dispose.
        if (!mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            mServiceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    private IabResult checkBillingSupported() {
        if (mService == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        }
        try {
            int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Setup successful.");
            }
            // Any non-zero code, such as 3, is passed through unchanged as the result's response.
            return new IabResult(response, "In-app billing is not supported (response: " + response + ").");
        } catch (RemoteException e) {
            return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to reach the billing service: " + e);
        }
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new SafeTask() {

            @Override
            protected void runSafe() throws Throwable {
                // Filled on the worker thread and handed to the listener only after the query
                // ends; on an error it may still hold the purchases added before the failure.
                final Inventory inventory = new Inventory();
                final IabResult result = queryPurchases(inventory);
                mHandler.post(new SafeTask() {

                    @Override
                    protected void runSafe() throws Throwable {
                        listener.onQueryInventoryFinished(result, inventory);
                    }

                });
            }

        }).start();
    }

    private IabResult queryPurchases(Inventory inventory) {
        try {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
            // getInt gives 0, which means OK, when the bundle lacks the key.
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (response: " + response + ").");
            }
            // A null list or an entry that fails to parse throws, and the catch below turns that
            // into an error result.
            for (String purchaseData : owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST)) {
                inventory.addPurchase(Purchase.fromJson(purchaseData));
            }
            return new IabResult(response, "Inventory refresh successful.");
        } catch (Exception e) {
            return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory: " + e);
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        logDebug("Launching the purchase flow for " + sku);
        IabResult failure;
        try {
            // Runs on the caller's thread, with an empty string as the developer payload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, "");
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent buyIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                // Stored before the buy screen starts, since its answer arrives later through
                // handleActivityResult.
                mRequestCode = requestCode;
                mPurchasingSku = sku;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item (response: " + response + ").");
        } catch (Exception e) {
            failure = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to launch the purchase flow: " + e);
        }
        // On failure the listener is called at once with a Purchase that carries only the sku, and
        // nothing is left pending.
        mPurchaseListener = null;
        listener.onIabPurchaseFinished(failure, new Purchase(null, sku, null, null));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A request code that doesn't match, or no purchase pending, returns false and leaves the
        // result to the caller's other handling.
        if ((requestCode != mRequestCode) || (mPurchaseListener == null)) {
            return false;
        }
        final OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before calling out, so the same answer can't be delivered twice.
        mPurchaseListener = null;
        // A missing intent is an error, and a missing RESPONSE_CODE extra counts as OK. For
        // example, RESULT_OK with code 0 and readable data yields a purchase; RESULT_CANCELED with
        // code 0 goes to the failure branch, where 0 becomes BILLING_RESPONSE_RESULT_ERROR (6) so
        // a failure never reports success.
        int response = (data == null) ? BILLING_RESPONSE_RESULT_ERROR
                : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        Purchase purchase = null;
        if ((resultCode == Activity.RESULT_OK) && (response == BILLING_RESPONSE_RESULT_OK)) {
            try {
                purchase = Purchase.fromJson(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA));
            } catch (Exception e) {
                Log.e(TAG, "Failed to read the purchase", e);
                response = BILLING_RESPONSE_RESULT_ERROR;
            }
        }
        if (purchase != null) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase successful."), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult((response == BILLING_RESPONSE_RESULT_OK)
                    ? BILLING_RESPONSE_RESULT_ERROR : response, "Purchase failed (result code: " + resultCode
                    + ", response: " + response + ")."), new Purchase(null, mPurchasingSku, null, null));
        }
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        consumeAsync(Collections.singletonList(purchase), listener, null);
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        consumeAsync(purchases, null, listener);
    }

    private void consumeAsync(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener,
            final OnConsumeMultiFinishedListener multiListener) {
        new Thread(new SafeTask() {

            @Override
            protected void runSafe() throws Throwable {
                final List<IabResult> results = new ArrayList<IabResult>();
                // Purchases are consumed one after another on this thread, each result at the same
                // index as its purchase.
                for (Purchase purchase : purchases) {
                    results.add(consume(purchase));
                }
                mHandler.post(new SafeTask() {

                    @Override
                    protected void runSafe() throws Throwable {
                        if (singleListener != null) {
                            // The single-item overload always passes a one-element list, so index
                            // 0 is that purchase and its result.
                            singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                        }
                        if (multiListener != null) {
                            multiListener.onConsumeMultiFinished(purchases, results);
                        }
                    }

                });
            }

        }).start();
    }

    private IabResult consume(Purchase purchase) {
        try {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            if (response == BILLING_RESPONSE_RESULT_OK) {
                logDebug("Consumed " + purchase.getSku());
                return new IabResult(response, "Successful consume of sku " + purchase.getSku());
            }
            return new IabResult(response, "Error consuming sku " + purchase.getSku() + " (response: " + response + ").");
        } catch (Exception e) {
            return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error consuming sku " + purchase.getSku() + ": " + e);
        }
    }

    public void dispose() {
        // Unbinds only when a binding was made, and clears the connection so a second dispose does
        // nothing more.
        if (mServiceConnection != null) {
            mContext.unbindService(mServiceConnection);
            mServiceConnection = null;
        }
        mService = null;
        mPurchaseListener = null;
    }
}
