package com.jallemex.constructioncostmanager.helper.touch;

import android.support.v7.widget.RecyclerView;

/**
 * Callback through which a view holder asks for its own drag.
 */
public interface OnStartDragListener
{

    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param viewHolder The holder of the view to drag.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
