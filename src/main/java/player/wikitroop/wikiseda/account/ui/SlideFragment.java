/*
 * Intro page of AuthActivity's pager: an auto-cycling slider of four bundled images and a Google
 * sign-in button. initialize, guarded by canInitialize, builds the slides and reads the activity's
 * Google client once. If there is no client, the button is disabled. A click clears the default
 * account, reconnects and launches the sign-in intent with AuthActivity.RC_SIGN_IN.
 * onActivityResult passes the account's display name, email and ID token to AuthActivity.signIn,
 * with a null password. The slider cycles only between onResume and onPause.
 */
package player.wikitroop.wikiseda.account.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;

import player.wikitroop.wikiseda.MyApplication;
import player.wikitroop.wikiseda.R;
import player.wikitroop.wikiseda.fragment.BaseFragment;

public class SlideFragment extends BaseFragment{

    private SliderLayout sliderShow;

    @Override
    public boolean isInitialized() {
        return false;
    }

    @Override
    public void initialize() {
        if (!canInitialize()) return;


        sliderShow = getView().findViewById(R.id.slider);
        // Clears existing slides so running initialize again does not add the four images a second
        // time.
        sliderShow.removeAllSliders();
        // Each asset image gets its own slider view with the same scale type; the variable is
        // reused for every new view.
        DefaultSliderView textSliderView = new DefaultSliderView(getContext());
        textSliderView.image("file:///android_asset/slide_1.png");
        textSliderView.setScaleType(BaseSliderView.ScaleType.FitCenterCrop);
        sliderShow.addSlider(textSliderView);
        textSliderView = new DefaultSliderView(getContext());
        textSliderView.image("file:///android_asset/slide_2.png");
        textSliderView.setScaleType(BaseSliderView.ScaleType.FitCenterCrop);
        sliderShow.addSlider(textSliderView);
        textSliderView = new DefaultSliderView(getContext());
        textSliderView.image("file:///android_asset/slide_3.png");
        textSliderView.setScaleType(BaseSliderView.ScaleType.FitCenterCrop);
        sliderShow.addSlider(textSliderView);
        textSliderView = new DefaultSliderView(getContext());
        textSliderView.image("file:///android_asset/slide_4.png");
        textSliderView.setScaleType(BaseSliderView.ScaleType.FitCenterCrop);
        sliderShow.addSlider(textSliderView);

        // Read only once here; the click listener uses this captured value.
        final GoogleApiClient googleApiClient =  ((AuthActivity) getActivity()).getGoogleApiClient();

        SignInButton btnGSignIn = getView().findViewById(R.id.sign_in_button);
        // With no client (Play Services check failed or connection failed before this point), the
        // button stays visible but disabled.
        if(googleApiClient == null) btnGSignIn.setEnabled(false);

        getView().findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((AuthActivity) getActivity()).isLoading()) return;
                // The client must exist and be connected; otherwise the user gets the
                // connection-failed toast.
                if(googleApiClient != null && googleApiClient.isConnected()){
                    // Clearing the default account makes the account chooser appear again instead
                    // of reusing the last account.
                    googleApiClient.clearDefaultAccountAndReconnect();
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                    // Started from the fragment, so the result comes back to this fragment's
                    // onActivityResult.
                    startActivityForResult(signInIntent, AuthActivity.RC_SIGN_IN);
                } else{
                    Toast.makeText(getContext(), getString(R.string.msg_login_google_connection_failed), Toast.LENGTH_LONG).show();
                }
            }
        });

        setInitFlag(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_slide, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Depends on initialize having set sliderShow before the fragment resumes.
        sliderShow.startAutoCycle();
    }

    @Override
    public void onPause() {
        super.onPause();
        sliderShow.stopAutoCycle();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == AuthActivity.RC_SIGN_IN){
            // Builds the result from the returned intent; an unsuccessful or null result is only
            // logged and no sign-in happens.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Log.d(MyApplication.getTag(), "handleSignInResult:" + (result != null ? result.isSuccess() : "null result"));
            if (result != null && result.isSuccess()){
                // A successful result supplies the name, email and ID token for signIn; the
                // password is null because Google has already authenticated the user.
                GoogleSignInAccount acct = result.getSignInAccount();
                ((AuthActivity) getActivity()).signIn(acct.getDisplayName(), null, acct.getEmail(), acct.getIdToken());
            }
        }
    }

}
