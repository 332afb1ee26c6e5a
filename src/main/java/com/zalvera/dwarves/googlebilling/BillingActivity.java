/*
 * Hosts one BillingIntegration per activity and creates it only after the inherited
 * msGameInitialized flag is set. Creation is tried in onCreate, onGameInitialized and onResume. It
 * is released in onDestroy, and it gets the first chance to handle activity results.
 */
package com.zalvera.dwarves.googlebilling;

import android.content.Intent;
import android.os.Bundle;

import com.zalvera.android.dwarves.DwarvesActivity;

public abstract class BillingActivity extends DwarvesActivity {

    protected BillingIntegration mBillingIntegration;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeBilling();
    }

    @Override
    protected void onDestroy() {
        if (mBillingIntegration != null) {
            mBillingIntegration.cleanup();
            mBillingIntegration = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onGameInitialized() {
        super.onGameInitialized();
        initializeBilling();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initializeBilling();
    }

    protected void initializeBilling() {
        // The null check makes repeated calls harmless, so a new integration is built only when
        // none exists, such as after onDestroy cleared it.
        if (msGameInitialized && (null == mBillingIntegration)) {
            mBillingIntegration = new BillingIntegration(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((null == mBillingIntegration) || (!mBillingIntegration.handleActivityResult(requestCode, resultCode, data))) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
