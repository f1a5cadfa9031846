package com.lorletra.proptt.ui;

import android.view.View;

/**
 * Confirm button for a pass purchase: it sets the request flag, reserves the chosen number of days
 * and closes the dialog.
 */
class PassPurchaseClickListener implements View.OnClickListener {

    final ProPTTPassActivity activity;
    final int position;

    PassPurchaseClickListener(ProPTTPassActivity activity, final int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(View v) {

        // Set before the reservation so the later purchase update is processed by
        // onPurchasesUpdated.
        activity.purchaseRequested = true;
        // number of days reserved for the selected pass
        final int calendarField;

        switch (this.position) {
            case 0:
                calendarField = 1;
                break;
            case 1:
                calendarField = 7;
                break;
            case 2:
                calendarField = 30;
                break;
            case 3:
                calendarField = 90;
                break;
            case 4:
                calendarField = 180;
                break;
            case 5:
                calendarField = 360;
                break;
            default:
                // A position outside 0..5 sends -1 days to the server.
                calendarField = -1;
                break;
        }

        RootActivity.audioRouter.reservePayment(activity.userProfile.getUserId(),
                activity.userProfile.getAppKey(),
                calendarField,
                new PurchaseReservationCallback(this));

        if (activity.dialog13 != null) {
            activity.dialog13.dismiss();
        }
    }
}
