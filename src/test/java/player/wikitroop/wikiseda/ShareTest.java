/*
 * Checks the share texts the app sends. A song's list popup sends a "Listen to ... on WikiSeda"
 * sentence with the song's link. The player's "more" menu sends the playing song's title as
 * subject and the link alone as text. An album's list popup sends the same kind of sentence for
 * the album. Each share is expected as an ACTION_SEND intent wrapped in a chooser. choose() is
 * package-visible so other tests can click popup menu items the same way.
 */
package player.wikitroop.wikiseda;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import musicservice.MusicServer;
import player.wikitroop.wikiseda.components.RecyclerAdapter;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Before
    public void start() throws Exception {
        MusicServer.start();
    }

    @After
    public void stop() {
        MusicServer.stop();
    }

    @Test
    public void shareSongAndAlbumFromListPopupAndSongFromPlayerMenu() {
        Host host = new Host();
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        host.until(() -> list.getChildCount() > 1);
        View song = list.getChildAt(0);
        song.findViewById(R.id.btn_list_item_options).performClick();
        // Picks the share item from the popup just opened by the options button.
        choose(R.id.popup_share);
        // The song's link has its spaces encoded as %20 and carries the http scheme.
        assertEquals("Listen to Morning Rain by Lena Hart on WikiSeda\nhttp://www.music-portal.example/Lena%20Hart/Morning%20Rain",
                shared(a).getStringExtra(Intent.EXTRA_TEXT));
        // the player's "more" menu shares the song playing
        song.performClick();
        TextView playing = a.findViewById(R.id.tv_player_song_name);
        host.until(() -> playing.getText().length() > 0);
        ViewGroup bar = ((View) playing.getParent()).findViewById(R.id.top_title_bar);
        bar.getChildAt(1).performClick(); // after the toolbar's navigation button
        choose(R.id.popup_share);
        Intent shared = shared(a);
        // Unlike the list popup, the player shares the title as subject and the bare link as text.
        assertEquals("Morning Rain", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://www.music-portal.example/Lena%20Hart/Morning%20Rain", shared.getStringExtra(Intent.EXTRA_TEXT));
        int album = 0;
        while (list.getAdapter().getItemViewType(album) != RecyclerAdapter.TYPE.ALBUM.ordinal())
            album++;
        // The album row may lie off-screen, so the test scrolls to it and waits for a holder
        // before clicking its options.
        list.scrollToPosition(album);
        int at = album;
        host.until(() -> list.findViewHolderForAdapterPosition(at) != null);
        list.findViewHolderForAdapterPosition(album).itemView.findViewById(R.id.btn_list_item_options).performClick();
        choose(R.id.popup_share);
        // The album's share text holds the address without a scheme and with its spaces unencoded.
        assertEquals("Listen to Signal Fire by Nova Lines on WikiSeda\nwww.music-portal.example/Nova Lines/Signal Fire",
                shared(a).getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Consumes the next started activity, requires it to be a chooser, and returns the ACTION_SEND
     * intent it wraps under EXTRA_INTENT.
     */
    private static Intent shared(PlayerActivity a) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** Clicks the item of the popup menu shown last. */
    static void choose(int id) {
        // The latest popup window's content is a ListView whose adapter items are the menu's
        // MenuItems.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Every item whose id matches is clicked; if none matches, nothing is clicked and no error
        // is raised.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == id)
                items.performItemClick(null, i, id);
    }
}
