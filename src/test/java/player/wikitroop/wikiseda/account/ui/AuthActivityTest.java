/*
 * Tests AuthActivity, which each test reaches through host.addAccount for the account type TYPE.
 * Each test starts a fresh MusicServer and Host. The pager's page 0 is an intro, page 1 the login
 * form and page 2 the register form. page(), submit() and login() layer on one another: choose a
 * page, fill and submit its form, then wait for loading to end. The tests cover intro and tab
 * navigation, form checks that send nothing, and token storage and the authenticator's response.
 * They also cover the drawer name in the player, service error messages, and replacing one account
 * with another, which empties the playlist table.
 */
package player.wikitroop.wikiseda.account.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import musicservice.MusicServer;
import player.wikitroop.wikiseda.Host;
import player.wikitroop.wikiseda.PlayerActivity;
import player.wikitroop.wikiseda.R;
import player.wikitroop.wikiseda.components.ViewPagerAdapter;
import player.wikitroop.wikiseda.sql.DBHelper;
import player.wikitroop.wikiseda.sql.Playlist;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    /**
     * The account type under which accounts and tokens are stored; it is the same string as the
     * app's package.
     */
    static final String TYPE = "player.wikitroop.wikiseda";
    Host host;

    @Before
    public void setUp() throws Exception {
        MusicServer.start();
        host = new Host();
    }

    @After
    public void tearDown() {
        MusicServer.stop();
    }

    AccountManager accounts() {
        // Accounts are read through the context that host.service holds.
        return AccountManager.get(host.service.get());
    }

    View page(AuthActivity a, int i) {
        ViewPager pager = a.findViewById(R.id.viewpager);
        // The page is selected and the looper idled so that its fragment's view exists before it
        // is returned.
        pager.setCurrentItem(i);
        host.idle();
        return ((ViewPagerAdapter) pager.getAdapter()).getItem(i).getView();
    }

    View byText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Returns the first view whose text contains the given text; if none does, found.get(0)
        // throws.
        return found.get(0);
    }

    /** Fills the login (page 1) or register (page 2) form and submits it; an e-mail field only on register. */
    View submit(AuthActivity a, int i, String name, String password, String email) {
        View v = page(a, i);
        ((EditText) v.findViewById(R.id.username)).setText(name);
        ((EditText) v.findViewById(R.id.password)).setText(password);
        // Only the register form has an e-mail field, so login passes null.
        if (email != null)
            ((EditText) v.findViewById(R.id.email)).setText(email);
        v.findViewById(R.id.btn_login).performClick();
        return v;
    }

    AuthActivity login(String name, String password) throws Exception {
        AuthActivity a = (AuthActivity) host.addAccount(TYPE);
        submit(a, 1, name, password, null);
        // Waits for the request to end, whether login succeeded or failed.
        host.until(() -> !a.isLoading());
        return a;
    }

    @Test
    public void introSlidesThenLoginAndRegisterTabsForgotPasswordAndGoogleDisabled() throws Exception {
        AuthActivity a = (AuthActivity) host.addAccount(TYPE);
        View intro = page(a, 0);
        SliderLayout slider = intro.findViewById(R.id.slider);
        // The slider's image loads asynchronously, so the test waits for a drawable before
        // checking the intro.
        host.until(() -> ((ImageView) slider.findViewById(com.daimajia.slider.library.R.id.daimajia_slider_image)).getDrawable() != null);
        assertFalse(intro.findViewById(R.id.sign_in_button).isEnabled());
        TabLayout tabs = a.findViewById(R.id.tabs);
        // The tabs stay hidden on the intro and appear once a form page is shown.
        assertEquals(View.GONE, tabs.getVisibility());

        byText(intro, "Register").performClick();
        assertEquals(2, ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // The tab index is the page minus one: register on page 2 selects tab 1, and login on page
        // 1 selects tab 0.
        assertEquals(1, tabs.getSelectedTabPosition());
        byText(page(a, 0), "Login").performClick();
        assertEquals(0, tabs.getSelectedTabPosition());
        tabs.getTabAt(1).select();
        assertEquals(2, ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());

        page(a, 1).findViewById(R.id.tv_forgot_pass).performClick();
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://music-portal.example/user/forgotPassword", browser.getDataString());
    }

    @Test
    public void loginAndRegisterChecksShowErrorsAndSendNothing() throws Exception {
        AuthActivity a = (AuthActivity) host.addAccount(TYPE);
        // A username of a single space counts as blank, like the empty password. isLoading staying
        // false shows no request was sent.
        View v = submit(a, 1, " ", "", null);
        assertEquals(a.getString(R.string.msg_no_blank), ((EditText) v.findViewById(R.id.username)).getError().toString());
        assertEquals(a.getString(R.string.msg_no_blank), ((EditText) v.findViewById(R.id.password)).getError().toString());
        assertFalse(a.isLoading());
        // Two-letter values fall under the minimum length of 3, and "sara@mail" is rejected as an
        // e-mail.
        v = submit(a, 2, "ab", "sa", "sara@mail");
        assertEquals(a.getString(R.string.msg_too_short, 3), ((EditText) v.findViewById(R.id.username)).getError().toString());
        assertEquals(a.getString(R.string.msg_too_short, 3), ((EditText) v.findViewById(R.id.password)).getError().toString());
        assertEquals(a.getString(R.string.msg_not_email), ((EditText) v.findViewById(R.id.email)).getError().toString());
        assertFalse(a.isLoading());
        // v is still the register page from the call above; only the empty e-mail is flagged, and
        // the username error is cleared because "neda" passes.
        submit(a, 2, "neda", "neda1234", "");
        assertEquals(a.getString(R.string.msg_no_blank), ((EditText) v.findViewById(R.id.email)).getError().toString());
        assertNull(((EditText) v.findViewById(R.id.username)).getError());
        assertFalse(a.isLoading());
    }

    @Test
    public void loginAddsAccountWithTokenHandsItToTheResponseAndOpensPlayerWithTheNameInTheDrawer() throws Exception {
        Account sara = new Account("sara", TYPE);
        // With no account stored yet, getAuthToken answers with an intent to open the login screen
        // instead of a token.
        host.authenticator(TYPE).getAuthToken(host.response, sara, AuthActivity.AUTHTOKEN_TYPE_FULL_ACCESS, new Bundle());
        assertNotNull(host.authenticatorResult.getParcelable(AccountManager.KEY_INTENT));

        AuthActivity a = login("sara", "sara1234");
        assertTrue(a.isFinishing());
        assertArrayEquals(new Account[]{sara}, accounts().getAccountsByType(TYPE));
        String token = accounts().peekAuthToken(sara, AuthActivity.AUTHTOKEN_TYPE_FULL_ACCESS);
        assertNotNull(token);
        assertEquals("sara", host.authenticatorResult.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(TYPE, host.authenticatorResult.getString(AccountManager.KEY_ACCOUNT_TYPE));
        assertEquals(token, host.authenticatorResult.getString(AccountManager.KEY_AUTHTOKEN));
        // Once the token is stored, getAuthToken returns it directly in the result.
        host.authenticator(TYPE).getAuthToken(host.response, sara, AuthActivity.AUTHTOKEN_TYPE_FULL_ACCESS, new Bundle());
        assertEquals(token, host.authenticatorResult.getString(AccountManager.KEY_AUTHTOKEN));

        // The login started PlayerActivity; host.start runs that intent so the drawer header can
        // be read.
        PlayerActivity player = (PlayerActivity) host.start(shadowOf(a).getNextStartedActivity());
        host.idle();
        NavigationView nav = player.findViewById(R.id.nav_view);
        assertEquals("sara", ((TextView) nav.getHeaderView(0).findViewById(R.id.nav_bar_textView)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsTheServiceMessageAndUnreachableServiceTheFailure() throws Exception {
        AuthActivity a = login("sara", "sara4321");
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
        // A rejected login keeps the activity open and shows the service's message as a toast.
        assertFalse(a.isFinishing());
        // Stopping the service makes the next valid login fail with the app's own failure message,
        // and no account is added.
        MusicServer.stop();
        submit(a, 1, "sara", "sara1234", null);
        host.until(() -> !a.isLoading());
        assertEquals(a.getString(R.string.msg_manual_login_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, accounts().getAccountsByType(TYPE).length);
    }

    @Test
    public void registerCreatesTheUserAndLogsInThenTheTakenNameShowsTheServiceMessage() throws Exception {
        AuthActivity a = (AuthActivity) host.addAccount(TYPE);
        submit(a, 2, "neda", "neda1234", "neda@mail.example");
        host.until(a::isFinishing);
        assertEquals("neda", accounts().getAccountsByType(TYPE)[0].name);
        assertNotNull(accounts().peekAuthToken(new Account("neda", TYPE), AuthActivity.AUTHTOKEN_TYPE_FULL_ACCESS));
        assertEquals(PlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A second add-account flow registers the same name; the service's "taken" message is
        // shown and the activity stays open.
        AuthActivity again = (AuthActivity) host.addAccount(TYPE);
        submit(again, 2, "neda", "other", "neda2@mail.example");
        host.until(() -> !again.isLoading());
        assertEquals("This username or email is taken", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
    }

    @Test
    public void loginAsAnotherUserReplacesTheAccountAndClearsThePlaylists() throws Exception {
        login("sara", "sara1234");
        // The playlist is inserted after the first login so that the second user's login has
        // something to clear; afterward only omid's account remains and the table is empty.
        DBHelper.getInstance().getPlaylistTable().insert(new Playlist(null, "Morning", null, null, false, true, false));
        login("omid", "omid1234");
        assertArrayEquals(new Account[]{new Account("omid", TYPE)}, accounts().getAccountsByType(TYPE));
        assertEquals(0, DBHelper.getInstance().getPlaylistTable().count());
    }
}
