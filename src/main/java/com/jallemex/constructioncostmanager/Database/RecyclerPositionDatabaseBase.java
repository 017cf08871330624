/*
 * Shared Sugar ORM base for TopicDatabase and PositionDatabase that stores an int list slot. The
 * default is -1, which both subclasses' no-argument constructors pass in.
 */
package com.jallemex.constructioncostmanager.Database;

import com.orm.SugarRecord;

abstract class RecyclerPositionDatabaseBase extends SugarRecord {

    public final static int DEFAULT_RECYCLER_POSITION = -1;

    int recyclerPosition = DEFAULT_RECYCLER_POSITION;

    public RecyclerPositionDatabaseBase(int recyclerPosition) {
        this.recyclerPosition = recyclerPosition;
    }

    public void setRecyclerPosition(int recyclerPosition) {
        this.recyclerPosition = recyclerPosition;
    }

    public int getRecyclerPosition() {
        return recyclerPosition;
    }
}
