package player.wikitroop.wikiseda;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import musicservice.MusicServer;

/**
 * The app's start as Android does it (README: "Start the app"), not part of the test run: the music-service
 * stand-in is started, PlayerActivity is created and resumed with the host's part done, the texts of the
 * first screen are printed and a picture of it is written to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MusicServer.start();
        Host host = new Host();
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        View empty = activity.findViewById(R.id.tv_list_empty);
        // Stops on whichever comes first: rows loaded, the empty-list text shown, or a toast.
        host.until(() -> list.getAdapter().getItemCount() > 1 || empty.isShown() || ShadowToast.getLatestToast() != null);
        // A second of wall-clock time before the final idle gives late work a chance to finish
        // before the capture.
        Thread.sleep(1000);
        host.idle();
        View screen = activity.getWindow().getDecorView();
        print(screen);
        if (ShadowToast.getLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // The decor view must already be laid out: createBitmap throws for a zero width or height.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // FileOutputStream does not create directories, so target must exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/start.png");
        MusicServer.stop();
    }

    private static void print(View view) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
