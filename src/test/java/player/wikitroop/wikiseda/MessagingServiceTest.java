/*
 * Tests, under Robolectric, that a pushed message whose "object" entry holds a music item opens
 * that item in PlayerActivity or plays it. MusicServer is started before each test and stopped
 * after it, and object() fetches the first item the service lists for a type and query, so each
 * push carries an item the service really returns. The first test starts the activity with the
 * data in its intent, then sends two pushes that have a notification part, each through tap(). The
 * second test sends a push with data only. Each push is opened by sending the content intent of
 * the notification at id 2, after which host.deliver is handed the activity's controller.
 */
package player.wikitroop.wikiseda;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import musicservice.MusicServer;
import player.wikitroop.wikiseda.misc.Constants;
import player.wikitroop.wikiseda.sql.DBHelper;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    @Before
    public void start() throws Exception {
        MusicServer.start();
    }

    @After
    public void stop() {
        MusicServer.stop();
    }

    @Test
    public void pushOpensTheAlbumOrArtistItNamesOrPlaysTheSong() throws Exception {
        Host host = new Host();
        // a push that came while the app was away: Firebase starts the launcher activity with its data
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("object", object("album", "harbour"))).setup();
        PlayerActivity a = c.get();
        // Waiting on the name's text as well as the fragment keeps the assertion below from
        // reading the view before the album name is set.
        host.until(() -> a.getSupportFragmentManager().findFragmentByTag("ALBUM_FRAGMENT11") != null
                && ((TextView) a.findViewById(R.id.tv_album_name)).getText().length() > 0);
        assertEquals("Quiet Harbour", ((TextView) a.findViewById(R.id.tv_album_name)).getText().toString());
        // pushes while the app is open: a notification, opened by a tap
        tap(host, c, "artist", "paper");
        // The artist push is judged by the fragment it adds and by the activity title it sets.
        host.until(() -> a.getSupportFragmentManager().findFragmentByTag("ARTIST_FRAGMENT2") != null);
        assertEquals("The Paper Boats", a.getTitle().toString());
        // A song push changes no screen that is checked, so the test reads the song stored as
        // currently playing under Constants.PLAYER_ID in the player table.
        tap(host, c, "title", "caravan");
        assertEquals("Night Caravan", DBHelper.getInstance().getPlayerTable().load(Constants.PLAYER_ID)
                .getCurrentlyPlaying().getName());
    }

    @Test
    public void aPushWithOnlyDataStillNotifiesAndOpensWhatItNames() throws Exception {
        Host host = new Host();
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class).setup();
        // The null notification part makes this a data-only message, yet the lines below still
        // expect a notification at id 2 to open.
        host.push(new RemoteMessage("wikiseda", Map.of("object", object("artist", "paper")), null));
        NotificationManager manager = (NotificationManager) c.get().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).getNotification(2).contentIntent.send();
        host.deliver(c);
        host.until(() -> c.get().getSupportFragmentManager().findFragmentByTag("ARTIST_FRAGMENT2") != null);
    }

    /**
     * Pushes a message with a data part and a notification part titled WikiSeda whose body is the
     * query. It checks that the notification at id 2 shows the query as its text, then sends its
     * content intent as a tap would and calls host.deliver so the activity receives it.
     */
    private static void tap(Host host, ActivityController<PlayerActivity> c, String type, String query) throws Exception {
        host.push(new RemoteMessage("wikiseda", Map.of("object", object(type, query)),
                new RemoteMessage.Notification("WikiSeda", query)));
        NotificationManager manager = (NotificationManager) c.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(2);
        assertEquals(query, shadowOf(notification).getContentText().toString());
        notification.contentIntent.send();
        host.deliver(c);
    }

    /** The first item the music service lists for the type and query, as a push names it. */
    private static String object(String type, String query) throws Exception {
        // The type and query go into the URL unencoded, so callers pass single plain words.
        // getJSONObject(0) throws if the service returns an empty array, which fails the calling
        // test.
        try (InputStream in = new URL("http://www.musicportal.example/dapp?type=" + type + "&query=" + query).openStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(0).toString();
        }
    }
}
