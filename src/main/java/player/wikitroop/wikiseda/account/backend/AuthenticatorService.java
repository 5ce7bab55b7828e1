package player.wikitroop.wikiseda.account.backend;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Bound by Android's account manager to reach the app's AccountAuthenticator. */
public class AuthenticatorService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new AccountAuthenticator(this).getIBinder();
    }
}
