/*
 * Checks what a user sees when PlayerActivity starts without usable Google Play services: a dialog
 * naming Play services is showing and the banner ad view is GONE.
 */
package player.wikitroop.wikiseda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
    @Test
    public void startWithoutPlayServicesSaysSoAndKeepsTheAdHidden() {
        Host host = new Host();
        PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // host.idle runs the pending work before the dialog and the ad view are checked.
        host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Google Play services"));
        assertEquals(View.GONE, a.findViewById(R.id.adView).getVisibility());
    }
}
