/*
 * Runs account sign-in and registration as a three-page pager: an intro slideshow at index 0,
 * login at 1 and registration at 2. The two tabs stand for pages 1 and 2 only, and the app bar is
 * hidden on page 0. Each page's fragment calls signIn, which hands the credentials to AsyncAuth.
 * On success it returns name, account type and token as the authenticator and activity result,
 * then opens PlayerActivity; on failure it shows a toast. While a request runs, isLoading stays
 * true so the fragments can ignore further taps. The Google client exists only when the Play
 * Services check passes and is set back to null when its connection fails.
 */
package player.wikitroop.wikiseda.account.ui;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import player.wikitroop.wikiseda.MyApplication;
import player.wikitroop.wikiseda.PlayerActivity;
import player.wikitroop.wikiseda.R;
import player.wikitroop.wikiseda.account.backend.AccountAuthenticatorAppCompatActivity;
import player.wikitroop.wikiseda.account.backend.AuthResponse;
import player.wikitroop.wikiseda.components.ViewPagerAdapter;
import player.wikitroop.wikiseda.misc.OnTaskCompleted;
import player.wikitroop.wikiseda.misc.Utility;
import player.wikitroop.wikiseda.web.AsyncAuth;

public class AuthActivity extends AccountAuthenticatorAppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set true when signIn starts and false when its callback finishes; fragments read it through
     * isLoading() to drop repeat submits while a request is running.
     */
    private boolean isLoading = false;
    /**
     * Request code SlideFragment uses to start the Google sign-in intent and to match the result
     * it gets back.
     */
    public static final int RC_SIGN_IN = 1;

    private ViewPager viewPager;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private View topPadding;

    // variables for results and options passed
    public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    public static final String ARG_AUTH_TYPE = "AUTH_TYPE";
    /**
     * Boolean extra that is false when absent; signIn passes it to the AsyncAuth constructor.
     */
    public static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
    public static final String AUTHTOKEN_TYPE_FULL_ACCESS = "Full access";

    /**
     * Stays null when the Play Services check fails or after onConnectionFailed, so callers of
     * getGoogleApiClient must handle null.
     */
    private GoogleApiClient mGoogleApiClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        toolbar = findViewById(R.id.toolbar);

        // The client is built only when this check passes; otherwise it stays null and
        // SlideFragment disables its Google button.
        if (Utility.hasPlayServicesShowDialog(this)) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                    .requestProfile()
                    .build();
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }

        /* Create ViewPager and link events from this code to that class */
        viewPager = findViewById(R.id.viewpager);
        // The adapter has to be set here, before the tab setup below reads page titles from it.
        setupViewPager(viewPager);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigation goes back to the slideshow, and the page listener then hides the app
                // bar.
                viewPager.setCurrentItem(0);
            }
        });
        /* end of ViewPager */
        tabLayout = findViewById(R.id.tabs);
        // Hidden at first; showAppbar makes it visible once a page other than 0 is selected.
        tabLayout.setVisibility(View.GONE);
        // There are tabs only for pages 1 and 2, so tab index i maps to page i + 1.
        tabLayout.addTab(tabLayout.newTab().setText(viewPager.getAdapter().getPageTitle(1)));
        tabLayout.addTab(tabLayout.newTab().setText(viewPager.getAdapter().getPageTitle(2)));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // For example tab 1 maps to page 2 (register). The check skips setting the page
                // again when the pager itself selected this tab in onPageSelected.
                int position = tab.getPosition() + 1;
                if (viewPager.getCurrentItem() != position) viewPager.setCurrentItem(position);
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        topPadding = findViewById(R.id.top_padding);

        /* setting the height for the space that will be at the top to take notification.
         * ie color flows to the top, but content is displayed below notification area */
        int statusBarHeight = 0;
        // Looks up the platform status bar height by resource name; if the lookup fails the height
        // stays 0 and the padding view collapses.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        // Sizing the padding view to the status bar lets the dark app-bar colour run under the
        // status bar, while the toolbar content starts below it.
        AppBarLayout.LayoutParams lp = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
        topPadding.setLayoutParams(lp);
        topPadding.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        // The pager opens on page 0, so the app bar starts hidden, matching what onPageSelected
        // sets for that page.
        this.showAppbar(false);

    }

       /*
        * initialize viewpager with 3 pages:
        * - slideshow
        * - login
        * - registration
        * */
    private void setupViewPager(ViewPager viewPager) {
        // The order of addFragment calls fixes the page indexes 0, 1 and 2, which the listeners
        // and click handlers use as literal numbers.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new SlideFragment(), getResources().getString(R.string.title_activity_slide));
        adapter.addFragment(new LoginFragment(), getResources().getString(R.string.title_activity_login));
        adapter.addFragment(new RegisterFragment(), getResources().getString(R.string.title_activity_register));
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // Only the slideshow page (0) hides the toolbar, padding and tabs.
                showAppbar(position != 0);
                // Keeps the tab strip in step with swipes: page 2 selects tab 1, page 1 selects
                // tab 0.
                if (position > 0 && position < 3) tabLayout.getTabAt(position - 1).select();
                if (position == 1) toolbar.setTitle(getString(R.string.title_activity_login));
                if (position == 2) toolbar.setTitle(getString(R.string.title_activity_register));
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // After this, getGoogleApiClient returns null, which SlideFragment treats as Google
        // sign-in being unavailable.
        mGoogleApiClient = null;
    }

    public GoogleApiClient getGoogleApiClient() {
       return this.mGoogleApiClient;
    }

    /**
     * Public and takes a View so it can serve as a click handler; moves the pager to the login
     * page (1).
     */
    public void onLoginClicked(View view){
        viewPager.setCurrentItem(1);
    }

    /**
     * Same as onLoginClicked, but moves to the registration page (2).
     */
    public void onRegisterClicked(View view){
        viewPager.setCurrentItem(2);
    }


    /*
     * Passes all Authentication Data to async task.
     * recieves only AuthResponse from task, and then creates an android account by passing back the response
     * */
    protected void signIn(final String username, String password, String email, String googleId){
        // Show a progress bar and display a message to let the user know we are signing in
        isLoading = true;
        // Indeterminate progress dialog that cannot be cancelled (last argument false); it stays
        // up until the callback dismisses it.
        final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.lbl_loading), getResources().getString(R.string.dia_loading_connecting), true, false);
        // Values go to execute in this order: username, account type, password, email, googleId.
        // Login passes null email and googleId, registration passes null googleId, and Google
        // sign-in passes null password.
        new AsyncAuth(getIntent().getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, false), new OnTaskCompleted<AuthResponse>() {
            @Override
            public void onTaskCompleted(AuthResponse response) {
                if (response.isAuthorized()){
                    // Creating the account on the device and setting the auth token we got from the server.
                    Log.i(MyApplication.getTag(), "successful token");
                    // The same extras go to the base class's authenticator result and, as the
                    // activity result, to the caller.
                    final Intent callback = new Intent();
                    callback.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
                    callback.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getIntent().getStringExtra(ARG_ACCOUNT_TYPE));
                    callback.putExtra(AccountManager.KEY_AUTHTOKEN, response.getToken());
                    setAccountAuthenticatorResult(callback.getExtras());
                    setResult(RESULT_OK, callback);
                    // The activity is closed first, and then the player screen is started from it.
                    finish();
                    Intent intent = new Intent(AuthActivity.this, PlayerActivity.class);
                    startActivity(intent);
                }
                else {
                    // Logs which fields the response marks as wrong before the toast is shown.
                    Log.e(MyApplication.getTag(), "error in Email? " + response.emailIsError() + " Password? " + response.passwordIsError() + " name? " + response.nameIsError());
                    String msg = getString(R.string.msg_manual_login_failed);
                    // A non-empty message from the server replaces the default failure text.
                    if(!TextUtils.isEmpty(response.getMessage())) msg = response.getMessage();
                    Toast.makeText(AuthActivity.this, msg, Toast.LENGTH_LONG).show();
                }

                isLoading = false;
                boolean isDestroyed = false;
                // isDestroyed() exists only from API 17; older versions check isFinishing()
                // instead. There, after the success path's finish(), isFinishing() is true and the
                // dismiss is skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)  isDestroyed = isDestroyed();
                else isDestroyed = isFinishing();
                if(dialog != null && dialog.isShowing() && !isDestroyed) dialog.dismiss();
            }
        }).execute(username, getIntent().getStringExtra(ARG_ACCOUNT_TYPE), password, email, googleId);
    }

    public boolean isLoading(){
        return isLoading;
    }

    /**
     * Toolbar, status bar padding and tabs are always shown or hidden together.
     */
    private void showAppbar(boolean show){
        int vis = show ? View.VISIBLE : View.GONE;
        toolbar.setVisibility(vis);
        topPadding.setVisibility(vis);
        tabLayout.setVisibility(vis);
    }

}
