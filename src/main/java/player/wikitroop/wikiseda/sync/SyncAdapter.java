/*
 * Runs on the sync manager's worker thread, so the blocking token fetch and the plain
 * HttpURLConnection calls are allowed. Progress goes out through Playlist.sendBroadCast: SYNCHING
 * at start, then SYNCHED or SYNCERROR. Uploading comes first, so the later wipe of local playlist
 * data can't lose changes not yet sent.
 */
package player.wikitroop.wikiseda.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import player.wikitroop.wikiseda.MyApplication;
import player.wikitroop.wikiseda.account.ui.AuthActivity;
import player.wikitroop.wikiseda.misc.Utility;
import player.wikitroop.wikiseda.sql.DBHelper;
import player.wikitroop.wikiseda.sql.Playlist;
import player.wikitroop.wikiseda.sql.PlaylistDao;
import player.wikitroop.wikiseda.sql.Song;
import player.wikitroop.wikiseda.web.JSONParser;

/**
 * Syncs the playlists with the account: sends the local playlists not yet synced (new, changed, deleted),
 * then takes the account's playlists from the service in place of the local ones.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String URL = "https://www.musicportal.example/dapp/playlist";

    public SyncAdapter(Context context) {
        super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Playlist.sendBroadCast(Playlist.SYNC.SYNCHING);
        try {
            // true makes AccountManager post a notification when the token can't be got without
            // the user.
            String sid = AccountManager.get(getContext()).blockingGetAuthToken(account, AuthActivity.AUTHTOKEN_TYPE_FULL_ACCESS, true);
            DBHelper db = DBHelper.getInstance();
            for (Playlist pl : db.getPlaylistTable().queryBuilder().where(PlaylistDao.Properties.Synched.eq(false)).list()) {
                Map<String, String> params = new HashMap<>();
                params.put("sid", sid);
                params.put("groupname", pl.getName());
                // New playlists go without an id so the service makes one; others send their id
                // with its last digit dropped, e.g. 4231 gives 423.
                if (!pl.getCreated())
                    params.put("id", String.valueOf(pl.getId() / 10));
                if (pl.getDeleted())
                    params.put("deleted", "1");
                StringBuilder tracks = new StringBuilder();
                pl.resetSongs();
                for (Song song : pl.getSongs())
                    tracks.append(song.getId() / 10).append(',');
                params.put("tracks", tracks.toString());
                HttpURLConnection connection = Utility.createConnection(URL, params, null);
                // POST, though createConnection has already put every param in the query string.
                connection.setRequestMethod("POST");
                JSONObject json = Utility.getJSON(connection.getInputStream());
                // Any answer but "success" ends the whole sync: later playlists stay unsynced and
                // local data is not replaced.
                if (!"success".equals(json.optString("msg")))
                    throw new IOException(json.optString("error"));
            }
            HttpURLConnection connection = Utility.createConnection(URL, Collections.singletonMap("sid", sid), null);
            List<Playlist> playlists = JSONParser.parsePlaylist(Utility.getJSONArray(connection.getInputStream()));
            // The service list is parsed before the wipe, so a parse failure leaves the local
            // playlists in place.
            db.deletePlaylistData();
            for (Playlist pl : playlists)
                pl.saveMemorySongsToDB();
            Playlist.sendBroadCast(Playlist.SYNC.SYNCHED);
        } catch (Exception e) {
            Log.e(MyApplication.getTag(), "playlist sync failed", e);
            // Counting an IO exception marks this as a soft error, which the sync manager may
            // retry later.
            syncResult.stats.numIoExceptions++;
            Playlist.sendBroadCast(Playlist.SYNC.SYNCERROR);
        }
    }
}
