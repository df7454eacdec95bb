/*
 * Factory methods that each return a new RecyclerView layout manager: a two-column vertical
 * staggered grid, a vertical or horizontal list, or a grid with the caller's span count.
 */
package com.alberia.marathon.utils;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.StaggeredGridLayoutManager;

public class LayoutManagerUtil {

    public static StaggeredGridLayoutManager getStaggeredGridLayoutManager() {
        return new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
    }

    public static LinearLayoutManager getVerticalLinearLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    public static LinearLayoutManager getHorizontalLinearLayoutManager(Context context) {
        // false keeps items in normal order, not reversed.
        return new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false);
    }

    public static GridLayoutManager getGridLayoutManager (Context context, int spanCount) {
        return new GridLayoutManager(context, spanCount);
    }
}
