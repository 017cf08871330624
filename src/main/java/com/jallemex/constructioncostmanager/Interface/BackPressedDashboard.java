/*
 * Contract with one method, backPressedDashboard, which hands a boolean back to its caller.
 */
package com.jallemex.constructioncostmanager.Interface;

public interface BackPressedDashboard
{
    boolean backPressedDashboard();
}
