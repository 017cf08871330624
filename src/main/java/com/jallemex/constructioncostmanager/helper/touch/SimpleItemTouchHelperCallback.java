/*
 * Sets up drag-and-drop and swipe handling for RecyclerView items and passes the results to an
 * ItemTouchHelperAdapter. Grid layouts get four-way dragging and no swiping; any other layout gets
 * vertical dragging and start/end swiping. Each accepted move is forwarded at once, and
 * mOrderChanged records it, so onItemMoved runs a single time when the gesture returns to idle.
 * While a swipe is in progress, the item fades and a red strip is painted over the area it has
 * uncovered. Holders that implement ItemTouchHelperViewHolder are told about selection, swipe
 * drawing and release.
 */
package com.jallemex.constructioncostmanager.helper.touch;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * An implementation of {@link ItemTouchHelper.Callback} that enables basic drag & drop and
 * swipe-to-dismiss. Drag events are automatically started by an item long-press.</p>
 * <p/>
 * Expects the <code>RecyclerView.Adapter</code> to react to {@link
 * ItemTouchHelperAdapter} callbacks and the <code>RecyclerView.ViewHolder</code> to implement
 * {@link ItemTouchHelperViewHolder}.</p>
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback
{

    public static final float ALPHA_FULL = 1.0f;

    private final ItemTouchHelperAdapter mAdapter;
    /**
     * Set by any accepted move and cleared when selection returns to idle, so onItemMoved fires
     * once per drag gesture instead of once per step.
     */
    private boolean mOrderChanged;


    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter)
    {
        mAdapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
    {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Items in a grid can be dragged in any direction, so swiping is turned off to leave
        // horizontal motion for dragging.
        if (layoutManager instanceof GridLayoutManager)
        {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT |
                    ItemTouchHelper.RIGHT;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        } else
        {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
            return makeMovementFlags(dragFlags, swipeFlags);
        }
    }

    @Override
    public boolean isLongPressDragEnabled()
    {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled()
    {
        return true;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target)
    {
        // Dropping onto an item of a different view type is refused, so the adapter never reorders
        // across view types.
        if (source.getItemViewType() != target.getItemViewType())
        {
            return false;
        }
        mOrderChanged = true;
        // The adapter's boolean result is ignored; once the view types match, the move is always
        // reported as accepted.
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
    {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    private ColorDrawable background;

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState,boolean isCurrentlyActive)
    {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE)
        {
            // Opacity falls in step with the swipe distance: width 400 and dX -100 give 1 -
            // 100/400 = 0.75, and a swipe of the full width gives 0.
            final float alpha = ALPHA_FULL - Math.abs(dX) / (float) viewHolder.itemView.getWidth();

            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);

            // A new red drawable is created on every draw call while swiping.
            background = new ColorDrawable(Color.RED);

            // A positive dX is a swipe to the right, so the strip runs from the left edge to dX
            // past it (left 0, dX 120 gives 0..120); otherwise it covers the right end (right 400,
            // dX -100 gives 300..400).
            if (dX > 0)
            {
                background.setBounds(viewHolder.itemView.getLeft(), viewHolder.itemView.getTop(), viewHolder.itemView.getLeft() + ((int) dX), viewHolder.itemView.getBottom());

            } else
            {
                background.setBounds(viewHolder.itemView.getRight() + ((int) dX), viewHolder.itemView.getTop(), viewHolder.itemView.getRight(), viewHolder.itemView.getBottom());
            }
            background.draw(c);

            if (viewHolder instanceof ItemTouchHelperViewHolder)
            {
                ItemTouchHelperViewHolder itemViewHolder =
                        (ItemTouchHelperViewHolder) viewHolder;
                // The holder receives the same canvas and offsets, so it can draw over the strip.
                itemViewHolder.onItemDraw(c,dX,dY);
            }
        } else
        {
            // Drag and idle states keep the default behaviour, so only swiping gets the custom
            // fade and background.
            super.onChildDraw(c, recyclerView, viewHolder, dX,
                    dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
    {
        // Any active state, drag or swipe, tells the holder it has been picked up.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE)
        {
            if (viewHolder instanceof ItemTouchHelperViewHolder)
            {
                ItemTouchHelperViewHolder itemViewHolder =
                        (ItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }
        // Only a drag that actually moved something triggers onItemMoved; a plain pick-up and drop
        // does not.
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && mOrderChanged)
        {
            mOrderChanged = false;
            mAdapter.onItemMoved();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
    {
        super.clearView(recyclerView, viewHolder);

        // The swipe lowered the view's alpha, so it is set back to fully opaque; otherwise a
        // recycled view would stay faded.
        viewHolder.itemView.setAlpha(ALPHA_FULL);

        if (viewHolder instanceof ItemTouchHelperViewHolder)
        {
            ItemTouchHelperViewHolder itemViewHolder =
                    (ItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }

}
