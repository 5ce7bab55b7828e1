/*
 * On any broadcast it receives, this receiver clears the stored set of follow ids and ignores the
 * intent's contents. When a user account exists, it restarts sync for the app's provider
 * authority. It turns on automatic sync when no sync is active, cancels any pending or running
 * sync, then requests a new one with empty extras.
 */
package player.wikitroop.wikiseda.components;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.HashSet;

import player.wikitroop.wikiseda.MyApplication;
import player.wikitroop.wikiseda.account.backend.UserInfo;

/**
 * Listens for local changes broadcasts and calls the sync adapter
 */
public class LocalChangeReceiver extends BroadcastReceiver {
    public LocalChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The follow-id set is replaced with an empty set rather than removed, so readers find an
        // empty set.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getSharedContext())
                .edit().putStringSet("FOLLOW_IDS_PREFERENCES", new HashSet<String>()).apply();

        Account account = UserInfo.getAccount();
        if (account != null) {
            if (!ContentResolver.isSyncActive(account, "player.wikitroop.wikiseda.provider"))
                ContentResolver.setSyncAutomatically(account, "player.wikitroop.wikiseda.provider", true);

            // Cancelling first drops a sync already queued or running, so the request below
            // replaces it instead of adding to it.
            ContentResolver.cancelSync(account, "player.wikitroop.wikiseda.provider");
            ContentResolver.requestSync(account, "player.wikitroop.wikiseda.provider", new Bundle());
        }
    }
}
