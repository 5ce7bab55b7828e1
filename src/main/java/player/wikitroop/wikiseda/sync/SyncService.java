package player.wikitroop.wikiseda.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Hands the playlist sync adapter to the platform's sync manager. */
public class SyncService extends Service {
    private SyncAdapter mSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        mSyncAdapter = new SyncAdapter(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }
}
