/*
 * Checks that PlayerActivity starts with MAIN_FRAGMENT, whose pager has seven tabs with the home
 * title first, and that the player panel has a state.
 */
package player.wikitroop.wikiseda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import player.wikitroop.wikiseda.fragment.MainFragment;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Test
    public void startShowsMainFragmentWithSevenTabsUnderThePlayerPanel() {
        Host host = new Host();
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // Runs pending host work before the fragment is looked up by its tag.
        host.idle();
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT");
        ViewPager tabs = main.getView().findViewById(R.id.viewpager);
        assertEquals(7, tabs.getAdapter().getCount());
        assertEquals(activity.getString(R.string.title_tab_home), tabs.getAdapter().getPageTitle(0));
        assertNotNull(((SlidingUpPanelLayout) activity.findViewById(R.id.player_container)).getPanelState());
    }
}
