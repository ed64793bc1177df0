/*
 * Checks the rss channel screen. The add button stores the click time under "last" in the
 * rss.PREFS_NAME preferences, and with two keys stored a new launch shows two rows.
 */
package br.com.galrodex.tim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.LinearLayout;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RssTest {
    @Test
    public void addStoresTheClickTimeAndEachStoredChannelGetsARow() throws Exception {
        rss channels = Start.launch(rss.class);
        LinearLayout rows = (LinearLayout) channels.findViewById(R.id.LinearLayout03);
        assertEquals(0, rows.getChildCount());

        // Cut to whole seconds, so a time read back with second precision still compares: 12 345
        // 678 ms becomes 12 345 000.
        long before = System.currentTimeMillis() / 1000 * 1000;
        channels.findViewById(R.id.add).performClick();
        SharedPreferences settings = channels.getSharedPreferences(rss.PREFS_NAME, 0);
        long clicked = Date.parse(settings.getString("last", null));
        assertTrue(clicked >= before && clicked <= System.currentTimeMillis());

        settings.edit().putString("http://feeds.feedburner.com/examplefeed", "Noticias").commit();
        // Launched again so that the screen reads the preferences afresh.
        rows = (LinearLayout) Start.launch(rss.class).findViewById(R.id.LinearLayout03);
        assertEquals(2, rows.getChildCount());
    }
}
