package player.wikitroop.wikiseda;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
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
            routeMediaSessions(app.getSystemService(MediaSessionManager.class));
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

    /** The media session service's part: a controller's transport commands (play, pause, next, seekTo...) reach the session's callback. */
    private static void routeMediaSessions(MediaSessionManager sessions) throws ReflectiveOperationException {
        Field service = MediaSessionManager.class.getDeclaredField("mService");
        service.setAccessible(true);
        ISessionManager manager = (ISessionManager) service.get(sessions);
        service.set(sessions, proxy(ISessionManager.class, (p, m, args) -> {
            Object result = m.invoke(manager, args);
            if (!m.getName().equals("createSession"))
                return result;
            ISession session = (ISession) result;
            ISessionCallback callback = (ISessionCallback) args[1];
            ISessionController controller = proxy(ISessionController.class, (pc, c, a) -> {
                for (Method on : ISessionCallback.class.getMethods())
                    if (on.getName().equalsIgnoreCase("on" + c.getName()) && a != null && on.getParameterCount() == a.length + 2) {
                        Object[] onArgs = new Object[a.length + 2];
                        onArgs[0] = a[0];
                        onArgs[1] = onArgs[2] = 0;
                        System.arraycopy(a, 1, onArgs, 3, a.length - 1);
                        return on.invoke(callback, onArgs);
                    }
                return c.invoke(session.getController(), a);
            });
            return proxy(ISession.class, (ps, s, a) -> s.getName().equals("getController") ? controller : s.invoke(session, a));
        }));
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    /** Android restarts the sticky service of a process that was ended: onStartCommand without an intent. */
    public void restartSticky() {
        service.get().onStartCommand(null, Service.START_FLAG_RETRY, ++startId);
    }
}
