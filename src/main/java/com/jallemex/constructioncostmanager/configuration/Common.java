/*
 * Shared constants used across the app: the logging tag, the app versions whose backups may be
 * restored, and base names with extensions for the backup file, the CSV chart export and the chart
 * image export. It also sets the longest title length to display. Each name is kept apart from its
 * extension.
 */
package com.jallemex.constructioncostmanager.configuration;

import com.google.common.collect.ImmutableList;

public class Common
{
    public final static String              LOG_TAG                   = "ccm";

    /**
     * allowed versions which can be restored
     */
    public final static ImmutableList<String> BACKUP_COMPATIBLE_VERSIONS = ImmutableList.of
            ("1.1.6", "1.1.7", "1.1.8", "1.1.9");


    /**
     * Base name only; joined with the extension below it reads "ccm_backup.json".
     */
    public final static String              BACKUP_FILE_NAME          = "ccm_backup";
    public final static String              BACKUP_FILE_EXTENTION     = ".json";
    public final static String              CSV_GRAPH_FILE_NAME       = "ccm_chart";
    public final static String              CSV_GRAPH_FILE_EXTENTION  = ".csv";
    /**
     * The CSV and image chart exports share the base name "ccm_chart" and differ only by
     * extension, ".csv" versus ".jpg".
     */
    public final static String              PDF_GRAPH_FILE_NAME       = "ccm_chart";
    public final static String              PDF_GRAPH_FILE_EXTENTION  = ".jpg";

    /**
     * maximum title length to show
     */
    public final static int                 MAX_LENGTH_TITLE_TO_SHOW  = 25;


}
