/*
 * Robolectric tests of playlists, driven through PlayerActivity's drawer, popup menus and dialogs,
 * and of their sync with a logged-in account. Before each test, MusicServer starts, a Host is
 * made, the activity is built, and a receiver records into states each sync state sent with
 * Playlist.PLAYLIST_CHANGED. The helpers chain together: open() picks a drawer item and returns
 * that page's list, and row() scrolls a row into view. options() and pick() work the popup menus,
 * answer() fills and confirms the latest dialog, and sync() taps the sync item and waits for the
 * host to finish. Results are checked on screen and in DBHelper's tables.
 */
package player.wikitroop.wikiseda;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static player.wikitroop.wikiseda.sql.Playlist.SYNC.SYNCERROR;
import static player.wikitroop.wikiseda.sql.Playlist.SYNC.SYNCHED;
import static player.wikitroop.wikiseda.sql.Playlist.SYNC.SYNCHING;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import musicservice.MusicServer;
import player.wikitroop.wikiseda.account.backend.UserInfo;
import player.wikitroop.wikiseda.fragment.MainFragment;
import player.wikitroop.wikiseda.memory.MemoryReference;
import player.wikitroop.wikiseda.sql.DBHelper;
import player.wikitroop.wikiseda.sql.Playlist;
import player.wikitroop.wikiseda.web.AsyncAuth;

