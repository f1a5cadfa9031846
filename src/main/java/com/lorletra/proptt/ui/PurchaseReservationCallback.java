package com.lorletra.proptt.ui;

import com.android.billingclient.api.BillingFlowParams;
import com.lorletra.propttsdk.utils.DLog;

import app.model.LogSink;

import app.model2.BillingItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Handles the reply to reservePayment from the confirm dialog: it stores the reservation code,
 * then starts the billing flow for the pass at the chosen position.
 */
class PurchaseReservationCallback extends LogSink {
    final PassPurchaseClickListener clickListener;

    PurchaseReservationCallback(PassPurchaseClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void write(int statusCode, String result) {
        DLog.log(
                clickListener.activity.logTag,
                "reservePayment => statusCode : " + statusCode + ", result : " + result);

        if (statusCode != 200) {
            return;
        }
        try {
            JSONObject resultObj = new JSONObject(result);
            clickListener.activity.reservationCode = resultObj.getString("ReservationCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If fewer products than positions were loaded, the reservation is kept but no billing
        // flow starts.
        if (clickListener.activity.passItems.size() <= clickListener.position) {
            // No product details
            return;
        }
        BillingItem passItem = (BillingItem) clickListener.activity.passItems.get(clickListener.position);
        if (passItem == null || passItem.getDetails() == null) {
            // No product details
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> productList = List.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(passItem.getDetails())
                        .build());
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productList)
                .build();
        clickListener.activity.billingClient.launchBillingFlow(clickListener.activity, flowParams);
    }
}
