/*
 * Each test runs MusicServer, opens PlayerActivity through Robolectric and drives it as a user
 * would: drawer items, tabs, scrolls, pulls to refresh, popup menus and clicks. After each step it
 * waits on host until the screen shows the expected data. The user helpers act and then let the UI
 * catch up through settle or host.idle; the view helpers find the shown page fragment, its list
 * and an item, scrolling the item into view first. Item counts such as 10, 20 and 27 show how many
 * pages of a list have arrived.
 */
package player.wikitroop.wikiseda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.SearchManager;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;

import musicservice.MusicServer;
import player.wikitroop.wikiseda.components.ViewPagerAdapter;
import player.wikitroop.wikiseda.fragment.AlbumFragment;
import player.wikitroop.wikiseda.fragment.ArtistFragment;
import player.wikitroop.wikiseda.fragment.MetaFragment;

/** Browsing against the music-service stand-in: home list, tabs, album, artist, details panel and ads. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * Fresh in every test: setUp makes host, and start fills controller and a.
     */
    private Host host;
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity a;

    @Before
    public void setUp() throws Exception {
        // The server runs for every test; tearDown may stop one the test has already stopped, as
        // albumOpensFromTheServiceThenFromTheDatabase does.
        MusicServer.start();
        host = new Host();
    }

    @After
    public void tearDown() {
        MusicServer.stop();
    }

    /**
     * Kept apart from setUp so a test can stop the server or add an account before the activity
     * loads for the first time.
     */
    private void start() {
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        a = controller.get();
    }

    @Test
    public void homeListShowsSlideshowLoadsNextPageOnScrollAndReloadsOnPull() throws Exception {
        start();
        // Page 0 of the main pager is the home list.
        RecyclerView list = list(page(0));
        host.until(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("Morning Rain", text(item(list, 0), R.id.tv_list_item_sub_title));
        SliderLayout slider = a.findViewById(R.id.slider);
        host.until(slider::isShown);
        assertTrue(slider.getCurrentSlider().getUrl().endsWith("-slide.jpg"));
        // Scrolling to the last of the first 10 items asks for the second page, so the count grows
        // to 20; the pull later brings the list back to its first page alone.
        list.scrollToPosition(9);
        host.until(() -> list.getAdapter().getItemCount() == 20);
        assertEquals("Neon Tide", text(item(list, 10), R.id.tv_list_item_sub_title));
        list.scrollToPosition(0);
        host.idle();
        pull(page(0).getView().findViewById(R.id.swipeRefresh));
        host.until(() -> list.getAdapter().getItemCount() == 10);
    }

    @Test
    public void failedLoadSaysSoEmptyAnswerShowsEmptyViewAndRefusedFollowShowsServiceMessage() throws Exception {
        // The server is down before the activity starts, so the first list load fails and its
        // toast is expected.
        MusicServer.stop();
        start();
        host.until(() -> a.getString(R.string.msg_list_fetch_failed).equals(ShadowToast.getTextOfLatestToast()));
        MusicServer.start();
        // The search intent reaches the running activity through newIntent; "zzz" matches nothing,
        // so the search fragment shows its empty view.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zzz"));
        host.until(() -> a.getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT") != null);
        Fragment search = a.getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
        host.until(() -> search.getView().findViewById(R.id.tv_list_empty).isShown());
        a.onBackPressed();
        settle();
        navigate(R.id.nav_artist);
        RecyclerView artists = list(page(3));
        host.until(() -> artists.getAdapter().getItemCount() == 4);
        // No account has been added, so the service refuses the follow and its message is expected
        // as the toast.
        item(artists, 0).findViewById(R.id.btn_list_item_options).performClick();
        tap("Follow");
        host.until(() -> "Log in to follow artists".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void songsAlbumsAndArtistsTabsListInTheirOrders() {
        start();
        navigate(R.id.nav_song);
        RecyclerView songs = list(page(1));
        host.until(() -> songs.getAdapter().getItemCount() == 10);
        assertEquals("Night Caravan", text(item(songs, 0), R.id.tv_list_item_sub_title));
        // Each filter tab reloads the same list in another order; the waits check the first title
        // as well as the count, since the old items already number 10.
        tapTab(page(1).getView().findViewById(R.id.filter_tabs), 1);
        host.until(() -> songs.getAdapter().getItemCount() == 10 && "Morning Rain".equals(text(item(songs, 0), R.id.tv_list_item_sub_title)));
        tapTab(page(1).getView().findViewById(R.id.filter_tabs), 2);
        host.until(() -> songs.getAdapter().getItemCount() == 10 && "Second Chance".equals(text(item(songs, 0), R.id.tv_list_item_sub_title)));
        navigate(R.id.nav_album);
        RecyclerView albums = list(page(2));
        host.until(() -> albums.getAdapter().getItemCount() == 4);
        assertEquals("City of Glass", text(item(albums, 0), R.id.tv_list_item_sub_title));
        tapTab(page(2).getView().findViewById(R.id.filter_tabs), 1);
        host.until(() -> albums.getAdapter().getItemCount() == 4 && "Signal Fire".equals(text(item(albums, 0), R.id.tv_list_item_sub_title)));
        navigate(R.id.nav_artist);
        RecyclerView artists = list(page(3));
        host.until(() -> artists.getAdapter().getItemCount() == 4);
        assertEquals("Lena Hart", text(item(artists, 0), R.id.tv_list_item_title));
        // The artist row's subtitle shows "1".
        assertEquals("1", text(item(artists, 0), R.id.tv_list_item_sub_title));
    }

    @Test
    public void anOrderTabShownAgainLoadsItsOwnNextPage() {
        start();
        navigate(R.id.nav_song);
        RecyclerView songs = list(page(1));
        host.until(() -> songs.getAdapter().getItemCount() == 10);
        songs.scrollToPosition(9);
        host.until(() -> songs.getAdapter().getItemCount() == 20); // featured: pages 1 and 2
        tapTab(page(1).getView().findViewById(R.id.filter_tabs), 1);
        for (int count : new int[]{10, 20, 27}) { // new: all three pages
            host.until(() -> songs.getAdapter().getItemCount() == count);
            // Scrolling to the last item asks for the next page; after the third page, at 27,
            // there is none.
            songs.scrollToPosition(count - 1);
        }
        tapTab(page(1).getView().findViewById(R.id.filter_tabs), 0);
        // Tab 0 comes back with the two pages it had loaded, not reset to one.
        host.until(() -> songs.getAdapter().getItemCount() == 20);
        songs.scrollToPosition(0); // up, then down again to its end
        settle();
        songs.scrollToPosition(19);
        host.until(() -> songs.getAdapter().getItemCount() == 27); // featured's page 3
    }

    @Test
    public void albumOpensFromTheServiceThenFromTheDatabase() {
        start();
        RecyclerView home = list(page(0));
        host.until(() -> home.getAdapter().getItemCount() == 10);
        // The album with id 41 is opened from an intent extra while the server is up.
        controller.newIntent(new Intent(a, PlayerActivity.class).putExtra("album_extra", 41L));
        assertAlbumShown("Signal Fire", "Nova Lines", "Spark");
        a.onBackPressed();
        settle();
        // With the server down, opening the same album from home item 2 must show it from the
        // database.
        MusicServer.stop();
        item(list(page(0)), 2).performClick();
        host.deliver(controller);
        assertAlbumShown("Signal Fire", "Nova Lines", "Spark");
    }

    private void assertAlbumShown(String name, String artist, String firstTrack) {
        // Waits for the album fragment and all three of its tracks before checking names.
        host.until(() -> a.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AlbumFragment);
        View album = a.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        host.until(() -> album.findViewById(R.id.recycler_view) != null && ((RecyclerView) album.findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 3);
        assertEquals(name, text(album, R.id.tv_album_name));
        assertEquals(artist, text(album, R.id.tv_artist_name));
        assertEquals(firstTrack, text(item(album.findViewById(R.id.recycler_view), 0), R.id.tv_list_item_title));
    }

    @Test
    public void artistFollowsFromListAndScreenShowsItsTabsAndShares() throws Exception {
        // An account of the app's type makes the activity act as logged in, so follows are
        // accepted.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("sara", "player.wikitroop.wikiseda"));
        start();
        navigate(R.id.nav_artist);
        RecyclerView artists = list(page(3));
        host.until(() -> artists.getAdapter().getItemCount() == 4);
        item(artists, 0).findViewById(R.id.btn_list_item_options).performClick();
        tap("Follow");
        host.until(() -> a.getString(R.string.msg_request_success).equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the last toast keeps the second wait from passing on the first success.
        ShadowToast.reset();
        item(artists, 0).findViewById(R.id.btn_list_item_options).performClick();
        tap("Unfollow");
        host.until(() -> a.getString(R.string.msg_request_success).equals(ShadowToast.getTextOfLatestToast()));
        navigate(R.id.nav_song);
        RecyclerView songs = list(page(1));
        host.until(() -> songs.getAdapter().getItemCount() == 10);
        item(songs, 1).findViewById(R.id.btn_list_item_options).performClick();
        // The song's popup item "Artist" opens that song's artist screen.
        tap("Artist");
        host.deliver(controller);
        host.until(() -> a.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ArtistFragment
                && ((ViewPager) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView()
                        .findViewById(R.id.container)).getAdapter() != null); // the artist is loaded and shown
        View artist = a.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals("7", text(artist, R.id.tv_track_count));
        TextView follow = artist.findViewById(R.id.btn_follow);
        assertEquals("Follow", follow.getText().toString());
        follow.performClick();
        // The button text flips only once the service has answered.
        host.until(() -> "Unfollow".equals(follow.getText().toString()));
        ViewPager pages = artist.findViewById(R.id.container);
        // The first item expected on each of the artist's three tabs, in tab order.
        String[] first = {"Morning Rain", "Second Chance", "City of Glass"};
        for (int i = 0; i < 3; i++) {
            tapTab(artist.findViewById(R.id.tabs), i);
            // instantiateItem hands back the fragment the pager already holds at i.
            RecyclerView l = list((Fragment) pages.getAdapter().instantiateItem(pages, i));
            host.until(() -> l.getAdapter().getItemCount() > 0);
            assertEquals(first[i], text(item(l, 0), R.id.tv_list_item_sub_title));
        }
        artist.findViewById(R.id.btn_share).performClick();
        // The share goes through a chooser whose EXTRA_INTENT carries the send intent, with the
        // artist's link as its text.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.music-portal.example/Lena%20Hart", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void bannerAdShowsItsBannerAndOpensItsLink() {
        start();
        RecyclerView list = list(page(0));
        host.until(() -> list.getAdapter().getItemCount() == 10);
        // settle runs inside the wait because the banner image arrives over later frames; each
        // check draws for another 1.5 s.
        host.until(() -> {
            settle();
            return ((ImageView) item(list, 4).findViewById(R.id.tv_list_item_ad_banner)).getDrawable() != null;
        });
        ImageView banner = item(list, 4).findViewById(R.id.tv_list_item_ad_banner);
        assertTrue(banner.isShown());
        banner.performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The banner opens its link through a VIEW intent.
        assertEquals("http://www.musicapp.example/premium", open.getDataString());
    }

    @Test
    public void songDetailsPanelShowsDetailsLyricAndReviewsPageByPageAndSendsRatedReviews() throws Exception {
        start();
        RecyclerView home = list(page(0));
        host.until(() -> home.getAdapter().getItemCount() == 10);
        // Clicking home item 0 plays the song and fills the player panel.
        item(home, 0).performClick();
        ViewPager panel = a.findViewById(R.id.slider_player_viewpager);
        MetaFragment meta = (MetaFragment) panel.getAdapter().instantiateItem(panel, 0);
        ViewPager tabs = meta.getView().findViewById(R.id.meta_viewpager);
        // The details panel has three tabs, used below as reviews (0), lyric (1) and details (2).
        host.until(() -> tabs.getAdapter() != null && tabs.getAdapter().getCount() == 3);
        settle();
        ((SlidingUpPanelLayout) a.findViewById(R.id.player_container)).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        settle();
        ViewGroup bar = ((Fragment) panel.getAdapter().instantiateItem(panel, 1)).getView().findViewById(R.id.top_title_bar);
        // Finds the info icon among the title bar's children by the resource its drawable came
        // from and clicks it; the panel should then be on page 0.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (shadowOf(((ImageView) bar.getChildAt(i)).getDrawable()).getCreatedFromResId() == android.R.drawable.ic_menu_info_details)
                bar.getChildAt(i).performClick();
        settle();
        assertEquals(0, panel.getCurrentItem());
        View reviews = ((Fragment) tabs.getAdapter().instantiateItem(tabs, 0)).getView();
        RecyclerView list = reviews.findViewById(R.id.recycler_view);
        // The first page of reviews holds 5.
        host.until(() -> list.getAdapter().getItemCount() == 5);
        assertEquals("Can't wait for the album.", text(item(list, 0), R.id.tv_comment));
        list.scrollToPosition(4);
        // Scrolling to the fifth review loads a second page of 2; scrolling to the seventh then
        // loads nothing, so the count stays 7.
        host.until(() -> list.getAdapter().getItemCount() == 7);
        list.scrollToPosition(6);
        settle();
        assertEquals(7, list.getAdapter().getItemCount());
        RatingBar rating = reviews.findViewById(R.id.rt_rating);
        // Sends two reviews, 5 stars with "Lovely" and then 2 stars with an empty comment; after
        // both, a connection-error toast is expected and the bar still shows 5.
        for (String text : new String[]{"Lovely", ""}) {
            tapStar(rating, text.isEmpty() ? 2 : 5);
            ((TextView) reviews.findViewById(R.id.et_comment)).setText(text);
            reviews.findViewById(R.id.btn_submit).performClick();
        }
        host.until(() -> a.getString(R.string.msg_connection_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, rating.getRating(), 0);
        // Pulling reloads the first page, which now starts with the sent review.
        pull(reviews.findViewById(R.id.swipeRefresh));
        RecyclerView reloaded = reviews.findViewById(R.id.recycler_view);
        host.until(() -> reloaded.getAdapter().getItemCount() == 5);
        assertEquals("Lovely", text(item(reloaded, 0), R.id.tv_comment));
        tapTab(meta.getView().findViewById(R.id.meta_tablayout), 1);
        View lyric = ((Fragment) tabs.getAdapter().instantiateItem(tabs, 1)).getView();
        assertTrue(text(lyric, R.id.tv_meta_lyric).startsWith("Morning rain on the window\nI hear you calling my name"));
        tapTab(meta.getView().findViewById(R.id.meta_tablayout), 2);
        View details = ((Fragment) tabs.getAdapter().instantiateItem(tabs, 2)).getView();
        assertEquals("Morning Rain", text(details, R.id.tv_meta_title));
        // The details tab shows the song's title and its file size.
        assertEquals("15 KB", text(details, R.id.tv_meta_size));
    }

    // --- what a user does

    private void navigate(int drawerItem) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItem, 0);
        // Drawer actions switch the shown page; settle lets its fragment and list draw before the
        // caller looks.
        settle();
    }

    private void tapTab(TabLayout tabs, int tab) {
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(tab).performClick();
        settle();
    }

    private void tapStar(RatingBar bar, int star) {
        long t = SystemClock.uptimeMillis();
        // x is the middle of the chosen star: width 250 with 5 stars and star 2 gives 250 × 1.5 /
        // 5 = 75; y is the bar's vertical middle, and down then up at one time make a tap.
        for (int e : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, e, bar.getWidth() * (star - 0.5f) / bar.getNumStars(), bar.getHeight() / 2f, 0));
        host.idle();
    }

    /** Taps the item with this title in the popup menu on screen. */
    private void tap(String title) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The last window view is the newest one, the popup menu just opened.
        ListView menu = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (title.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                menu.performItemClick(null, i, i);
                host.idle();
                return;
            }
        // Fails the test when the menu has no item with that title.
        throw new AssertionError("no popup item " + title);
    }

    /** Pulls a SwipeRefreshLayout down; Android's drawing then tells its spinner that its animation ended, Robolectric's does not, so that is done here. */
    private void pull(ViewGroup swipe) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Down at y 100, a move to 150, then to 500 and release there, all at x 100: a 400 px pull
        // that starts a refresh.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_MOVE, 500}, {MotionEvent.ACTION_UP, 500}})
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // Only children with an animation set get the call.
        for (int i = 0; i < swipe.getChildCount(); i++)
            if (swipe.getChildAt(i).getAnimation() != null)
                end.invoke(swipe.getChildAt(i));
        host.idle();
    }

    // --- what a user sees

    private Fragment page(int i) {
        // The main fragment's pager holds the drawer pages; instantiateItem returns the fragment
        // already at i.
        ViewPager pager = a.getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT").getView().findViewById(R.id.viewpager);
        return (Fragment) pager.getAdapter().instantiateItem(pager, i);
    }

    private static RecyclerView list(Fragment f) {
        return f.getView().findViewById(R.id.recycler_view);
    }

    private View item(RecyclerView list, int position) {
        host.until(() -> {
            // Until the holder exists the list keeps scrolling to the position and the wait goes
            // on.
            boolean shown = list.findViewHolderForAdapterPosition(position) != null;
            if (!shown)
                list.scrollToPosition(position);
            return shown;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static <T> T find(View v, Class<T> type) {
        // Depth-first search: returns the first view of the type, v itself included, or null when
        // none is found.
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Lets 1.5 s pass on screen, the window drawn frame by frame (scrolls settle, delayed posts run). */
    private void settle() {
        long end = SystemClock.uptimeMillis() + 1500;
        host.frames(a, () -> SystemClock.uptimeMillis() >= end);
    }
}
