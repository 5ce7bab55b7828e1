/*
 * Runs one song download on a background thread by polling the Android DownloadManager and
 * reporting percentage, failure or completion through local broadcasts. The Song constructor saves
 * the song, starts a poster download and an mp3 download, and records each download id in the
 * download preferences. Only the mp3 id is tracked here. doInBackground repeatedly queries the
 * tracked ids, drops those that succeed and publishes a rising average percentage. It cancels the
 * task on a failure, or when a download stays paused or pending too long. onCancelled and
 * onPostExecute clear the song from MemoryReference and send a final broadcast carrying the
 * outcome and any user message.
 */
package player.wikitroop.wikiseda.web;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.List;

import player.wikitroop.wikiseda.MyApplication;
import player.wikitroop.wikiseda.R;
import player.wikitroop.wikiseda.account.backend.UserInfo;
import player.wikitroop.wikiseda.memory.MemoryReference;
import player.wikitroop.wikiseda.misc.Utility;
import player.wikitroop.wikiseda.sql.DbObject;
import player.wikitroop.wikiseda.sql.Song;

public class DownloadProgressTask extends AsyncTask<Void, Integer, Boolean> implements DownloadProgress
{
    /**
     * Milliseconds a download may stay paused or pending before the task gives up: 10 * 1000 =
     * 10000, so ten seconds.
     */
    private static final long timeout = 10 * 1000;
    /**
     * Action of every broadcast from sendBroadcast; receivers read the object id, and optionally a
     * message and a success flag, from the extras.
     */
    public static String PROGRESS_CHANGED = "player.wikitroop.wikisda.download_progress";

    private Long objectId;
    /**
     * Stays null while the download is running, so progress broadcasts carry no success extra; it
     * is set to false on cancel and true on completion.
     */
    private Boolean success;
    /**
     * User-facing error text; it is shown as a toast on cancel and added to broadcasts only when
     * non-empty.
     */
    private String message;
    /**
     * Time a tracked download was first seen paused or pending, or -1 when no wait is being timed.
     */
    private long startTime = -1;

    /**
     * Last percentage published; it is written only in onProgressUpdate and compared against each
     * new value so progress only moves upward.
     */
    private int mProgress = 0;
    /**
     * Each completed download counts as 100 percent in the average once its id has left
     * mDownloadIds.
     */
    private int mNumCompleted = 0;

    /**
     * Ids still being polled; an id is removed only when its download succeeds, so on cancel the
     * list holds exactly the downloads to remove.
     */
    private List<Long> mDownloadIds = new ArrayList<>();

    public enum INIT_ERROR { DM_DISABLED, INVALID_URL }

    /**
     * Attaches to a download that is already enqueued, so nothing is saved or written to
     * preferences here.
     */
    public DownloadProgressTask(Long songId, Long downloadId)
    {
        mDownloadIds.add(downloadId);
        objectId = songId;
    }

