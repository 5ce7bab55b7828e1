package player.wikitroop.wikiseda;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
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

    /** Time passes on screen: the clock moves on and the window is drawn frame by frame, which Robolectric does not do (scrolls settle, delayed posts run). */
    public void frames(Activity activity) {
        View window = activity.getWindow().getDecorView();
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        idle();
    }

    /** Android's part for the singleTop PlayerActivity on top: an activity intent started for it reaches it through onNewIntent. */
    public void newIntents(ActivityController<PlayerActivity> top) {
        Intent started;
        while ((started = shadowOf(app).peekNextStartedActivity()) != null && started.getComponent() != null
                && PlayerActivity.class.getName().equals(started.getComponent().getClassName())) {
            top.newIntent(shadowOf(app).getNextStartedActivity());
            idle();
        }
    }
}
