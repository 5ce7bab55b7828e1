package player.wikitroop.wikiseda;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.liulishuo.filedownloader.services.FileDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import player.wikitroop.wikiseda.memory.MemoryReference;
import player.wikitroop.wikiseda.mp3player.MediaPlayerService;
import player.wikitroop.wikiseda.sql.DBHelper;

/**
 * The host's part that Robolectric leaves out: MediaPlayerService is created and answers bindService,
 * the intents started for it (PendingIntent sends included) are handed to it, every source plays
 * for three minutes, and the main looper is run until background tasks end. Each Host is a new process:
 * the app's singletons start anew.
 */
public class Host {
    public static final int SONG_MILLIS = 180_000;

    public final ServiceController<MediaPlayerService> service;
    private final Application app = RuntimeEnvironment.getApplication();
    private int startId;

    public Host() {
        try {
            set(DBHelper.class, "instance", null);
            Constructor<MemoryReference> memory = MemoryReference.class.getDeclaredConstructor();
            memory.setAccessible(true);
            set(MemoryReference.class, "instance", memory.newInstance());
            set(MediaPlayerService.class, "isRunning", false);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SONG_MILLIS, 0));
        service = Robolectric.buildService(MediaPlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class), service.get().onBind(new Intent()));
    }

    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper and hands started intents to the service until condition holds (10 s at most). */
    public void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("condition not reached");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void idle() {
        Intent started;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
            if (started != null && MediaPlayerService.class.getName().equals(started.getComponent().getClassName()))
                service.get().onStartCommand(started, 0, ++startId);
        } while (started != null);
    }

    /** The display's part: like until, while the clock moves on and the activity's window is drawn every 100 ms. */
    public void frames(Activity activity, BooleanSupplier condition) {
        View window = activity.getWindow().getDecorView();
        Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            window.draw(screen);
            return condition.getAsBoolean();
        });
    }

    /**
     * The DownloadManager's part: every row still under way ends with status (a successful one first gets the file
     * its URI serves at its local URI), and ACTION_DOWNLOAD_COMPLETE is sent for each.
     */
    public void finishDownloads(int status) throws IOException {
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            while (c.moveToNext()) {
                long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                ShadowDownloadManager.ShadowRequest row = shadowOf(shadowOf(dm).getRequest(id));
                if (row.getStatus() != 0)
                    continue;
                if (status == DownloadManager.STATUS_SUCCESSFUL)
                    try (InputStream in = new URL(row.getUri().toString()).openStream()) {
                        Files.copy(in, Paths.get(row.getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
                    }
                row.setStatus(status);
                app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            }
        }
    }

    /** FileDownloader's service is created and answers the app's bindService for it, as Android does. */
    public void fileDownloadService() {
        Class<FileDownloadService.SeparateProcessService> type = FileDownloadService.SeparateProcessService.class;
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type),
                Robolectric.buildService(type).create().get().onBind(new Intent()));
    }
}
