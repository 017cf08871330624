package com.jallemex.constructioncostmanager.model;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.orm.SugarRecord;

import java.io.Serializable;

/**
 * Project: Construction Cost Manager
 * Description: Class to handle the user settings.
 */

@IgnoreExtraProperties
public class SettingsModel extends SugarRecord implements Serializable
{
    /**
     * These constants are intent keys and defaults, not stored settings.
     */
    @Exclude
    public  static final String INTENT_EXTRA_NAME_ID = "SettingsModel.id";        //!< Intent extra key for the settings id.
    @Exclude
    public  static final String INTENT_EXTRA_NAME_SHOW_VAT = "SettingsModel.ShowVatHint";        //!< Intent extra key for showing the VAT hint.
    @Exclude
    public static final float DEFAULT_TAX_RATE_PERCENT = 0;

    private float taxRatePercent;

    public SettingsModel()
    {
        this.taxRatePercent = DEFAULT_TAX_RATE_PERCENT ;
    }


    public void setTaxRatePercent(float taxRatePercent)
    {
        this.taxRatePercent = taxRatePercent;
    }

    public float getTaxRatePercent()
    {
        return taxRatePercent;
    }


    /**
     * Excluded so the local Sugar id is not written to Firebase.
     */
    @Exclude
    @Override
    public Long getId()
    {
        return super.getId();
    }


}
