/*
 * Product identifiers for purchases: two single-product IDs and two subscription IDs whose names
 * mention 1 GB and 5 GB cloud storage. It also holds a license key string.
 */
package com.jallemex.constructioncostmanager.configuration;

public class Payment
{


    /**
     * google products
     */
    public final static String PRODUCT_ID_2018               = "ccm_full";
    public final static String PRODUCT_ID_PREMIUM_2019                = "ccm_premium_2019";

    public final static String PRODUCT_ID_SUBSCRIPT_1GB_2019                = "ccm_cloud_1gb_abo";
    public final static String PRODUCT_ID_SUBSCRIPT_5GB_2019                = "ccm_cloud_5gb_abo";

    public final static String LICENSE_KEY                  = "YOUR_LICENSE_KEY";

}
