/*
 * Runs a login, Google login or sign-up request on a background thread and records the result in
 * the Android AccountManager. doInBackground chooses the endpoint from which optional params are
 * present, builds a form-encoded body and hands it to sign, which POSTs it and parses the JSON
 * reply. onPostExecute then runs on the main thread and reads the "sid" token. Without a token it
 * reports a failed AuthResponse. With one it stores the password and token on the account, and for
 * a new account it first removes the app's other accounts. Each outcome, cancellation included,
 * goes to the listener when one is set.
 */
package player.wikitroop.wikiseda.web;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import player.wikitroop.wikiseda.MyApplication;
import player.wikitroop.wikiseda.account.backend.AuthResponse;
import player.wikitroop.wikiseda.account.ui.AuthActivity;
import player.wikitroop.wikiseda.misc.OnTaskCompleted;
import player.wikitroop.wikiseda.misc.Utility;
import player.wikitroop.wikiseda.sql.DBHelper;

public class AsyncAuth extends AsyncTask<String, Void, JSONObject>
{
	String username;
	String type;
	String pass;
	String email;
	String googleId;
	/**
	 * When true, a successful reply adds the account explicitly and removes the previous accounts
	 * of the app type; when false, only the password and token of the account are updated.
	 */
	boolean newAccount = false;
	
	/**
	 * Gets the AuthResponse on the main thread; it is cleared after a cancel.
	 */
	OnTaskCompleted<AuthResponse> listener;
	
	public AsyncAuth(boolean newAccount, OnTaskCompleted listener)
		{
			this.newAccount = newAccount;
			this.listener = listener;
		}
		
	@Override
	protected JSONObject doInBackground(String... params)
		{
			// Params are, in order: username, account type, password, optional email and optional
			// Google id. An empty or null type is replaced by the package-name type, and that
			// value is also written back into params.
			username = params[0];
			params[1] = TextUtils.isEmpty(params[1]) ? "player.wikitroop.wikiseda" : params[1];
			type = params[1];
			pass = params[2];
			if (params.length > 3)
				email = params[3];
				
			if (params.length > 4)
				googleId = params[4];
				
			String strUrl = "https://www.musicportal.example/dapp/login";
			// The password is added only when non-empty, so a Google login can go without one.
			Uri.Builder builder = new Uri.Builder().appendQueryParameter("username", username);
			
			if (!TextUtils.isEmpty(pass))
				builder.appendQueryParameter("password", pass);
				
			if (!TextUtils.isEmpty(googleId) && !TextUtils.isEmpty(email))
				{
					builder.appendQueryParameter("email", email);
					builder.appendQueryParameter("google_id", googleId);
					strUrl = "https://www.musicportal.example/dapp/appgooglelogin";
				}
			else if (!TextUtils.isEmpty(email))
				{
					builder.appendQueryParameter("password2", pass).appendQueryParameter("email", email);
					strUrl = "https://www.musicportal.example/dapp/signup";
				}
			else
				{
					builder.appendQueryParameter("remember", "1");
				}
			// A random UUID no_cache parameter makes each request URL distinct, so no cached reply
			// is reused; the credentials travel in the POST body, not in this URL.
			strUrl = strUrl + "?" + new Uri.Builder().appendQueryParameter("no_cache", UUID.randomUUID().toString()).build().getEncodedQuery();
			String query = builder.build().getEncodedQuery();
			return sign(query, strUrl);
		}
		
