/*
 * Adapts a saved Playerlist to the Player base that the service installs as its media-session
 * callback. It picks the source of the current song, preferring an existing saved file over the
 * remote URL. It keeps the loop state, shuffle flag and resume position in the Playerlist, and it
 * moves to the next or previous track with wrap-around only under loop ALL. Loop and shuffle
 * changes go out as local broadcasts, and Player calls prepare, onPrepared, onPaused and onDestroy
 * at the matching points.
 */
package player.wikitroop.wikiseda.mp3player;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.util.List;

import player.wikitroop.wikiseda.MyApplication;
import player.wikitroop.wikiseda.memory.MemoryReference;
import player.wikitroop.wikiseda.sql.Playerlist;
import player.wikitroop.wikiseda.sql.Song;

public class PlayList extends Player{
    private Playerlist playerlist;

    /**
     * Stored in the Playerlist as the ordinal, so NONE=0, ONE=1 and ALL=2, and reordering the
     * constants changes what saved values mean.
     */
    public enum LOOP_STATE {
        NONE, ONE, ALL
    }


    /**
     * Single-track looping is applied to the player before any source is set; with no songs it
     * returns without calling init, so nothing is prepared.
     */
    protected PlayList(@NonNull Playerlist playerlist,MediaPlayerService service) {
        super(service);
        this.playerlist = playerlist;
        List<Song> tracks = playerlist.getSongs();

        if (getLoopState() == LOOP_STATE.ONE) {
            loop(true);
        }
        if (tracks == null || tracks.isEmpty()) {
            return;
        }
        Song song = playerlist.getCurrentlyPlaying();
        String url = getUrl(song);
        Log.i(MyApplication.getTag(), "preparing song with url " + url);
        // A missing current song reaches init as an empty string.
        init(url);
    }

    protected Playerlist getPlayerlist(){return playerlist;}

    // prefers the saved local file over the remote url
    private String getUrl(Song track) {
        String url;
        if (track == null) {
            url = "";
        } else {
            url = track.getMp3_url();
            // For example, a saved track whose file was deleted falls back to its mp3 URL.
            if (track.getIssaved()) {
                File localFile = track.getFile();
                if (localFile != null && localFile.exists()) {
                    url = localFile.getAbsolutePath();
                }
            }
        }
        return url;
    }

    @Override
    protected void prepare() {
        MemoryReference mRef = MemoryReference.getInstance();
        Song song = playerlist.getCurrentlyPlaying();
        // Metadata goes to MemoryReference only while the player is not destroyed, and base
        // prepare runs either way.
        if (getState() != State.DESTROYED) {
            mRef.setMetaPlayInformation(song);
        }
        super.prepare();
    }

    public LOOP_STATE getLoopState() {
        // The stored value must be 0 to 2, or the array index fails.
        return LOOP_STATE.values()[playerlist.getLoopstate()];
    }

    public Song getCurrentSong() {
        return playerlist.getCurrentlyPlaying();
    }

    public void toggleLoop() {
        // Cycles NONE, ONE, ALL, then NONE again; only ONE turns on the player's own looping,
        // while ALL is applied in the skip methods.
        switch (getLoopState()) {
            case NONE:
                loop(true);
                playerlist.setLoopstate(LOOP_STATE.ONE.ordinal());
                break;
            case ALL:
                loop(false);
                playerlist.setLoopstate(LOOP_STATE.NONE.ordinal());
                break;
            case ONE:
                loop(false);
                playerlist.setLoopstate(LOOP_STATE.ALL.ordinal());
                break;
            default:
                Log.e(MyApplication.getTag(), "ERROR : impossible state for loop");
                break;
        }
        Intent intent = new Intent(MediaPlayerService.LOOP_STATE_CHANGED);
        intent.putExtra("loop_state", getLoopState());
        Log.i(MyApplication.getTag(), "state loop change broadcast sent with state: " + getLoopState().name());
        LocalBroadcastManager.getInstance(MyApplication.getSharedContext()).sendBroadcast(intent);
    }

    public boolean isShuffling() {
        return playerlist.getShuffling();
    }

    public void Toggleshuffle() {
        // Enabling shuffles the list once, and disabling only clears the flag, so the shuffled
        // order remains.
        if (!playerlist.getShuffling()) {
            playerlist.shuffle();
            playerlist.setShuffling(true);
        } else {
            playerlist.setShuffling(false);
        }
        Intent intent = new Intent(MediaPlayerService.SHUFFLE_STATE_CHANGED);
        intent.putExtra("shuffle_state", playerlist.getShuffling());
        Log.i(MyApplication.getTag(), "state shuffle change broadcast sent shuffle is: " + playerlist.getShuffling());
        LocalBroadcastManager.getInstance(MyApplication.getSharedContext()).sendBroadcast(intent);
    }

    public void disableShuffle() {
        // Broadcasts even when shuffle was already off.
        playerlist.setShuffling(false);
        Intent intent = new Intent(MediaPlayerService.SHUFFLE_STATE_CHANGED);
        intent.putExtra("shuffle_state", playerlist.getShuffling());
        Log.i(MyApplication.getTag(), "state shuffle change broadcast sent shuffle is: " + playerlist.getShuffling());
        LocalBroadcastManager.getInstance(MyApplication.getSharedContext()).sendBroadcast(intent);
    }

    @Override
    public void onSkipToNext() {
        // Advances; at the last track it wraps to the first only under ALL, otherwise it rewinds
        // the current track instead of stopping.
        super.onSkipToNext();
        Log.e(MyApplication.getTag(), "onSkipToNext");
        boolean toPlay = false;
        if (playerlist.next()) {
            toPlay = true;
        } else if (getLoopState() == LOOP_STATE.ALL
                && playerlist.goFirst()) {
            toPlay = true;
        }
        if (toPlay) {
            changeTrackTo(getUrl(playerlist.getCurrentlyPlaying()));
        } else {
            onRewind();
        }
    }

    @Override
    public void onSkipToPrevious(){
        // At the first track it wraps to the last only under ALL, otherwise it rewinds the current
        // track.
        super.onSkipToPrevious();
        Log.e(MyApplication.getTag(), "onSkipToPrevious");
        boolean toPlay = false;
        if (playerlist.previous()) {
            toPlay = true;
        } else if (getLoopState() == LOOP_STATE.ALL
                && playerlist.goLast()) {
            toPlay = true;
        }
        if (toPlay) {
            changeTrackTo(getUrl(playerlist.getCurrentlyPlaying()));
        } else {
            onRewind();
        }
    }

    public boolean changeTrackTo(int index) {
        // When the Playerlist rejects the index, nothing changes and false is returned.
        if (playerlist.changeTo(index)) {
            changeTrackTo(getUrl(playerlist.getCurrentlyPlaying()));
            return true;
        }
        return false;
    }

    @Override
    protected void onPrepared() {
        // resume from the stored position once, then clear it
        if (playerlist.getProgress() > 0) {
            onSeekTo(playerlist.getProgress());
            // -1 marks the position as used, so a saved 45000 seeks once and the next prepare
            // starts from the beginning.
            playerlist.setProgress(-1L);
            playerlist.update();
        }
    }

    @Override
    protected void onPaused() {
        // The saved position lets onPrepared resume at the same point after a restart.
        playerlist.setProgress(getProgress());
        playerlist.update();
    }

    @Override
    protected void onDestroy() {
        // Called by Player when it is destroyed; it deactivates the playerlist.
        playerlist.deactivate();
    }
}
