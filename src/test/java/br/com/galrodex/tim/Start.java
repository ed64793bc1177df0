/*
 * Test harness for the other tests, also runnable alone to print one screen's view tree. launch
 * opens an activity and waits for its loading dialog to close. The widget helpers play the
 * system's part in order: addWidget, fireAlarm, runStartedService, awaitDownload. They all share
 * the single-thread background executor, which addWidget makes Robolectric run AsyncTasks on.
 * launched keeps the last activity controller so tests can end its lifecycle.
 */
package br.com.galrodex.tim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.galrodex.tim.stubs.StubServer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts one screen as a user would, under Robolectric with the stub server:
 * mvn -q test -Dtest=Start [-Dscreen=AppSlotBar|lojas|rss|rssChannel|widgetNow]
 * and prints its views once its background work is done.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * One thread, so a task submitted later runs only after every download queued before it;
     * awaitDownload relies on that order.
     */
    static final ExecutorService background = Executors.newSingleThreadExecutor();
    /** The controller of the activity that launch opened last, to close it as the system does. */
    static ActivityController<?> launched;

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "AppSlotBar");
        if (screen.equals("widgetNow")) {
            print(widgetNowView(addWidget()), "");
        } else {
            // The name is taken relative to the app's package, e.g. -Dscreen=rss gives
            // br.com.galrodex.tim.rss; asSubclass throws ClassCastException for a class that is
            // not an Activity.
            Activity a = launch(Class.forName("br.com.galrodex.tim." + screen).asSubclass(Activity.class));
            print(a.getWindow().getDecorView(), "");
        }
    }

    /** Opens the activity from the launcher and waits, up to 20 s, for its loading dialog to close. */
    static <T extends Activity> T launch(Class<T> screen) throws Exception {
        StubServer.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<T> controller = Robolectric.buildActivity(screen, launcher).setup();
        launched = controller;
        T activity = controller.get();
        // Checks after each idle, every 100 ms. It stops at once when there is no dialog or the
        // latest one is closed. When 20 s pass it returns without failing, with the dialog still
        // open.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d == null || !d.isShowing())
                break;
        }
        return activity;
    }

    /** Places widgetNow on the home screen, which gives it its update; answers the widget's id. */
    static int addWidget() throws Exception {
        StubServer.start();
        // Set before the widget is created, so its AsyncTask work lands on background, where
        // awaitDownload can wait for it.
        ShadowPausedAsyncTask.overrideExecutor(background);
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(widgetNow.class, R.layout.widget_now);
    }

    /** Fires the next alarm, as the device does when its time comes. */
    static void fireAlarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idles so the broadcast the alarm sends, and what it posts, has run before the caller
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the service that the app asked for, as the device does, and waits for its download. */
    static Service runStartedService() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // startCommand(0, 1) calls onStartCommand with no flags and start id 1.
        Service s = Robolectric.buildService(widgetNow.UpdateService.class, intent).create().startCommand(0, 1).get();
        awaitDownload();
        return s;
    }

    /** Waits for the service's download, which runs on the background executor. */
    static void awaitDownload() throws Exception {
        // get() blocks until the empty task has run, i.e. until everything queued before it is
        // done; the idle then runs the UI updates the download posted.
        background.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The views that the home screen shows for the widget. */
    static View widgetView(int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(widgetId);
    }

    /** Lets the widget's alarm, service and download run, and answers the widget's views. */
    static View widgetNowView(int widgetId) throws Exception {
        fireAlarm();
        runStartedService();
        return widgetView(widgetId);
    }

    static void print(View v, String indent) {
        // Only ids whose top byte is 0x7f, the app's own resources, are looked up by name, since
        // others such as generated ids have no entry name; e.g. 0x7f0a0012 >>> 24 is 0x7f.
        String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null)
            text = " image " + ((ImageView) v).getDrawable().getIntrinsicWidth() + "x" + ((ImageView) v).getDrawable().getIntrinsicHeight();
        // Views from com.google, such as the stub MapView, also print their toString, which shows
        // the map's state.
        System.out.println(indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text
                + (v.getClass().getName().startsWith("com.google") ? " " + v : ""));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
