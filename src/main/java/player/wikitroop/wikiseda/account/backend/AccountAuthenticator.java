/*
 * Answers Android's account manager for this app's account type. Adding an account, or asking for
 * a token when none is cached, returns an intent that opens AuthActivity; a cached token is
 * returned directly. The caller's response object travels inside that intent so the activity can
 * report its result back later.
 */
package player.wikitroop.wikiseda.account.backend;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import player.wikitroop.wikiseda.account.ui.AuthActivity;

/** Authenticator for accounts of type player.wikitroop.wikiseda: adding one opens AuthActivity. */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
    private final Context mContext;

    public AccountAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        return authIntent(response, accountType, authTokenType, true);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        // Only the token already stored on the device for this account and token type is read
        // here; nothing is fetched. An empty or missing token sends the user to log in again with
        // isAddingNewAccount false.
        String authToken = AccountManager.get(mContext).peekAuthToken(account, authTokenType);
        if (TextUtils.isEmpty(authToken))
            return authIntent(response, account.type, authTokenType, false);
        // The standard account manager keys let the caller read the name, type and token from the
        // bundle.
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        return result;
    }

    /**
     * Returns a bundle holding only KEY_INTENT; given that, the account manager starts the intent
     * instead of ending the request. addAccount passes true so AuthActivity creates a new account,
     * while getAuthToken passes false.
     */
    private Bundle authIntent(AccountAuthenticatorResponse response, String accountType, String authTokenType, boolean isAddingNewAccount) {
        Intent intent = new Intent(mContext, AuthActivity.class);
        intent.putExtra(AuthActivity.ARG_ACCOUNT_TYPE, accountType);
        intent.putExtra(AuthActivity.ARG_AUTH_TYPE, authTokenType);
        intent.putExtra(AuthActivity.ARG_IS_ADDING_NEW_ACCOUNT, isAddingNewAccount);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }
}
