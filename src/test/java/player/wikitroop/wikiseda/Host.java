package player.wikitroop.wikiseda;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.IBinder;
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
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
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
    /**
     * Three minutes, reported as the duration of every media source.
     */
    public static final int SONG_MILLIS = 180_000;

    public final ServiceController<MediaPlayerService> service;
    private final Application app = RuntimeEnvironment.getApplication();
    private int startId;

    public Host() {
        // The singletons are reset before the service is created, so the new service sees a fresh
        // process. A null DBHelper instance is rebuilt on next use.
        try {
            set(DBHelper.class, "instance", null);
            Constructor<MemoryReference> memory = MemoryReference.class.getDeclaredConstructor();
            // MemoryReference's constructor is not public, so it is opened up for a fresh
            // instance.
            memory.setAccessible(true);
            set(MemoryReference.class, "instance", memory.newInstance());
            set(MediaPlayerService.class, "isRunning", false);
            routeMediaSessions(app.getSystemService(MediaSessionManager.class));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // Without a provider, ShadowMediaPlayer has no media info and fails to prepare a source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SONG_MILLIS, 0));
        service = Robolectric.buildService(MediaPlayerService.class).create();
        // bindService for MediaPlayerService is answered in-process with this service's own
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class), service.get().onBind(new Intent()));
    }

    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper and hands started intents to the service until condition holds (30 s at most). */
    public void until(BooleanSupplier condition) {
        // 30 s of wall-clock time. The condition is checked after each idle pass, so one already
        // true returns after a single pass.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("condition not reached");
            try {
                // Lets background threads make progress between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void idle() {
        Intent started;
        // Repeats until no service intent is left, since handling one can start another. Intents
        // for other services are consumed and dropped.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
            if (started != null && MediaPlayerService.class.getName().equals(started.getComponent().getClassName()))
                service.get().onStartCommand(started, 0, ++startId);
        } while (started != null);
    }

    /** What the account manager's callers get: the authenticator's last result (an intent, an account, a token). */
    public Bundle authenticatorResult;
    public final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
        // The last reply wins; an error clears it.
        public void onResult(Bundle value) { authenticatorResult = value; }
        public void onRequestContinued() {}
        public void onError(int code, String message) { authenticatorResult = null; }
    };

    /** The account manager binding the service whose authenticator meta-data names this account type. */
    public IAccountAuthenticator authenticator(String type) throws Exception {
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        return IAccountAuthenticator.Stub.asInterface(bind("android.accounts.AccountAuthenticator", "accountType", type));
    }

    /** Binds, as the system does, the app's service for action whose meta-data of that name has these attribute values (name, value, ...). */
    private IBinder bind(String action, String... attributes) throws Exception {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        // Any service whose meta-data does not carry every given attribute pair is skipped.
        search:
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(app.getPackageManager(), action);
            while (xml != null && xml.next() != XmlResourceParser.START_TAG);
            for (int i = 0; i < attributes.length; i += 2)
                if (xml == null || !attributes[i + 1].equals(xml.getAttributeValue("http://schemas.android.com/apk/res/android", attributes[i])))
                    continue search;
            Class<? extends Service> c = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
            return Robolectric.buildService(c, intent).create().get().onBind(intent);
        }
        // No matching service fails the test.
        throw new AssertionError("no " + action + " for " + java.util.Arrays.toString(attributes));
    }

    /** Android's account settings adding an account of this type: the authenticator's addAccount, then the intent it hands back started. */
    public Activity addAccount(String type) throws Exception {
        authenticator(type).addAccount(response, type, null, null, new Bundle());
        // The authenticator must have answered with an intent under KEY_INTENT by the time
        // addAccount returns.
        return start(authenticatorResult.getParcelable(AccountManager.KEY_INTENT));
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must name its component explicitly.
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Android hands an activity the app started for the singleTop activity on top to that one's onNewIntent. */
    public void deliver(org.robolectric.android.controller.ActivityController<? extends android.app.Activity> top) {
        Intent started = shadowOf(app).peekNextStartedActivity();
        // Only an intent for the top activity's own component is delivered. Any other stays
        // queued.
        if (started != null && top.get().getComponentName().equals(started.getComponent()))
            top.newIntent(shadowOf(app).getNextStartedActivity());
        idle();
    }

    /** The push service hands a message to the app's messaging service. */
    public void push(com.google.firebase.messaging.RemoteMessage message) {
        Robolectric.buildService(player.wikitroop.wikiseda.fcm.MessagingService.class).create().get()
                .onMessageReceived(message);
        idle();
    }

    /** The system's search service: the searchable that the activity's manifest meta-data names. */
    @org.robolectric.annotation.Implements(android.app.SearchManager.class)
    public static class Search {
        @org.robolectric.annotation.Implementation
        protected android.app.SearchableInfo getSearchableInfo(ComponentName name) throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            android.content.pm.ActivityInfo info = app.getPackageManager().getActivityInfo(name,
                    android.content.pm.PackageManager.GET_META_DATA);
            // SearchableInfo.getActivityMetaData is not public, hence reflection.
            return (android.app.SearchableInfo) android.app.SearchableInfo.class.getMethod("getActivityMetaData",
                    android.content.Context.class, android.content.pm.ActivityInfo.class, int.class).invoke(null, app, info, 0);
        }
    }

    /** The account manager's part of an account change: it announces it to the apps. */
    public void accountsChanged() {
        app.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        idle();
    }

    /**
     * The sync manager's part: takes the sync requested for this account and authority (no longer pending) and
     * starts it, calling as the system the binder of the service whose sync adapter meta-data names both; the
     * flag it returns is set once the adapter reports the sync finished.
     */
    public java.util.concurrent.atomic.AtomicBoolean sync(android.accounts.Account account, String authority) throws Exception {
        org.robolectric.shadows.ShadowContentResolver.Status status = org.robolectric.shadows.ShadowContentResolver.getStatus(account, authority);
        // Fails unless a sync was requested and not yet taken.
        if (status == null || status.syncRequests == 0)
            fail("no sync requested");
        IBinder adapter = bind("android.content.SyncAdapter", "contentAuthority", authority, "accountType", account.type);
        java.util.concurrent.atomic.AtomicBoolean finished = new java.util.concurrent.atomic.AtomicBoolean();
        // Cleared before the sync runs, so a request made during it counts as a new one.
        status.syncRequests = 0;
        // The adapter is called as the system would call it. The test's own uid is restored
        // afterwards.
        org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
        android.content.ISyncAdapter.Stub.asInterface(adapter).startSync(new android.content.ISyncContext.Stub() {
            public void sendHeartbeat() {}
            public void onFinished(android.content.SyncResult result) {
                finished.set(true);
            }
        }, authority, account, status.syncExtras);
        org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.myUid());
        return finished;
    }

    /** The display's part: like until, while the clock moves on and the activity's window is drawn every 100 ms. */
    public void frames(Activity activity, BooleanSupplier condition) {
        View window = activity.getWindow().getDecorView();
        // The window must already be laid out. A zero width or height makes createBitmap throw.
        Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        until(() -> {
            // Each poll moves the main looper's clock on by 100 ms, so a 300 ms animation ends
            // within three polls.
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
                // Rows already given a status, such as failed or paused, are left alone.
                if (row.getStatus() != 0)
                    continue;
                if (status == DownloadManager.STATUS_SUCCESSFUL)
                    try (InputStream in = new URL(row.getUri().toString()).openStream()) {
                        // The file the URI serves is written to the row's destination. A failed
                        // row gets no file.
                        Files.copy(in, Paths.get(row.getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
                    }
                row.setStatus(status);
                // One broadcast per row, as the app receives from the DownloadManager.
                app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            }
        }
    }

    /** FileDownloader's service is created and answers the app's bindService for it, as Android does. */
    public void fileDownloadService() {
        Class<FileDownloadService.SeparateProcessService> type = FileDownloadService.SeparateProcessService.class;
        // FileDownloader's separate-process service runs in this process and answers the bind for
        // its intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type),
                Robolectric.buildService(type).create().get().onBind(new Intent()));
    }

    /** The media session service's part: a controller's transport commands (play, pause, next, seekTo...) reach the session's callback. */
    private static void routeMediaSessions(MediaSessionManager sessions) throws ReflectiveOperationException {
        Field service = MediaSessionManager.class.getDeclaredField("mService");
        service.setAccessible(true);
        ISessionManager manager = (ISessionManager) service.get(sessions);
        // Only createSession is intercepted. Every other call goes to the real manager.
        service.set(sessions, proxy(ISessionManager.class, (p, m, args) -> {
            Object result = m.invoke(manager, args);
            if (!m.getName().equals("createSession"))
                return result;
            ISession session = (ISession) result;
            // The session's callback is the second argument of createSession.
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
            // The session hands out the routed controller in place of its own.
            return proxy(ISession.class, (ps, s, a) -> s.getName().equals("getController") ? controller : s.invoke(session, a));
        }));
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    /** Android restarts the sticky service of a process that was ended: onStartCommand without an intent. */
    public void restartSticky() {
        // A null intent with START_FLAG_RETRY is how a restarted sticky service is started again.
        service.get().onStartCommand(null, Service.START_FLAG_RETRY, ++startId);
    }
}
