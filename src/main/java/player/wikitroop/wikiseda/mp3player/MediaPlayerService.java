/*
 * Runs playback as an Android service. On a start command it loads the player's saved Playerlist
 * from the database and wraps it in a PlayList, which becomes the MediaSessionCompat callback. It
 * then routes intent actions, from notification buttons or preparePlayerIntent, either through the
 * session controller's transport controls or straight to the PlayList. One media-style
 * notification with id 1 is rebuilt by buildNotification; it makes the service foreground while
 * playing and fills in the poster asynchronously through Picasso. Bound clients reach the instance
 * through PlayerBinder to read progress, state, loop and shuffle, while stop() tears down the
 * session, audio focus and notification in one pass.
 */
package player.wikitroop.wikiseda.mp3player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import player.wikitroop.wikiseda.MyApplication;
import player.wikitroop.wikiseda.PlayerActivity;
import player.wikitroop.wikiseda.R;
import player.wikitroop.wikiseda.memory.MemoryReference;
import player.wikitroop.wikiseda.misc.Constants;
import player.wikitroop.wikiseda.sql.DBHelper;
import player.wikitroop.wikiseda.sql.Playerlist;

public class MediaPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Action names for local broadcasts; PlayList sends the shuffle and loop ones with the extras
     * shuffle_state and loop_state.
     */
    public static final String SHUFFLE_STATE_CHANGED = "player.wikitroop.wikiseda.service.shuffle.changed";
    public static final String LOOP_STATE_CHANGED = "player.wikitroop.wikiseda.service.loop.changed";
    public static final String STATE_CHANGED = "player.wikitroop.wikiseda.service.changed",
            INTENT_SET_PLAYLIST = "player.wikitroop.wikiseda.service.playlist";

    /**
     * Returned from every onBind; clients call getService on it to reach this instance directly.
     */
    private final IBinder binder = new PlayerBinder();

    /**
     * Null means no playlist is loaded, and the getters below then fall back to defaults; set in
     * initMediaSessions and cleared by stop, onDestroy and a playlist reload.
     */
    private PlayList mPlayList;
    /**
     * Created anew for each loaded playlist and released before it is replaced or on stop; its
     * controller sends transport commands to mPlayList, which is the session callback.
     */
    private MediaSessionCompat m_objMediaSession;
    private MediaControllerCompat m_objMediaController;
    /**
     * Null forces buildNotification to build the whole notification again; it is cleared on reload
     * and stop so a new song never reuses stale actions.
     */
    private NotificationCompat.Builder mNotiBuilder;
    /**
     * Poster scaled to the system large-icon size; null means it has not been loaded for the
     * current notification yet.
     */
    private Bitmap mNotiIcon;
    /**
     * Non-null while a poster load is pending, which keeps buildNotification from starting a
     * second load; the field also holds the target strongly while Picasso works.
     */
    private Target mPicassoRequest;
    /**
     * Set by onBind and onRebind, cleared by onUnbind.
     */
    private boolean mBound;

    /**
     * Static so isRunning() can be read without binding; it becomes true once a start command
     * finds a current song and false again in stop.
     */
    private static boolean isRunning = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(MyApplication.getTag(), "onBind");
        mBound = true;
        return binder;
    }

    /**
     * Matches action strings case-insensitively; a null intent or action, or an unknown action,
     * does nothing. It relies on m_objMediaController, which exists only after initMediaSessions,
     * so onStartCommand calls it only when a PlayList is loaded.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;
        String action = intent.getAction();
        if (action.equalsIgnoreCase("action_play")) {
            // Play, pause, seek and skip go through the controller so the session callback (the
            // PlayList) handles them, the same path media buttons take.
            m_objMediaController.getTransportControls().play();
        } else if (action.equalsIgnoreCase("action_pause")) {
            m_objMediaController.getTransportControls().pause();
        } else if (action.equalsIgnoreCase("action_fast_forward")) {
            m_objMediaController.getTransportControls().fastForward();
        } else if (action.equalsIgnoreCase("action_rewind")) {
            m_objMediaController.getTransportControls().rewind();
        } else if (action.equalsIgnoreCase("action_previous")) {
            m_objMediaController.getTransportControls().skipToPrevious();
        } else if (action.equalsIgnoreCase("action_next")) {
            m_objMediaController.getTransportControls().skipToNext();
        } else if (action.equalsIgnoreCase("action_stop")) {
            stop();
        } else if (action.equalsIgnoreCase("action_changeto")) {
            if (mPlayList != null) {
                // A missing extra yields index 0; the PlayList ignores an index the Playerlist
                // rejects.
                mPlayList.changeTrackTo(intent.getIntExtra("track_index", 0));
            }
        } else if (action.equalsIgnoreCase("action_seekto")) {
            Log.i(MyApplication.getTag(), "seek command to " + intent.getIntExtra("seek_index", 0));
            // The int extra is widened to the long position that seekTo takes; it defaults to 0,
            // the start of the track.
            m_objMediaController.getTransportControls().seekTo(intent.getIntExtra("seek_index", 0));
        } else if (action.equalsIgnoreCase("action_loop")) {
            if (mPlayList != null) {
                mPlayList.toggleLoop();
            }
        } else if (action.equalsIgnoreCase("action_shuffle")) {
            if (mPlayList != null) {
                mPlayList.Toggleshuffle();
            }
        } else if (action.equalsIgnoreCase("action_shuffle_disable")) {
            if (mPlayList != null) {
                mPlayList.disableShuffle();
            }
        }

    }

    /**
     * The first call, with no builder, builds the full notification with previous, the given
     * action and next; later calls only refresh title, text, ongoing flag, icon and the middle
     * action. Whether playback runs is read from the action's title, and that decides between
     * foreground and a plain notify. A poster load starts once per song, and its result reposts
     * the notification.
     */
    protected void buildNotification(NotificationCompat.Action action) {

        boolean firstRun = mNotiBuilder == null;
        boolean imageIsCached = mNotiIcon != null;
        boolean isplaying = false;

        // Without a playlist there is nothing to show, so the service shuts down instead.
        if (mPlayList == null) {
            this.stop();
            return;
        }
        // a "Pause" action means playback is running
        isplaying = String.valueOf(action.getTitle()).equalsIgnoreCase("Pause");

        if (firstRun) {

            NotificationCompat.MediaStyle style = new NotificationCompat.MediaStyle()
                    .setShowCancelButton(true)
                    .setCancelButtonIntent(
                            generateActionIntent("action_stop"));
            // Indexes 0, 1 and 2 are previous, play/pause and next, matching the addAction order
            // below.
            style.setShowActionsInCompactView(0, 1, 2);
            style.setMediaSession(m_objMediaSession.getSessionToken());

            Intent onclick = new Intent(this, PlayerActivity.class);
            onclick.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            onclick.putExtra("open_player_extra", true);
            // FLAG_UPDATE_CURRENT keeps the open_player_extra flag current on the shared request
            // code 1.
            PendingIntent callback = PendingIntent.getActivity(this, 1, onclick, PendingIntent.FLAG_UPDATE_CURRENT);


            mNotiBuilder = new NotificationCompat.Builder(this);
            mNotiBuilder.setSmallIcon(R.drawable.music_box)
                    .setContentTitle(mPlayList.getCurrentSong().getArtist_name())
                    .setContentText(mPlayList.getCurrentSong().getName())
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.music_box))
                    .setStyle(style)
                    .setContentIntent(callback)
                    .setDeleteIntent(generateActionIntent("action_stop"))
                    .setOngoing(isplaying)
                    .setShowWhen(false)
                    .setWhen(0)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            mNotiBuilder.addAction(generateAction(android.R.drawable.ic_media_previous, "Previous", "action_previous"));
            mNotiBuilder.addAction(action);
            mNotiBuilder.addAction(generateAction(android.R.drawable.ic_media_next, "Next", "action_next"));
        } else {
            // On updates a missing current song ends the service rather than showing empty text.
            if (mPlayList.getCurrentSong() == null) {
                stop();
                return;
            }
            mNotiBuilder.setContentTitle(mPlayList.getCurrentSong().getArtist_name());
            mNotiBuilder.setContentText(mPlayList.getCurrentSong().getName());
            mNotiBuilder.setOngoing(isplaying);

            // replace the play/pause action in the middle slot
            mNotiBuilder.mActions.remove(1);
            // This depends on the first-run layout: removing and inserting at index 1 swaps
            // play/pause while previous stays at 0 and next at 2.
            mNotiBuilder.mActions.add(1, action);
            // Until the poster arrives, the default drawable keeps the large icon from going
            // blank.
            if (imageIsCached) {
                mNotiBuilder.setLargeIcon(mNotiIcon);
            } else
                mNotiBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.music_box));
        }
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification mNoti = mNotiBuilder.build();
        if (isplaying) {
            // The same id 1 is used by notify and cancel, so foreground and plain posting replace
            // one notification.
            startForeground(1, mNoti);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // false keeps the paused notification visible while dropping foreground status;
                // below Lollipop the foreground state is left unchanged.
                stopForeground(false);
                Log.i(MyApplication.getTag(), "Stopping foreground");
            }
            notificationManager.notify(1, mNoti);
        }
        // Starts a load only when no poster is cached and none is pending, so repeated rebuilds
        // for one song fetch the image once.
        if (!imageIsCached && mPicassoRequest == null) {
            mPicassoRequest = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                    Resources mResources = MediaPlayerService.this.getBaseContext().getResources();
                    int height = (int) mResources.getDimension(android.R.dimen.notification_large_icon_height);
                    int width = (int) mResources.getDimension(android.R.dimen.notification_large_icon_width);
                    // Scaling ignores the aspect ratio and stretches to the system large-icon
                    // width and height.
                    mNotiIcon = Bitmap.createScaledBitmap(bitmap, width, height, false);
                    mPicassoRequest = null;
                    // The builder is null if stop or a reload ran during the load; the bitmap is
                    // then kept but nothing is reposted.
                    if (mNotiBuilder != null) {
                        mNotiBuilder.setLargeIcon(mNotiIcon);
                        notificationManager.notify(1, mNotiBuilder.build());
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            Picasso.with(this).load(mPlayList.getCurrentSong().getPoster(true)).into(mPicassoRequest);
        }
    }

    protected NotificationCompat.Action generateAction(int icon, String title, String intentAction) {
        NotificationCompat.Action.Builder builder = new NotificationCompat.Action.Builder(icon, title, generateActionIntent(intentAction));
        return builder.build();
    }

    /**
     * Every action intent uses request code 1 but a different action string, so the PendingIntents
     * stay distinct.
     */
    protected PendingIntent generateActionIntent(String intentAction) {
        Intent intent = new Intent(getApplicationContext(), MediaPlayerService.class);
        intent.setAction(intentAction);
        int requestCode = 1;
        return PendingIntent.getService(getApplicationContext(), requestCode, intent, 0);
    }

    /**
     * Each constant maps to one action string in preparePlayerIntent, the same strings
     * handleIntent accepts.
     */
    public static enum ACTIONS {

        PLAY,
        PAUSE,
        FAST_FORWARD,
        REWIND,
        PREVIOUS,
        NEXT,
        CHANGETO,
        SEEKTO,
        LOOP,
        SHUFFLE,
        SHUFFLE_DISABLE,
        STOP
    }

    /**
     * Builds a one-shot PendingIntent aimed at this service; additional is used only by CHANGETO
     * as track_index and by SEEKTO as seek_index. PLAY and PAUSE share request code 1, and every
     * other action has its own code, from 2 for NEXT to 11 for STOP.
     */
    public static PendingIntent preparePlayerIntent(Context context, ACTIONS action, int additional) {
        PendingIntent pendingIntent = null;
        ComponentName componentName = new ComponentName(context, MediaPlayerService.class);
        switch (action) {
            case PLAY:
                Intent playIntent = new Intent("action_play");
                playIntent.setComponent(componentName);
                pendingIntent = PendingIntent.getService(context, 1, playIntent, PendingIntent.FLAG_ONE_SHOT);
                break;
            case PAUSE:
                Intent pauseIntent = new Intent("action_pause");
                pauseIntent.setComponent(componentName);
                pendingIntent = PendingIntent.getService(context, 1, pauseIntent, PendingIntent.FLAG_ONE_SHOT);
                break;
            case NEXT:
                Intent nextIntent = new Intent("action_next");
                nextIntent.setComponent(componentName);
                pendingIntent = PendingIntent.getService(context, 2, nextIntent, PendingIntent.FLAG_ONE_SHOT);
                break;
            case PREVIOUS:
                Intent previousIntent = new Intent("action_previous");
                previousIntent.setComponent(componentName);
                pendingIntent = PendingIntent.getService(context, 3, previousIntent, PendingIntent.FLAG_ONE_SHOT);
                break;
            case FAST_FORWARD:
                Intent fastforwardIntent = new Intent("action_fast_forward");
                fastforwardIntent.setComponent(componentName);
                pendingIntent = PendingIntent.getService(context, 4, fastforwardIntent, PendingIntent.FLAG_ONE_SHOT);
                break;
            case REWIND:
                Intent rewindIntent = new Intent("action_rewind");
                rewindIntent.setComponent(componentName);
                pendingIntent = PendingIntent.getService(context, 5, rewindIntent, PendingIntent.FLAG_ONE_SHOT);
                break;
            case CHANGETO:
                Intent changetoIntent = new Intent("action_changeto");
                changetoIntent.putExtra("track_index", additional);
                changetoIntent.setComponent(componentName);
                pendingIntent = PendingIntent.getService(context, 6, changetoIntent, PendingIntent.FLAG_ONE_SHOT);
                break;
            case SEEKTO:
                Intent seektoIntent = new Intent("action_seekto");
                seektoIntent.putExtra("seek_index", additional);
                seektoIntent.setComponent(componentName);
                pendingIntent = PendingIntent.getService(context, 7, seektoIntent, PendingIntent.FLAG_ONE_SHOT);
                break;
            case LOOP:
                Intent loopIntent = new Intent("action_loop");
                loopIntent.setComponent(componentName);
                pendingIntent = PendingIntent.getService(context, 8, loopIntent, PendingIntent.FLAG_ONE_SHOT);
                break;
            case SHUFFLE:
                Intent shuffleIntent = new Intent("action_shuffle");
                shuffleIntent.setComponent(componentName);
                pendingIntent = PendingIntent.getService(context, 9, shuffleIntent, PendingIntent.FLAG_ONE_SHOT);
                break;
            case SHUFFLE_DISABLE:
                Intent shuffleDisableIntent = new Intent("action_shuffle_disable");
                shuffleDisableIntent.setComponent(componentName);
                pendingIntent = PendingIntent.getService(context, 10, shuffleDisableIntent, PendingIntent.FLAG_ONE_SHOT);
                break;
            case STOP:
                Intent stopIntent = new Intent("action_stop");
                stopIntent.setComponent(componentName);
                pendingIntent = PendingIntent.getService(context, 11, stopIntent, PendingIntent.FLAG_ONE_SHOT);
                break;

        }
        return pendingIntent;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        boolean mSetNewPlayList = false;
        int startType = START_STICKY; // stays running until explicitely
        // stopped
        if (intent != null && intent.getBooleanExtra("SET_SERVICE_PLAYING_PLAYLIST", false)) {
            mSetNewPlayList = true;
        } else if (mPlayList == null) {
            mSetNewPlayList = true;
        }

        if (mSetNewPlayList) {
            final Playerlist list = DBHelper.getInstance().getPlayerTable().load(Constants.PLAYER_ID);
            if (list == null) {
                return START_NOT_STICKY;
            } else if (list.getCurrentlyPlaying() == null) {
                return START_NOT_STICKY;
            }
            // The list is published to MemoryReference before the old player is shut down.
            MemoryReference.getInstance().setPlaylist(list);
            // Clearing the builder and icon makes the next notification a full rebuild with the
            // new song's poster.
            mNotiBuilder = null;
            resetIcon();
            if (mPlayList != null) {
                mPlayList.quietShutdown();
                mPlayList = null;
                // The old session is released before initMediaSessions creates its replacement.
                m_objMediaSession.release();
            }
            initMediaSessions(list);
            // The "Play" action makes the first notification show the paused, dismissible form.
            buildNotification(generateAction(android.R.drawable.ic_media_play, "Play", "action_play"));
        }
        if (mPlayList != null) {
            if (mPlayList.getCurrentSong() != null)
                isRunning = true;
            handleIntent(intent);
        }
        return startType;
    }

    /**
     * Order matters: the PlayList must exist before requestFocus, which calls giveFocus on it, and
     * the session must exist before its token can back the controller. If the controller throws
     * RemoteException, m_objMediaController keeps its earlier value. The callback is set last so
     * transport commands reach the new PlayList.
     */
    private void initMediaSessions(Playerlist playerlist) {
        mPlayList = new PlayList(playerlist,this);
        requestFocus();
        m_objMediaSession = new MediaSessionCompat(getApplicationContext(),
                "MyApplication Session", new ComponentName(this, MediaButtonReceiver.class), null);
        try {
            m_objMediaController = new MediaControllerCompat(getApplicationContext(),
                    m_objMediaSession.getSessionToken());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        m_objMediaSession.setActive(true);
        m_objMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        m_objMediaSession.setCallback(mPlayList);
    }

    /**
     * Only an immediate grant calls giveFocus; later gains and losses arrive through
     * onAudioFocusChange.
     */
    protected void requestFocus() {
        // Request audio focus for playback
        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        int result = am.requestAudioFocus(this,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mPlayList.giveFocus();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(MyApplication.getTag(), "onUnbind");
        mBound = false;
        return true; // is important because next connection does not
        // repeat onbind if it returns false
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(MyApplication.getTag(), "onRebind");
        mBound = true;
    }

    public boolean isStarted() {
        return mPlayList != null;
    }

    public long getDuration() {
        return mPlayList == null ? 0 : mPlayList.getDuration();
    }

    public long getProgress() {
        return mPlayList == null ? 0 : mPlayList.getProgress();
    }

    public long getSecondaryProgress() {
        return mPlayList != null ? mPlayList.getSecondaryProgress() : 0;
    }

    /**
     * For example, progress 30000 with duration 120000 gives 25; the result is truncated, and a
     * zero duration returns 0 instead of dividing by it.
     */
    public int getProgressPercent() {
        if (mPlayList != null && mPlayList.getDuration() != 0) {
            double per = (double) mPlayList.getProgress() * 100
                    / mPlayList.getDuration();
            return (int) per;
        }
        return 0;
    }

    public Player.State getState() {
        return mPlayList != null ? mPlayList.getState()
                : Player.State.DESTROYED;
    }

    public PlayList.LOOP_STATE getLoopState() {
        return mPlayList == null ? PlayList.LOOP_STATE.NONE : mPlayList.getLoopState();
    }

    public boolean getShuffleState() {
        return mPlayList != null && mPlayList.isShuffling();
    }

    public Playerlist getPlayList() {
        return mPlayList != null ? mPlayList.getPlayerlist() : null;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {

            case (AudioManager.AUDIOFOCUS_GAIN):
                if (mPlayList != null) {
                    mPlayList.giveFocus();
                    mPlayList.setVolume(1.0f);
                }
                Log.e(MyApplication.getTag(), "GAIN");
                break;

            case (AudioManager.AUDIOFOCUS_LOSS):
                if (mPlayList != null) {
                    mPlayList.denyFocus();
                }
                m_objMediaController.getTransportControls().pause();
                Log.e(MyApplication.getTag(), "LOSS");
                break;

            case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT):
                if (mPlayList != null) {
                    mPlayList.denyFocus();
                }
                Log.e(MyApplication.getTag(), "TRANS");
                m_objMediaController.getTransportControls().pause();
                break;

            case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK):
                if (mPlayList != null) {
                    mPlayList.setVolume(0.5f);
                }
                Log.e(MyApplication.getTag(), "DUCK");
                break;
            default:
                break;
        }
    }

    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * Order: the PlayList is stopped first, then the fields are cleared, the poster load is
     * cancelled, the session is released, focus is abandoned, and the notification is removed
     * before stopSelf. Because mPlayList is then null, onDestroy skips its own shutdown and the
     * next start command reloads from the database.
     */
    protected void stop() {
        if (mPlayList != null) {
            mPlayList.onStop();
        }
        Log.i(MyApplication.getTag(), "Service Stopped!");
        isRunning = false;
        mPlayList = null;
        mNotiBuilder = null;
        resetIcon();
        if (m_objMediaSession != null) m_objMediaSession.release();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        stopForeground(true);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1);
        stopSelf();
    }

    /**
     * Cancelling the pending load keeps a late bitmap of the previous song from reaching the new
     * notification.
     */
    protected void resetIcon() {
        mNotiIcon = null;
        if (mPicassoRequest != null)
            Picasso.with(this).cancelRequest(mPicassoRequest);
        mPicassoRequest = null;
    }

    /**
     * Left empty, so removing the app's task does not stop playback here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }

    /**
     * Pauses through the controller, then shuts the PlayList down quietly, unlike stop(), which
     * calls onStop and removes the notification.
     */
    @Override
    public void onDestroy() {
        if (m_objMediaController != null) {
            m_objMediaController.getTransportControls().pause();
        }
        if (mPlayList != null) {
            mPlayList.quietShutdown();
            mPlayList = null;
            m_objMediaSession.release();
        }
        Log.i(MyApplication.getTag(), "Service Destroyed!");
        super.onDestroy();
    }

    public class PlayerBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }
}
