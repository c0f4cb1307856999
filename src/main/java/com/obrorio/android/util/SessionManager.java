/*
 * Declares no fields or methods of its own.
 */
package com.obrorio.android.util;

public final class SessionManager {
}
