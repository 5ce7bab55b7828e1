/*
 * Base for the login screen started from the authenticator's intent: it takes the response out of
 * that intent and, on finish, sends back whatever result was set, or a cancel error if none was.
 */
package player.wikitroop.wikiseda.account.backend;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/** AccountAuthenticatorActivity on AppCompat: hands the result set by the activity to the authenticator's response. */
public class AccountAuthenticatorAppCompatActivity extends AppCompatActivity {
    private AccountAuthenticatorResponse mResponse;
    private Bundle mResult;

    public final void setAccountAuthenticatorResult(Bundle result) {
        mResult = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        // Tells the waiting caller that the request is still in progress while the user works on
        // this screen.
        if (mResponse != null)
            mResponse.onRequestContinued();
    }

    @Override
    public void finish() {
        if (mResponse != null) {
            if (mResult != null)
                mResponse.onResult(mResult);
            else
                mResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            // Cleared so a second finish call cannot answer the same request twice.
            mResponse = null;
        }
        super.finish();
    }
}
