/*
 * Works like the array request but parses a JSON object, and failures give null. On a cancel,
 * onCancelled clears the listener; AsyncTask skips onPostExecute after a cancel, so the caller
 * receives nothing.
 */
package player.wikitroop.wikiseda.web;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

import player.wikitroop.wikiseda.misc.OnTaskCompleted;
import player.wikitroop.wikiseda.misc.Utility;

public class AsyncRequestObject extends AsyncTask<Map<String, String>, Integer, JSONObject>
{
	String url;
	OnTaskCompleted<JSONObject> listener;
	
	public AsyncRequestObject(String url, OnTaskCompleted<JSONObject> listener)
		{
			this.url = url;
			this.listener = listener;
		}
		
	@Override
	@SafeVarargs
	protected final JSONObject doInBackground(Map<String, String>... params)
		{
			HttpURLConnection urlConnection = null;
			try
			{
				urlConnection = Utility.createConnection(url, params[0], null);
				// The body is read before the cancel check, so a cancel only discards the parsed
				// result; it does not skip the read.
				JSONObject json = Utility.getJSON(urlConnection.getInputStream());
				if (isCancelled())
					return null;
				return json;
				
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
				if (urlConnection != null)
					urlConnection.disconnect();
			}
			return null;
		}
		
	@Override
	protected void onPreExecute()
		{
		
		}
		
	@Override
	protected void onProgressUpdate(Integer... progress)
		{
		
		}
		
	@Override
	protected void onPostExecute(JSONObject result)
		{
			if (listener != null)
				listener.onTaskCompleted(result);
		}
	
	@Override
	protected void onCancelled()
		{
			// Dropping the listener ensures nothing is delivered to the caller after a cancel.
			listener = null;	
		}
}
