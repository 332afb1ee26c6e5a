// Stand-in for the native game's side of BillingIntegration (the game is native code on the
// cocos2d-x engine, not rebuilt here): keeps what the game was told and accepts each item.
package com.zalvera.dwarves.googlebilling;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BillingIntegration.class)
public class NativeGameStandIn {

    public static final List<String> msToldGame = new ArrayList<String>();

    @Implementation
    protected void nativeInit(boolean debugMode) {
        msToldGame.add("init");
    }

    @Implementation
    protected boolean nativePurchaseSucceeded(String pid) {
        msToldGame.add("purchased " + pid);
        return true;
    }

    @Implementation
    protected void nativePurchaseFailed(String pid) {
        msToldGame.add("failed " + pid);
    }
}
