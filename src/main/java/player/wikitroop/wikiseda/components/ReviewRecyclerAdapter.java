/*
 * Shows a paged list of reviews for one item id and fetches further pages from the server as the
 * user scrolls near the end. It also posts new reviews, which appear at the top at once. A null
 * entry in items stands for a progress row: startLoading appends it, stopLoading removes it, and
 * getItemViewType maps it to view type 0. The first page is requested from the constructor and
 * later pages from a scroll listener, and the loading flag stops a second request from starting
 * while one is in flight. An empty but valid page ends paging by clearing the listener, while a
 * failed request only shows a toast, so the next scroll retries.
 */
package player.wikitroop.wikiseda.components;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import player.wikitroop.wikiseda.MyApplication;
import player.wikitroop.wikiseda.R;
import player.wikitroop.wikiseda.account.backend.UserInfo;
import player.wikitroop.wikiseda.memory.Review;
import player.wikitroop.wikiseda.misc.OnTaskCompleted;
import player.wikitroop.wikiseda.web.AsyncRequest;
import player.wikitroop.wikiseda.web.AsyncRequestObject;
import player.wikitroop.wikiseda.web.JSONParser;

public class ReviewRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnLoadMoreListener onLoadMoreListener;
    private List<Review> items;

    /**
     * Refreshed from the layout manager on every scroll and compared against visibleThreshold.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * For example, with 10 rows a last visible position of 8 meets 10 <= 8 + 2 and starts a
     * request; the count includes any progress row.
     */
    private int visibleThreshold = 2;
    /**
     * A 1-based page number sent to the server. It advances only when a page actually adds
     * reviews, so an empty or failed response leaves the same page to be asked for again.
     */
    private int page;

    private boolean loading;
    /**
     * Post-incremented for each sent review, giving every local entry a distinct token that the
     * server response uses to find it.
     */
    private int sentComments;

    private Fragment mFragment;
    private RecyclerView mRecyclerView;
    /**
     * The id of the item whose reviews are shown, sent as "id" by both the page request and
     * sendReview.
     */
    private long mId;

    public ReviewRecyclerAdapter(long id, @NonNull RecyclerView recyclerView, @NonNull Fragment fragment) {

        mId = id;
        sentComments = 0;
        mRecyclerView = recyclerView;
        page = 1;
        mFragment = fragment;
        items = new ArrayList<>();

        onLoadMoreListener = new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The progress row is appended before the request goes out, so it is visible while
                // the response is awaited.
                startLoading();

                Map<String, String> params = new HashMap<>();
                params.put("id", String.valueOf(mId));
                params.put("page", String.valueOf(page));

                new AsyncRequest("https://media.example/dapp/comment", new OnTaskCompleted<JSONArray>() {
                    @Override
                    public void onTaskCompleted(JSONArray jsonArray) {
                        // The progress row must be removed first, or the trailing null would end
                        // up between the old and the new reviews.
                        stopLoading();

                        List<Review> reviews = new ArrayList<>();
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.optJSONObject(i);
                                // Entries that are not objects or that fail to parse are skipped,
                                // so a page can yield fewer reviews than the array has.
                                Review review = JSONParser.parseReview(obj);

                                if (review != null)
                                    reviews.add(review);
                            }
                        }

                        // Three outcomes follow. Parsed reviews are appended. A non-null array
                        // with no usable reviews means there are no more pages, so the listener is
                        // cleared and paging stops. A null array means the request failed, so a
                        // toast is shown and paging stays on.
                        if (!reviews.isEmpty()) {
                            int start = items.size();
                            if (items.addAll(reviews)) page++;

                            notifyItemRangeInserted(start, reviews.size());
                        }

                        else if (jsonArray != null) setOnLoadMoreListener(null);

                        else {
                            try {
                                // The fragment may have lost its context by the time the response
                                // arrives, in which case no toast is shown.
                                if (mFragment != null && mFragment.getContext() != null)
                                    Toast.makeText(mFragment.getContext(),
                                            mFragment.getContext().getString(R.string.msg_list_fetch_failed),
                                            Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }).execute(params);
            }
        };


        // items was just created empty, so the first page is always requested during construction.
        if (items.isEmpty() && onLoadMoreListener != null) {
            onLoadMoreListener.onLoadMore();
        }

        // Scroll-driven paging is wired only for a LinearLayoutManager; with any other manager
        // only the first page is fetched.
        if (mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                    // onScrolled fires many times per gesture, and the loading check keeps those
                    // calls from sending duplicate requests.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        Log.i(MyApplication.getTag(), "Reached end of list!");

                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // Type 0 comes from getItemViewType for null entries, meaning the progress row.
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_progress_item, parent, false);
            holder = new ProgressViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.review_item_layout, parent, false);
            holder = new ItemHolder(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        } else {
            ItemHolder itemHolder = (ItemHolder) holder;
            Review review = items.get(position);

            itemHolder.mUsername.setText(review.getUsername());
            itemHolder.mComment.setText(review.getComment());
            itemHolder.mTime.setText(review.getTime());
            itemHolder.mRatingBar.setRating(review.getRate());

            // Setting the default face explicitly also replaces any image left in a recycled
            // holder.
            if (!TextUtils.isEmpty(review.getCover()))
                Picasso.with(itemHolder.mUserPoster.getContext()).load(review.getCover()).into(itemHolder.mUserPoster);
            else
                itemHolder.mUserPoster.setImageDrawable(
                        ContextCompat.getDrawable(itemHolder.mUserPoster.getContext(), R.drawable.face)
                );
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) != null ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void startLoading() {
        loading = true;

        // A placeholder is added only while paging is enabled and the list does not already end in
        // one, so repeated calls never stack progress rows.
        if (onLoadMoreListener != null
                && (items.isEmpty() || (items.get(items.size()-1) != null))) {

            items.add(null);
            notifyItemInserted(items.size()-1);
        }
    }

    private void stopLoading() {
        if (!items.isEmpty() && items.get(items.size() - 1) == null) {
            items.remove(items.size() - 1);
            // After the removal, items.size() equals the position the progress row had.
            notifyItemRemoved(items.size());
        }

        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Add items to end of the list and return the position of the last item added
     * @param itemsToAdd list of items to add
     * @return position of last item in new list
     */
    public int addItems(List<Review> itemsToAdd) {
        // For example, 5 existing items plus 3 new ones notifies positions 5 to 7 and returns 7.
        int initialPos = items.size();
        items.addAll(itemsToAdd);

        notifyItemRangeInserted(initialPos, itemsToAdd.size());
        return items.size()-1;
    }

    /**
     * Add a new review to the list of items, and send to server from a background thread
     * @param comment comment text
     * @param rating rating value
     * @param receiver receiver for boolean value indicating success or failure
     */
    public void sendReview(String comment, int rating, final OnTaskCompleted<Boolean> receiver) {
        Map<String , String > params = new HashMap<>();
        params.put("type", "add_comment");
        params.put("id", String.valueOf(mId));
        params.put("text", comment);
        params.put("rate", String.valueOf(rating));
        // The first review sent gets token 0, the next gets token 1, and so on.
        final int sendToken = sentComments++;

        new AsyncRequestObject("https://www.media.example/dapp/", new OnTaskCompleted<JSONObject>() {
            @Override
            public void onTaskCompleted(JSONObject jsonObject) {
                if (jsonObject != null
                        && "success".equals(jsonObject.optString("msg"))) {

                    if (receiver != null) {
                        receiver.onTaskCompleted(true);
                    }

                    for (int i = 0; i < items.size(); i++) {
                        Review review = items.get(i);

                        // Only the first entry whose token matches is marked SENT, and the method
                        // then returns.
                        if (review.getSendingToken() == sendToken) {
                            review.setStatus(Review.STATUS.SENT);
                            return;
                        }
                    }
                }

                else {
                    if (receiver != null)
                        receiver.onTaskCompleted(false);

                    for (int i = 0; i < items.size(); i++) {
                        Review review = items.get(i);

                        // On failure the matching entry is marked FAILED and the receiver has
                        // already been told false.
                        if (review.getSendingToken() == sendToken) {
                            review.setStatus(Review.STATUS.FAILED);
                            break;
                        }
                    }
                }
            }
        }).execute(params);

        // The new review is shown at the top with a null cover, which gives the default face, and
        // carries sendToken so the callback can update its status.
        items.add(0, new Review(
                UserInfo.getName(), null, comment,
                DateFormat.format("yyyy/MM/dd HH:mm:ss", new Date()).toString(),
                rating, sendToken
        ));
        notifyItemInserted(0);
    }

    /**
     * position must already exist in items, since set replaces an entry rather than inserting one.
     */
    public void updateItem(Review item, int position) {
        items.set(position, item);
        notifyItemChanged(position);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Caches the row's views once so onBindViewHolder fills them without repeated lookups.
     */
    protected class ItemHolder extends RecyclerView.ViewHolder {
        protected ImageView mUserPoster;
        protected TextView mUsername;
        protected TextView mComment;
        protected TextView mTime;
        protected RatingBar mRatingBar;

        public ItemHolder(View itemView) {
            super(itemView);

            mUserPoster = (ImageView) itemView.findViewById(R.id.iv_user_poster);
            mUsername = (TextView) itemView.findViewById(R.id.tv_username);
            mComment = (TextView) itemView.findViewById(R.id.tv_comment);
            mTime = (TextView) itemView.findViewById(R.id.tv_time);
            mRatingBar = (RatingBar) itemView.findViewById(R.id.tv_ratebar);
        }
    }

    /**
     * Holds the spinner for the null placeholder row, which onBindViewHolder sets to
     * indeterminate.
     */
    protected class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        }
    }
}
