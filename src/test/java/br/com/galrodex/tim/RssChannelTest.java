/*
 * Checks that rssChannel turns the feed StubServer serves into rows in its ll layout, one per
 * item. Each row has a title, a Portuguese date, a WebView for the description and a more-info
 * button. Opening one row closes the row that was open before, and pressing its button again
 * closes it. assertOpen reads the panel's visibility and, through Robolectric's drawable shadow,
 * the resource each background was created from.
 */
package br.com.galrodex.tim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RssChannelTest {
    @After
    public void serveTheDataFolder() {
        System.clearProperty("stubs.www");
    }

    @Test
    public void eachFeedItemBecomesARowWithItsTitleDateInPortugueseAndDescription() throws Exception {
        rssChannel feed = Start.launch(rssChannel.class);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, feed.ll.getChildCount());
        View first = feed.ll.getChildAt(0);
        assertEquals("Nova cobertura 3G", text(first, R.id.rss_item_title));
        // The date is shown as a three-letter Portuguese weekday, a comma, the day, "de", a
        // three-letter month, "de" and the year.
        assertEquals("Qua, 16 de Dez de 2026", text(first, R.id.rss_item_date));
        assertEquals("Dom, 13 de Dez de 2026", text(feed.ll.getChildAt(2), R.id.rss_item_date));
        // The description reaches the WebView as HTML with its tags kept, through
        // loadDataWithBaseURL, whose last data the shadow records.
        assertEquals("<p>A cobertura 3G chega a mais cidades.</p>",
                shadowOf((WebView) first.findViewById(R.id.wv1)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void openingAnItemClosesTheOneOpenBeforeAndPressedAgainItCloses() throws Exception {
        rssChannel feed = Start.launch(rssChannel.class);
        View first = feed.ll.getChildAt(0), second = feed.ll.getChildAt(1);

        first.findViewById(R.id.rss_buttonMoreInfo).performClick();
        assertOpen(first, true);
        second.findViewById(R.id.rss_buttonMoreInfo).performClick();
        assertOpen(first, false);
        assertOpen(second, true);
        second.findViewById(R.id.rss_buttonMoreInfo).performClick();
        assertOpen(second, false);
    }

    @Test
    public void aFeedTheServerLacksLeavesTheListEmpty() throws Exception {
        // An empty folder makes the feed request answer 404; the dialog still closes and no row is
        // added.
        System.setProperty("stubs.www", Files.createTempDirectory("empty").toString());
        rssChannel feed = Start.launch(rssChannel.class);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, feed.ll.getChildCount());
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    private static void assertOpen(View item, boolean open) {
        // Open means the panel is VISIBLE with the _retrair arrow and the _ativo background;
        // closed means GONE with _expandir and _nao_ativo.
        assertEquals(open ? View.VISIBLE : View.GONE, item.findViewById(R.id.rss_LLayoutMoreInfo).getVisibility());
        assertEquals(open ? R.drawable.rss_channel_item_seta_retrair : R.drawable.rss_channel_item_seta_expandir,
                shadowOf(item.findViewById(R.id.rss_buttonMoreInfo).getBackground()).getCreatedFromResId());
        assertEquals(open ? R.drawable.rss_channel_item_fundo_ativo : R.drawable.rss_channel_item_fundo_nao_ativo,
                shadowOf(item.findViewById(R.id.rss_LLayoutBasic).getBackground()).getCreatedFromResId());
    }
}
