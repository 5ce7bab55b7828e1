/*
 * Registration page of AuthActivity's pager, built like the login page with an extra email field.
 * initialize, guarded by canInitialize, wires the views, and submit is ignored while the activity
 * is loading. Once username, password and email pass validation, it calls the same
 * AuthActivity.signIn used for login, this time with the email filled in and googleId null.
 */
package player.wikitroop.wikiseda.account.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import player.wikitroop.wikiseda.R;
import player.wikitroop.wikiseda.fragment.BaseFragment;

public class RegisterFragment extends BaseFragment {

    private Button btn_submit;
    private EditText username, pass, email;


    @Override
    public boolean isInitialized() {
        return false;
    }

    @Override
    public void initialize() {
        if (!canInitialize()) return;

        View view = getView();

        /* store UI */
        btn_submit = view.findViewById(R.id.btn_login);
        username = view.findViewById(R.id.username);
        email = view.findViewById(R.id.email);
        pass = view.findViewById(R.id.password);

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as on the login page: a tap during a running request does nothing.
                if (((AuthActivity) getActivity()).isLoading()) return;
                if(verify()){
                    ((AuthActivity) getActivity()).signIn(username.getText().toString().trim(), pass.getText().toString().trim(), email.getText().toString().trim(), null);
                }
            }
        });

        setInitFlag(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register, container, false);
    }


     private boolean verify(){
         boolean valid = true;
         String name = username.getText().toString().trim();
         String password = pass.getText().toString().trim();
         String emailAdd = email.getText().toString().trim();
         pass.setError(null);
         username.setError(null);
         email.setError(null);

         if (TextUtils.isEmpty(name)) {
             username.setError(getContext().getString(R.string.msg_no_blank));
             valid = false;
         }
         else if(name.length() < 3) {
             username.setError(getContext().getString(R.string.msg_too_short, 3));
             valid = false;
         }

         if (TextUtils.isEmpty(password)) {
             pass.setError(getContext().getString(R.string.msg_no_blank));
             valid = false;
         }
         else if(password.length() < 3) {
             pass.setError(getContext().getString(R.string.msg_too_short, 3));
             valid = false;
         }

         if (TextUtils.isEmpty(emailAdd)) {
             email.setError(getContext().getString(R.string.msg_no_blank));
             valid = false;
         }
         else if(!Patterns.EMAIL_ADDRESS.matcher(emailAdd).matches()) {
             email.setError(getContext().getString(R.string.msg_not_email));
             valid = false;
         }

         return valid;
     }
}
