/*
 * Pager adapter over a list of fragments and titles filled in order by addFragment; getTabView
 * builds a tab label from a page's title and an icon.
 */
package player.wikitroop.wikiseda.components;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Kept in step with mFragmentTitleList: the title at position i belongs to the fragment at i,
     * which is why addFragment adds to both.
     */
    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final List<String> mFragmentTitleList = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    public void addFragment(Fragment fragment, String title) {
        mFragmentList.add(fragment);
        mFragmentTitleList.add(title);
    }

    /**
     * Returns the list itself, not a copy, so changes to it change the adapter's pages.
     */
    public List<Fragment> getFragmentList() {
        return mFragmentList;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentTitleList.get(position);
    }

    /** Tab view with the page's title under the icon iconRes. */
    public View getTabView(Context context, int position, int iconRes) {
        TextView view = new TextView(context);
        view.setText(getPageTitle(position));
        view.setGravity(Gravity.CENTER);
        // Only the top drawable is set, so the icon sits above the text; an iconRes of 0 shows no
        // icon.
        view.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
        return view;
    }
}
