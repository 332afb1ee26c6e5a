// Stand-in for Google Play's in-app billing service, which the host supplies (a billing service is
// not rebuilt). It answers unpaid: nothing owned and every purchase declined, until a test's own
// call sets it paid. Then a purchase gives an owned item until it is consumed.
package com.zalvera.dwarves.googlebilling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.zalvera.dwarves.googlebilling.util.IabHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlayBillingServiceStandIn extends IInAppBillingService.Stub {

    private final Application mApplication;
    private final Map<String, String> mOwned = new LinkedHashMap<String, String>();
    private boolean mPaid = false;
    private int mOrderCount = 0;

    private PlayBillingServiceStandIn(Application application) {
        mApplication = application;
    }

    // The host's part: the service is found for the billing action and binds to this binder
    public static PlayBillingServiceStandIn install(Application application) {
        PlayBillingServiceStandIn service = new PlayBillingServiceStandIn(application);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = IabHelper.VENDING_PACKAGE;
        resolveInfo.serviceInfo.name = "BillingService";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(IabHelper.BIND_ACTION),
                resolveInfo);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IabHelper.BIND_ACTION).setPackage(IabHelper.VENDING_PACKAGE),
                new ComponentName(IabHelper.VENDING_PACKAGE, resolveInfo.serviceInfo.name), service);
        return service;
    }

    public void setPaid(boolean paid) {
        mPaid = paid;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only the in-app type is reported as supported here, unlike Google Play, which also
        // answers for subscriptions where they are available.
        return IabHelper.ITEM_TYPE_INAPP.equals(type) ? IabHelper.BILLING_RESPONSE_RESULT_OK
                : IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle bundle = new Bundle();
        if (!mPaid) {
            bundle.putInt(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_ERROR);
            return bundle;
        }
        ++mOrderCount;
        Map<String, String> purchase = new HashMap<String, String>();
        purchase.put("orderId", "order." + mOrderCount);
        purchase.put("productId", sku);
        purchase.put("purchaseToken", "token." + mOrderCount);
        purchase.put("developerPayload", developerPayload);
        String purchaseData = new JSONObject(purchase).toString();
        // The item counts as owned as soon as the buy intent is made, unlike Google Play, which
        // records a purchase only after the user completes the buy flow.
        mOwned.put("token." + mOrderCount, purchaseData);
        // The buy screen answers with the purchase it carries
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage(IabHelper.VENDING_PACKAGE)
                .putExtra(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK)
                .putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, purchaseData);
        bundle.putInt(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK);
        bundle.putParcelable(IabHelper.RESPONSE_BUY_INTENT, PendingIntent.getActivity(mApplication, mOrderCount,
                buyScreen, 0));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK);
        // The type and continuation token are ignored and no signature or SKU lists are returned,
        // unlike Google Play, which returns those lists alongside the data list.
        bundle.putStringArrayList(IabHelper.RESPONSE_INAPP_PURCHASE_DATA_LIST,
                new ArrayList<String>(mOwned.values()));
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return (mOwned.remove(purchaseToken) != null) ? IabHelper.BILLING_RESPONSE_RESULT_OK
                : IabHelper.BILLING_RESPONSE_RESULT_ERROR;
    }

    public synchronized int getOwnedCount() {
        return mOwned.size();
    }
}