	@Override
	protected void onPostExecute(JSONObject json)
		{
			// Null means the request or the parsing failed in sign, so failure is reported with no
			// token.
			if (json == null)
				{
					AuthResponse res = new AuthResponse(false, null);
					if (listener != null)
						listener.onTaskCompleted(res);
					return;
				}
			String authtoken = null;
			try
			{
				// A missing or empty "sid" counts as a rejected login.
				if (json.has("sid"))
					authtoken = json.getString("sid");
					
				if (TextUtils.isEmpty(authtoken))
					{
						Log.e(MyApplication.getTag(), "token is empty, authentication failed");
						AuthResponse res = new AuthResponse(false, null);
						// Any "error" key flags the email, password and name fields together;
						// "msg" carries the server's text for display.
						if (json.has("error"))
							res.setEmail(true);
						if (json.has("error"))
							res.setPassword(true);
						if (json.has("error"))
							res.setName(true);
						if (json.has("msg"))
							res.setMessage(json.getString("msg"));
							
						if (listener != null)
							listener.onTaskCompleted(res);
						return;
					}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			final AccountManager accountManager = AccountManager.get(MyApplication.getSharedContext());
			final Account account = new Account(username, type);
			boolean added = false;
			if (newAccount)
				{
					// The existing accounts are read before the add, so the loop below sees only
					// the earlier accounts, never the new one.
					final Account[] accounts = accountManager.getAccountsByType("player.wikitroop.wikiseda");
					
					added = accountManager.addAccountExplicitly(account, pass, null);
					// A newly added account replaces all existing ones; switching users also clears playlist data
					if (added)
						for (Account acc : accounts)
							{
								// Only an account with a different name triggers the playlist wipe
								// and the instance id reset; an account with the same name is
								// removed without clearing data.
								if (!acc.name.equals(account.name))
									{
										DBHelper.getInstance().deletePlaylistData();
										// the instance id calls block, and are refused on the main thread
										new Thread(new Runnable()
										{
											@Override
											public void run()
											{
												try
												{
													// Deleting the instance id and then asking for a
													// token gives the device a fresh id and token for
													// the new user.
													FirebaseInstanceId.getInstance().deleteInstanceId();
													FirebaseInstanceId.getInstance().getToken();
													Log.i(MyApplication.getTag(), "instance id reset");
												}
												catch (IOException e)
												{
													e.printStackTrace();
												}
											}
										}).start();
									}
								// removeAccountExplicitly exists only from API 22; older versions
								// use the asynchronous removeAccount with no callback.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
									accountManager.removeAccountExplicitly(acc);
								else
									accountManager.removeAccount(acc, null, null);
							}
				}
			try
			{
				// For an existing account, or when the add failed, only the password is updated;
				// the token is stored under the full-access type in both cases. Failures here are
				// only logged, and success is still reported below.
				if (!added)
					accountManager.setPassword(account, pass);
				accountManager.setAuthToken(account, AuthActivity.AUTHTOKEN_TYPE_FULL_ACCESS, authtoken);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if (listener != null)
				{
					AuthResponse res = new AuthResponse(true, authtoken);
					listener.onTaskCompleted(res);
				}
		}
		
	@Override
	protected void onCancelled()
		{
			// Reports a failure and drops the listener, so no later callback reaches it.
			AuthResponse res = new AuthResponse(false, null);
			listener.onTaskCompleted(res);
			listener = null;
		}
		
	/**
	 * POSTs the query as a UTF-8 body with a 10 s read and 15 s connect timeout, and parses the
	 * response body as a JSON object. On an IOException the error stream is drained through
	 * Utility.streamToString and its text is not used. Every failure returns null.
	 */
	private JSONObject sign(String query, String strUrl)
		{
			HttpURLConnection urlConnection = null;
			try
			{
				Log.i(MyApplication.getTag(), "requesting with url : " + strUrl);
				URL url = new URL(strUrl);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setReadTimeout(10000 /* milliseconds */);
				urlConnection.setConnectTimeout(15000 /* milliseconds */);
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				OutputStream os = urlConnection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();
				
				Utility.printHeader(urlConnection);
				
				return Utility.getJSON(urlConnection.getInputStream());
				
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				InputStream error = urlConnection.getErrorStream();
				Utility.streamToString(error);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				urlConnection.disconnect();
			}
			return null;
		}
	
}
