/*
 * Hooks an adapter implements to hear about item moves, swipe dismissals and the end of a reorder.
 */
package com.jallemex.constructioncostmanager.helper.touch;

public interface ItemTouchHelperAdapter
{
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    void onItemMoved();
}
