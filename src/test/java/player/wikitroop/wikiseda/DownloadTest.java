/*
 * Robolectric tests that drive PlayerActivity through its UI while Host plays the parts
 * Robolectric leaves out: it runs the looper, delivers service intents, finishes DownloadManager
 * rows and draws frames. Rows are found by the subtitle text in each pager page's RecyclerView,
 * and popup menu items are clicked by title. Assertions check the DownloadManager shadow's request
 * count, the files under the public Music folder, toasts, and the order of row names. Each test
 * gets a fresh MusicServer and Host, and open() must run before any helper that reads the activity
 * field a.
 */
package player.wikitroop.wikiseda;

import static android.app.DownloadManager.STATUS_FAILED;
import static android.app.DownloadManager.STATUS_SUCCESSFUL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import musicservice.MusicServer;
import player.wikitroop.wikiseda.fragment.TabFragment;

/** Downloads, and the Downloaded and Played tabs. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Downloads are expected to land in this folder, and the tests check the files themselves to
     * see whether downloads and deletes really happened.
     */
    private final File music = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "WikiSeda");
    private final File mp3 = new File(music, "Lena Hart - Morning Rain.mp3"), poster = new File(music, "covers/Lena Hart - Morning Rain.jpg");
    /**
     * A test can replace host to act as a restarted process, because each Host resets the app's
     * singletons.
     */
    private Host host;
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity a;

    @Before
    public void start() throws Exception {
        // The server is started anew before each test and stopped after it by stop(), so no test
        // reuses another's server.
        MusicServer.start();
        host = new Host();
    }

    @After
    public void stop() {
        MusicServer.stop();
    }

    private void open() {
        // setup() takes the activity through create, start and resume. The wait then blocks until
        // the first page's list has loaded its rows, so every test begins with the catalogue on
        // screen.
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        a = controller.get();
        host.until(() -> row(0, "Morning Rain") != null);
    }

    private View tab(int page) {
        ViewPager pager = a.findViewById(R.id.viewpager);
        // Asks the pager's adapter for the page's fragment and returns its root view. Callers then
        // search that view for the page's list and filter widgets.
        return ((TabFragment) pager.getAdapter().instantiateItem(pager, page)).getView();
    }

    private RecyclerView list(int page) {
        return tab(page).findViewById(R.id.recycler_view);
    }

    /** The list's item rows (a loading row has no name) and their names. */
    private Map<String, View> rows(int page) {
        // A LinkedHashMap keeps on-screen order, so names() can be compared with an ordered
        // expected list. If two rows share a name, the later view replaces the earlier one but
        // keeps its position.
        Map<String, View> rows = new LinkedHashMap<>();
        RecyclerView list = list(page);
        // Only the children the RecyclerView has laid out are visited, so rows scrolled out of
        // view are not counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_list_item_sub_title);
            if (name != null)
                rows.put(name.getText().toString(), list.getChildAt(i));
        }
        return rows;
    }

    private List<String> names(int page) {
        return new ArrayList<>(rows(page).keySet());
    }

    private View row(int page, String name) {
        return rows(page).get(name);
    }

    private boolean downloading(View row) {
        // Throws if row is null, so callers wait for the row to exist first, as open() does for
        // the first page.
        return row.findViewById(R.id.ll_list_item_downloading_container).getVisibility() == View.VISIBLE;
    }

    /** Clicks the popup menu item titled title that clicking anchor shows. */
    private void menu(View anchor, String title) {
        // Clicking the options button shows a popup. Its content is searched for the first
        // ListView, and titles are compared with contentEquals because menu titles are
        // CharSequences.
        anchor.performClick();
        ListView menu = listView(shadowOf(app).getLatestPopupWindow().getContentView());
        ListAdapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (title.contentEquals(((MenuItem) items.getItem(i)).getTitle())) {
                menu.performItemClick(null, i, 0);
                // The click's work is posted to the main looper, so the looper is run before the
                // assertions that follow.
                host.idle();
                return;
            }
        // Reached only when no item's title matches, so a missing menu entry fails the test
        // instead of passing silently.
        fail("no " + title + " in the menu");
    }

    private static ListView listView(View v) {
        // Depth-first search that stops at the first ListView. A leaf that is not a ListView, or a
        // ViewGroup with no ListView inside, yields null.
        for (int i = 0; v instanceof ViewGroup && !(v instanceof ListView) && i < ((ViewGroup) v).getChildCount(); i++)
            if (listView(((ViewGroup) v).getChildAt(i)) != null)
                return listView(((ViewGroup) v).getChildAt(i));
        return v instanceof ListView ? (ListView) v : null;
    }

    private View options(int page, String name) {
        return row(page, name).findViewById(R.id.btn_list_item_options);
    }

    private void page(int page, String... names) {
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(page).select();
        ViewPager pager = a.findViewById(R.id.viewpager);
        // Waits until the scroll has settled exactly on the page and its names match in order. For
        // page 4 on a pager of width W, scrollX must equal 4W; a smooth scroll still in progress
        // would fail the check.
        host.frames(a, () -> pager.getScrollX() == page * pager.getWidth() && names(page).equals(Arrays.asList(names)));
    }

    private void filter(int page, int tab, String... names) {
        ((TabLayout) tab(page).findViewById(R.id.filter_tabs)).getTabAt(tab).select();
        // Filter tabs are looked up inside the page's own view, since each page has its own filter
        // bar.
        host.frames(a, () -> names(page).equals(Arrays.asList(names)));
    }

    private int requests() {
        // Counts requests enqueued with the shadow DownloadManager. The tests expect two per song,
        // the mp3 and its poster.
        return shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount();
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void listDownloadAsksForStorageThenDownloadManagerFinishesItAndDeleteRemovesIt() throws Exception {
        // The first Download only asks for storage permission and enqueues nothing. Once the grant
        // is reported back, both files are enqueued and the row shows its progress.
        open();
        menu(options(0, "Morning Rain"), "Download");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, requests());
        grant();
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.until(() -> downloading(row(0, "Morning Rain")));
        assertEquals(2, requests());
        host.finishDownloads(STATUS_SUCCESSFUL);
        host.until(() -> !downloading(row(0, "Morning Rain")));
        assertTrue(mp3.isFile() && poster.isFile());
        page(4, "Morning Rain");
        menu(options(4, "Morning Rain"), "Delete");
        assertFalse(mp3.exists() || poster.exists());
        host.frames(a, () -> names(4).isEmpty());
    }

    @Test
    public void playerMenuAndDetailsButtonDownloadCancelSayAlreadyDownloadedAndDelete() throws Exception {
        open();
        row(0, "Morning Rain").performClick();
        // Clicking a row starts playback, and the player's title is polled until it shows the
        // song.
        TextView playing = a.findViewById(R.id.tv_player_item_song_name);
        host.until(() -> "Morning Rain".contentEquals(playing.getText()));
        ViewPager player = a.findViewById(R.id.slider_player_viewpager);
        Fragment playerFragment = (Fragment) player.getAdapter().instantiateItem(player, 1);
        // The player's second page has a top bar whose second child is the button that opens its
        // menu.
        View more = ((ViewGroup) playerFragment.getView().findViewById(R.id.top_title_bar)).getChildAt(1);
        menu(more, "Download");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, requests());
        grant();
        // With permission already granted, a second Download enqueues at once, without asking
        // again.
        menu(more, "Download");
        assertEquals(2, requests());
        menu(more, "Details");
        host.frames(a, () -> a.findViewById(R.id.btn_meta_download) != null);
        TextView button = a.findViewById(R.id.btn_meta_download);
        // While the song is queued, the details button offers to cancel. Clicking it turns the
        // label back to Download, and a later click enqueues the song again.
        assertEquals("Cancel download", button.getText().toString());
        button.performClick();
        host.until(() -> "Download".contentEquals(button.getText()));
        button.performClick();
        host.finishDownloads(STATUS_SUCCESSFUL);
        host.until(() -> mp3.isFile());
        button.performClick();
        // Once the mp3 exists, the button refuses to download again and shows a toast instead.
        assertEquals("Already downloaded", ShadowToast.getTextOfLatestToast());
        menu(more, "Delete");
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(mp3.exists() || poster.exists());
    }

    @Test
    public void cancelRemovesTheDownloadAndAFailedOneShowsItsMessage() throws Exception {
        grant();
        open();
        menu(options(0, "Morning Rain"), "Download");
        host.until(() -> downloading(row(0, "Morning Rain")));
        menu(options(0, "Morning Rain"), "Cancel download");
        host.until(() -> !downloading(row(0, "Morning Rain")));
        assertEquals(1, requests()); // the song's; the poster's goes on
        menu(options(0, "Morning Rain"), "Download");
        host.until(() -> downloading(row(0, "Morning Rain")));
        // A failed status leaves no mp3 behind and shows a toast.
        host.finishDownloads(STATUS_FAILED);
        host.until(() -> !downloading(row(0, "Morning Rain")));
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertFalse(mp3.exists());
    }

    @Test
    public void deletingDownloadedSongsOneAfterAnotherLeavesTheOthersListed() throws Exception {
        grant();
        open();
        // The third page lists albums. Downloading one fetches all three of its songs, which are
        // saved as "Omid Sahar - <title>.mp3".
        page(2, "City of Glass", "Desert Letters", "Quiet Harbour");
        menu(options(2, "Desert Letters"), "Download");
        host.finishDownloads(STATUS_SUCCESSFUL);
        for (String song : new String[]{"First Letter", "Oasis", "Last Letter"})
            host.until(() -> new File(music, "Omid Sahar - " + song + ".mp3").isFile());
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(0).select();
        host.frames(a, () -> row(0, "Paper Moon") != null);
        for (String song : new String[]{"Paper Moon", "Morning Rain"}) {
            menu(options(0, song), "Download");
            host.finishDownloads(STATUS_SUCCESSFUL);
            host.until(() -> !downloading(row(0, song)));
        }
        // After downloads of Desert Letters, then Paper Moon, then Morning Rain, the Downloaded
        // page lists them newest first. Each delete must remove only its own row.
        page(4, "Morning Rain", "Paper Moon", "Desert Letters");
        menu(options(4, "Morning Rain"), "Delete");
        host.frames(a, () -> names(4).equals(Arrays.asList("Paper Moon", "Desert Letters")));
        menu(options(4, "Paper Moon"), "Delete");
        host.frames(a, () -> names(4).size() == 1);
        assertEquals(Arrays.asList("Desert Letters"), names(4));
    }

    /** A device whose DownloadManager is disabled: it refuses every request. */
    @Implements(DownloadManager.class)
    public static class DisabledDownloadManager extends ShadowDownloadManager {
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            throw new IllegalArgumentException("Unknown URL content://downloads/my_downloads");
        }
    }

    @Test
    @Config(shadows = DisabledDownloadManager.class)
    public void aDisabledDownloadManagerSaysSoAndTurnsToTheBuiltinDownloader() {
        grant();
        open();
        menu(options(0, "Morning Rain"), "Download");
        // The refusal is reported with a toast, and the built-in downloader preference is switched
        // on for later downloads.
        host.until(() -> app.getString(R.string.msg_download_download_manager_init).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_builtin_downloader", false));
        host.until(() -> !downloading(row(0, "Morning Rain")));
    }

    @Test
    public void aDownloadThatRanAgainAfterAPauseWaitsAnewWhenItPausesLater() throws Exception {
        grant();
        open();
        menu(options(0, "Morning Rain"), "Download");
        host.until(() -> downloading(row(0, "Morning Rain")));
        // Pause 2 s, run 9 s, pause 2 s. If the pause timer were not reset when the download
        // resumed, 13 s would have passed since the first pause, more than the 10 s limit, and the
        // row would have stopped.
        statusFor(DownloadManager.STATUS_PAUSED, 2);
        statusFor(DownloadManager.STATUS_RUNNING, 9);
        statusFor(DownloadManager.STATUS_PAUSED, 2); // a download ends after 10 s of pausing
        assertTrue(downloading(row(0, "Morning Rain")));
        // Status 0 puts the rows back in progress, which is the only state finishDownloads
        // completes.
        statusFor(0, 0);
        host.finishDownloads(STATUS_SUCCESSFUL);
        host.until(() -> mp3.isFile());
    }

    /** The DownloadManager's rows take this status for these seconds. */
    private void statusFor(int status, int seconds) {
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        // Visits ids 0 to requests()-1, the ids the shadow gives its requests in order.
        for (int id = 0; id < requests(); id++)
            shadowOf(shadowOf(dm).getRequest(id)).setStatus(status);
        // Real time is waited out, not just the looper's clock, while until keeps the looper
        // running. With 0 seconds, until returns after one idle.
        long end = System.currentTimeMillis() + seconds * 1000L;
        host.until(() -> System.currentTimeMillis() >= end);
    }

    @Test
    public void notificationClickOpensTheDownloadsPage() {
        open();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        host.idle();
        // The notification click only starts an activity, so the test hands that intent to the
        // running activity itself.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        controller.newIntent(started);
        ViewPager pager = a.findViewById(R.id.viewpager);
        host.frames(a, () -> pager.getCurrentItem() == 4 && pager.getScrollX() == 4 * pager.getWidth());
    }

    @Test
    public void builtinDownloaderFetchesTheFilesFromTheServer() {
        // FileDownloader's service is bound, and the preference is set before open() so the
        // download takes the built-in path.
        host.fileDownloadService();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_builtin_downloader", true).apply();
        grant();
        open();
        menu(options(0, "Morning Rain"), "Download");
        page(4, "Morning Rain");
        host.frames(a, () -> !downloading(row(4, "Morning Rain")));
        assertTrue(mp3.isFile() && poster.isFile());
        // No DownloadManager request means the files came from the built-in downloader alone.
        assertEquals(0, requests());
    }

    @Test
    public void pendingDownloadsAreTakenUpAtStart() throws Exception {
        grant();
        open();
        menu(options(0, "Morning Rain"), "Download");
        host.until(() -> downloading(row(0, "Morning Rain")));
        // A new Host acts as a restarted process with fresh singletons. The queued download still
        // exists in the DownloadManager, so the rebuilt activity must pick it up as still in
        // progress.
        host = new Host();
        open();
        page(4, "Morning Rain");
        assertTrue(downloading(row(4, "Morning Rain")));
        host.finishDownloads(STATUS_SUCCESSFUL);
        host.until(() -> !downloading(row(4, "Morning Rain")));
        assertTrue(mp3.isFile());
    }

    @Test
    public void albumDownloadsItsSongsAndDownloadedTabListsNewestFirstWithFilters() throws Exception {
        grant();
        open();
        menu(options(0, "Paper Moon"), "Download");
        host.finishDownloads(STATUS_SUCCESSFUL);
        host.until(() -> !downloading(row(0, "Paper Moon")));
        page(2, "City of Glass", "Desert Letters", "Quiet Harbour");
        menu(options(2, "Desert Letters"), "Download");
        assertEquals(2 + 3 * 2, requests()); // Paper Moon's, and a song and a poster for each of the album's three songs
        host.finishDownloads(STATUS_SUCCESSFUL);
        for (String song : new String[]{"First Letter", "Oasis", "Last Letter"})
            host.until(() -> new File(music, "Omid Sahar - " + song + ".mp3").isFile());
        page(4, "Desert Letters", "Paper Moon");
        // Filter tab 1 keeps only the single song, tab 2 only the album, and tab 0 shows both,
        // newest first.
        filter(4, 1, "Paper Moon");
        filter(4, 2, "Desert Letters");
        filter(4, 0, "Desert Letters", "Paper Moon");
        ((EditText) tab(4).findViewById(R.id.sv_filter)).setText("Omid");
        host.frames(a, () -> names(4).equals(Arrays.asList("Desert Letters")));
    }

    @Test
    public void playedTabListsWhatWasPlayedLatestFirstWithFilters() {
        open();
        TextView playing = a.findViewById(R.id.tv_player_item_song_name);
        row(0, "Morning Rain").performClick();
        host.until(() -> "Morning Rain".contentEquals(playing.getText()));
        page(2, "City of Glass", "Desert Letters", "Quiet Harbour");
        menu(options(2, "City of Glass"), "Play");
        host.until(() -> "Glass Towers".contentEquals(playing.getText()));
        // The played page lists newest first. Playing an album puts the album's row there, ahead
        // of the song played earlier.
        page(5, "City of Glass", "Morning Rain");
        filter(5, 1, "Morning Rain");
        filter(5, 2, "City of Glass");
    }
}
