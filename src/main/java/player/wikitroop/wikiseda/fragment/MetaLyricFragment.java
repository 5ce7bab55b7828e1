/*
 * Displays a song's lyric as HTML-rendered text. newInstance parcels the metadata into arguments,
 * initialize reads it back and binds the single TextView, and populateView fills it.
 */
package player.wikitroop.wikiseda.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import player.wikitroop.wikiseda.R;
import player.wikitroop.wikiseda.memory.SongMeta;

/**
 * MetaLyric fragment
 */
public class MetaLyricFragment extends BaseFragment {
    private static final String METADATA_PARCEL = "metadata_parcel";
    private SongMeta mMetaData;
    private TextView viewLyric;

    /**
     * Guarantees a non-null arguments Bundle on framework re-creation; newInstance replaces it
     * with one holding the metadata.
     */
    public MetaLyricFragment() {
        Bundle data = new Bundle();
        setArguments(data);
    }

    public static MetaLyricFragment newInstance(SongMeta metadata) {
        MetaLyricFragment fragment = new MetaLyricFragment();

        Bundle args = new Bundle();
        args.putParcelable(METADATA_PARCEL, metadata);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public boolean isInitialized() {
        return mMetaData != null;
    }

    @Override
    public void initialize() {
        Bundle args = getArguments();
        // Read before the canInitialize check, so isInitialized turns true once the parcel is
        // present.
        mMetaData = args.getParcelable(METADATA_PARCEL);

        if(canInitialize()) {
            View view = getView();
            viewLyric = (TextView) view.findViewById(R.id.tv_meta_lyric);

            populateView();
            setInitFlag(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_meta_lyric, container, false);
    }

    private void clearView() {
        mMetaData = null;
        viewLyric.setText(" ");
        viewLyric.setVisibility(View.GONE);
    }

    private void populateView() {
        String lyric = mMetaData.getLyric();
        // A null or empty lyric leaves the TextView with its layout's text.
        if(!TextUtils.isEmpty(lyric)) {
            // Html.fromHtml interprets the lyric's markup tags instead of showing them literally.
            viewLyric.setText(Html.fromHtml(lyric));
        }
    }
}
