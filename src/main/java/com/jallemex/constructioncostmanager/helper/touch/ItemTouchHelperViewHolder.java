/*
 * Hooks a view holder implements to react when its item is picked up, drawn while swiped, and
 * released.
 */
package com.jallemex.constructioncostmanager.helper.touch;

import android.graphics.Canvas;

public interface ItemTouchHelperViewHolder
{
    void onItemSelected();

    void onItemDraw(Canvas c, float dX, float dY);

    void onItemClear();
}
