/*
 * Pads a single item: the child at the adapter's last position gets mBottomOffset pixels below it,
 * and every other child keeps the default zero offsets.
 */
package player.wikitroop.wikiseda.components.customized;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Leaves room under the last item of a list (for the mini player). */
public class RecyclerViewBottomOffset extends RecyclerView.ItemDecoration {
    private final int mBottomOffset;

    public RecyclerViewBottomOffset(int bottomOffset) {
        mBottomOffset = bottomOffset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // For example, with 20 items only the child at adapter position 19 is padded; adapter
        // positions are compared, not order on screen.
        if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1)
            outRect.bottom = mBottomOffset;
    }
}
