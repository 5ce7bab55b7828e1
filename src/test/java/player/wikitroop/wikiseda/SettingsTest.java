/*
 * Checks the settings screen reached from the navigation drawer and how its first two entries
 * change downloading. After the mp3-quality entry, a song's download queues two DownloadManager
 * requests, the second being the mp3's URL. After the downloader entry, a download queues nothing
 * more and binds a service from the com.liulishuo.filedownloader package. The test then opens an
 * artist fragment and an album fragment from the home list and checks that each one's settings
 * menu item starts SettingsActivity. Settings entries are clicked by position, so reordering the
 * preferences breaks the test.
 */
package player.wikitroop.wikiseda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import musicservice.MusicServer;
import player.wikitroop.wikiseda.components.RecyclerAdapter;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void start() throws Exception {
        MusicServer.start();
    }

    @After
    public void stop() {
        MusicServer.stop();
    }

    @Test
    public void settingsOpenFromDrawerArtistAndAlbumAndSwitchMp3QualityAndDownloader() {
        Host host = new Host();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class).setup();
        PlayerActivity a = c.get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // More than one child means rows 0 and 1 exist; both are used for the two downloads.
        host.until(() -> list.getChildCount() > 1);
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // settings(a) both asserts that the drawer item started SettingsActivity and returns that
        // intent, which is then used to build the settings screen.
        ListView settings = Robolectric.buildActivity(SettingsActivity.class, settings(a)).setup().get().getListView();
        settings.performItemClick(null, 0, 0); // High-quality mp3
        list.getChildAt(0).findViewById(R.id.btn_list_item_options).performClick();
        ShareTest.choose(R.id.popup_download);
        host.idle();
        DownloadManager manager = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(2, shadowOf(manager).getRequestCount()); // poster and mp3
        // Index 1 is the second queued request, the mp3 after the poster.
        assertEquals("http://media.example/mp3/1.mp3", shadowOf(shadowOf(manager).getRequest(1)).getUri().toString());
        // The first download went through DownloadManager, so no file-downloader connection exists
        // yet.
        assertFalse(fileDownloaderBound(app));
        settings.performItemClick(null, 1, 1); // Built-in downloader
        list.getChildAt(1).findViewById(R.id.btn_list_item_options).performClick();
        ShareTest.choose(R.id.popup_download);
        host.idle();
        // Still two requests: the second download did not go through DownloadManager.
        assertEquals(2, shadowOf(manager).getRequestCount());
        assertTrue(fileDownloaderBound(app));
        // the artist's and the album's menus
        list.getChildAt(0).findViewById(R.id.btn_list_item_options).performClick();
        ShareTest.choose(R.id.popup_artist);
        host.deliver(c);
        host.until(() -> a.getSupportFragmentManager().findFragmentByTag("ARTIST_FRAGMENT1") != null);
        shadowOf(a).clickMenuItem(R.id.action_settings);
        // Called only for its assertion; the returned intent is not used.
        settings(a);
        a.onBackPressed();
        host.idle();
        // Looked up again after back, because the artist fragment changed which list the id
        // resolves to.
        RecyclerView home = a.findViewById(R.id.recycler_view);
        int album = 0;
        // Finds the first row whose view type is ALBUM. The loop has no upper bound, so the home
        // list must contain an album row.
        while (home.getAdapter().getItemViewType(album) != RecyclerAdapter.TYPE.ALBUM.ordinal())
            album++;
        home.scrollToPosition(album);
        // A copy is needed because album changes in the loop and the lambda needs an effectively
        // final variable.
        int at = album;
        // scrollToPosition takes effect at the next layout, so the holder is missing until the
        // list has laid out again.
        host.until(() -> home.findViewHolderForAdapterPosition(at) != null);
        home.findViewHolderForAdapterPosition(album).itemView.performClick();
        host.deliver(c);
        host.until(() -> a.getSupportFragmentManager().findFragmentByTag("ALBUM_FRAGMENT41") != null);
        shadowOf(a).clickMenuItem(R.id.action_settings);
        settings(a);
    }

    /**
     * getNextStartedActivity consumes the recorded start, so each call checks a new start and
     * fails if none happened.
     */
    private static Intent settings(PlayerActivity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * True when any service connection bound by the application has a class in the
     * com.liulishuo.filedownloader package.
     */
    private static boolean fileDownloaderBound(Application app) {
        return shadowOf(app).getBoundServiceConnections().stream()
                .anyMatch(connection -> connection.getClass().getName().startsWith("com.liulishuo.filedownloader"));
    }
}
