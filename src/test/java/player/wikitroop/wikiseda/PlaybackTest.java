/*
 * Robolectric tests that drive playback the way a user does and then check MediaPlayerService's
 * state and the mini and full player views. Input comes from home list rows, popup menus, the
 * slideshow, player buttons, notification actions and the media session. Each test starts
 * MusicServer, makes a fresh Host and builds PlayerActivity. host.service yields the running
 * service, and host.until waits for a condition. pass() advances the main looper's clock so songs
 * progress, redrawing until the sliding panel stops dragging. holder() lays a list out so a row's
 * view holder exists before it is tapped.
 */
package player.wikitroop.wikiseda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import musicservice.MusicServer;
import player.wikitroop.wikiseda.components.ViewPagerAdapter;
import player.wikitroop.wikiseda.mp3player.MediaPlayerService;
import player.wikitroop.wikiseda.mp3player.Player;

/** Playing through PlayerHelper, MediaPlayerService and the player panel. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Reassigned in the pause test to stand for a new process, so helpers read these fields each
     * time rather than keeping copies.
     */
    private Host host;
    private PlayerActivity a;

    @Before
    public void start() throws Exception {
        MusicServer.start();
        host = new Host();
        a = Robolectric.buildActivity(PlayerActivity.class).setup().get();
    }

    @After
    public void stop() {
        MusicServer.stop();
    }

    @Test
    public void tapSongPlaysTheListFromItInMiniAndFullPlayer() {
        RecyclerView home = a.findViewById(R.id.recycler_view);
        tap(home, 1); // Paper Moon, the second of the home list's seven songs
        MediaPlayerService service = host.service.get();
        // The service comes from host.service only after the tap. Playback starts asynchronously,
        // so every check waits for PLAYING first.
        host.until(() -> service.getState() == Player.State.PLAYING);
        assertEquals(7, service.getPlayList().getSongs().size());
        assertEquals("Paper Moon", playing(service));
        TextView lyric = a.findViewById(R.id.tv_player_subtitle);
        // Each turn lets one more second play, until the first lyric line reaches the subtitle
        // view.
        host.until(() -> {
            pass(1);
            return "Cut a moon from paper".equals(lyric.getText().toString()); // the first of four lines in 4:02
        });
        // A further minute moves the subtitle on to the next line and the progress clocks to just
        // past 1:00, as the following asserts expect.
        pass(60);
        assertEquals("Hang it over the bay", lyric.getText().toString());
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED,
                ((SlidingUpPanelLayout) a.findViewById(R.id.player_container)).getPanelState());
        assertEquals("Paper Moon", text(R.id.tv_player_item_song_name));
        assertEquals("The Paper Boats", text(R.id.tv_player_item_artist_name));
        assertTrue(text(R.id.tv_player_item_progress).startsWith("1:0"));
        host.until(() -> ((ImageView) a.findViewById(R.id.iv_player_item_poster)).getDrawable() != null);
        assertTrue(text(R.id.tv_player_progress).startsWith("1:0"));
        assertEquals("3:00", text(R.id.tv_player_total));
        assertEquals("Paper Moon", text(R.id.tv_player_song_name));
        assertEquals("0.0", text(R.id.tv_song_rating)); // no reviews yet
    }

    @Test
    public void controlsPlayPauseNextPreviousSeekShuffleAndRepeat() {
        MediaPlayerService service = playSecondHomeSong();
        click(R.id.btn_player_play);
        host.until(() -> service.getState() == Player.State.PAUSED);
        assertEquals(R.drawable.play_circle, icon(R.id.btn_player_play));
        click(R.id.btn_player_play);
        host.until(() -> service.getState() == Player.State.PLAYING);
        assertEquals(R.drawable.pause_circle, icon(R.id.btn_player_play));

        click(R.id.btn_player_next);
        host.until(() -> service.getState() == Player.State.PLAYING && "Night Caravan".equals(text(R.id.tv_player_song_name)));
        assertEquals("5.0", text(R.id.tv_song_rating));
        // Both presses land on Night Caravan, just started: the first goes back to Paper Moon and
        // the second to Morning Rain, the list's first song.
        click(R.id.btn_player_prev);
        click(R.id.btn_player_prev);
        host.until(() -> service.getState() == Player.State.PLAYING && "Morning Rain".equals(text(R.id.tv_player_song_name)));
        pass(30);
        click(R.id.btn_player_prev); // the list's first song starts again
        // Progress below one second shows the song was restarted rather than continuing.
        host.until(() -> service.getProgress() < 1000);
        assertEquals("Morning Rain", playing(service));

        SeekBar seekBar = a.findViewById(R.id.sb_player_seekbar);
        // A drag is replayed through the bar's own listener as start, a user change to 90,000 ms,
        // then stop, the same sequence a finger produces.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        drag.onProgressChanged(seekBar, 90_000, true);
        drag.onStopTrackingTouch(seekBar);
        host.until(() -> service.getProgress() >= 90_000);
        pass(2);
        // 90 s from the seek plus the 2 s passed gives 92 s, shown as 1:32.
        assertEquals("1:32", text(R.id.tv_player_progress));

        click(R.id.btn_player_shuffle);
        host.until(() -> icon(R.id.btn_player_shuffle) == R.drawable.shuffle);
        assertEquals(a.getString(R.string.msg_shuffle_on), ShadowToast.getTextOfLatestToast());
        click(R.id.btn_player_shuffle);
        host.until(() -> icon(R.id.btn_player_shuffle) == R.drawable.shuffle_disabled);
        assertEquals(a.getString(R.string.msg_shuffle_off), ShadowToast.getTextOfLatestToast());

        // Each row pairs the icon and toast expected after one press. Three presses go once, all,
        // off and so end in the mode the test began with.
        int[][] repeat = {{R.drawable.repeat_once, R.string.msg_loop_once}, {R.drawable.repeat, R.string.msg_loop_all},
                {R.drawable.repeat_off, R.string.msg_loop_off}};
        for (int[] state : repeat) {
            click(R.id.btn_player_repeat);
            host.until(() -> icon(R.id.btn_player_repeat) == state[0]);
            assertEquals(a.getString(state[1]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void albumFromListPopupPlaysOnAtEachSongsEndAndRepeatsOneOrAll() {
        RecyclerView home = a.findViewById(R.id.recycler_view);
        // Third home row; its options button opens the popup that choose() reads.
        holder(home, 2).itemView.findViewById(R.id.btn_list_item_options).performClick(); // album Signal Fire
        choose(R.id.popup_play);
        MediaPlayerService service = host.service.get();
        host.until(() -> service.getState() == Player.State.PLAYING);
        assertEquals(3, service.getPlayList().getSongs().size());
        assertEquals("Spark", playing(service));
        // One song's length plus 5 s takes playback past the end of Spark and into Signal Fire.
        pass(Host.SONG_MILLIS / 1000 + 5);
        assertEquals("Signal Fire", playing(service));
        assertEquals(Player.State.PLAYING, service.getState());
        click(R.id.btn_player_repeat); // one
        // With repeat-one set about 5 s into Signal Fire, a full song length later the same song
        // has restarted and sits near 5 s, under the 10 s bound below.
        pass(Host.SONG_MILLIS / 1000);
        assertEquals("Signal Fire", playing(service));
        assertTrue(service.getProgress() < 10_000);
        click(R.id.btn_player_repeat); // all
        // Repeat-all is set and playback skips to Afterglow, the album's last song, so that its
        // end wraps playback back to Spark.
        click(R.id.btn_player_next);
        host.until(() -> "Afterglow".equals(playing(service)) && service.getState() == Player.State.PLAYING);
        pass(Host.SONG_MILLIS / 1000 + 5);
        assertEquals("Spark", playing(service));
        assertEquals(Player.State.PLAYING, service.getState());
    }

    @Test
    public void notificationActionsDriveTheServiceAndStopHidesThePlayer() throws Exception {
        // Records the shadow of every MediaPlayer created from here on, so the end of the test can
        // check that none is still playing.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MediaPlayerService service = playSecondHomeSong();
        NotificationManager notifications = a.getSystemService(NotificationManager.class);
        // Notification 1 is the playback notification. Its actions are used in order previous,
        // play/pause and next.
        Notification playing = shadowOf(notifications).getNotification(1);
        assertEquals("The Paper Boats", playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Paper Moon", playing.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Pause", playing.actions[1].title);
        playing.actions[1].actionIntent.send();
        host.until(() -> service.getState() == Player.State.PAUSED);
        Notification paused = shadowOf(notifications).getNotification(1);
        assertEquals("Play", paused.actions[1].title);
        paused.actions[1].actionIntent.send();
        host.until(() -> service.getState() == Player.State.PLAYING);
        // This uses the actions of the earlier notification object; the test expects them to keep
        // driving the service after the notification is replaced.
        paused.actions[2].actionIntent.send();
        host.until(() -> "Night Caravan".equals(playing(service)));
        host.until(() -> "Night Caravan".equals(shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT)));
        paused.actions[0].actionIntent.send();
        host.until(() -> "Paper Moon".equals(playing(service)));
        // Sending the delete intent stands for the user dismissing the notification. The service
        // must reach DESTROYED, every player must be silent, the panel must be hidden and no
        // notification may remain.
        shadowOf(notifications).getNotification(1).deleteIntent.send();
        host.until(() -> service.getState() == Player.State.DESTROYED);
        pass(2);
        for (ShadowMediaPlayer player : players)
            assertFalse(player.isReallyPlaying());
        assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN,
                ((SlidingUpPanelLayout) a.findViewById(R.id.player_container)).getPanelState());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aStopFromTheMediaSessionLeavesTheQueuePlayable() throws Exception {
        MediaPlayerService service = playSecondHomeSong();
        NotificationManager notifications = a.getSystemService(NotificationManager.class);
        Notification playing = shadowOf(notifications).getNotification(1);
        // The media session token is taken from the notification extras, and a MediaController
        // built on it sends stop as outside controls would.
        MediaSession.Token session = playing.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION);
        new MediaController(a, session).getTransportControls().stop(); // a headset's or the lock screen's stop
        host.until(() -> service.getState() == Player.State.DESTROYED);
        playing.actions[2].actionIntent.send(); // next: the queue starts again from its first song
        // After a session stop, next restores the queue but leaves it PAUSED on the first song
        // until play is pressed.
        host.until(() -> service.getState() == Player.State.PAUSED);
        assertEquals("Morning Rain", playing(service));
        Notification paused = shadowOf(notifications).getNotification(1);
        assertEquals("Play", paused.actions[1].title);
        paused.actions[1].actionIntent.send();
        host.until(() -> service.getState() == Player.State.PLAYING);
    }

    @Test
    public void queueTabListsTheQueueWithTheAddedSongNextAndChangesTrackOnTap() {
        RecyclerView home = a.findViewById(R.id.recycler_view);
        holder(home, 2).itemView.findViewById(R.id.btn_list_item_options).performClick();
        choose(R.id.popup_play); // album Signal Fire: Spark, Signal Fire, Afterglow
        MediaPlayerService service = host.service.get();
        host.until(() -> service.getState() == Player.State.PLAYING);
        holder(home, 1).itemView.findViewById(R.id.btn_list_item_options).performClick();
        // The added song is expected right after the song now playing, as the order of names below
        // requires.
        choose(R.id.popup_add_to_queue); // Paper Moon, not yet in the database
        // Passing null shows that the handler does not use its view argument.
        a.onQueueClicked(null);
        ViewPager panel = a.findViewById(R.id.slider_player_viewpager);
        // Page 2 of the player panel's pager holds the queue. find() returns the first
        // RecyclerView in its view tree.
        RecyclerView queue = find(((ViewPagerAdapter) panel.getAdapter()).getItem(2).getView(), RecyclerView.class);
        host.until(() -> queue.getAdapter().getItemCount() == 4);
        String[] names = {"Spark", "Paper Moon", "Signal Fire", "Afterglow"};
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], ((TextView) holder(queue, i).itemView.findViewById(R.id.tv_list_item_sub_title)).getText());
        // Tapping the fourth queue row switches playback to Afterglow.
        tap(queue, 3);
        host.until(() -> "Afterglow".equals(playing(service)) && service.getState() == Player.State.PLAYING);
    }

    @Test
    public void pauseKeepsThePositionAndANewServiceResumesFromIt() {
        MediaPlayerService service = playSecondHomeSong();
        // About 41 s have played, counting the second in playSecondHomeSong(). The 20 s passed
        // while paused must not move the position, so it is expected between 40 s and 45 s.
        pass(40);
        click(R.id.btn_player_play);
        host.until(() -> service.getState() == Player.State.PAUSED);
        pass(20);
        long position = service.getProgress();
        assertTrue(position > 40_000 && position < 45_000);
        String shown = text(R.id.tv_player_item_progress);

        host = new Host(); // a new process, for which Android restarts the sticky service
        // The new host restarts the sticky service, which must come up PAUSED at the stored song
        // and show the same progress text as before.
        host.restartSticky();
        a = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        MediaPlayerService resumed = host.service.get();
        host.until(() -> resumed.getState() == Player.State.PAUSED);
        pass(1);
        assertEquals("Paper Moon", text(R.id.tv_player_item_song_name));
        assertEquals(shown, text(R.id.tv_player_item_progress));
        click(R.id.btn_player_play);
        host.until(() -> resumed.getState() == Player.State.PLAYING);
        assertTrue(resumed.getProgress() >= position);
    }

    @Test
    public void aSongThatCannotBePlayedEndsInThePlayersErrorMessage() {
        // An IOException is registered for this data source. The test expects Paper Moon's
        // playback to use it and so end in ERROR.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://media.example/mp3/2-low.mp3"), new IOException("not found"));
        MediaPlayerService service = host.service.get();
        tap(a.findViewById(R.id.recycler_view), 1); // Paper Moon
        host.until(() -> service.getState() == Player.State.ERROR);
        // Another second passes to check that ERROR holds and the error message stays shown,
        // rather than the player moving on.
        pass(1);
        assertEquals(Player.State.ERROR, service.getState());
        assertEquals(a.getString(R.string.msg_player_error), text(R.id.tv_player_loading_msg));
        assertTrue(a.findViewById(R.id.tv_player_loading_msg).isShown());
    }

    @Test
    public void albumFromTheSlideshowPlays() {
        SliderLayout slides = a.findViewById(R.id.slider);
        // The slider fills asynchronously, so the test waits for a current slide before moving to
        // position 2.
        host.until(() -> slides.getCurrentSlider() != null);
        slides.setCurrentPosition(2); // album Signal Fire
        slides.getCurrentSlider().getView().performClick();
        MediaPlayerService service = host.service.get();
        host.until(() -> service.getState() == Player.State.PLAYING);
        assertEquals(3, service.getPlayList().getSongs().size());
        assertEquals("Spark", playing(service));
    }

    /**
     * Name of the song the service's playlist marks as current.
     */
    private static String playing(MediaPlayerService service) {
        return service.getPlayList().getCurrentlyPlaying().getName();
    }

    /** Chooses the item of the popup menu shown last. */
    private void choose(int itemId) {
        // Reads the last popup window shown in the app and searches its content for the ListView
        // that holds the menu items.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId)
                menu.performItemClick(null, i, 0);
    }

    /**
     * Depth-first search that returns the view itself if it matches, otherwise the first match
     * among its children in child order, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Plays Paper Moon, the second home row, waits for PLAYING and lets a second pass so the
     * player views are filled before the caller checks them.
     */
    private MediaPlayerService playSecondHomeSong() {
        tap(a.findViewById(R.id.recycler_view), 1);
        MediaPlayerService service = host.service.get();
        host.until(() -> service.getState() == Player.State.PLAYING);
        pass(1);
        return service;
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    private int icon(int id) {
        // Uses the drawable's shadow to give the resource id it was created from, so icons can be
        // compared with R.drawable ids.
        return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Lets the given seconds of playing time pass; the screen is drawn then until the panel has slid into place. */
    private void pass(int seconds) {
        // Pending tasks are run first so the clock advance starts from settled state.
        host.idle();
        SlidingUpPanelLayout panel = a.findViewById(R.id.player_container);
        do {
            // The first turn advances the full number of seconds; every later turn advances one
            // second, until the panel no longer reports DRAGGING.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            // Drawing the decor view into a 1×1 bitmap runs the view tree's draw pass without a
            // real screen.
            a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            host.idle();
            seconds = 1;
        } while (panel.getPanelState() == SlidingUpPanelLayout.PanelState.DRAGGING);
    }

    /** Taps the list's item at the position, once the list has it. */
    private void tap(RecyclerView list, int position) {
        holder(list, position).itemView.performClick();
    }

    private RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // The adapter fills asynchronously, so this waits until it holds more than the position's
        // count of items.
        host.until(() -> list.getAdapter().getItemCount() > position);
        // Measuring with spec 0 (UNSPECIFIED) and laying out at 480×8000 binds rows down to that
        // height. Without this, findViewHolderForAdapterPosition would return null for rows that
        // were never laid out.
        list.measure(0, 0);
        list.layout(0, 0, 480, 8000);
        return list.findViewHolderForAdapterPosition(position);
    }
}
