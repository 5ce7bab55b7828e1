/*
 * Keeps the application context in a static field so code with no Context of its own can reach it,
 * and sets up FileDownloader as the process starts.
 */
package player.wikitroop.wikiseda;

import android.app.Application;
import android.content.Context;

import com.liulishuo.filedownloader.FileDownloader;

public class MyApplication extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        FileDownloader.setup(this);
    }

    public static Context getSharedContext() {
        return sContext;
    }

    public static String getTag() {
        return "WikiSeda";
    }
}
