/*
 * Downloads a song's poster and mp3 as two queued FileDownloader tasks that share this listener,
 * shows a notification for each, and reports progress through local broadcasts. The constructor
 * saves the song, enqueues the poster before the mp3 and starts the queue. Callbacks always update
 * the notifications. Only the mp3 task, before any cancel, changes the progress, the outcome
 * fields or the broadcasts. Completion stamps the song and its album. An error or a pause ends in
 * cancel, which clears stored downloads if no mp3 progress was made.
 */
package player.wikitroop.wikiseda.web;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.notification.BaseNotificationItem;
import com.liulishuo.filedownloader.notification.FileDownloadNotificationHelper;
import com.liulishuo.filedownloader.notification.FileDownloadNotificationListener;
import com.liulishuo.filedownloader.util.FileDownloadHelper;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import player.wikitroop.wikiseda.MyApplication;
import player.wikitroop.wikiseda.R;
import player.wikitroop.wikiseda.memory.MemoryReference;
import player.wikitroop.wikiseda.sql.Album;
import player.wikitroop.wikiseda.sql.DBHelper;
import player.wikitroop.wikiseda.sql.Song;

public class BuiltinDownloadProgressTask extends FileDownloadNotificationListener implements DownloadProgress
{
	
	private String message;
	/**
	 * Null until the song completes or fails, so the success extra appears in broadcasts only once
	 * there is an outcome.
	 */
	private Boolean success;
	/**
	 * Percent from 0 to 100 for the mp3 task only; a broadcast goes out only when it rises.
	 */
	private int mProgress = 0;
	/**
	 * Once set, isNotActive treats every later callback as inactive.
	 */
	private boolean canceled = false;
	private Song mSong;
	
	public BuiltinDownloadProgressTask(Song song)
		{
			super(new FileDownloadNotificationHelper<NotificationItem>());
			song.save();
			this.mSong = song;
			// Each task's tag marks which file a shared callback refers to.
			FileDownloader.getImpl().create(song.getPoster_big()).setPath(song.getPosterFile().getAbsolutePath()).setListener(this).setTag(Song.DTYPE.POSTER).asInQueueTask().enqueue();
			FileDownloader.getImpl().create(song.getMp3_url()).setPath(song.getFile().getAbsolutePath()).setListener(this).setTag(Song.DTYPE.SONG).asInQueueTask().enqueue();
			
			// The second argument starts the tasks bound to this listener as a serial queue, so
			// the poster finishes before the mp3 begins.
			FileDownloader.getImpl().start(this, true); 
			
			Log.i(MyApplication.getTag(), "Starting");
		}
	
	@Override
	protected BaseNotificationItem create(BaseDownloadTask task) {
		Log.i(MyApplication.getTag(), "creating download notification");
		return new NotificationItem(task.getId(), mSong.getName(), MyApplication.getSharedContext().getString(R.string.msg_download_starting));
		
	}
	
	@Override
    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        // The super calls keep each task's notification current before the filter skips the poster
        // task.
        super.pending(task, soFarBytes, totalBytes);
        if (isNotActive(task))
    			return;
    	
