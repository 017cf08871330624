package com.jallemex.constructioncostmanager.configuration;

/**
 * All flags are constant expressions, so switching a feature needs a rebuild rather than a runtime
 * setting.
 */
public class Feature
{

    /**
     *  Production
     */
    public final static boolean             FEATURE_DATABASE_USEAGE_PRODUCTIVE              = true;


    /**
     * Test Environment
     */
    public final static boolean             FEATURE_DATABASE_USEAGE_TESTENV                 = false;
    public final static boolean             FEATURE_DATABASE_USEAGE_GET_PRODUCTIVE_USE_TESTENV    = false;

    /**
     *  settings menu visible
     */
    public final static boolean             FEATURE_SETTINGS_MENU_VISIBLE                   = true;

    /**
     * question to say that could be wiki
     */
    public final static boolean             FEATURE_SURVEY_QUESTION_WIKI_DIALOG             = false;

    /**
     * hint to say that application is in test phase
     */
    public final static boolean             FEATURE_HINT_TEST_PHASE_DIALOG             = true;

}
