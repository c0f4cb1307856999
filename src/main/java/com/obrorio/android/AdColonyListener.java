/*
 * Declares no state: its constructor takes the owner but keeps nothing.
 */
package com.obrorio.android;

public final class AdColonyListener {

    AdColonyListener(Obrorio owner) {
    }
}
