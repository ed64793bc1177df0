/*
 * Checks the lojas map screen, and the MyHTTPRequest and lojasItemizedOverlay behind it, against
 * StubServer, which serves the stores from the data folder. A test that points stubs.www at a new
 * empty temp folder makes every request answer 404, and the @After method clears the property for
 * the next test. The map's state is read through the stub MapView's overlays and zoom.
 */
package br.com.galrodex.tim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import br.com.galrodex.tim.stubs.StubServer;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LojasTest {
    @After
    public void serveTheDataFolder() {
        System.clearProperty("stubs.www");
    }

    @Test
    public void mapShowsTheServedStoresAndFollowsTheGpsFix() throws Exception {
        // Granted before launch so the activity can register for the GPS updates that
        // simulateLocation feeds later.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lojas map = Start.launch(lojas.class);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, map.mapView.getOverlays().size());
        ItemizedOverlay<?> stores = (ItemizedOverlay<?>) map.mapView.getOverlays().get(0);
        assertEquals(3, stores.size());
        assertEquals("Loja Paulista", stores.getItem(1).getTitle());
        assertEquals(4, map.mapView.getZoomLevel());

        // an answer from the request's thread reaches the map on the UI thread
        Thread worker = new Thread(() -> map.OnLojasItemizedOverlayEnd((ItemizedOverlay<OverlayItem>) stores));
        worker.start();
        worker.join();
        assertEquals(1, map.mapView.getOverlays().size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, map.mapView.getOverlays().size());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.5505);
        fix.setLongitude(-46.6333);
        LocationManager locations = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation hands the fix to the listeners the activity registered, and the idle
        // runs what they post before the zoom is read.
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, map.mapView.getZoomLevel());

        // Runs the rest of the lifecycle on the controller that launch kept, after which the
        // activity's location listener must be gone.
        Start.launched.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void twoRequestsWithinTheWaitEachAnswerTheirOwnListenerAndCloseTheirOwnDialog() throws Exception {
        // This test does not go through Start.launch, so it starts the stub server itself; start()
        // does nothing if the server is already up.
        StubServer.start();
        MyHTTPRequest request = new MyHTTPRequest(Robolectric.buildActivity(Activity.class).setup().get());
        String[] got = new String[2];
        request.postRequestDialog(s -> got[0] = s, "http://dialer.operator.example/android/lojas/lojas.xml", null);
        // Read before the second call, so first keeps the first request's dialog even if the field
        // is set again.
        Dialog first = request.postRequestDialog_dialog;
        request.postRequestDialog(s -> got[1] = s, "http://feeds.feedburner.com/examplefeed", null);
        // Polls every 100 ms for up to 20 s, idling the main looper, until the first dialog
        // closes; the sleeps give the request threads time to answer. After 20 s the asserts run
        // anyway.
        for (long end = System.currentTimeMillis() + 20000; first.isShowing() && System.currentTimeMillis() < end; Thread.sleep(100))
            shadowOf(Looper.getMainLooper()).idle();

        assertFalse(first.isShowing());
        assertTrue(got[0].contains("Loja Paulista"));
        assertTrue(got[1].contains("<rss"));
    }

    @Test
    public void aReplyThatIsNoStoresListAddsNothingAndClosesTheDialog() throws Exception {
        System.setProperty("stubs.www", Files.createTempDirectory("empty").toString());
        lojas map = Start.launch(lojas.class);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, map.mapView.getOverlays().size());
    }

    @Test
    public void overlaysBuiltOnTheCallersThread() throws Exception {
        Drawable marker = RuntimeEnvironment.getApplication().getResources().getDrawable(R.drawable.lojas_icone_tim);
        StubServer.start();
        ItemizedOverlay<OverlayItem> stores = lojasItemizedOverlay.getOverlay(marker);
        assertEquals(3, stores.size());
        assertEquals("Loja Brasilia Shopping", stores.getItem(0).getTitle());

        System.setProperty("stubs.www", Files.createTempDirectory("empty").toString());
        assertNull(lojasItemizedOverlay.getOverlay(marker));

        // Built after the folder was emptied, so its four places do not come from the server.
        lojasItemizedOverlay.SitesOverlay sites = new lojasItemizedOverlay.SitesOverlay(marker, null);
        assertEquals(4, sites.size());
        assertEquals("The Downtown Club", sites.getItem(3).getTitle());
    }
}
