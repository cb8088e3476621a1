package com.evledor.util;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

import app.settings.PwSettings;

/**
 * User info class to centralize access to license information
 */
public class UserInfoHelper {

    private static final String TAG = "UserInfoHlpr";

    //
    // NOTE: these type strings are to be used in String comparisons!
    //

    public static final String PRD_FREE       = "free";
    public static final String PRD_BASIC      = "basic";
    public static final String PRD_STANDARD   = "standard";
    public static final String PRD_PRO        = "professional";

    /**
     * Reports the user's full account type
     *
     * @return the account type (PRD_FREE)
     */
    public static String getFullAccountType() {
        // Always returns PRD_FREE regardless of stored settings. PwSettings is consulted only for
        // the log text.
        CLogger.logAtPriority(TAG, Log.VERBOSE, "fullUserAccountType -- getUserProduct returned null; "+
                              (PwSettings.getInstance().isReady() ? "prefs NOT loaded yet!" : "")+"returning: "+PRD_FREE);

        return PRD_FREE;
    } // fullUserAccountType

    /**
     * Extract known meaningful part of account
     *
     * @return the portion of the account type up to, not including, the first _, else the whole string
     */
    public static String getBaseProductType() {
        String baseProduct;
        int ix;

        baseProduct = getFullAccountType();
        // Cuts at the first underscore, so "standard_annual" gives "standard". A value without an
        // underscore is returned whole.
        ix = baseProduct.indexOf("_");
        if (-1 < ix) {
            baseProduct = baseProduct.substring(0,  ix);
        }

        return baseProduct;
    }

    /**
     * Is specified product allowed, given user's account?
     *
     * @param pdt1 -- the product
     * @return true if the specified product is allowed by the current user's account
     */
    public static boolean isProductAllowed(String pdt1) {

        boolean result;
        String acctType;

        // A free account allows no other product. Basic allows only basic, and standard or
        // professional allow any. Unknown types allow nothing.
        if ((pdt1 == null) || PRD_FREE.equals(pdt1)) {    // no product or free always allowed
            return true;
        }

        // With getFullAccountType returning PRD_FREE, acctType is "free" here and every other
        // product is refused.
        acctType = getBaseProductType();
        if (PRD_FREE.equals(acctType)) {
            result = false;
        } else if (PRD_BASIC.equals(pdt1) && PRD_BASIC.equals(acctType)) {
            // product is basic and basic
            result = true;
        } else if (PRD_STANDARD.equals(acctType) || PRD_PRO.equals(acctType)) {
            result = true; // user's account is professional or standard

        } else {
            result = false;
        }

        return result;
    } // isProductAllowed

    /**
     * Reports the user registration from the settings
     *
     * @return the user registration string
     */
    public static String getUserProduct() {
        String contentProduct;

        // This may be null. Callers such as SentryHelper substitute a placeholder.
        contentProduct = PwSettings.getInstance().getUserRegistration();

        return contentProduct;
    } // getUserProduct
}
