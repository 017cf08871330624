/*
 * Counts yes and no answers to a single question in two public fields that Firebase Realtime
 * Database maps directly, ignoring any extra stored properties.
 */
package com.jallemex.constructioncostmanager.utils;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class Survey {

    public int cntAnswerWikiYes = 0;
    public int cntAnswerWikiNo  = 0;

    public void setAnswerWiki(boolean isYes)
    {
        if (isYes) cntAnswerWikiYes++;
        else       cntAnswerWikiNo++;
    }
}
