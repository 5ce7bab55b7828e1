/*
 * Fetches a JSON array on a background thread, building the connection from the first request map
 * through Utility.createConnection, and hands the array to the listener on the main thread. A
 * failure delivers null. A cancel instead delivers a one-element array holding true, so callers
 * can tell a cancel from an error.
 */
package player.wikitroop.wikiseda.web;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONArray;

import player.wikitroop.wikiseda.misc.OnTaskCompleted;
import player.wikitroop.wikiseda.misc.Utility;

public class AsyncRequest extends AsyncTask<Map<String, String>, Integer, JSONArray>
{
	String url;
	OnTaskCompleted<JSONArray> listener;
	
	public AsyncRequest(String url, OnTaskCompleted<JSONArray> listener)
		{
			this.url = url;
			this.listener = listener;
		}
		
	@Override
	@SafeVarargs
	protected final JSONArray doInBackground(Map<String, String>... params)
		{
			HttpURLConnection urlConnection = null;
			try
			{
				// Only params[0] is used. Checking isCancelled both before and after the read lets
				// a cancel skip the body read or discard a result already read.
				urlConnection = Utility.createConnection(url, params[0], null);
				if (isCancelled())
					return null;
				else
					{
						JSONArray json = Utility.getJSONArray(urlConnection.getInputStream());
						if (isCancelled())
							return null;
						return json;
					}
				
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
	protected void onProgressUpdate(Integer... values)
		{
		
		}
		
	@Override
	protected void onPostExecute(JSONArray result)
		{
			if (listener != null)
				listener.onTaskCompleted(result);
		}
		
	@Override
	protected void onCancelled()
		{
			// The [true] array is the cancel marker, distinct from the null sent on failure.
			JSONArray canceledArr = new JSONArray();
			canceledArr.put(true);
			if (listener != null)
				listener.onTaskCompleted(canceledArr);
		}
		
}
