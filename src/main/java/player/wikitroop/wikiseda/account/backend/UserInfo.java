/*
 * Looks up this app's account type on the device through AccountManager; if several accounts
 * exist, only the first is used, and with none both methods return null.
 */
package player.wikitroop.wikiseda.account.backend;

import android.accounts.Account;
import android.accounts.AccountManager;

import player.wikitroop.wikiseda.MyApplication;

/** The logged-in user: the device's account of this app's type. */
public class UserInfo {
    public static Account getAccount() {
        Account[] accounts = AccountManager.get(MyApplication.getSharedContext()).getAccountsByType("player.wikitroop.wikiseda");
        return accounts.length > 0 ? accounts[0] : null;
    }

    public static String getName() {
        Account account = getAccount();
        return account == null ? null : account.name;
    }
}
