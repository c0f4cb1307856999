/*
 * Object passed to events and to the rewards manager; it holds no fields.
 */
package com.obrorio.android.sdk;

import com.obrorio.android.DataProvider;

public final class Tracker {

    public Tracker(DataProvider dataProvider) {
    }
}
