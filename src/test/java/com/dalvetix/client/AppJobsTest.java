/*
 * Robolectric tests of the app: a full-screen offer activity with its icon, countdown and
 * click-through; the privacy text built by DynamicStrings; and the two push services found through
 * the manifest. The tests run posted main-thread work by idling the main looper, and idleFor
 * advances its clock so that timed posts fire.
 */
package com.dalvetix.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    @Test
    public void offerScreenShowsOfferCountsDownAndOpensLink() throws Exception {
        // A 4×4 PNG made in memory and served as the icon.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        AtomicInteger iconRequests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back when the icon URL is built;
        // the counter shows how many times the icon was fetched.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            iconRequests.incrementAndGet();
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenOffer.class)
                    .putExtra("OFFER_NAME", "Puzzle Quest")
                    .putExtra("OFFER_REWARD", "50 coins")
                    .putExtra("OFFER_ICON", "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png")
                    .putExtra("OFFER_CLICK", "http://offers.example/go");
            // setup() takes the activity through create, start and resume, so its views are filled
            // in from the intent's extras.
            ActivityController<FullScreenOffer> controller = Robolectric.buildActivity(FullScreenOffer.class, intent).setup();
            FullScreenOffer offer = controller.get();
            assertEquals("Puzzle Quest", ((TextView) offer.findViewById(R.id.fullscreen_name)).getText().toString());
            assertEquals("50 coins", ((TextView) offer.findViewById(R.id.fullscreen_reward)).getText().toString());

            ImageView icon = offer.findViewById(R.id.fullscreen_icon);
            // The download runs in real time against the local server, so the loop sleeps and
            // idles the looper in turn until a drawable appears or ten seconds pass.
            for (long end = System.currentTimeMillis() + 10000; icon.getDrawable() == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(icon.getDrawable());
            // Exactly one request shows the icon was fetched once and not again.
            assertEquals(1, iconRequests.get());

            TextView countdown = offer.findViewById(R.id.fullscreen_countdown);
            // After one second of looper time the number lies between 13 and 15; one more second
            // must lower it by exactly one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            int first = Integer.parseInt(countdown.getText().toString());
            assertTrue("starts near 15: " + first, first >= 13 && first <= 15);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(first - 1, Integer.parseInt(countdown.getText().toString()));

            // Back while the countdown runs leaves the activity open. After 15 more seconds the
            // countdown text is empty, and only then does back finish the activity.
            offer.onBackPressed();
            assertFalse(offer.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            assertEquals("", countdown.getText().toString());
            offer.onBackPressed();
            assertTrue(offer.isFinishing());

            // A second instance from the same intent checks the submit button: clicking it
            // finishes the activity and starts an ACTION_VIEW intent for the click URL.
            FullScreenOffer second = Robolectric.buildActivity(FullScreenOffer.class, intent).setup().get();
            second.findViewById(R.id.fullscreen_submit).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(second.isFinishing());
            Intent opened = shadowOf(second).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Uri.parse("http://offers.example/go"), opened.getData());
        } finally {
            // Stopping with delay 0 closes the server at once, even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void privacyTextNamesTheAppAtEveryPlaceholder() {
        String terms = DynamicStrings.terms(RuntimeEnvironment.getApplication());
        assertFalse(terms.contains("%s"));
        assertTrue(terms.startsWith("<p>Dalvetix is committed"));
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one counts
        // every match, even one at the very end. For example, "aXbX" split on "X" gives 3 pieces,
        // so 2 matches.
        assertEquals(8, terms.split("Dalvetix", -1).length - 1);
    }

    /**
     * Each service is found and created as the system would, then given a token refresh and a
     * message with data "offer" = "42" and a notification. The test passes if neither call throws.
     */
    @Test
    public void pushServicesResolveFromManifestAndTakeTokenRefreshAndMessages() throws Exception {
        ((DalvetixFirebaseInstanceIDService) resolveService("com.google.firebase.INSTANCE_ID_EVENT")).onTokenRefresh();
        ((DalvetixFirebaseMessagingService) resolveService("com.google.firebase.MESSAGING_EVENT")).onMessageReceived(
                new RemoteMessage(Collections.singletonMap("offer", "42"), new RemoteMessage.Notification("New offer", "50 coins")));
    }

    private static Service resolveService(String action) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The query is limited to the app's package, and exactly one match per action is required,
        // so the cast picks the intended class.
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(new Intent(action).setPackage(context.getPackageName()), 0);
        assertEquals(1, found.size());
        // setupService builds the service from the resolved class name and runs its creation
        // callback.
        return Robolectric.setupService(Class.forName(found.get(0).serviceInfo.name).asSubclass(Service.class));
    }
}
