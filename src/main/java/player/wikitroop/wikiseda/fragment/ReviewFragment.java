/*
 * Lets the user rate and comment on one song and lists other users' reviews. The song comes as a
 * SongMeta parcel in the arguments, put there by newInstance. initialize reads it and binds the
 * views and listeners, then populateView fills the header, installs the submit handler and
 * attaches a ReviewRecyclerAdapter that loads reviews for the song's server id. A submit sends the
 * comment and a whole-star rating through that adapter. On success the values are copied into the
 * held SongMeta; on failure a toast appears and the fields revert to the held values.
 */
package player.wikitroop.wikiseda.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import player.wikitroop.wikiseda.MyApplication;
import player.wikitroop.wikiseda.R;
import player.wikitroop.wikiseda.components.ReviewRecyclerAdapter;
import player.wikitroop.wikiseda.memory.SongMeta;
import player.wikitroop.wikiseda.misc.OnTaskCompleted;
import player.wikitroop.wikiseda.sql.DbObject;

//Allows user to review a specific song and read reviews given by other users.
public class ReviewFragment extends BaseFragment {
    private TextView viewSongName, viewArtistName;
    private RatingBar viewRating;
    private EditText viewComment;
    private RecyclerView viewReviewList;
    private Button viewSubmit;
    private LinearLayout viewCommentContainer;
    private static final String METADATA_PARCEL = "metadata_parcel";
    private SongMeta mMetaData;


    /**
     * Empty arguments let getArguments return a bundle when the fragment is built without
     * newInstance; initialize then finds no SongMeta in it.
     */
    public ReviewFragment() {
        setArguments(new Bundle());
    }

    /**
     * Replaces the constructor's empty bundle with one holding the song metadata parcel.
     */
    public static ReviewFragment newInstance(SongMeta meta) {
        ReviewFragment myFragment = new ReviewFragment();

        Bundle args = new Bundle();
        args.putParcelable(METADATA_PARCEL, meta);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public boolean isInitialized() {
        // mMetaData is read in initialize before the canInitialize check, so this can be true even
        // when the views were never bound.
        return mMetaData != null;
    }

    @Override
    public void initialize() {
        mMetaData = getArguments().getParcelable(METADATA_PARCEL);

        if(canInitialize()) {
            View view = getView();

            viewSongName = (TextView) view.findViewById(R.id.tv_song_name);
            viewArtistName = (TextView) view.findViewById(R.id.tv_artist_name);
            viewRating = (RatingBar) view.findViewById(R.id.rt_rating);
            viewComment = (EditText) view.findViewById(R.id.et_comment);
            viewSubmit = (Button) view.findViewById(R.id.btn_submit);
            viewCommentContainer = (LinearLayout) view.findViewById(R.id.ll_comment_container);
            viewReviewList = (RecyclerView) view.findViewById(R.id.recycler_view);
            viewReviewList.setLayoutManager(new LinearLayoutManager(getContext()));

            //Refresh list info on layout pull down
            final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
            if(swipeRefresh != null) {
                // Pull-to-refresh rebuilds the header and installs a new adapter, which requests
                // the reviews again. The spinner is stopped at once rather than when loading ends.
                swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        populateView();
                        swipeRefresh.setRefreshing(false);
                    }
                });
            }

            //Force keyboard to show up on focus of comment field
            viewComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which
                        // the submit handler does.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                }
            });

            //Show comment box on touch to rating box and keyboard on touch on it
            viewRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rate, boolean fromUser) {
                    // Only user changes open the comment box. setRating calls from code leave the
                    // box as it is.
                    if(fromUser) {
                        viewCommentContainer.setVisibility(View.VISIBLE);
                        viewComment.requestFocus();
                    }
                }
            });

            populateView();

            setInitFlag(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_meta_review, container, false);
    }

    //Clears all views back to default display
    private void clearView() {
        // Dropping mMetaData also makes the submit handler and any review callback still in flight
        // do nothing.
        mMetaData = null;
        viewComment.setText("");
        viewRating.setRating(0);
        viewSongName.setText(" ");
        viewArtistName.setText(" ");
        viewReviewList.setAdapter(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the held rating and, when present, the held comment on each resume, replacing
        // unsent edits. The views stay null until initialize binds them.
        if(mMetaData != null && viewRating != null && viewComment != null) {
            viewRating.setRating(mMetaData.getRating());
            if(!TextUtils.isEmpty(mMetaData.getComment())) {
                viewComment.setText(mMetaData.getComment());
            }
        }
    }

    //Populates view
    private void populateView() {
        viewArtistName.setText(mMetaData.getArtistName());
        viewSongName.setText(getString(R.string.lbl_rate_song, mMetaData.getName()));
        viewRating.setRating(mMetaData.getRating());
        viewComment.setText(mMetaData.getComment());
        viewSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mMetaData != null) {
                    final String comment = viewComment.getText().toString();
                    // The rating is truncated to whole stars, so 3.5 is sent as 3.
                    final int rating = (int) viewRating.getRating();

                    //If review is posted successfully or fails, we update user comment accordingly.
                    if(viewReviewList != null && viewReviewList.getAdapter() != null) {
                        ReviewRecyclerAdapter adapter = (ReviewRecyclerAdapter) viewReviewList.getAdapter();
                        adapter.sendReview(comment, rating, new OnTaskCompleted<Boolean>() {
                            @Override
                            public void onTaskCompleted(Boolean result) {
                                if(mMetaData != null) {
                                    // On success the sent values become the held ones, so later
                                    // resumes show them. On failure the fields go back to the last
                                    // held values.
                                    if(result) {
                                        mMetaData.setRating(rating);
                                        mMetaData.setComment(comment);
                                    } else {
                                        Toast.makeText(MyApplication.getSharedContext(), getString(R.string.msg_connection_error), Toast.LENGTH_LONG).show();
                                        viewRating.setRating(mMetaData.getRating());
                                        viewComment.setText(mMetaData.getComment());
                                    }
                                }
                            }
                        });
                        // Scrolls the list back to the first item right after the send starts,
                        // without waiting for the result.
                        viewReviewList.scrollToPosition(0);
                    }

                    //Hide comment box and keyboard
                    viewCommentContainer.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        //Requesting reviews.
        viewReviewList.setAdapter(new ReviewRecyclerAdapter(DbObject.getServerId(mMetaData.getId()), viewReviewList, this));
    }

    /**
     * Sets the bar from outside, opens the comment box and focuses the comment field, which brings
     * up the keyboard through the focus listener. It relies on initialize having bound the views.
     */
    public void modifyRating(float value) {
        viewRating.setRating(value);
        viewCommentContainer.setVisibility(View.VISIBLE);
        viewComment.requestFocus();
    }
}
