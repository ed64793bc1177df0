/*
 * Drives AppSlotBar under Robolectric through Start.launch. One test taps a visible row and reads
 * the intent that was started. The other calls the activity's scroll and key listener methods
 * directly and reads where the list settles. idle() drains the main looper after each call,
 * because the list moves are posted and the first visible position changes only once they run.
 */
package br.com.galrodex.tim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSlotBarTest {
    @Test
    public void tapOpensTheSlotUnderTheFirstVisibleRow() throws Exception {
        AppSlotBar bar = Start.launch(AppSlotBar.class);
        ListView lv = (ListView) bar.findViewById(R.id.ListView01);
        assertEquals(125, lv.getCount());
        // The list opens at 62, which is 125 / 2 rounded down.
        assertEquals(62, lv.getFirstVisiblePosition());

        lv.getChildAt(2).performClick();

        Intent opened = shadowOf(bar).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://wap.operator.example/wml/redirect/esportes.xhtml", opened.getDataString());
    }

    @Test
    public void scrollStopAndKeysSnapNearTheMiddleKeepingThePhase() throws Exception {
        AppSlotBar bar = Start.launch(AppSlotBar.class);
        ListView lv = (ListView) bar.findViewById(R.id.ListView01);
        lv.setSelection(73);
        idle();

        bar.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
        assertEquals(63, lv.getFirstVisiblePosition());

        // the top row more than half out of view snaps on to the next one
        lv.scrollListBy(lv.getChildAt(0).getHeight() * 3 / 5);
        bar.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
        assertEquals(64, lv.getFirstVisiblePosition());

        bar.onKey(lv, KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        idle();
        assertEquals(66, lv.getFirstVisiblePosition());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