    		Log.i(MyApplication.getTag(), "Pending");
    }

    @Override
    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        super.progress(task, soFarBytes, totalBytes);
        if (isNotActive(task))
			return;
    	
		Log.i(MyApplication.getTag(), "Progressing");
		int prevProgress = mProgress;
		// Long arithmetic avoids int overflow: 3,000,000 of 6,000,000 bytes gives 300,000,000 /
		// 6,000,000 = 50. An unknown total of 0 keeps the previous value.
		if (totalBytes > 0)
			mProgress = (int) ((100L * soFarBytes) / totalBytes);
		
		if (mProgress > prevProgress)
			sendBroadcast();
		
    }
    
    @Override
    protected void completed(BaseDownloadTask task) {
        super.completed(task);
        if (isNotActive(task))
			return;
    	
		Log.i(MyApplication.getTag(), "Completed");
		
		success = true;
		// Forces 100 even if the last progress callback reported less.
		mProgress = 100;
		mSong.setTimestamp(System.currentTimeMillis());
		mSong.save();
		
		// The owning album is stamped too, when it exists in the database.
		if (mSong.getAlbumId() != null)
		{
			Album album = DBHelper.getInstance().getAlbumTable().load(mSong.getAlbumId());
			if (album != null)
			{
				album.setTimestamp(System.currentTimeMillis());
				album.save();
			}	
		}
		
		// The song id is removed through removeFromDM before the final broadcast.
		MemoryReference.getInstance().removeFromDM(mSong.getId());
		sendBroadcast();
		
    }
    
    @Override
    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        super.paused(task, soFarBytes, totalBytes);
        // A pause of either task is handled as a cancel of the whole download.
        cancel(true);
    }
    
    @Override
    protected void error(BaseDownloadTask task, Throwable e) {
        super.error(task, e);
        if (isNotActive(task))
			return;
    	
		Log.i(MyApplication.getTag(), "Error");
		
		// message and success are set before the broadcast so receivers get the error;
		// cancel(false) then stops the rest of the queue.
		message = e.getMessage();
		
		FirebaseCrash.report(e);
		
		if (!TextUtils.isEmpty(message))
			Toast.makeText(MyApplication.getSharedContext(), message, Toast.LENGTH_LONG).show();
		
		success = false;
		
		sendBroadcast();
		
		cancel(false);
		
		
    }
    
    @Override
    protected void warn(BaseDownloadTask task) {
        super.warn(task);
        Log.i(MyApplication.getTag(), "Warn");
    }
    
    // Only the song download of a task that was not canceled drives progress reporting
    private boolean isNotActive(BaseDownloadTask task)
    	{
    		Object tag = task.getTag();
			// True for the poster task, for an untagged task, or for any task after a cancel.
			return !(tag instanceof Song.DTYPE) || canceled || tag != Song.DTYPE.SONG;
    	}
    
	@Override
	public int getProgress()
		{
			return mProgress;
		}
		
	@Override
	public boolean cancel(boolean cancelNotification)
		{
		
			Log.i(MyApplication.getTag(), "Canceled");
			
			MemoryReference.getInstance().removeFromDM(mSong.getId());

			// Set before the pause so that callbacks raised by the pause are filtered out.
			this.canceled = true;
			
			FileDownloader.getImpl().pause(this);

			// If no mp3 bytes were counted, both tasks' stored records and temp files are cleared,
			// using ids derived from URL and path; otherwise they are kept.
			if (mProgress <= 0)
			{
				FileDownloader.getImpl().clear(FileDownloadUtils.generateId(mSong.getMp3_url(), mSong.getFile().getAbsolutePath()), mSong.getFile().getAbsolutePath());	
				FileDownloader.getImpl().clear(FileDownloadUtils.generateId(mSong.getPoster_big(), mSong.getPosterFile().getAbsolutePath()), mSong.getPosterFile().getAbsolutePath());
			}
			sendBroadcast();
			return true;
		}
		
	/**
	 * The song id is always included; message and success are added only once set.
	 */
	private void sendBroadcast()
		{
			Intent broadcastIntent = new Intent(DownloadProgressTask.PROGRESS_CHANGED);
			broadcastIntent.putExtra("progress_object_id_extra", mSong.getId());
			
			if (!TextUtils.isEmpty(message))
				broadcastIntent.putExtra("progress_message_extra", message);
			
			if (success != null)
				broadcastIntent.putExtra("progress_success_extra", success);
			
			Log.i(MyApplication.getTag(), "download progress changed broadcast for Id: " + mSong.getId());
			LocalBroadcastManager.getInstance(MyApplication.getSharedContext()).sendBroadcast(broadcastIntent);
			
		}
		
	/**
	 * Replaces the notification text with a label for each download status and draws the byte
	 * progress bar.
	 */
	private class NotificationItem extends BaseNotificationItem {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(FileDownloadHelper.getAppContext());

        public NotificationItem(int id, String title, String desc) {
            super(id, title, desc);
            builder.setContentTitle(getTitle())
                    .setContentText(desc)
                    .setSmallIcon(android.R.drawable.stat_sys_download);
        }

        @Override
        public void show(boolean statusChanged, int status, boolean isShowProgress) {
            String desc = getDesc();
            switch (status) {
                case FileDownloadStatus.pending:
                    desc = "Pending";
                    break;
                case FileDownloadStatus.started:
                    desc = "Started";
                    break;
                case FileDownloadStatus.progress:
					int progress = 0;
					if (getTotal() > 0)
						progress = (int) ((100L * getSofar()) / getTotal());
						
                    desc = progress + "%";
                    break;
                case FileDownloadStatus.error:
                    desc = "Error";
                    break;
                case FileDownloadStatus.paused:
                    desc = "Paused";
                    break;
                case FileDownloadStatus.completed:
                    desc = "Completed";
                    break;
                case FileDownloadStatus.retry:
                    desc = "Retrying";
                    break;
                case FileDownloadStatus.warn:
                    desc = "Warning";
                    break;
            }

            builder.setContentTitle(getTitle())
                .setContentText(desc);

            // The bar is indeterminate when isShowProgress is false.
            builder.setProgress(getTotal(), getSofar(), !isShowProgress);

            getManager().notify(getId(), builder.build());
        }

    }
}
