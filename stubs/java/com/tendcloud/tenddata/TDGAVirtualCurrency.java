// Stand-in for TalkingData's charge records: it logs each charge request and success.
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAVirtualCurrency {

    public static void onChargeRequest(String orderId, String iapId, int currencyAmount, String currencyType,
            int virtualCurrencyAmount, String paymentType) {
        // Only logged here, whereas TalkingData's library records the charge for its analytics.
        Log.i(TalkingDataGA.TAG, "charge request order=" + orderId + " iap=" + iapId + " amount=" + currencyAmount
                + " " + currencyType + " virtual=" + virtualCurrencyAmount + " payment=" + paymentType);
    }

    public static void onChargeSuccess(String orderId) {
        Log.i(TalkingDataGA.TAG, "charge success order=" + orderId);
    }
}
