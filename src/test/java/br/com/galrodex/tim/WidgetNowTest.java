/*
 * Checks widgetNow's update cycle with Start's helpers. Adding the widget schedules an alarm
 * almost at once, and firing it starts UpdateService, whose download puts the served item's image
 * and link into the widget. After a served item the next alarm is 30 s away. With nothing served
 * the widget gets no image and the next alarm is 10 minutes away.
 */
package br.com.galrodex.tim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class WidgetNowTest {
    @After
    public void serveTheDataFolder() {
        System.clearProperty("stubs.www");
    }

    @Test
    public void anUpdateDownloadsTheCurrentItemIntoTheWidget() throws Exception {
        int widget = Start.addWidget();
        long updated = System.currentTimeMillis();
        assertEquals(1, alarms().size());
        // At most 500 ms after the widget was added, i.e. the first update is due at once.
        assertTrue(alarms().get(0).triggerAtTime - updated <= 500);

        Start.fireAlarm();
        // Peeked, not taken, so runStartedService can still take the same intent.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(widgetNow.UpdateService.class.getName(), service.getComponent().getClassName());
        long started = System.currentTimeMillis();
        widgetNow.UpdateService updater = (widgetNow.UpdateService) Start.runStartedService();

        View views = Start.widgetView(widget);
        Drawable image = ((ImageView) views.findViewById(R.id.thi_imageview)).getDrawable();
        assertEquals(96, image.getIntrinsicWidth());
        // The item's link is URL-encoded into the url parameter; model=robolectric is the device
        // model Robolectric reports.
        assertEquals("http://widgets.example/android/now/openURL.php?version=1.0.0&model=robolectric&url=http%3A%2F%2Fwap.operator.example%2Fnow%2F1",
                clickThrough(views));
        assertEquals(1, alarms().size());
        // Within 2 s of 30 000 ms after the service started, and still only one alarm.
        assertTrue(Math.abs(alarms().get(0).triggerAtTime - started - 30 * 1000) < 2000);

        updater.onStart(null, 2); // as when the system restarts the sticky service
        // StubServer answers the item after the one whose idi the request names, so /now/2 here
        // shows that the second request named the first item.
        Start.awaitDownload();
        assertEquals("http://widgets.example/android/now/openURL.php?version=1.0.0&model=robolectric&url=http%3A%2F%2Fwap.operator.example%2Fnow%2F2",
                clickThrough(Start.widgetView(widget)));
    }

    @Test
    public void withNothingServedTheWidgetGetsThePlainLayoutAndTheFallbackAlarm() throws Exception {
        System.setProperty("stubs.www", Files.createTempDirectory("empty").toString());
        long started = System.currentTimeMillis();
        View views = Start.widgetNowView(Start.addWidget());

        assertNull(((ImageView) views.findViewById(R.id.thi_imageview)).getDrawable());
        assertEquals(1, alarms().size());
        assertTrue(Math.abs(alarms().get(0).triggerAtTime - started - 10 * 60 * 1000) < 2000);
    }

    private static List<ScheduledAlarm> alarms() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * performClick fires the click the widget's views carry, and the started activity's intent is
     * read back.
     */
    private static String clickThrough(View views) {
        views.findViewById(R.id.thi_imageview).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened.getDataString();
    }
}
