/*
 * Gives the UI static entry points into MediaPlayerService. setPlaylist turns a Song, Album or
 * Playlist into the song list of one stored Playerlist row keyed by Constants.PLAYER_ID, then
 * starts the service with a flag. Each transport method sends a PendingIntent from
 * preparePlayerIntent that carries an action and an int argument, and returns false only when that
 * intent was cancelled. isRunning combines the in-memory playlist with the service's own running
 * flag.
 */
package player.wikitroop.wikiseda.mp3player;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import player.wikitroop.wikiseda.MyApplication;
import player.wikitroop.wikiseda.memory.MemoryReference;
import player.wikitroop.wikiseda.misc.Constants;
import player.wikitroop.wikiseda.sql.Album;
import player.wikitroop.wikiseda.sql.DBHelper;
import player.wikitroop.wikiseda.sql.DbObject;
import player.wikitroop.wikiseda.sql.Playerlist;
import player.wikitroop.wikiseda.sql.Playlist;
import player.wikitroop.wikiseda.sql.Song;

/**
 * Only static methods; the private constructor keeps the class from being instantiated.
 */
public class PlayerHelper {

    private PlayerHelper() {
    }

    /**
     * Any other DbObject type returns at once, with nothing stored and no service started.
     */
    public static void setPlaylist(DbObject toPlay, int playNow, Context c) {

        List<Song> playlistsongs = new ArrayList<>();

        if(toPlay instanceof Song) {

            Song s = (Song) toPlay;

            playlistsongs.add(s);
        }
        else if(toPlay instanceof Album) {
            Album album = (Album) toPlay;

            playlistsongs = album.getAlbum_songs();

            // Playing an album records the time it was last played and saves it before the queue
            // is written.
            album.setLastplayedtime(System.currentTimeMillis());
            album.save();
        }
        else if(toPlay instanceof Playlist) {
            Playlist plist = (Playlist) toPlay;
            playlistsongs = plist.getSongs();
        }
        else return;

        // Built with loop state NONE, so each new queue resets loop mode; playNow is stored as
        // given.
        Playerlist pl = new Playerlist(Constants.PLAYER_ID, playNow, PlayList.LOOP_STATE.NONE.ordinal(), -1L, false);

        pl.setSongs(playlistsongs);

        // The fixed PLAYER_ID means this replaces the single stored queue rather than adding
        // another.
        DBHelper.getInstance().getPlayerTable().insertOrReplace(pl);

        Intent serviceIntent = new Intent(c, MediaPlayerService.class);
        // If the service is already running, startService delivers this intent to it again, so the
        // flag reaches a live service too.
        serviceIntent.putExtra("SET_SERVICE_PLAYING_PLAYLIST", true);
        c.startService(serviceIntent);
    }

    /**
     * The service is started with the new queue first, then the PLAY action is sent to it.
     */
    public static void playPlaylist(DbObject toPlay, int playNow, Context c) {

        setPlaylist(toPlay, playNow, c);
        play(c);
    }

    public static boolean play(Context c) {
        // Actions that need no position pass 0 as the int argument.
        PendingIntent pIntent = MediaPlayerService.preparePlayerIntent(c, MediaPlayerService.ACTIONS.PLAY, 0);

        boolean sent = true;
        try {
            // send throws CanceledException if the PendingIntent was cancelled; it is caught and
            // reported as false.
            pIntent.send();
        } catch (PendingIntent.CanceledException e) {
            sent = false;
            e.printStackTrace();
        }

        return sent;
    }

    public static boolean pause(Context c) {
        PendingIntent pIntent = MediaPlayerService.preparePlayerIntent(c, MediaPlayerService.ACTIONS.PAUSE, 0);

        boolean sent = true;
        try {
            pIntent.send();
        } catch (PendingIntent.CanceledException e) {
            sent = false;
            e.printStackTrace();
        }

        return sent;

    }