/** Playlists made, filled, listed, emptied and deleted; their sync with the account. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Authority that syncs are started and checked under, both through host.sync and
     * ContentResolver.isSyncActive.
     */
    private static final String AUTHORITY = "player.wikitroop.wikiseda.provider";
    /**
     * Sync states in the order they were broadcast. Tests clear the list before a sync so it holds
     * only that sync's states.
     */
    private final List<Playlist.SYNC> states = new ArrayList<>();
    private Host host;
    private PlayerActivity activity;
    private MainFragment main;

    @Before
    public void start() throws Exception {
        MusicServer.start();
        host = new Host();
        activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        main = (MainFragment) activity.getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT");
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add((Playlist.SYNC) intent.getSerializableExtra("playlist_sync_state"));
            }
        }, new IntentFilter(Playlist.PLAYLIST_CHANGED));
    }

    @After
    public void stop() {
        MusicServer.stop();
    }

    @Test
    public void playlistIsCreatedFilledShownEmptiedAndDeleted() {
        // Page 6 is the playlist page. With no playlists its only tab is New playlist, so
        // selecting tab 0 brings up the name dialog.
        open(R.id.nav_playlist, 6);
        filters().getTabAt(0).select();
        answer("Road");
        assertEquals("[Road, New playlist]", tabs());
        RecyclerView songs = open(R.id.nav_song, 1);
        options(row(songs, "Glass Towers"), "Add to playlist", "Road");
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        options(row(songs, "City of Glass"), "Add to playlist", "Road");
        // Adding Glass Towers a second time must not add a row, so the relation count stays at 2.
        options(row(songs, "Glass Towers"), "Add to playlist", "Road");
        assertEquals(2, DBHelper.getInstance().getPSRelTable().count());
        RecyclerView road = open(R.id.nav_playlist, 6);
        assertEquals(asList("Glass Towers", "City of Glass"), names(road));
        // playing the playlist: its songs become the queue, from the one tapped
        row(road, "City of Glass").performClick();
        host.until(() -> host.service.get().getState() == player.wikitroop.wikiseda.mp3player.Player.State.PLAYING);
        assertEquals("City of Glass", MemoryReference.getInstance().getPlaylist().getCurrentlyPlaying().getName());
        assertEquals(2, MemoryReference.getInstance().getPlaylist().getSongs().size());
        options(row(road, "Glass Towers"), "Remove from playlist");
        assertEquals(asList("City of Glass"), names(road));
        // Tab 0 is now Road. Selecting it brings up a dialog, and confirming it without text
        // deletes the playlist, as the tab list and table count below show.
        filters().getTabAt(0).select();
        answer(null);
        assertEquals("[New playlist]", tabs());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, DBHelper.getInstance().getPlaylistTable().count());
    }

    @Test
    public void songPlayingIsAddedFromThePlayerMenuToANewPlaylist() {
        RecyclerView songs = open(R.id.nav_song, 1);
        row(songs, "Glass Towers").performClick();
        host.until(() -> MemoryReference.getInstance().getCurrentlyPlaying() == 190L);
        View anchor = activity.findViewById(R.id.top_title_bar);
        activity.onMoreClicked(anchor);
        pick("Add to playlist");
        answer("Night");
        // The second round adds the same song to Night again, and the list below still holds it
        // only once.
        activity.onMoreClicked(anchor);
        pick("Add to playlist");
        pick("Night");
        RecyclerView night = open(R.id.nav_playlist, 6);
        assertEquals("[Night, New playlist]", tabs());
        assertEquals(asList("Glass Towers"), names(night));
    }

    @Test
    public void syncSendsNewChangedAndDeletedPlaylistsAndTakesTheAccounts() throws Exception {
        RecyclerView songs = open(R.id.nav_song, 1);
        // With no playlist chosen yet, "Add to playlist" asks for a name, and answering it creates
        // Road holding the song.
        options(row(songs, "Glass Towers"), "Add to playlist");
        answer("Road");
        options(row(songs, "City of Glass"), "Add to playlist", "Road");
        Account account = login();
        states.clear();
        // The change of accounts is expected to start a sync on its own. host.sync gives a flag
        // that the test waits on until the sync is done.
        host.accountsChanged();
        host.until(host.sync(account, AUTHORITY)::get);
        host.idle();
        assertEquals(asList(SYNCHING, SYNCHED), states);
        assertFalse(ContentResolver.isSyncActive(account, AUTHORITY));
        RecyclerView road = open(R.id.nav_playlist, 6);
        assertEquals("[Road, New playlist]", tabs());
        Playlist pl = DBHelper.getInstance().getPlaylistTable().loadAll().get(0);
        // After a successful sync, the playlist counts as synched and no longer as newly created.
        assertTrue(pl.getSynched() && !pl.getCreated());
        assertEquals(asList("Glass Towers", "City of Glass"), names(road));

        options(row(road, "Glass Towers"), "Remove from playlist");
        sync(account);
        assertEquals(asList("City of Glass"), names(road));

        filters().getTabAt(0).select();
        answer(null);
        assertEquals("[New playlist]", tabs());
        // A deleted playlist is only marked deleted until the next sync, after which its row is
        // gone from the table.
        assertTrue(DBHelper.getInstance().getPlaylistTable().load(pl.getId()).getDeleted());
        sync(account);
        assertEquals(0, DBHelper.getInstance().getPlaylistTable().count());
    }

    @Test
    public void syncItemSaysNotLoggedWithoutAccountAndInProgressWhileSyncing() throws Exception {
        open(R.id.nav_playlist, 6);
        // Without an account, the sync item only shows the not-logged message.
        tapSync();
        assertEquals(activity.getString(R.string.msg_not_logged), ShadowToast.getTextOfLatestToast());
        Account account = login();
        tapSync();
        AtomicBoolean finished;
        // Inside this block the sync is expected still to be running: its item shows an action
        // view, and a tap gets the in-progress message.
        synchronized (MusicServer.class) {
            finished = host.sync(account, AUTHORITY);
            host.until(() -> syncItem().getActionView() != null);
            tapSync();
            assertEquals(activity.getString(R.string.msg_sync_inprogress), ShadowToast.getTextOfLatestToast());
        }
        // Once the sync finishes, the item's action view is cleared.
        host.until(() -> finished.get() && syncItem().getActionView() == null);
    }

    @Test
    public void syncAgainstAnUnreachableServiceEndsInError() throws Exception {
        Account account = login();
        open(R.id.nav_playlist, 6);
        filters().getTabAt(0).select();
        answer("Road");
        // With the server stopped, the sync must end in SYNCERROR while the playlist stays, still
        // marked unsynched.
        MusicServer.stop();
        states.clear();
        sync(account);
        assertEquals(asList(SYNCHING, SYNCERROR), states);
        assertEquals("[Road, New playlist]", tabs());
        assertFalse(DBHelper.getInstance().getPlaylistTable().loadAll().get(0).getSynched());
    }

    private Account login() {
        new AsyncAuth(true, null).execute("sara", null, "sara1234");
        // Login runs asynchronously; the account is read once UserInfo has one.
        host.until(() -> UserInfo.getAccount() != null);
        return UserInfo.getAccount();
    }

    /** Taps the sync item and lets the host run the sync it requests to its end. */
    private void sync(Account account) throws Exception {
        tapSync();
        host.until(host.sync(account, AUTHORITY)::get);
        host.idle();
    }

    private MenuItem syncItem() {
        return ((Toolbar) main.getView().findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_sync);
    }

    private void tapSync() {
        ((Toolbar) main.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_sync, 0);
        host.idle();
    }

    /** Taps the drawer's item, the screen drawn for a second as the pager settles; returns the tab's list once filled. */
    private RecyclerView open(int item, int page) {
        ((NavigationView) main.getView().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Ten 100 ms steps, each followed by a draw, give the pager one second of drawn frames in
        // which to settle on the page.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
        host.idle();
        RecyclerView list = page(page).findViewById(R.id.recycler_view);
        // The playlist page may have an empty list, so only the other pages wait until they hold
        // more than five items.
        host.until(() -> page == 6 || list.getAdapter().getItemCount() > 5);
        return list;
    }

    private View page(int page) {
        ViewPager pager = main.getView().findViewById(R.id.viewpager);
        // instantiateItem gives the fragment behind the page, whose view holds the page's list and
        // tabs.
        return ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, page)).getView();
    }

    private TabLayout filters() {
        return page(6).findViewById(R.id.filter_tabs);
    }

    private String tabs() {
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < filters().getTabCount(); i++)
            tabs.add(String.valueOf(filters().getTabAt(i).getText()));
        // Formatted as a list string such as "[Road, New playlist]", which the assertions compare
        // against directly.
        return tabs.toString();
    }

    /** The songs' names, each row scrolled into view. */
    private List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            names.add(String.valueOf(((TextView) row(list, i).findViewById(R.id.tv_list_item_sub_title)).getText()));
        return names;
    }

    private View row(RecyclerView list, int i) {
        // Scrolling first and then idling lets the row be bound, so the lookup finds a view holder
        // even for rows off screen.
        list.scrollToPosition(i);
        host.idle();
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private View row(RecyclerView list, String name) {
        // Linear search by each row's subtitle text. It throws an AssertionError if no row has
        // that name.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (name.equals(String.valueOf(((TextView) row.findViewById(R.id.tv_list_item_sub_title)).getText())))
                return row;
        }
        throw new AssertionError("no " + name);
    }

    /** Taps the row's options button, then the items titled so in the popup menus that follow. */
    private void options(View row, String... titles) {
        row.findViewById(R.id.btn_list_item_options).performClick();
        for (String title : titles)
            pick(title);
    }

    private void pick(String title) {
        // The popup's content view is cast straight to a ListView. The test fails if no item has
        // the title, and it idles after a click so the menu's effects are applied.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (title.equals(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                items.performItemClick(null, i, 0);
                host.idle();
                return;
            }
        fail("no " + title);
    }

    /** Types text (if any) into the dialog on screen and confirms it. */
    private void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null)
            ((EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }
}
