/*
 * Sends Firebase Analytics events for sign-in, the wizard and graph buttons, image additions, the
 * wiki survey, screen changes and the purchase flow. Each method except showPurchaseOfferSpecific
 * fetches the FirebaseAnalytics instance for the given Context and makes one logEvent or
 * setCurrentScreen call, so no state is kept between calls. Button taps use the standard
 * SELECT_CONTENT event with ITEM_ID, ITEM_NAME and CONTENT_TYPE "button". Image, survey and
 * cancellation events use custom event names and carry a readable "full_text" parameter.
 * showPurchaseOfferSpecific asks PaidContentHelper which product to name, then delegates to
 * showPurchaseOffer.
 */
package com.jallemex.constructioncostmanager.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseLogEvent {

    /*
        Log a signIn event
     */
    public static void signIn(Context context) {
        // The instance is fetched on each call rather than kept in a field, so any Context works
        // and the class needs no setup before use.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        // The method parameter is always "Google account", so callers cannot report another
        // sign-in provider through this method.
        bundle.putString(FirebaseAnalytics.Param.METHOD, "Google account");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    /*
        Wizard 1.0 add for house
     */
    public static void buttonWizard10addHouseTopics(Context context) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();
        // ITEM_ID is the short key that tells the wizard 1.0 choices (house, renovation, none)
        // apart in reports, and ITEM_NAME is the readable label.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "wiz10house");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Wizard 1.0 addHouseTopics");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    /*
        Wizard 1.0 add for renovation
     */
    public static void buttonWizard10addRenovationTopics(Context context) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "wiz10renov");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Wizard 1.0 addRenovation");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    /*
        Wizard 1.0 add for no topics
     */
    public static void buttonWizard10addNoTopics(Context context) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "wiz10none");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Wizard 1.0 addNoTopics");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    /*
        Wizard 2.0 used yes
     */
    public static void buttonWizard20Used(Context context) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();
        // The wizard 2.0 yes and no events share this shape and differ only in the ID "wiz20yes"
        // or "wiz20no" and in the name.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "wiz20yes");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Wizard 2.0 used");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    /*
        Wizard 2.0 used no
     */
    public static void buttonWizard20NotUsed(Context context) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "wiz20no");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Wizard 2.0 not used");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    /*
        Called when using graph view
     */
    public static void buttonGraph(Context context) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "graph");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Graph used");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    /*
        Called when adding an image to a property
     */
    public static void buttonPropertyImages(Context context) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();
        // This is a custom event rather than SELECT_CONTENT: the event name itself identifies the
        // action, and "full_text" carries a readable description.
        params.putString("full_text", "Add image to property");
        firebaseAnalytics.logEvent("add_image_to_property", params);
    }

    /**
     * Logs that the camera was picked as the image source. The gallery method below differs only
     * in its event name and text.
     */
    public static void buttonAddImageFromCamera(Context context) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();
        params.putString("full_text", "Add image via camera");
        firebaseAnalytics.logEvent("selected_add_image_camera", params);
    }

    public static void buttonAddImageFromGallery(Context context) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();
        params.putString("full_text", "Add image via gallery");
        firebaseAnalytics.logEvent("selected_add_image_gallery", params);
    }


    /**
     * Logs adding an image to a cost entry, as a custom event kept separate from the property
     * image event above.
     */
    public static void addImageForCost(Context context) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();
        params.putString("full_text", "Add image to cost");
        firebaseAnalytics.logEvent("add_image_to_cost", params);
    }

    /*
        Called on wiki when question for useful is answered
     */
    public static void buttonWikiQuestionAnswer(Context context, boolean wikiAnswer) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();
        // The answer is sent twice under the custom event "survey": once as a boolean parameter
        // for filtering and once as readable text.
        params.putBoolean("wiki_answer", wikiAnswer);
        if (wikiAnswer) {
            params.putString("full_text", "Survey Wiki useful: yes");
        } else {
            params.putString("full_text", "Survey Wiki useful: no");
        }
        firebaseAnalytics.logEvent("survey", params);
    }

    /*
        Sets the current screen name from the given class
     */
    public static void currentScreenByFragmentClass(AppCompatActivity activity, Context context, Class classType) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        // The screen name is the simple class name, so a class named CostFragment is reported as
        // "CostFragment". Passing null as the class override leaves the screen class to the
        // library default.
        firebaseAnalytics.setCurrentScreen(activity, classType.getSimpleName(), null);
    }

    /*
        Logs the offer shown, with the product depending on what has already been purchased
     */
    public static void showPurchaseOfferSpecific(Context context, BillingProcessor bp, String screenName) {
        // Picks the product to report. The premium product id is used when premium 2019 is not
        // owned. Otherwise the 1 GB cloud id is used if that subscription is active, and the 5 GB
        // cloud id if it is not. The quantity is always 1.
        if (!PaidContentHelper.isPurchasedPremium2019(bp)) {
            FirebaseLogEvent.showPurchaseOffer(context, screenName, PaidContentHelper.getProductIdForPremium(), 1);
        } else if (PaidContentHelper.isPurchasedSubscriptionOneGb2019(bp)) {
            FirebaseLogEvent.showPurchaseOffer(context, screenName, PaidContentHelper.getProductIdForCloud1Gb(), 1);
        } else {
            FirebaseLogEvent.showPurchaseOffer(context, screenName, PaidContentHelper.getProductIdForCloud5Gb(), 1);
        }
    }

    /*
        Called when purchase offer window
    */
    public static void showPurchaseOffer(Context context, String screenName, String sku, long quantity) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();
        // The SKU is wrapped into the item id, so "ccm_premium_2019" becomes
        // "p_offer_ccm_premium_2019_0001". The screenName only goes into ITEM_NAME.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "p_offer_" + sku + "_0001");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Show offer at " + screenName);
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "premium");
        // Quantity is stored as a long parameter, and showPurchaseOfferSpecific always passes 1.
        params.putLong(FirebaseAnalytics.Param.QUANTITY, quantity);

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.PRESENT_OFFER, params);
    }

    /*
        Called when start paysystem
     */
    public static void startPurchase(Context context) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();
        // This event is logged with an empty Bundle, so it carries no product, price or currency.
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, params);
    }

    /*
        Called when purchase wasnt successful
     */
    public static void terminationPurchase(Context context, String responseCode) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();
        // The response code is appended without a space, so a code of "1" gives "Purchase
        // canceled:1".
        params.putString("full_text", "Purchase canceled:" + responseCode);
        firebaseAnalytics.logEvent("purchase_canceled", params);
    }
}
