/*
 * Static helpers for the app's network, download and file work. createConnection only opens a
 * connection; callers set the method and read the stream, and getJSON or getJSONArray turn it into
 * JSON through streamToString. download and checkPendingDownloads reach the DownloadManager
 * through the app's shared context, and checkPendingDownloads reads the download preferences that
 * hold one packed value per download id. The rest covers storage paths, file moves, time text, a
 * Play services check and event logging.
 */
package player.wikitroop.wikiseda.misc;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import player.wikitroop.wikiseda.MyApplication;
import player.wikitroop.wikiseda.memory.MemoryReference;
import player.wikitroop.wikiseda.sql.Song;
import player.wikitroop.wikiseda.web.DownloadProgressTask;

public class Utility {

    /** Opens (without connecting) a GET connection to url with params as its query string. */
    public static HttpURLConnection createConnection(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        // The Uri builder URL-encodes each key and value; a null map leaves the URL as given, and
        // POST callers still send their params in the query string.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (params != null)
            for (Map.Entry<String, String> param : params.entrySet())
                builder.appendQueryParameter(param.getKey(), param.getValue());
        Log.i(MyApplication.getTag(), "requesting " + builder);
        HttpURLConnection connection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
        // Read timeout 10 s, connect timeout 15 s; going past either makes the later stream read
        // throw.
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(15000);
        if (headers != null)
            for (Map.Entry<String, String> header : headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
        return connection;
    }

    public static JSONObject getJSON(InputStream in) throws JSONException {
        return new JSONObject(readJSON(in));
    }

    public static JSONArray getJSONArray(InputStream in) throws JSONException {
        return new JSONArray(readJSON(in));
    }

    /** The stream's text for a JSON parser; JSONException when nothing could be read. */
    private static String readJSON(InputStream in) throws JSONException {
        String text = streamToString(in);
        // Turning a null text into JSONException leaves callers a single exception type to catch
        // for a missing stream, a failed read or bad JSON.
        if (text == null)
            throw new JSONException("nothing to read");
        return text;
    }

    /** Reads the stream whole; null for a null stream (no error body) or a failed read. */
    public static String streamToString(InputStream in) {
        if (in == null)
            return null;
        StringBuilder sb = new StringBuilder();
        // Try-with-resources closes the reader, and with it the stream, on success and on error.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            // readLine drops line endings and each line gets '\n' back, so the text always ends
            // with a newline and CR-LF input comes back as LF.
            while ((line = reader.readLine()) != null)
                sb.append(line).append('\n');
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return sb.toString();
    }

    public static void printHeader(HttpURLConnection connection) {
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
            Log.i(MyApplication.getTag(), header.getKey() + ": " + header.getValue());
    }

    /**
     * Queues url with the DownloadManager.
     * @return the download id, or -1 - DownloadProgressTask.INIT_ERROR ordinal on failure
     */
    public static Long download(String url, String fileName, String title) {
        DownloadManager.Request request;
        try {
            request = new DownloadManager.Request(Uri.parse(url));
        } catch (Exception e) {
            // Failure codes are negative: ordinal k gives -1 - k, e.g. ordinal 1 gives -2, so a
            // caller gets the ordinal back as -1 - result.
            return -1L - DownloadProgressTask.INIT_ERROR.INVALID_URL.ordinal();
        }
        request.setTitle(title);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // The file lands in the app's own external Downloads folder under fileName.
        request.setDestinationInExternalFilesDir(MyApplication.getSharedContext(), Environment.DIRECTORY_DOWNLOADS, fileName);
        try {
            // Any exception from getting the service or from enqueue is reported as DM_DISABLED.
            DownloadManager dm = (DownloadManager) MyApplication.getSharedContext().getSystemService(Context.DOWNLOAD_SERVICE);
            return dm.enqueue(request);
        } catch (Exception e) {
            return -1L - DownloadProgressTask.INIT_ERROR.DM_DISABLED.ordinal();
        }
    }

    /**
     * Each element is unboxed, so a null element throws NullPointerException.
     */
    public static long[] convertListToArray(List<Long> list) {
        long[] array = new long[list.size()];
        for (int i = 0; i < array.length; i++)
            array[i] = list.get(i);
        return array;
    }

    /** Monitors again the song downloads that the DownloadManager still runs. */
    public static void checkPendingDownloads() {
        SharedPreferences preferences = MemoryReference.getInstance().getDownloadPreferences();
        DownloadManager dm = (DownloadManager) MyApplication.getSharedContext().getSystemService(Context.DOWNLOAD_SERVICE);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Each value packs two numbers: value % 10 is a DTYPE ordinal and value / 10 goes to
            // addToDM, so 4230 splits into 423 and ordinal 0. Every value must be a Long or the
            // cast throws.
            long value = (Long) entry.getValue();
            if (value % 10 != Song.DTYPE.SONG.ordinal())
                continue;
            // The key is the DownloadManager id written as decimal text.
            Long downloadId = Long.valueOf(entry.getKey());
            // The status flags are ORed, so only downloads still pending, running or paused come
            // back; finished or failed ones leave the cursor empty and are skipped.
            Cursor c = dm.query(new DownloadManager.Query().setFilterById(downloadId)
                    .setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED));
            if (c != null && c.moveToFirst())
                MemoryReference.getInstance().addToDM(value / 10, downloadId);
            if (c != null)
                c.close();
        }
    }

    /** The app's folder in the shared music folder (with sub folder dir), made if missing; null if it can't be. */
    public static File getExtFolderDir(String dir) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "WikiSeda/" + dir);
        // An existing folder is reused; mkdirs also makes missing parents. Null when the path is
        // taken by a file or can't be made.
        return (folder.isDirectory() || folder.mkdirs()) ? folder : null;
    }

    public static String getFilePathFromUri(Context context, Uri uri) {
        // Content URIs are looked up through the resolver's DATA column and give null when no row
        // comes back; any other scheme returns the URI's path part.
        if ("content".equals(uri.getScheme())) {
            try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (c != null && c.moveToFirst())
                    return c.getString(0);
            }
            return null;
        }
        return uri.getPath();
    }

    public static boolean moveFile(String from, String to) {
        File source = new File(from);
        File target = new File(to);
        // renameTo fails across filesystems, so the fallback copies in 8 KB chunks and then
        // deletes the source; the result is then whether that delete worked.
        if (source.renameTo(target))
            return true;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return source.delete();
    }

    public static String formatMillis(long millis) {
        // Seconds are truncated and minutes are not capped: 125999 ms gives 125 s and "2:05", one
        // hour gives "60:00".
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** True where Play services can be used; otherwise shows Google's dialog if the user can fix it. */
    public static boolean hasPlayServicesShowDialog(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(activity);
        if (result == ConnectionResult.SUCCESS)
            return true;
        if (availability.isUserResolvableError(result))
            availability.getErrorDialog(activity, result, 0).show();
        return false;
    }

    /** Logs an analytics event. */
    public static void sendTrackEvent(String category, String action, String label) {
        Log.i(MyApplication.getTag(), "event " + category + "/" + action + ": " + label);
    }
}
