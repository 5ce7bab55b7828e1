/*
 * Handles two DownloadManager broadcasts. A click on a download notification opens the player on
 * its downloads page. A completed download is looked up in the download preferences, where its
 * DownloadManager id maps to a stored value that encodes a song id and what was downloaded for it.
 * After a successful download, a song file is moved to the song's own file and the song and its
 * album get a fresh timestamp, while a poster file is moved to the song's poster path. The
 * preference entry is removed before any of this, so each id is handled at most once.
 */
package player.wikitroop.wikiseda.components;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;

import player.wikitroop.wikiseda.MyApplication;
import player.wikitroop.wikiseda.PlayerActivity;
import player.wikitroop.wikiseda.R;
import player.wikitroop.wikiseda.account.backend.UserInfo;
import player.wikitroop.wikiseda.fragment.MainFragment;
import player.wikitroop.wikiseda.memory.MemoryReference;
import player.wikitroop.wikiseda.misc.Utility;
import player.wikitroop.wikiseda.sql.Album;
import player.wikitroop.wikiseda.sql.DBHelper;
import player.wikitroop.wikiseda.sql.Song;

/**
 * Receives broadcasts on completion of download to move files appropriately
 */
public class DownloadCompletedReceiver extends BroadcastReceiver {
    public DownloadCompletedReceiver() {}

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String action = intent.getAction();
        final MemoryReference ref = MemoryReference.getInstance();

        final SharedPreferences preferences = ref.getDownloadPreferences();
        // DownloadManager is taken from the application's shared context rather than from the
        // receiver's context argument.
        final DownloadManager dm = (DownloadManager) MyApplication.getSharedContext().getSystemService(Context.DOWNLOAD_SERVICE);

        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Intent i = new Intent(context, PlayerActivity.class);
            i.putExtra("OPEN_PAGE", MainFragment.PAGE.DOWNLOADS);
            // startActivity is called from a receiver context, which has no activity task of its
            // own, so a new task is requested.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(i);
        } else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // A missing extra yields id 0, which then looks up the preference key "0".
            Long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            // -1 means the id was never recorded here, such as a download started elsewhere or one
            // already handled.
            long value = preferences.getLong(id.toString(), -1);
            // Removing the entry at once means a repeated broadcast for the same id reads -1 and
            // does nothing.
            preferences.edit().remove(id.toString()).apply();

            if (value != -1) {
                // last decimal digit encodes the download type, the rest is the song id
                Song.DTYPE type = Song.DTYPE.values()[(int) (value % 10)];
                // For example, a stored value of 4321 gives type index 1 and song id 432.
                value = value / 10;

                Song song = null;
                if (value != -1) song = DBHelper.getInstance().getSongTable().load(value);

                if (song != null) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(id);
                    // The cursor is filtered by a single download id, so it holds at most one row.
                    Cursor c = dm.query(query);

                    if (c.moveToFirst()) {
                        int columnIndex = c
                                .getColumnIndex(DownloadManager.COLUMN_STATUS);

                        // Any status other than successful leaves the downloaded file where
                        // DownloadManager put it.
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            Log.i(MyApplication.getTag(), "Download successfully completed");

                            String url = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            // COLUMN_LOCAL_URI holds a URI string, which is turned into a plain
                            // file path for moveFile.
                            String fileurl = Utility.getFilePathFromUri(MyApplication.getSharedContext(), Uri.parse(url));

                            if (type == Song.DTYPE.SONG) {
                                // A song without a destination file cannot be finalized, so the
                                // failure is logged to crash reporting and the user is told.
                                if (song.getFile() == null) {
                                    FirebaseCrash.log(UserInfo.getName() +
                                            "could not finalize downloading song with ID:" +
                                            song.getServerId() + " Name:" + song.getName() +
                                            " Artist:" + song.getArtist_name() +
                                            ". Reason: could not retrieve destination" );

                                    Toast.makeText(context, context.getString(R.string.error_file_create), Toast.LENGTH_LONG).show();
                                } else {
                                    String filename = song.getFile().getAbsolutePath();

                                    boolean success = Utility.moveFile(fileurl, filename);

                                    // Timestamps change only after the move succeeded, so a failed
                                    // move leaves the song and album rows untouched.
                                    if (success) {
                                        song.setTimestamp(System.currentTimeMillis());
                                        song.save();

                                        if (song.getAlbumId() != null) {
                                            Album album = DBHelper.getInstance().getAlbumTable().load(song.getAlbumId());

                                            if (album != null) {
                                                album.setTimestamp(System.currentTimeMillis());
                                                album.save();
                                            }
                                        }
                                    }
                                }
                            } else if (type == Song.DTYPE.POSTER) {
                                // The poster move's result is not checked, and no timestamps
                                // change for posters.
                                if (song.getPosterFile() != null)
                                    Utility.moveFile(fileurl, song.getPosterFile().getAbsolutePath());
                                else
                                    Toast.makeText(context, context.getString(R.string.error_file_create), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    // Reached whether or not moveToFirst found a row, so the cursor is closed on
                    // every path after the query.
                    c.close();
                }
            }
        }
    }
}
