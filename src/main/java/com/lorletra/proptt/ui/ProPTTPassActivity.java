package com.lorletra.proptt.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.lorletra.proptt.R;
import com.lorletra.propttsdk.utils.DLog;

import app.model.LogSink;

import app.model2.BillingItem;
import app.model2.ClientConfig;
import app.model2.PTTRepository2;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.PassListAdapter;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

/**
 * Screen that lists the six time-limited passes, reserves a payment on the server, runs the in-app
 * purchase, consumes it and reports it back to the server before refreshing the profile.
 */
public class ProPTTPassActivity extends RootActivity {

    private View proActionBarView;

    private PTTRepository2 accountManager;

    private ClientConfig currentUser4;

    private Resources resources;

    Dialog dialog13;

    private AdapterView.OnItemClickListener itemClickListener;

    private ListView passListView;
    private PassListAdapter passAdapter;
    private final int emailVerifyRequestCode = 4002;
    private final int changeEmailRequestCode = 4003;

    ClientConfig userProfile;
    ArrayList passItems = new ArrayList();

    private boolean emailChecked = false;
    /**
     * Stays -1 until a payment list row with Status "20" is found; -1 means a purchase goes
     * straight to reservation, 1000 shows the already-purchased dialog, and any other value asks
     * for confirmation first.
     */
    private int purchasedType = -1;
    BillingClient billingClient = null;
    /**
     * Guards against calling startConnection more than once; onResume, initPassList and
     * loadPaymentStatus all check it, and a failed setup resets it to false.
     */
    private boolean billingStarted = false;
    private AlertDialog.Builder dialogBuilder10;
    String reservationCode;
    /**
     * Set just before a reservation is made and cleared on the first successful purchase update,
     * so purchase updates that arrive without a request from this screen are not consumed or
     * reported.
     */
    boolean purchaseRequested = false;

