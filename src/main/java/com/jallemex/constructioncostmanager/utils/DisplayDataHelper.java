package com.jallemex.constructioncostmanager.utils;

import com.jallemex.constructioncostmanager.configuration.Common;

public class DisplayDataHelper {

    /**Shortens titles longer than 25 chars to the first 22 chars followed by "..."
     * for displaying on the screen.
     *
     * @param input the title to display
     * @return displaytext as String*/
    public static String cutToLongTitle(String input){
        String result;
        // Example: a 30-char title becomes 22 chars plus "...", 25 in total; 25 chars or fewer
        // stay unchanged. input must not be null.
        if (input.length()>Common.MAX_LENGTH_TITLE_TO_SHOW)
        {
            input=input.substring(0,22)+"...";
            result=input;
        }
        else
            {
                result=input;
            }
        return result;
    }
}