    public DownloadProgressTask(Song song)
    {
        objectId = song.getId();
        // The song is stored before the downloads start.
        song.save();

        // Utility.download returns a negative code instead of an id on failure; see the checks
        // below.
        Long posterDownloadId = Utility.download(song.getPoster_big(), song.getPosterFileName(), song.getName() + " Poster");
        Long downloadId = Utility.download(song.getMp3_url(), song.getFileName(), song.getName());

        // the stored value encodes the song id together with the kind of file being downloaded
        if(downloadId > -1)
            MemoryReference.getInstance().getDownloadPreferences().edit()
                    .putLong(String.valueOf(downloadId), song.getId() * 10L + Song.DTYPE.SONG.ordinal()).apply();

        if(posterDownloadId > -1)
            MemoryReference.getInstance().getDownloadPreferences().edit()
                    .putLong(String.valueOf(posterDownloadId), song.getId() * 10L + Song.DTYPE.POSTER.ordinal()).apply();

        // Only the mp3 download is polled; the poster's id is only written to preferences.
        if(downloadId > -1)
            mDownloadIds.add(downloadId);
        else {
            // The error codes are -1 minus the INIT_ERROR ordinal, so DM_DISABLED matches -1 and
            // INVALID_URL matches -2.
            if (downloadId == -1 - INIT_ERROR.DM_DISABLED.ordinal()) {
                this.message = MyApplication.getSharedContext().getString(R.string.msg_download_download_manager_init);

                // Written to the default shared preferences so the setting outlives this task.
                PreferenceManager.getDefaultSharedPreferences(MyApplication.getSharedContext())
                        .edit().putBoolean("pref_builtin_downloader", true).apply();

                FirebaseCrash.report(new Exception(UserInfo.getName() + "'s DM could not start when downloading song with id: " + DbObject.getServerId(objectId) + ". Reason: download manager is disabled"));
            }
            else if (downloadId == -1 - INIT_ERROR.INVALID_URL.ordinal()){
                this.message = MyApplication.getSharedContext().getString(R.string.msg_download_url_error);

                FirebaseCrash.report(new Exception(UserInfo.getName() + "'s DM could not start when downloading song with id: " + DbObject.getServerId(objectId) + ". Reason: bad song url"));
            }

            // Cancelling before execution makes AsyncTask call onCancelled instead of
            // onPostExecute, and that shows the message and broadcasts failure.
            this.cancel(true);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        DownloadManager.Query q = new DownloadManager.Query();
        DownloadManager manager = (DownloadManager) MyApplication.getSharedContext().getSystemService(Context.DOWNLOAD_SERVICE);

        // Polls with no pause between queries until every tracked id has succeeded or the task is
        // cancelled.
        while( mDownloadIds.size() > 0 )
        {
            if(this.isCancelled())
                return false;

            // The filter is rebuilt on each pass so downloads that succeeded earlier are no longer
            // queried.
            q.setFilterById(Utility.convertListToArray(mDownloadIds));
            Cursor cursor = manager.query(q);

            // Reset on each pass; it sums the percentages of running downloads only.
            int totalProgress = 0;
            while(cursor != null && cursor.moveToNext())
            {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                //if downloading succeeded
                if (status == DownloadManager.STATUS_SUCCESSFUL)
                {
                    long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                    // The long is boxed to Long, so List.remove(Object) removes by value, not by
                    // index.
                    mDownloadIds.remove(id);
                    ++mNumCompleted;
                } //if downloading failed
                else if (status == DownloadManager.STATUS_FAILED)
                {
                    Log.i(MyApplication.getTag(), "Download failed");
                    int error = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

                    switch (error)
                    {
                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                            message = MyApplication.getSharedContext().getString(R.string.msg_download_error);

                            FirebaseCrash.report(new Exception(UserInfo.getName() + "'s DM Failed when downloading song with id: " +
                                    DbObject.getServerId(objectId) + ". Reason: storage device not found"));
                            break;

                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                            message = MyApplication.getSharedContext().getString(R.string.msg_download_error);

                            FirebaseCrash.report(new Exception(UserInfo.getName() + "'s DM Failed when downloading song with id: " +
                                    DbObject.getServerId(objectId) + ". Reason: file already exists"));
                            break;

                        case DownloadManager.ERROR_FILE_ERROR:
                            message = MyApplication.getSharedContext().getString(R.string.msg_download_storage_error);

                            FirebaseCrash.report(new Exception(UserInfo.getName() + "'s DM Failed when downloading song with id: " +
                                    DbObject.getServerId(objectId) + ". Reason: generic file error"));
                            break;

                        case DownloadManager.ERROR_HTTP_DATA_ERROR:
                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                            message = MyApplication.getSharedContext().getString(R.string.msg_download_http_error);

                            FirebaseCrash.report(new Exception(UserInfo.getName() + "'s DM Failed when downloading song with id: " +
                                    DbObject.getServerId(objectId) + ". Reason: too many redirects"));
                            break;

                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                            message = MyApplication.getSharedContext().getString(R.string.msg_download_no_space);

                            FirebaseCrash.report(new Exception(UserInfo.getName() + "'s DM Failed when downloading song with id: " +
                                    DbObject.getServerId(objectId) + ". Reason: not enough space in temp"));
                            break;

                        case DownloadManager.ERROR_CANNOT_RESUME:
                            message = MyApplication.getSharedContext().getString(R.string.msg_download_error);

                            FirebaseCrash.report(new Exception(UserInfo.getName() + "'s DM Failed when downloading song with id: " +
                                    DbObject.getServerId(objectId) + ". Reason: cannot resume"));
                            break;

                        default:
                            message = MyApplication.getSharedContext().getString(R.string.msg_download_error);

                            FirebaseCrash.report(new Exception(UserInfo.getName() + "'s DM Failed when downloading song with id: " +
                                    DbObject.getServerId(objectId) + ". Reason: generic file failure"));
                            break;
                    }

                    // The loop stops at the next isCancelled check; the failed id stays in
                    // mDownloadIds, so onCancelled asks the manager to remove it.
                    this.cancel(true);
                }
                else if (status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_PENDING)
                {
                    // One timer is shared by all tracked rows and starts at the first paused or
                    // pending sighting.
                    if(startTime == -1)
                        startTime = System.currentTimeMillis();

                    if(startTime + timeout <= System.currentTimeMillis())
                    {
                        // A pending row has no pause reason, so -1 falls to the general timeout
                        // branch.
                        int error = -1;

                        if(status == DownloadManager.STATUS_PAUSED)
                            error = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

                        switch (error)
                        {
                            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                                message = MyApplication.getSharedContext().getString(R.string.msg_download_no_wifi);

                                FirebaseCrash.report(new Exception(UserInfo.getName() + "'s DM timed out when downloading song with id: " +
                                        DbObject.getServerId(objectId) + ". Reason: waited too long in queue on mobile data"));
                                break;

                            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                                message = MyApplication.getSharedContext().getString(R.string.msg_download_no_network);

                                FirebaseCrash.report(new Exception(UserInfo.getName() + "'s DM timed out when downloading song with id: " +
                                        DbObject.getServerId(objectId) + ". Reason: no network"));
                                break;

                            //if an unambiguous reason can't be determined, use a general timeout message
                            default:
                                message = MyApplication.getSharedContext().getString(R.string.msg_download_timeout);

                                FirebaseCrash.report(new Exception(UserInfo.getName() + "'s DM timed out when downloading song with id: " +
                                        DbObject.getServerId(objectId) + ". Reason: general timeout"));
                                break;
                        }

                        this.cancel(true);
                    }
                }
                else
                {
                    // Any running row clears the timer, so a later stall is timed from zero again.
                    startTime = -1;
                    int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    if (bytes_total > 0)
                    {
                        // Multiplying by 100L keeps the product in long and avoids int overflow on
                        // large files, e.g. 3000000 of 4000000 bytes gives 300000000 / 4000000 =
                        // 75.
                        int dl_progress = (int) ((bytes_downloaded * 100L) / bytes_total);
                        totalProgress += dl_progress;
                    }
                }
            }

            // Worked example: one finished download and one at 40 gives 40 + 100 = 140, divided by
            // 1 + 1 = 2, which is 70.
            totalProgress += mNumCompleted * 100;
            int number = mDownloadIds.size() + mNumCompleted;
            int progress = (number > 0) ?  (totalProgress / number) : 0;

            // Publishes only values above the last published one, so repeats and drops are not
            // broadcast.
            if(mProgress < progress)
                publishProgress(progress);

            // Closed on each pass because a new cursor is queried every iteration.
            if(cursor != null)
                cursor.close();
        }

        // Reached only when all tracked downloads succeeded; if the task was cancelled, AsyncTask
        // calls onCancelled instead.
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        super.onProgressUpdate(values);

        Log.d(MyApplication.getTag(), "download progress at: " + values[0]);
        // Runs on the UI thread, so getProgress readers see the value here.
        mProgress = values[0];

        sendBroadcast();
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        Log.i(MyApplication.getTag(), "download cancel called!");

        try
        {
            // Removes every download still tracked, including a failed or timed-out one; the
            // exceptions are only printed so cleanup continues.
            DownloadManager manager = (DownloadManager) MyApplication.getSharedContext().getSystemService(Context.DOWNLOAD_SERVICE);
            for(Long id : mDownloadIds)
                manager.remove(id);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Runs before the broadcast, so receivers no longer find the song among active downloads.
        MemoryReference.getInstance().removeFromDM(objectId);

        if(!TextUtils.isEmpty(message))
            Toast.makeText(MyApplication.getSharedContext(), message, Toast.LENGTH_LONG).show();

        success = false;

        sendBroadcast();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        super.onPostExecute(success);

        MemoryReference.getInstance().removeFromDM(objectId);

        Log.i(MyApplication.getTag(), "is download completed? " + success);
        // The broadcast reports true whatever value the background step returned; the parameter is
        // only logged.
        this.success = true;

        sendBroadcast();
    }

    @Override
    public int getProgress() { return mProgress; }

    private String statusMessage(Cursor c) {
        String msg;

        switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)))
        {
            case DownloadManager.STATUS_FAILED:
                msg = "Download failed!";
                break;

            case DownloadManager.STATUS_PAUSED:
                msg = "Download paused!";
                break;

            case DownloadManager.STATUS_PENDING:
                msg = "Download pending!";
                break;

            case DownloadManager.STATUS_RUNNING:
                msg = "Download in progress!";
                break;

            case DownloadManager.STATUS_SUCCESSFUL:
                msg = "Download complete!";
                break;

            default:
                msg = "Download is nowhere in sight";
                break;
        }

        return msg;
    }

    /**
     * Builds the PROGRESS_CHANGED intent; the message and success extras are omitted while they
     * are empty or null, so receivers must treat them as optional.
     */
    private void sendBroadcast()
    {
        Intent broadcastIntent = new Intent(PROGRESS_CHANGED);
        broadcastIntent.putExtra("progress_object_id_extra", objectId);

        if(!TextUtils.isEmpty(message))
            broadcastIntent.putExtra("progress_message_extra", message);

        if(success != null)
            broadcastIntent.putExtra("progress_success_extra", success);

        Log.i(MyApplication.getTag(), "download progress changed broadcast for Id: " + objectId);
        // Sent through LocalBroadcastManager, so only receivers registered in this app get it.
        LocalBroadcastManager.getInstance(MyApplication.getSharedContext()).sendBroadcast(broadcastIntent);
    }
}