    /**
     * Handles the billing connection: on success it asks for the six pass products, on failure it
     * fills the list with fixed placeholder entries that cannot be bought.
     */
    private BillingClientStateListener billingStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            try {
                // Response code 0 is BillingResponseCode.OK.
                if (billingResult.getResponseCode() == 0) {
                    List<QueryProductDetailsParams.Product> productList = List.of(
                            QueryProductDetailsParams.Product.newBuilder().setProductId("proptt_1day").setProductType("inapp").build(),
                            QueryProductDetailsParams.Product.newBuilder().setProductId("proptt_7days").setProductType("inapp").build(),
                            QueryProductDetailsParams.Product.newBuilder().setProductId("proptt_30days").setProductType("inapp").build(),
                            QueryProductDetailsParams.Product.newBuilder().setProductId("proptt_90days").setProductType("inapp").build(),
                            QueryProductDetailsParams.Product.newBuilder().setProductId("proptt_180days").setProductType("inapp").build(),
                            QueryProductDetailsParams.Product.newBuilder().setProductId("proptt_360days").setProductType("inapp").build()
                    );
                    QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
                    billingClient.queryProductDetailsAsync(queryParams, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
                            try {
                                if (billingResult.getResponseCode() == 0 && skuDetailsList != null) {
                                    // The list is rebuilt from scratch, so a repeated product
                                    // query does not duplicate entries.
                                    passItems.clear();

                                    ProductDetails sku1 = null;
                                    ProductDetails sku7 = null;
                                    ProductDetails sku30 = null;
                                    ProductDetails sku90 = null;
                                    ProductDetails sku180 = null;
                                    ProductDetails sku360 = null;

                                    // The order of the returned products is not relied on; each
                                    // one is matched by id so the list can be built below in a
                                    // fixed 1, 7, 30, 90, 180, 360 day order.
                                    for (ProductDetails skuDetails : skuDetailsList) {
                                        logger.writeLog("APP",
                                                "ProPTTPassActivity onSkuDetailsResponse() skuDetails=" + skuDetails.toString());

                                        if (skuDetails.getProductId().equals("proptt_1day")) {
                                            sku1 = skuDetails;
                                            continue;
                                        }

                                        if (skuDetails.getProductId().equals("proptt_7days")) {
                                            sku7 = skuDetails;
                                            continue;
                                        }

                                        if (skuDetails.getProductId().equals("proptt_30days")) {
                                            sku30 = skuDetails;
                                            continue;
                                        }

                                        if (skuDetails.getProductId().equals("proptt_90days")) {
                                            sku90 = skuDetails;
                                            continue;
                                        }

                                        if (skuDetails.getProductId().equals("proptt_180days")) {
                                            sku180 = skuDetails;
                                            continue;
                                        }

                                        if (skuDetails.getProductId().equals("proptt_360days")) {
                                            sku360 = skuDetails;
                                        }
                                    }

                                    // Only products that came back are added, so a missing product
                                    // moves every later pass up by one position. The click
                                    // handlers pick items by list position, so in that case a tap
                                    // can launch the flow for a different pass than the one
                                    // reserved.
                                    if (sku1 != null) {
                                        String priceStr1 = sku1.getOneTimePurchaseOfferDetails().getFormattedPrice();

                                        BillingItem billingItem = new BillingItem(sku1,
                                                sku1.getTitle(),
                                                sku1.getDescription(),
                                                priceStr1);
                                        passItems.add(billingItem);
                                    }

                                    if (sku7 != null) {
                                        String priceStr7 = sku7.getOneTimePurchaseOfferDetails().getFormattedPrice();

                                        BillingItem billingItem = new BillingItem(sku7,
                                                sku7.getTitle(),
                                                sku7.getDescription(),
                                                priceStr7);
                                        passItems.add(billingItem);
                                    }

                                    if (sku30 != null) {
                                        String priceStr30 = sku30.getOneTimePurchaseOfferDetails().getFormattedPrice();

                                        BillingItem billingItem = new BillingItem(sku30,
                                                sku30.getTitle(),
                                                sku30.getDescription(),
                                                priceStr30);
                                        passItems.add(billingItem);
                                    }

                                    if (sku90 != null) {
                                        String priceStr90 = sku90.getOneTimePurchaseOfferDetails().getFormattedPrice();

                                        BillingItem billingItem = new BillingItem(sku90,
                                                sku90.getTitle(),
                                                sku90.getDescription(),
                                                priceStr90);
                                        passItems.add(billingItem);
                                    }

                                    if (sku180 != null) {
                                        String priceStr180 = sku180.getOneTimePurchaseOfferDetails().getFormattedPrice();

                                        BillingItem billingItem = new BillingItem(sku180,
                                                sku180.getTitle(),
                                                sku180.getDescription(),
                                                priceStr180);
                                        passItems.add(billingItem);
                                    }

                                    if (sku360 != null) {
                                        String priceStr360 = sku360.getOneTimePurchaseOfferDetails().getFormattedPrice();

                                        BillingItem billingItem = new BillingItem(sku360,
                                                sku360.getTitle(),
                                                sku360.getDescription(),
                                                priceStr360);
                                        passItems.add(billingItem);
                                    }

                                    // The listener may run off the main thread, and the adapter
                                    // has to be notified on the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissProgressDialog();
                                            passAdapter.notifyDataSetChanged();
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissProgressDialog();
                                        }
                                    });

                                    logger.writeLog("APP",
                                            "ProPTTPassActivity onSkuDetailsResponse() Failed");
                                }

                            } catch (Exception ex) {
                                StringWriter errors = new StringWriter();
                                ex.printStackTrace(new PrintWriter(errors));
                                String typeStackTrace = errors.toString();
                                logger.writeLog("SYS", typeStackTrace);
                                Toast.makeText(ProPTTPassActivity.this, "Billing E001", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    // Any non-OK setup code is shown to the user with its number, and the
                    // placeholder list is used instead.
                    Toast.makeText(ProPTTPassActivity.this, "Billing loaded(" + billingResult.getResponseCode() + ")", Toast.LENGTH_SHORT).show();
                    // Cleared so that a later onResume tries the connection again.
                    billingStarted = false;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            populatePassList();
                        }
                    });
                }
            } catch (Exception e) {
                Toast.makeText(ProPTTPassActivity.this, "Billing E002", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                }
            });
        }
    };

    private PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            try {
                // Purchases are only handled when this screen asked for one; otherwise they are
                // ignored, and cancellations and other errors are only logged.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    if (purchaseRequested) {
                        // Cleared before the loop, so a second OK update for the same request is
                        // not handled again.
                        purchaseRequested = false;

                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase);

                        }
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    logger.writeLog("APP", "ProPTTPassActivity onPurchasesUpdated USER_CANCELED");
                } else {
                    logger.writeLog("APP", "ProPTTPassActivity onPurchasesUpdated OTHER");
                }
            } catch (Exception e) {
                Toast.makeText(ProPTTPassActivity.this, "Billing E003", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Consumes the purchase so the one-time product can be bought again, then reports it to the
     * server under the current reservationCode.
     */
    void handlePurchase(Purchase purchase) {
        try {
            ConsumeParams consumeParams = null;

            try {
                consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
            } catch (Exception ex) {
                // If the params cannot be built, consumeParams stays null and is still passed to
                // consumeAsync below; that failure is caught as E007.
                Toast.makeText(ProPTTPassActivity.this, "Billing E005", Toast.LENGTH_SHORT).show();
            }

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    try {
                        // The server is told about the payment only after consumption succeeds.
                        // "C" is sent with the order id and the raw purchase JSON.
                        if (billingResult.getResponseCode() == 0) {
                            showProgressDialog();

                            String purchaseInfo = "";
                            if (purchase != null) {
                                purchaseInfo = purchase.getOrderId() + "," + purchase.getOriginalJson();
                            }

                            // This uses the reservationCode from the latest reservation; a second
                            // reservation made before this point would overwrite it.
                            audioRouter.processPaymentById(userProfile.getUserId(),
                                    userProfile.getAppKey(),
                                    reservationCode,
                                    "C",
                                    purchaseInfo,
                                    new LogSink() {
                                        @Override
                                        public void write(int statusCode, String result) {
                                            DLog.log(logTag, "processPayment => statusCode : " + statusCode + ", result :" + result);

                                            if (statusCode == 200) {
                                                DLog.log(logTag, "Purchase Success");
                                                Log.d(logTag, "Purchase is Success. Starting consumption.");

                                                // On a 200 reply the result is marked OK and the
                                                // profile is reloaded; onProfile then refreshes the
                                                // payment status and closes the screen.
                                                setResult(RESULT_OK);

                                                networkManager.getProfile(userProfile.getUserId());
                                            } else {
                                                // The progress dialog stays open on success until
                                                // onProfile finishes.
                                                dismissProgressDialog();
                                            }
                                        }
                                    });
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            logger.writeLog("APP", "onConsumeResponse BillingResponseCode.USER_CANCELED");

                            // A cancelled consume releases the reservation with "R".
                            audioRouter.processPayment(userProfile.getUserId(),
                                    userProfile.getAppKey(),
                                    reservationCode,
                                    "R",
                                    new LogSink() {
                                        @Override
                                        public void write(int statusCode, String result) {
                                            DLog.log(logTag, "processPayment User canceled => statusCode : " + statusCode + ", result :" + result);
                                        }
                                    });
                        } else {
                            Toast.makeText(ProPTTPassActivity.this,
                                    "onConsumeResponse billingResult failure(" + billingResult.getResponseCode() + ")" , Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(ProPTTPassActivity.this, "Billing E006", Toast.LENGTH_SHORT).show();
                    }
                }
            };

            try {
                billingClient.consumeAsync(consumeParams, listener);
            } catch (Exception ex) {
                Toast.makeText(ProPTTPassActivity.this, "Billing E007", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Toast.makeText(ProPTTPassActivity.this, "Billing E008", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Builds the UI and the billing client, then loads payment status. The billing connection
     * itself starts either here in initPassList or in onResume, whichever runs first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_pro_ptt_pass);

            resources = getResources();

            proActionBarView = findViewById(R.id.pro_ptt_pass_action_bar);
            TextView titleView = proActionBarView.findViewById(R.id.action_bar_title);
            titleView.setText(resources.getString(R.string.ProPTTPass));

            View backButton = proActionBarView.findViewById(R.id.back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            refreshEmailStatus();

            // Closed by whichever billing or payment callback finishes last.
            showProgressDialog();

            // The adapter holds the same passItems list that the billing callbacks change, so they
            // only need to call notifyDataSetChanged.
            passAdapter = new PassListAdapter(ProPTTPassActivity.this, passItems);

            billingClient = BillingClient.newBuilder(ProPTTPassActivity.this)
                    .setListener(purchasesListener)
                    .enablePendingPurchases()
                    .build();

            loadPaymentStatus();
        } catch (Exception ex) {
            Toast.makeText(ProPTTPassActivity.this, "Billing E004", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        DLog.log(logTag, "onResume");

        // Rebuilt only when onCreate failed before it created the client.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(ProPTTPassActivity.this)
                    .setListener(purchasesListener)
                    .enablePendingPurchases()
                    .build();
        }

        if (billingStarted == false) {
            showProgressDialog();

            billingStarted = true;
            billingClient.startConnection(billingStateListener);
        }
    }

    /**
     * Finds out whether the user already holds an active pass (a payment with Status "20") before
     * any purchase is allowed.
     */
    private void loadPaymentStatus() {
        accountManager = PTTRepository2.initInstance(ProPTTPassActivity.this);

        currentUser4 = accountManager.getSessionRepository();
        audioRouter.getPayments(currentUser4.getUserId(),
                currentUser4.getAppKey(),
                0,
                new LogSink() {
                    @Override
                    public void write(int statusCode, String result) {
                        try {
                            // Runs even when the request fails, so the list and its click handler
                            // are always set up.
                            initPassList();

                            if (statusCode == 200) {
                                DLog.log(logTag, "payment() result : " + result);

                                try {
                                    JSONObject resultObj = new JSONObject(result);
                                    if (resultObj.length() > 0) {
                                        JSONArray paymentObjArray = resultObj.getJSONArray("Payments");
                                        for (int i = 0; i < paymentObjArray.length(); i++) {
                                            JSONObject paymentObj = paymentObjArray.getJSONObject(i);
                                            // Only the first active payment counts; its Type
                                            // decides how clicks are handled.
                                            if (paymentObj.getString("Status").equals("20")) {
                                                purchasedType = paymentObj.getInt("Type");
                                                break;
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // A second startConnection is made only when billing has not
                                // started and the list already has items; in every other case the
                                // progress dialog is closed.
                                if (passItems == null || passItems.size() == 0 || billingStarted) {
                                    dismissProgressDialog();
                                } else {
                                    billingClient.startConnection(billingStateListener);
                                }
                            } else {
                                dismissProgressDialog();
                                DLog.log(logTag, "payment() result : Fail");
                            }
                        } catch (Exception ex) {
                            Toast.makeText(ProPTTPassActivity.this, "Billing E011", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
    }

    /**
     * Binds the list to the adapter and starts the billing connection if it is not already
     * running. userProfile is loaded here, so item clicks depend on this having run.
     */
    private void initPassList() {
        try {
            userProfile = accountManager.getSessionRepository();

            passListView = (ListView) findViewById(R.id.pass_list);
            passListView.setAdapter(passAdapter);
            setupItemClickListener();
            passListView.setOnItemClickListener(itemClickListener);

            // Usually already true because onResume sets it first.
            if (billingStarted == false) {
                billingStarted = true;
                billingClient.startConnection(billingStateListener);
            }
        } catch (Exception ex) {
            Toast.makeText(ProPTTPassActivity.this, "Billing E010", Toast.LENGTH_SHORT).show();
        }
    }

    private void setupItemClickListener() {
        itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An unverified email blocks every purchase path.
                if (emailChecked) {
                    if (purchasedType == 1000) {
                        showAlreadyPurchasedDialog();
                    } else {
                        if (purchasedType == -1) {
                            try{
                                purchaseRequested = true;

                                // The list position picks both the number of days sent to the
                                // server and the passItems index. The two line up only when all
                                // six products were returned in order.
                                switch (position) {
                                    case 0:
                                        audioRouter.reservePayment(userProfile.getUserId(),
                                                userProfile.getAppKey(),
                                                1,
                                                new LogSink() {
                                                    @Override
                                                    public void write(int statusCode, String result) {
                                                        DLog.log(logTag, "reservePayment => statusCode : " + statusCode + ", result : " + result);

                                                        if (statusCode == 200) {
                                                            try {
                                                                JSONObject resultObj = new JSONObject(result);
                                                                reservationCode = resultObj.getString("ReservationCode");
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }

                                                            // The size check stops an out-of-range get when
                                                            // fewer products came back; in that case the
                                                            // reservation is made but no billing flow starts.
                                                            if (passItems.size() > 0) {
                                                                BillingItem passItem = (BillingItem) passItems.get(0);
                                                                if (passItem != null && passItem.getDetails() != null) {
                                                                    List<BillingFlowParams.ProductDetailsParams> productList = List.of(
                                                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                                    .setProductDetails(passItem.getDetails())
                                                                                    .build()
                                                                    );
                                                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                                            .setProductDetailsParamsList(productList)
                                                                            .build();
                                                                    billingClient.launchBillingFlow(ProPTTPassActivity.this, flowParams);
                                                                }
                                                            }
                                                        }
                                                    }
                                                });
                                        break;
                                    case 1:
                                        audioRouter.reservePayment(userProfile.getUserId(),
                                                userProfile.getAppKey(),
                                                7,
                                                new LogSink() {
                                                    @Override
                                                    public void write(int statusCode, String result) {
                                                        DLog.log(logTag, "reservePayment => statusCode : " + statusCode + ", result : " + result);

                                                        if (statusCode == 200) {
                                                            try {
                                                                JSONObject resultObj = new JSONObject(result);
                                                                reservationCode = resultObj.getString("ReservationCode");
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }

                                                            if (passItems.size() > 1) {
                                                                BillingItem passItem = (BillingItem) passItems.get(1);
                                                                if (passItem != null && passItem.getDetails() != null) {
                                                                    List<BillingFlowParams.ProductDetailsParams> productList = List.of(
                                                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                                    .setProductDetails(passItem.getDetails())
                                                                                    .build()
                                                                    );
                                                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                                            .setProductDetailsParamsList(productList)
                                                                            .build();
                                                                    billingClient.launchBillingFlow(ProPTTPassActivity.this, flowParams);
                                                                }
                                                            }
                                                        }
                                                    }
                                                });
                                        break;
                                    case 2:
                                        audioRouter.reservePayment(userProfile.getUserId(),
                                                userProfile.getAppKey(),
                                                30,
                                                new LogSink() {
                                                    @Override
                                                    public void write(int statusCode, String result) {
                                                        DLog.log(logTag, "reservePayment => statusCode : " + statusCode + ", result : " + result);

                                                        if (statusCode == 200) {
                                                            try {
                                                                JSONObject resultObj = new JSONObject(result);
                                                                reservationCode = resultObj.getString("ReservationCode");
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }

                                                            if (passItems.size() > 2) {
                                                                BillingItem passItem = (BillingItem) passItems.get(2);
                                                                if (passItem != null && passItem.getDetails() != null) {
                                                                    List<BillingFlowParams.ProductDetailsParams> productList = List.of(
                                                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                                    .setProductDetails(passItem.getDetails())
                                                                                    .build()
                                                                    );
                                                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                                            .setProductDetailsParamsList(productList)
                                                                            .build();
                                                                    billingClient.launchBillingFlow(ProPTTPassActivity.this, flowParams);
                                                                }
                                                            }
                                                        }
                                                    }
                                                });
                                        break;
                                    case 3:
                                        audioRouter.reservePayment(userProfile.getUserId(),
                                                userProfile.getAppKey(),
                                                90,
                                                new LogSink() {
                                                    @Override
                                                    public void write(int statusCode, String result) {
                                                        DLog.log(logTag, "reservePayment => statusCode : " + statusCode + ", result : " + result);

                                                        if (statusCode == 200) {
                                                            try {
                                                                JSONObject resultObj = new JSONObject(result);
                                                                reservationCode = resultObj.getString("ReservationCode");
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }

                                                            if (passItems.size() > 3) {
                                                                BillingItem passItem = (BillingItem) passItems.get(3);
                                                                if (passItem != null && passItem.getDetails() != null) {
                                                                    List<BillingFlowParams.ProductDetailsParams> productList = List.of(
                                                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                                    .setProductDetails(passItem.getDetails())
                                                                                    .build()
                                                                    );
                                                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                                            .setProductDetailsParamsList(productList)
                                                                            .build();
                                                                    billingClient.launchBillingFlow(ProPTTPassActivity.this, flowParams);
                                                                }
                                                            }
                                                        }
                                                    }
                                                });
                                        break;
                                    case 4:
                                        audioRouter.reservePayment(userProfile.getUserId(),
                                                userProfile.getAppKey(),
                                                180,
                                                new LogSink() {
                                                    @Override
                                                    public void write(int statusCode, String result) {
                                                        DLog.log(logTag, "reservePayment => statusCode : " + statusCode + ", result : " + result);

                                                        if (statusCode == 200) {
                                                            try {
                                                                JSONObject resultObj = new JSONObject(result);
                                                                reservationCode = resultObj.getString("ReservationCode");
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }

                                                            if (passItems.size() > 4) {
                                                                BillingItem passItem = (BillingItem) passItems.get(4);
                                                                if (passItem != null && passItem.getDetails() != null) {
                                                                    List<BillingFlowParams.ProductDetailsParams> productList = List.of(
                                                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                                    .setProductDetails(passItem.getDetails())
                                                                                    .build()
                                                                    );
                                                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                                            .setProductDetailsParamsList(productList)
                                                                            .build();
                                                                    billingClient.launchBillingFlow(ProPTTPassActivity.this, flowParams);
                                                                }
                                                            }
                                                        }
                                                    }
                                                });
                                        break;
                                    case 5:
                                        audioRouter.reservePayment(userProfile.getUserId(),
                                                userProfile.getAppKey(),
                                                360,
                                                new LogSink() {
                                                    @Override
                                                    public void write(int statusCode, String result) {
                                                        DLog.log(logTag, "reservePayment => statusCode : " + statusCode + ", result : " + result);

                                                        if (statusCode == 200) {
                                                            try {
                                                                JSONObject resultObj = new JSONObject(result);
                                                                reservationCode = resultObj.getString("ReservationCode");
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }

                                                            if (passItems.size() > 5) {
                                                                BillingItem passItem = (BillingItem) passItems.get(5);
                                                                if (passItem != null && passItem.getDetails() != null) {
                                                                    List<BillingFlowParams.ProductDetailsParams> productList = List.of(
                                                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                                    .setProductDetails(passItem.getDetails())
                                                                                    .build()
                                                                    );
                                                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                                            .setProductDetailsParamsList(productList)
                                                                            .build();
                                                                    billingClient.launchBillingFlow(ProPTTPassActivity.this, flowParams);
                                                                }
                                                            }
                                                        }
                                                    }
                                                });
                                        break;
                                }
                            } catch (Exception ex) {
                                StringWriter errors = new StringWriter();
                                ex.printStackTrace(new PrintWriter(errors));
                                String typeStackTrace = errors.toString();
                                logger.writeLog("SYS", typeStackTrace);

                                Toast.makeText(ProPTTPassActivity.this, "Billing E002", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Any purchasedType other than -1 or 1000 needs confirmation;
                            // PassPurchaseClickListener then does the same reservation as the
                            // switch above.
                            showPurchaseConfirmDialog(position);
                        }
                    }
                } else {
                    showEmailVerificationDialog();
                }
            }
        };
    }

    private void showGoogleSignInDialog() {
        setDefaultLocale();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View customOrderForm = layoutInflater.inflate(R.layout.custom_ok_dialog2, null,false);


        TextView dialogTitle = customOrderForm.findViewById(R.id.dialog_title);
        dialogTitle.setText(getString(R.string.SignIntoGoogleAccount));

        TextView ok = customOrderForm.findViewById(R.id.txt_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dialog13 != null) {
                    dialog13.dismiss();
                }
            }
        });

        dialogBuilder.setView(customOrderForm);
        if (dialog13 != null) {
            dialog13.dismiss();
        }
        dialog13 = dialogBuilder.show();
    }

    private void showAlreadyPurchasedDialog() {
        dialogBuilder10 = new AlertDialog.Builder(this);
        View dialogView10 = getLayoutInflater().inflate(R.layout.custom_next_version_dialog, null, false);

        TextView txt_ok = dialogView10.findViewById(R.id.txt_ok);

        if (purchasedType == 1000) {
            TextView dialogTitle = dialogView10.findViewById(R.id.dialog_title);
            dialogTitle.setText(getString(R.string.AlreadyPurchasedPass));
        } else {
            TextView dialogTitle = dialogView10.findViewById(R.id.dialog_title);
            dialogTitle.setText(getString(R.string.AlreadyPurchasedPass2));
        }

        txt_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (null != dialog13) {
                    dialog13.dismiss();
                }
            }
        });

        dialogBuilder10.setView(dialogView10);
        if (dialog13 != null) {
            dialog13.dismiss();
        }
        dialog13 = dialogBuilder10.create();
        dialog13.show();
    }

    private void showPurchaseConfirmDialog(final int position) {
        dialogBuilder10 = new AlertDialog.Builder(this);
        View dialogView10 = getLayoutInflater().inflate(R.layout.custom_ok_cancel_dialog, null, false);

        TextView txt_register = dialogView10.findViewById(R.id.txt_delete_button);
        txt_register.setText(getString(R.string.PurchaseATicket));
        TextView txt_cancel = dialogView10.findViewById(R.id.txt_cancel_button);
        TextView dialogTitle = dialogView10.findViewById(R.id.dialog_title);
        dialogTitle.setText(getString(R.string.YouAreUsingPaidService));

        txt_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (null != dialog13) {
                    dialog13.dismiss();
                }
            }
        });

        txt_register.setOnClickListener(new PassPurchaseClickListener(this, position));

        dialogBuilder10.setView(dialogView10);
        if (dialog13 != null) {
            dialog13.dismiss();
        }
        dialog13 = dialogBuilder10.create();
        dialog13.show();
    }

    private void showEmailVerificationDialog() {
        dialogBuilder10 = new AlertDialog.Builder(this);
        View dialogView10 = getLayoutInflater().inflate(R.layout.custom_ok_cancel_dialog, null, false);

        TextView txt_register = dialogView10.findViewById(R.id.txt_delete_button);
        txt_register.setText(getString(R.string.EmailVerification));
        TextView txt_cancel = dialogView10.findViewById(R.id.txt_cancel_button);
        TextView dialogTitle = dialogView10.findViewById(R.id.dialog_title);
        dialogTitle.setText(getString(R.string.AlertShouldVerified));

        txt_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (null != dialog13) {
                    dialog13.dismiss();
                }
            }
        });

        txt_register.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (currentUser4.getServerUrl().equals("")) {
                    Intent intent = new Intent(ProPTTPassActivity.this, ChangeEmailActivity.class);
                    ProPTTPassActivity.this.startActivityForResult(intent, changeEmailRequestCode);

                    if (null == dialog13) return;
                } else {
                    Intent intent = new Intent(ProPTTPassActivity.this, EmailVerificationActivity.class);
                    ProPTTPassActivity.this.startActivityForResult(intent, emailVerifyRequestCode);

                    if (null == dialog13) return;
                }

                dialog13.dismiss();
            }
        });

        dialogBuilder10.setView(dialogView10);
        if (dialog13 != null) {
            dialog13.dismiss();
        }
        dialog13 = dialogBuilder10.create();
        dialog13.show();
    }

    /**
     * Fallback list used when billing setup fails. Items carry no product details, and the click
     * handler is replaced so a tap only asks the user to sign into a Google account.
     */
    private void populatePassList() {
        passItems.clear();

        BillingItem billingItem = new BillingItem(null,
                "1-Day Pass  ",
                "Use ProPTT for 1day",
                "US$0.99");
        passItems.add(billingItem);

        billingItem = new BillingItem(null,
                "7-Day Pass",
                "Use ProPTT for 7days",
                "US$1.76");
        passItems.add(billingItem);

        billingItem = new BillingItem(null,
                "30-Day Pass",
                "Use ProPTT for 30days",
                "US$3.53");
        passItems.add(billingItem);

        billingItem = new BillingItem(null,
                "90-Day Pass",
                "Use ProPTT for 90days",
                "US$10.57");
        passItems.add(billingItem);

        billingItem = new BillingItem(null,
                "180-Day Pass",
                "Use ProPTT for 180days",
                "US$21.15");
        passItems.add(billingItem);

        billingItem = new BillingItem(null,
                "360-Day Pass",
                "Use ProPTT for 360days",
                "US$42.38");
        passItems.add(billingItem);

        passAdapter.notifyDataSetChanged();

        // This replaces the purchase click handler set in initPassList, so no reservation can
        // start from these placeholder items.
        passListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                showGoogleSignInDialog();
            }
        });
    }

    /**
     * dialog13 is set to null so the dismiss guards in other handlers skip it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();

        if (dialog13 != null) {
            dialog13.dismiss();
            dialog13 = null;
        }
    }

    /**
     * Called after getProfile following a reported payment. It stores the new expiry, reloads the
     * payment status, marks the user as paid when an active payment is found, and closes the
     * screen.
     */
    @Override
    public void onProfile(final String profile) {
        super.onProfile(profile);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject profileObj = new JSONObject(profile);
                    String expireTime = profileObj.getString("ExpireDate");
                    // This writes into the shared server config object in memory.
                    PTTRepository2.initInstance(ProPTTPassActivity.this).getServerConfigObject().put("ExpireTime", expireTime);

                    audioRouter.getPayments(currentUser4.getUserId(),
                            currentUser4.getAppKey(),
                            0,
                            new LogSink() {
                                @Override
                                public void write(int statusCode, String result) {
                                    // The progress dialog is reopened just before finish on
                                    // success. On failure the screen stays open with no dialog.
                                    dismissProgressDialog();

                                    if (statusCode == 200) {
                                        DLog.log(logTag, "payment() result : " + result);

                                        try {
                                            JSONObject paymentObj = new JSONObject(result);
                                            if (paymentObj.length() > 0) {
                                                JSONArray listArray = paymentObj.getJSONArray("Payments");

                                                for (int i = 0; i < listArray.length(); i++) {
                                                    JSONObject subObj = listArray.getJSONObject(i);
                                                    if (subObj.getString("Status").equals("20")) {
                                                        purchasedType = subObj.getInt("Type");
                                                        // mark the user as paid
                                                        accountManager.getSessionRepository().setUserType(2);

                                                        logger.writeLog("APP", "ProPTTPassActivity onProfile set ProPTTConst.USER_TYPE_PAID");

                                                        break;
                                                    }
                                                }
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        showProgressDialog();

                                        finish();
                                    } else {
                                        DLog.log(logTag, "payment() result : Fail");
                                        logger.writeLog("APP", "ProPTTPassActivity onProfile payment() result : Fail");
                                    }
                                }
                            });
                } catch (Exception ex) {
                    Toast.makeText(ProPTTPassActivity.this, "Billing E009", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both email screens can change the CheckedEmail flag, so it is read again when either one
        // returns.
        if (requestCode == emailVerifyRequestCode ||
                requestCode == changeEmailRequestCode) {
            refreshEmailStatus();
        }
    }

    /**
     * Loads emailChecked from the server config. If the key is missing or the config is null, the
     * previous value stays, which starts as false.
     */
    public void refreshEmailStatus() {
        JSONObject serverSettings = PTTRepository2.initInstance(ProPTTPassActivity.this).getServerConfigObject();

        if (serverSettings != null) {
            try {
                emailChecked = serverSettings.getBoolean("CheckedEmail");

                if (emailChecked) {
                    userInfo.setEmailPending(false);
                    DLog.log(logTag, "Email verified");
                } else {
                    DLog.log(logTag, "Email verification required");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
