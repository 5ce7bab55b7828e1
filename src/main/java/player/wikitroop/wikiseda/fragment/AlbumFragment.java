/*
 * Shows one album: poster, name, artist name, a toolbar and a pager holding a single TabFragment.
 * onViewCreated calls onReplaced, which reads "album_extra" from the arguments and loads the album
 * from the local database. If the album is absent locally, onReplaced fetches it from the server
 * behind a cancellable progress dialog and saves it. init then binds the views and builds the
 * pager and tab layout in that order. The tab tag registered with MemoryReference while building
 * the pager is removed again in onDestroy.
 */
package player.wikitroop.wikiseda.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.booking.rtlviewpager.RtlViewPager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONObject;

import player.wikitroop.wikiseda.R;
import player.wikitroop.wikiseda.SettingsActivity;
import player.wikitroop.wikiseda.components.ViewPagerAdapter;
import player.wikitroop.wikiseda.memory.MemoryReference;
import player.wikitroop.wikiseda.memory.Tab;
import player.wikitroop.wikiseda.misc.OnTaskCompleted;
import player.wikitroop.wikiseda.sql.Album;
import player.wikitroop.wikiseda.sql.DBHelper;
import player.wikitroop.wikiseda.sql.DbObject;
import player.wikitroop.wikiseda.web.AsyncRequestObject;
import player.wikitroop.wikiseda.web.JSONParser;

public class AlbumFragment extends Fragment {

    /**
     * Applied to tabs by index; the loop in setupTabLayout stops at the shorter of this array and
     * the tab count, so with one page only the first icon is used.
     */
    private static int[] tabIconResId = {

            R.drawable.common_full_open_on_phone,
            R.drawable.common_google_signin_btn_icon_dark,
    };

    /**
     * Null until loaded; onReplaced compares its id with the argument to avoid loading the same
     * album twice.
     */
    private Album album;

    private RtlViewPager mViewPager;
    /**
     * Held so the progress dialog's cancel listener can cancel the running request.
     */
    private AsyncRequestObject task;

