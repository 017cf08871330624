/*
 * Decides whether an action needs a purchase and reports which package the user owns, using Google
 * Play purchase state read through BillingProcessor. Each rqPurchaseFor method returns true when
 * the action must be paid for. Count-limited resources compare the current database row count with
 * a free limit through rqPurchaseWithLimits, while report and backup need premium in every case.
 * Either the 2018 or the 2019 one-time product counts as premium, but cloud sync accepts only
 * premium 2018 or one of the cloud subscriptions. The product id getters return the same strings
 * that the subscription checks use.
 */
package com.jallemex.constructioncostmanager.utils;

import android.content.Context;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.jallemex.constructioncostmanager.Database.BankDatabase;
import com.jallemex.constructioncostmanager.Database.ImageDatabase;
import com.jallemex.constructioncostmanager.Database.PositionDatabase;
import com.jallemex.constructioncostmanager.Database.PositionImageDatabase;
import com.jallemex.constructioncostmanager.Database.PropertyDatabase;
import com.jallemex.constructioncostmanager.Database.TopicDatabase;
import com.jallemex.constructioncostmanager.R;

public class PaidContentHelper {

    /*
        Wir benoetigen diese damit wir wissen ob/welche Ressourcen wir bezahlen lassen duerfen/koennen
     */

    /*
        Property
     */
    public static boolean rqPurchaseForProperty(BillingProcessor bp) {
        // With a limit of 1, a purchase is required as soon as one property exists, unless premium
        // is owned.
        int maxFreeLimit = 1;
        int currentProperties = PropertyDatabase.listAll(PropertyDatabase.class).size();
        return rqPurchaseWithLimits(bp, currentProperties, maxFreeLimit);
    }

    /*
        Topic
     */
    public static boolean rqPurchaseForTopic(BillingProcessor bp) {
        // A limit of -1 makes isUpgradeRequired return false, so topics never require a purchase,
        // whatever the count.
        int maxFreeLimit = -1; //-1 = non capped
        int currentTopics = TopicDatabase.listAll(TopicDatabase.class).size();
        return rqPurchaseWithLimits(bp, currentTopics, maxFreeLimit);
    }

    /*
        Position
     */
    public static boolean rqPurchaseForPosition(BillingProcessor bp) {
        // With 44 positions the next one is still free, but once 45 rows exist the check returns
        // true.
        int maxFreeLimit = 45;
        int currentPositions = PositionDatabase.listAll(PositionDatabase.class).size();
        return rqPurchaseWithLimits(bp, currentPositions, maxFreeLimit);
    }

    /*
        Picture see database classes
     */
    public static boolean rqPurchaseForImages(BillingProcessor bp) {
        int maxFreeLimit = 15;
        int currentImages = ImageDatabase.listAll(ImageDatabase.class).size();
        return rqPurchaseWithLimits(bp, currentImages, maxFreeLimit);
    }

    /*
        Payment Picture see database classes
     */
    public static boolean rqPurchaseForPaymentImages(BillingProcessor bp, int currentImagesToAdd) {
        int maxFreeLimit = 15;
        // Images about to be added are counted too: 10 stored plus 5 new gives 15, which reaches
        // the limit and requires a purchase.
        int currentImages = PositionImageDatabase.listAll(PositionImageDatabase.class).size() + currentImagesToAdd;
        return rqPurchaseWithLimits(bp, currentImages, maxFreeLimit);
    }

    /*
        Bank
     */
    public static boolean rqPurchaseForBank(BillingProcessor bp) {
        int maxFreeLimit = 3;
        int currentBanks = BankDatabase.listAll(BankDatabase.class).size();
        return rqPurchaseWithLimits(bp, currentBanks, maxFreeLimit);
    }

    /*
        Report is always premium
    */
    public static boolean rqPurchaseForReport(BillingProcessor bp) {
        // No count is checked here, so only owning a premium product lets the report through.
        return rqPurchaseWithNoLimits(bp);
    }

