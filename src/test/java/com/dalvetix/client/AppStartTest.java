/*
 * Expects the text as the first child of a ScrollView at the root of the content view, with HTML
 * already rendered, and expects a 32-character sid.
 */
package com.dalvetix.client;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as its launcher would, and prints what the screen shows and the SDK's log.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsPrivacyTextAndInitialisesSdk() {
        // Echoes log lines to standard output; reset to null at the end.
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScrollView scroll = (ScrollView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String shown = ((TextView) scroll.getChildAt(0)).getText().toString();
        System.out.println("Screen:\n" + shown);

        assertTrue(shown.startsWith("Dalvetix is committed to maintain the privacy"));
        assertFalse(shown.contains("<p>"));
        // 32 characters is the length of a hex MD5.
        assertEquals(32, activity.obrorio.getSid().length());
        // shutdown(false) stops the SDK without deleting its stored files.
        activity.obrorio.shutdown(false);
        ShadowLog.stream = null;
    }
}