    /**
     * Index of the most recently selected page, set in onPageSelected.
     */
    private int mCurrTabIndex = 0;
    /**
     * Tag returned by MemoryReference.addTab in setupViewPager; it stays null until init has run.
     */
    private String mTabTag;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu would not be invoked for this fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_album, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts here rather than in onCreateView because onReplaced and init call
        // getView(), which is only non-null once the view has been returned.
        onReplaced();
    }

    /**
     * Public so the host can call it again after changing the arguments. Example: with album 5
     * loaded and arguments still holding 5, nothing happens; a missing argument yields the default
     * -1, which shows an error and navigates back.
     */
    public void onReplaced() {
        long id = getArguments().getLong("album_extra", -1);
        if(album == null || !album.getId().equals(id)) {

            if (id == -1) {
                Toast.makeText(getContext(), getString(R.string.msg_item_load_error), Toast.LENGTH_LONG).show();
                getActivity().onBackPressed();
            } else {
                getView().findViewById(R.id.tabs).setVisibility(View.GONE); // Note: The tabs are hidden

                album = DBHelper.getInstance().getAlbumTable().load(id);
                if (album == null) {
                    // No local row matched, so the id is converted with DbObject.getServerId
                    // before being sent as the "id" request parameter.
                    id = DbObject.getServerId(id);

                    HashMap<String, String> properties = new HashMap<>();
                    properties.put("id", String.valueOf(id));

                    // Indeterminate and cancelable; cancelling stops the request and leaves the
                    // screen via onBackPressed.
                    final ProgressDialog dialog = ProgressDialog.show(getContext(), getResources().getString(R.string.lbl_loading), getResources().getString(R.string.dia_loading_item_info), true, true, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (task != null) {
                                task.cancel(true);
                            }
                            getActivity().onBackPressed();
                        }
                    });
                    // Sends the properties to the album endpoint and passes the JSON reply to
                    // onTaskCompleted.
                    task = new AsyncRequestObject("http://www.musicapp.example/dapp/album", new OnTaskCompleted<JSONObject>() {

                        @Override
                        public void onTaskCompleted(JSONObject json) {
                            album = null;

                            dialog.dismiss();
                            // parseAlbum yielding null is treated as a load failure: error toast
                            // and back navigation.
                            album = JSONParser.parseAlbum(json);

                            if (album == null) {
                                Toast.makeText(getContext(), getContext().getString(R.string.msg_item_load_error), Toast.LENGTH_LONG).show();
                                getActivity().onBackPressed();
                            } else {
                                // Saving stores the album locally and gives it a local id; writing
                                // that id back into the arguments lets a later onReplaced find it
                                // in the database instead of fetching again.
                                album.save();
                                getArguments().putLong("album_extra", album.getId());

                                // init touches views, so it is posted to the UI thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        init();
                                    }
                                });
                            }
                        }
                    });
                    task.execute(properties);
                } else {
                    init();
                }
            }
        }
    }

    /**
     * Requires album to be non-null and the view to exist; the poster is loaded asynchronously by
     * Picasso.
     */
    private void init() {
        ImageView poster = (ImageView) getView().findViewById(R.id.iv_album_poster);

        Picasso.with(getContext()).load(album.getPoster(true)).into(poster);

        TextView name = (TextView) getView().findViewById(R.id.tv_album_name);
        name.setText(album.getName());

        TextView artistName = (TextView) getView().findViewById(R.id.tv_artist_name);
        artistName.setText(album.getArtist_name());

        Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Shows up button in Toolbar

        getActivity().setTitle(getString(R.string.title_activity_album));


        // Get the ViewPager and set it's PagerAdapter so that it can display items
        mViewPager = (RtlViewPager) getView().findViewById(R.id.container);
        // Must come before setupTabLayout, which reads mViewPager and its adapter; in the other
        // order mViewPager would still be unset.
        setupViewPager(mViewPager);

        // Give the TabLayout the ViewPager
        TabLayout tabLayout = (TabLayout) getView().findViewById(R.id.tabs);
        setupTabLayout(tabLayout);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The artist menu resource is reused; only its settings item is handled below.
        inflater.inflate(R.menu.menu_artist, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            Intent intent = new Intent(getContext(), SettingsActivity.class);
            startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Releases the tab registered in setupViewPager; if init never ran, mTabTag is still null
        // at this point.
        MemoryReference.getInstance().removeTab(mTabTag);
        super.onDestroy();
    }

    public void setupTabLayout(TabLayout tabLayout) {
        // setupWithViewPager creates one tab per adapter page, so here there is a single tab.
        tabLayout.setupWithViewPager(mViewPager);

        ViewPagerAdapter adapter = (ViewPagerAdapter) mViewPager.getAdapter();

        // Iterate over all tabs and set the custom view
        for (int i = 0; i < tabIconResId.length && i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // The adapter builds the custom tab view from the page title and the icon for this
            // index.
            tab.setCustomView(adapter.getTabView(getContext(), i, tabIconResId[i]));
        }
    }

    /**
     * Registers a Tab describing this album with MemoryReference and shows one TabFragment bound
     * to the returned tag. A page-change listener refreshes the selected TabFragment, and a
     * sliding-panel listener refreshes every TabFragment once the panel starts dragging.
     */
    private void setupViewPager(final RtlViewPager viewPager) {

        final ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

        String sAlbum = album.getName();
        mTabTag = MemoryReference.getInstance().addTab(new Tab(sAlbum, Tab.TYPE.ALBUM, album.getId()));
        TabFragment albumFragment = TabFragment.newInstance(mTabTag);
        adapter.addFragment(albumFragment, sAlbum);

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // instantiateItem is used here to obtain the fragment at the newly selected
                // position so it can be refreshed.
                Object frag = adapter.instantiateItem(viewPager, position);
                mCurrTabIndex = position;

                if (frag instanceof TabFragment) {
                    ((TabFragment) frag).refresh();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The player panel may not be in this fragment's layout; the listener is attached only
        // when the view is found.
        SlidingUpPanelLayout slideView = (SlidingUpPanelLayout) getView().findViewById(R.id.player_container);
        if (slideView != null) {
            slideView.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {

                }

                @Override
                public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                    // Refresh happens once per drag start rather than on every slide offset
                    // change.
                    if (newState == SlidingUpPanelLayout.PanelState.DRAGGING) {
                        for (Fragment frag : adapter.getFragmentList()) {
                            if (frag instanceof TabFragment) {
                                ((TabFragment) frag).refresh();
                            }
                        }
                    }
                }
            });
        }
    }
}