    public static boolean next(Context c) {
        PendingIntent pIntent = MediaPlayerService.preparePlayerIntent(c, MediaPlayerService.ACTIONS.NEXT, 0);

        boolean sent = true;
        try {
            pIntent.send();
        } catch (PendingIntent.CanceledException e) {
            sent = false;
            e.printStackTrace();
        }

        return sent;
    }

    public static boolean previous(Context c) {
        PendingIntent pIntent = MediaPlayerService.preparePlayerIntent(c, MediaPlayerService.ACTIONS.PREVIOUS, 0);

        boolean sent = true;
        try {
            pIntent.send();
        } catch (PendingIntent.CanceledException e) {
            sent = false;
            e.printStackTrace();
        }

        return sent;
    }

    public static boolean rewind(Context c) {
        PendingIntent pIntent = MediaPlayerService.preparePlayerIntent(c, MediaPlayerService.ACTIONS.REWIND, 0);

        boolean sent = true;
        try {
            pIntent.send();
        } catch (PendingIntent.CanceledException e) {
            sent = false;
            e.printStackTrace();
        }

        return sent;
    }

    public static boolean stop(Context c) {
        PendingIntent pIntent = MediaPlayerService.preparePlayerIntent(c, MediaPlayerService.ACTIONS.STOP, 0);

        boolean sent = true;
        try {
            pIntent.send();
        } catch (PendingIntent.CanceledException e) {
            sent = false;
            e.printStackTrace();
        }

        return sent;
    }

    public static boolean changeTo(int pos, Context c) {
        // pos is the only argument sent for CHANGETO; this method does no range check of its own.
        PendingIntent pIntent = MediaPlayerService.preparePlayerIntent(c, MediaPlayerService.ACTIONS.CHANGETO, pos);

        boolean sent = true;
        try {
            pIntent.send();
        } catch (PendingIntent.CanceledException e) {
            sent = false;
            e.printStackTrace();
        }

        return sent;

    }

    public static boolean seekTo(int pos, Context c) {
        Log.i(MyApplication.getTag(), "index for seekTo is" + pos);
        // Uses the same int argument slot as changeTo, under the SEEKTO action.
        PendingIntent pIntent = MediaPlayerService.preparePlayerIntent(c, MediaPlayerService.ACTIONS.SEEKTO, pos);

        boolean sent = true;
        try {
            pIntent.send();
        } catch (PendingIntent.CanceledException e) {
            sent = false;
            e.printStackTrace();
        }

        return sent;
    }

    public static boolean shuffle(Context c) {
        PendingIntent pIntent = MediaPlayerService.preparePlayerIntent(c, MediaPlayerService.ACTIONS.SHUFFLE, 0);

        boolean sent = true;
        try {
            pIntent.send();
        } catch (PendingIntent.CanceledException e) {
            sent = false;
            e.printStackTrace();
        }

        return sent;
    }

    public static boolean disableShuffle(Context c) {
        // Shuffling is switched off by a separate action, not by toggling SHUFFLE.
        PendingIntent pIntent = MediaPlayerService.preparePlayerIntent(c, MediaPlayerService.ACTIONS.SHUFFLE_DISABLE, 0);

        boolean sent = true;
        try {
            pIntent.send();
        } catch (PendingIntent.CanceledException e) {
            sent = false;
            e.printStackTrace();
        }

        return sent;
    }

    public static boolean loop(Context c) {
        // LOOP carries no value; the choice of loop mode is made where the action is received.
        PendingIntent pIntent = MediaPlayerService.preparePlayerIntent(c, MediaPlayerService.ACTIONS.LOOP, 0);

        boolean sent = true;
        try {
            pIntent.send();
        } catch (PendingIntent.CanceledException e) {
            sent = false;
            e.printStackTrace();
        }

        return sent;
    }

    public static boolean isRunning() {
        Playerlist pl = MemoryReference.getInstance().getPlaylist();
        // False when no playlist is held in memory, when it has no song list or the list is empty,
        // or when the service says it is not running; the null checks come first, so the song list
        // is never read when the playlist is missing.
        return pl != null && pl.getSongs() != null && !pl.getSongs().isEmpty()
                && MediaPlayerService.isRunning();
    }
}
