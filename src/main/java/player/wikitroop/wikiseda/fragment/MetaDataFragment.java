/*
 * Shows one song's metadata (date added, download count, title, artist, poster, size) and a
 * download button whose label follows the download monitor. The metadata travels as a Parcelable
 * in the arguments Bundle: newInstance stores it, initialize reads it back, binds the layout's
 * views and fills them through populateView. setDownloadButton is public so the hosting
 * MetaFragment can refresh the button label after the pager is rebuilt.
 */
package player.wikitroop.wikiseda.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import player.wikitroop.wikiseda.R;
import player.wikitroop.wikiseda.memory.MemoryReference;
import player.wikitroop.wikiseda.memory.SongMeta;

/**
 * MetaData fragment
 */
public class MetaDataFragment extends BaseFragment {
    /**
     * Bundle key for the metadata Parcelable, written by newInstance and read by initialize;
     * MetaFragment and MetaLyricFragment use the same string.
     */
    private static final String METADATA_PARCEL = "metadata_parcel";
    private SongMeta mMetaData;
    private TextView viewDateAdded;
    private TextView viewDownloadCount;
    private TextView viewName;
    private TextView viewArtistName;
    private ImageView viewPoster;
    private TextView viewSize;
    private Button viewDownloadButton;

    /**
     * Installs an empty arguments Bundle so getArguments() is non-null even when the framework
     * re-creates the fragment through this no-arg constructor; newInstance replaces it.
     */
    public MetaDataFragment() {
        Bundle data = new Bundle();
        setArguments(data);
    }

    public static MetaDataFragment newInstance(SongMeta metadata) {
        MetaDataFragment fragment = new MetaDataFragment();

        Bundle args = new Bundle();
        args.putParcelable(METADATA_PARCEL, metadata);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public boolean isInitialized() {
        // Becomes true as soon as initialize has read a non-null parcel, because mMetaData is
        // assigned before the canInitialize check.
        return mMetaData != null;
    }

    @Override
    public void initialize() {
        Bundle args = getArguments();
        mMetaData = args.getParcelable(METADATA_PARCEL);

        if(canInitialize()) {
            View view = getView();

            viewDateAdded = (TextView) view.findViewById(R.id.tv_meta_date);
            viewDownloadCount = (TextView) view.findViewById(R.id.tv_meta_download);
            viewName = (TextView) view.findViewById(R.id.tv_meta_title);
            viewArtistName = (TextView) view.findViewById(R.id.tv_meta_artist);
            viewPoster = (ImageView) view.findViewById(R.id.iv_meta_poster);
            viewSize = (TextView) view.findViewById(R.id.tv_meta_size);
            viewDownloadButton = (Button) view.findViewById(R.id.btn_meta_download);

            // populateView dereferences mMetaData, so arguments without the parcel make this call
            // throw a NullPointerException.
            populateView();
            setInitFlag(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_meta_data, container, false);
    }

    private void clearView() {
        mMetaData = null;
        viewDateAdded.setText(" ");
        viewDownloadCount.setText("0");
        viewName.setText(" ");
        viewArtistName.setText(" ");
        viewPoster.setImageResource(R.drawable.music_box);
        viewSize.setText("0");
    }

    private void populateView() {
        viewDateAdded.setText(mMetaData.getDateAdded());
        setDownloadButton();
        viewDownloadCount.setText(String.valueOf(mMetaData.getDownloadCount()));
        viewName.setText(mMetaData.getName());
        viewArtistName.setText(mMetaData.getArtistName());
        // Picasso fetches the poster asynchronously and sets it on viewPoster when it arrives.
        Picasso.with(getContext()).load(mMetaData.getPoster()).into(viewPoster);
        viewSize.setText(mMetaData.getSize());
    }

    public void setDownloadButton(){
        // Both null checks let this be called before initialize has run or bound the views, in
        // which case it does nothing.
        if(mMetaData != null) {
            int buttonTextRes;
            if (viewDownloadButton != null) {
                // The label is the cancel-download string while MemoryReference reports this song
                // id as under monitor, otherwise the download string.
                buttonTextRes = MemoryReference.getInstance().isUnderMonitor(mMetaData.getId()) ? R.string.popup_option_cancel_download : R.string.popup_option_download;
                viewDownloadButton.setText(buttonTextRes);
            }
        }
    }
}
