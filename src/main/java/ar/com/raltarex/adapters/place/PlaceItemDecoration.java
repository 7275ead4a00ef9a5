/*
 * Adds spacing around place cards: every card gets a right offset, and only the card at adapter
 * position 0 also gets a left offset.
 */
package ar.com.raltarex.adapters.place;

import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import android.support.v7.recyclerview.R;

public class PlaceItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        Resources resources = view.getContext().getResources();
        // Dimension resources are read as float pixels and rounded to whole pixels for the Rect.
        outRect.right = Math.round(resources.getDimension(R.dimen.map_place_list_margin_right));
        // Leaving the left offset at zero for every other card keeps only the first card from
        // being flush with the list's edge.
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.left = Math.round(resources.getDimension(R.dimen.map_place_list_margin_left));
        }
    }
}
