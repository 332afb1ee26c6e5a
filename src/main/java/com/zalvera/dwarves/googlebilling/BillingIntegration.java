/*
 * Connects an IabHelper to native game code for one activity. The constructor starts asynchronous
 * setup, and on success nativeInit is queued on the GL thread, owned purchases are queried, passed
 * to native code and then consumed. requestPurchase launches the purchase flow on the UI thread,
 * and the result goes through PurchaseListener to the native success or failure callback and then
 * to consumption. Native calls go through the surface view's event queue, while IabHelper and
 * dialog work runs through runOnUiThread. After cleanup nulls the fields, any callback that checks
 * them skips its work.
 */
package com.zalvera.dwarves.googlebilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Base64;
import android.util.Log;

import com.zalvera.android.dwarves.DwarvesActivity;
import com.zalvera.android.dwarves.util.DwarvesPreferences;
import com.zalvera.android.dwarves.util.NativeLibrariesManager;
import com.zalvera.android.dwarves.util.SafeTask;
import com.zalvera.dwarves.googlebilling.util.IabHelper;
import com.zalvera.dwarves.googlebilling.util.IabResult;
import com.zalvera.dwarves.googlebilling.util.Inventory;
import com.zalvera.dwarves.googlebilling.util.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public final class BillingIntegration {

    private static final String TAG = "BillingIntegration";

    //-----------------------------------------------------------------------------------------------------------------
    // Constants
    //-----------------------------------------------------------------------------------------------------------------
    private static final int msRequestCode = 1001001;

    //-----------------------------------------------------------------------------------------------------------------
    // Data
    //-----------------------------------------------------------------------------------------------------------------

    private DwarvesActivity mParentActivity;
    /**
     * Its queueEvent is the route for every native call here; cleanup sets it to null.
     */
    private Cocos2dxGLSurfaceView mGLSurfaceView;
    /**
     * This object owns the helper: cleanup disposes it and sets it to null, so each method copies
     * it into a local and checks for null before using it.
     */
    private IabHelper mInAppBillingHelper;
    /**
     * Passed unchanged to nativeInit once setup succeeds.
     */
    private final boolean mDebugMode;

    //-----------------------------------------------------------------------------------------------------------------
    // Methods
    //-----------------------------------------------------------------------------------------------------------------

    public BillingIntegration(DwarvesActivity activity) {
        // Uses non-debug mode for the native side.
        this(activity, false);
    }

    public BillingIntegration(DwarvesActivity activity, boolean debugMode) {
        mParentActivity = activity;
        mGLSurfaceView = mParentActivity.getSurfaceView();
        mDebugMode = debugMode;
        // The flag is static, so the availability check and its alert run once per loaded class,
        // not again for instances created after an activity is recreated.
        if (!msBillinigValidated) {
            msBillinigValidated = true;
            validateBillingSystem();
        }
        // Setup is asynchronous, and billing calls should wait until the listener below reports
        // success.
        mInAppBillingHelper = new IabHelper(activity, DwarvesPreferences.getBase64PublicKey());
        mInAppBillingHelper.enableDebugLogging(false);
        mInAppBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.e(TAG, "Problem setting up In-app Billing: " + result);
                    // Showing the alert can throw, so the error is caught and logged to keep the
                    // exception out of the helper's callback.
                    try {
                        createSetupFailedAlert(result.getMessage());
                    } catch (Throwable error) {
                        Log.e(TAG, "Alert failed", error);
                    }
                } else {
                    onSetupFinished();
                }
            }
        });

    }

    /**
     * After this, handleActivityResult returns false and requestPurchase and the consume paths do
     * nothing.
     */
    public void cleanup() {
        if (mInAppBillingHelper != null) {
            mInAppBillingHelper.dispose();
            mInAppBillingHelper = null;
        }
        mParentActivity = null;
        mGLSurfaceView = null;
    }

    private void onSetupFinished() {
        // The fields are copied into locals so the null check and the later use refer to the same
        // objects.
        final Cocos2dxGLSurfaceView glView = mGLSurfaceView;
        final IabHelper iabHelper = mInAppBillingHelper;
        if ((null != glView) && (null != iabHelper)) {
            glView.queueEvent(new SafeTask() {

                @Override
                protected void runSafe() throws Throwable {
                    // This runs on the GL thread, queued ahead of the inventory handling, which is
                    // later queued on the same view.
                    nativeInit(mDebugMode);
                }

            });
            // A failed query is only logged, so owned purchases are not processed again until a
            // new integration runs setup.
            iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {

                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    if (result.isSuccess()) {
                        BillingIntegration.this.onQueryInventoryFinished(inv);
                    } else {
                        Log.e(TAG, "Failed to recetrive purchase items. " + result.getMessage());
                    }
                }

            });
        }
    }

    /**
     * The helper's result is moved onto the GL thread, where the native purchase calls are made.
     */
    private void onQueryInventoryFinished(final Inventory inventory) {
        final Cocos2dxGLSurfaceView glView = mGLSurfaceView;
        if (null != glView) {
            glView.queueEvent(new SafeTask() {

                @Override
                protected void runSafe() throws Throwable {
                    onQueryInventoryFinishedImpl(inventory);
                }

            });
        }
    }

    private void onQueryInventoryFinishedImpl(final Inventory inventory) {
        final DwarvesActivity activity = mParentActivity;
        final IabHelper iabHelper = mInAppBillingHelper;
        if ((null != activity) && (null != iabHelper)) {
            List<Purchase> purchaseList = inventory.getAllPurchases();
            final List<Purchase> processedPurchases = new ArrayList<Purchase>();
            for (Purchase purchase : purchaseList) {
                // Because of short-circuiting, nativePurchaseSucceeded is called only when
                // validateOrder returns true. A purchase is then kept for consumption if native
                // code returns true. If native code returns false, the purchase is not consumed
                // and stays owned, so a later inventory query offers it again.
                boolean isOk = (!validateOrder(purchase.getOrderId()))
                                || (nativePurchaseSucceeded(purchase.getSku()));
                if (isOk) {
                    processedPurchases.add(purchase);
                } else {
                    Log.i( TAG, "validateOrder or nativePurchaseSucceeded Failed");
                }
            }
            // Consumption goes back to the UI thread, and the list is passed on even when it is
            // empty.
            activity.runOnUiThread(new SafeTask() {

                @Override
                protected void runSafe() throws Throwable {
                    iabHelper.consumeAsync(processedPurchases, new IabHelper.OnConsumeMultiFinishedListener() {

                        @Override
                        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                            try {
                                // Purchases and results are paired by index, so both lists must
                                // have the same size. Any exception ends the loop and is logged.
                                for (int resultIndex = 0; resultIndex < purchases.size(); ++resultIndex) {
                                    onConsumeFinished(purchases.get(resultIndex), results.get(resultIndex));
                                }
                            } catch (Throwable error) {
                                Log.e(TAG, "onConsumeMultiFinished failed", error);
                            }
                        }

                    });
                }

            });
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Requests
    //-----------------------------------------------------------------------------------------------------------------

    public void requestPurchase(final String productId) {
        // If cleanup has already run, the request is silently dropped.
        final DwarvesActivity activity = mParentActivity;
        final IabHelper iabHelper = mInAppBillingHelper;
        if ((null != activity) && (null != iabHelper)) {
            activity.runOnUiThread(new SafeTask() {

                @Override
                protected void runSafe() throws Throwable {
                    // msRequestCode tags the launched flow, so the result can find its way back
                    // through handleActivityResult.
                    iabHelper.launchPurchaseFlow(
                            activity,
                            productId,
                            msRequestCode,
                            new PurchaseListener(generateDeveloperPayload()) {

                                @Override
                                public void onPurchaseFinished(IabResult result, Purchase info) {
                                    BillingIntegration.this.onPurchaseFinished(result, info);
                                }

                            }
                    );
                }

            });
        }
    }

    private static String generateDeveloperPayload() {
        Random random = new Random();
        // nextInt(16) returns 0 to 15, so the payload holds 16 to 31 random bytes. For example, 16
        // bytes encode to 24 Base64 characters, and flag 0 (DEFAULT) also adds a line terminator.
        byte[] randomValues = new byte[random.nextInt(16) + 16];
        random.nextBytes(randomValues);
        return Base64.encodeToString(randomValues, 0);
    }

    /**
     * A success goes on to native notification and consumption, while a failure is reported to
     * native code with the purchase's SKU.
     */
    private void onPurchaseFinished(IabResult result, Purchase info) {
        if (result.isSuccess()) {
            onPurchaseSucceeded(info);
        } else {
            onPurchaseFailed(info);
            Log.e(TAG, "Failed to purchase item. " + result.getMessage());
        }
    }

    private void onPurchaseSucceeded(final Purchase purchase) {
        final Cocos2dxGLSurfaceView glView = mGLSurfaceView;
        if (null != glView) {
            glView.queueEvent(new SafeTask() {

                @Override
                protected void runSafe() throws Throwable {
                    // A purchase is consumed unless validateOrder returns true and native code
                    // returns false. In that case it stays unconsumed and is offered again by the
                    // next inventory query.
                    if (validateOrder(purchase.getOrderId()) && (!nativePurchaseSucceeded(purchase.getSku()))) {
                        Log.i(TAG, "validateOrder or nativePurchaseSucceeded Failed");
                    } else {
                        consumePurchase(purchase);
                    }
                }

            });
        }
    }

    private void onPurchaseFailed(final Purchase purchase) {
        final Cocos2dxGLSurfaceView glView = mGLSurfaceView;
        if (null != glView) {
            glView.queueEvent(new SafeTask() {

                @Override
                protected void runSafe() throws Throwable {
                    // Runs on the GL thread, like the other native callbacks.
                    nativePurchaseFailed(purchase.getSku());
                }

            });
        }
    }

    private boolean validateOrder(String orderId) {
        return true;
    }

    /**
     * The helper's consumeAsync is called on the UI thread, and its result goes to
     * onConsumeFinished.
     */
    private void consumePurchase(final Purchase purchase) {
        final DwarvesActivity activity = mParentActivity;
        final IabHelper iabHelper = mInAppBillingHelper;
        if ((null != activity) && (null != iabHelper)) {
            activity.runOnUiThread(new SafeTask() {
                @Override
                protected void runSafe() throws Throwable {
                    iabHelper.consumeAsync(
                            purchase,
                            new IabHelper.OnConsumeFinishedListener() {

                                @Override
                                public void onConsumeFinished(Purchase purchase, IabResult result) {
                                    BillingIntegration.this.onConsumeFinished(purchase, result);
                                }

                            }
                    );
                }
            });
        }
    }

    /**
     * Only failures are logged, and a successful consume needs no further work here.
     */
    private void onConsumeFinished(Purchase purchase, IabResult result) {
        if (!result.isSuccess()) {
            Log.e(TAG, "Failed to consume item " + purchase.getSku() + ". " + result.getMessage());
        }
    }

    /**
     * Keeps the payload generated for one launch, and subclasses supply onPurchaseFinished to
     * receive the result.
     */
    private abstract class PurchaseListener implements IabHelper.OnIabPurchaseFinishedListener {

        private final String mDeveloperPayload;

        public PurchaseListener(String developerPayload) {
            mDeveloperPayload = developerPayload;
        }

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            if (result.isSuccess() && info.getDeveloperPayload() != null) {
                if (!mDeveloperPayload.equals(info.getDeveloperPayload())) {
                    // A payload mismatch is not treated as a failure
                }
            }
            // The result is forwarded whether the payloads matched or not.
            onPurchaseFinished(result, info);
        }

        public abstract void onPurchaseFinished(IabResult result, Purchase info);

    }

    //-----------------------------------------------------------------------------------------------------------------
    // In-App Billing
    //-----------------------------------------------------------------------------------------------------------------

    private native void nativeInit(boolean debugMode);
    /**
     * Its return value decides whether the purchase is consumed or left owned.
     */
    private native boolean nativePurchaseSucceeded(String pid);
    private native void nativePurchaseFailed(String pid);

    /**
     * Returns false after cleanup, so BillingActivity passes the result to its superclass instead.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        IabHelper iabHelper = mInAppBillingHelper;
        return (iabHelper != null) ? iabHelper.handleActivityResult(requestCode, resultCode, data) : false;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Alerts
    //-----------------------------------------------------------------------------------------------------------------

    private void createSetupFailedAlert(final CharSequence message) {
        // The dialog is built on the UI thread, and mParentActivity is read again when the task
        // runs.
        if (null != mParentActivity) {
            mParentActivity.runOnUiThread(new SafeTask() {

                @Override
                protected void runSafe() throws Throwable {
                    createSetupFailedAlertImpl(message, mParentActivity);
                }

            });
        }
    }

    /**
     * A cancelable alert whose OK button dismisses it, catching and logging any error that
     * dismissing throws.
     */
    private static void createSetupFailedAlertImpl(final CharSequence message, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.billing_setup_failed_alert_title);
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                } catch (Throwable error) {
                    Log.e(TAG, "Failed to close dialog", error);
                }
            }
        });
        builder.show();
    }

    /**
     * True only when at least one service answers the billing bind action, and any exception while
     * asking the PackageManager gives false.
     */
    private static boolean isBillingAvailable(Activity context) {
        boolean retVal = false;
        try {
            final PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            List<ResolveInfo> providers = packageManager.queryIntentServices(intent, 0);
            if (providers.size() > 0) {
                retVal = true;
            }
        } catch (Throwable error) {
        }
        return retVal;
    }

    private static boolean msBillinigValidated = false;

    /**
     * This only shows an alert, and the constructor goes on to start helper setup either way.
     */
    private void validateBillingSystem() {
        if (!isBillingAvailable(mParentActivity)) {
            createSetupFailedAlert(mParentActivity.getText(R.string.billing_unavailable_message));
        }
    }


    //-----------------------------------------------------------------------------------------------------------------
    // Loading libs
    //-----------------------------------------------------------------------------------------------------------------

    static {
        // Loads the native modules when the class is first initialized, before any native method
        // here can be called.
        NativeLibrariesManager.loadModules();
    }

}