    /*
        Backup and restore is always premium
    */
    public static boolean rqPurchaseForBackupRestore(BillingProcessor bp) {
        return rqPurchaseWithNoLimits(bp);
    }

    /*
        Sync requires premium 2018 or a cloud subscription
     */
    public static boolean rqPurchaseForCloudSync(BillingProcessor bp) {
        // Premium 2019 alone does not unlock sync here. Only premium 2018 or an active 1 GB or 5
        // GB subscription does.
        return !isPurchasedPremium2018(bp)
                && !isPurchasedSubscriptionOneGb2019(bp)
                && !isPurchasedSubscriptionFiveGb2019(bp);
    }

    /*
        Returns the current level of purchase
    */
    public static String getPurchasedPackage(Context context, BillingProcessor bp) {
        String purchasedPackage;
        // Tiers are checked from highest to lowest, so a user holding both subscriptions is shown
        // the 5 GB label.
        if (isPurchasedSubscriptionFiveGb2019(bp)) {
            purchasedPackage = context.getResources().getString(R.string.app_purchase_cloud_5gb);
        } else if (isPurchasedSubscriptionOneGb2019(bp)) {
            purchasedPackage = context.getResources().getString(R.string.app_purchase_cloud_1gb);
        } else if (isPurchasedPremium2018(bp) || isPurchasedPremium2019(bp)) {
            purchasedPackage = context.getResources().getString(R.string.app_purchase_version_full);
        } else {
            purchasedPackage = context.getResources().getString(R.string.app_purchase_version_free);
        }
        return purchasedPackage;
    }

    public static boolean isPurchasedPremium2018(BillingProcessor bp) {
        /*
        Check if got premium 2018
         */
        return bp.isPurchased("ccm_full");
    }

    public static boolean isPurchasedPremium2019(BillingProcessor bp) {
        /*
        Check if got premium 2019
         */
        return bp.isPurchased("ccm_premium_2019");
    }

    public static boolean isPurchasedSubscriptionOneGb2019(BillingProcessor bp) {
        /*
        Check if subscribed to 1 GB cloud
         */
        return bp.isSubscribed("ccm_cloud_1gb_abo");
    }

    public static boolean isPurchasedSubscriptionFiveGb2019(BillingProcessor bp) {
        /*
        Check if subscribed to 5 GB cloud
         */
        return bp.isSubscribed("ccm_cloud_5gb_abo");
    }

    /**
     * A purchase is required only when the limit is reached and neither premium product is owned,
     * so owning premium 2018 or 2019 always skips the limit.
     */
    private static boolean rqPurchaseWithLimits(BillingProcessor bp, int currentElements, int maxFreeLimit) {
        return isUpgradeRequired(currentElements, maxFreeLimit)
                && !isPurchasedPremium2018(bp)
                && !isPurchasedPremium2019(bp);
    }

    private static boolean rqPurchaseWithNoLimits(BillingProcessor bp) {
        return !isPurchasedPremium2018(bp)
                && !isPurchasedPremium2019(bp);
    }

    /*
        Used to get Id
     */

    public static String getProductIdForCloud1Gb() {
        // This id must match the one checked in isPurchasedSubscriptionOneGb2019. The 5 GB and
        // premium getters pair the same way with their checks.
        return "ccm_cloud_1gb_abo";
    }

    public static String getProductIdForCloud5Gb() {
        return "ccm_cloud_5gb_abo";
    }

    public static String getProductIdForPremium() {
        return "ccm_premium_2019";
    }

    /*
        Block next element after create if limit will be reached, -1 = no limit
     */
    public static boolean isUpgradeRequired(int currentElements, int maxFreeLimit) {
        // Only exactly -1 means unlimited.
        if (maxFreeLimit == -1) {
            return false;
        }
        // The count before creating the new element is compared, so with a limit of 3 and 3 banks
        // stored, the fourth bank is refused.
        return currentElements >= maxFreeLimit;
    }
}
