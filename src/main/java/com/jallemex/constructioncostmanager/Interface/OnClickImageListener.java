/*
 * Single-method callback that passes the clicked View to the implementer.
 */
package com.jallemex.constructioncostmanager.Interface;

import android.view.View;

public interface OnClickImageListener
{
    void onClickImageListener (View v);
}
