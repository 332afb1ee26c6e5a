/*
 * Collects the purchases an inventory query adds; getAllPurchases returns a new list each time, so
 * callers can't change the stored one.
 */
package com.zalvera.dwarves.googlebilling.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The items the user owns.
 */
public class Inventory {

    private final List<Purchase> mPurchases = new ArrayList<Purchase>();

    void addPurchase(Purchase purchase) {
        mPurchases.add(purchase);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases);
    }
}
