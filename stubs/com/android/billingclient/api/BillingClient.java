// Stand-in for Google Play Billing's BillingClient: a client with no billing service behind it.
// Connecting succeeds, a product query describes the asked products that the stand-in store's
// catalogue (CATALOGUE) lists, nothing is ever owned and every purchase flow ends as USER_CANCELED.
// Only a test's own call to testPurchase makes it report a purchase; nothing in here grants one by
// itself.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BillingClient {

    /** Response codes the app compares against. */
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {
        }
    }

    // Codes only used inside the stand-in.
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int ITEM_NOT_OWNED = 8;

    /** The stand-in store's one-time products: id, title, description, price. */
    private static final String[][] CATALOGUE = {
            {"proptt_1day", "1-Day Pass", "Use ProPTT for 1day", "US$0.99"},
            {"proptt_7days", "7-Day Pass", "Use ProPTT for 7days", "US$1.76"},
            {"proptt_30days", "30-Day Pass", "Use ProPTT for 30days", "US$3.53"},
            {"proptt_90days", "90-Day Pass", "Use ProPTT for 90days", "US$10.57"},
            {"proptt_180days", "180-Day Pass", "Use ProPTT for 180days", "US$21.15"},
            {"proptt_360days", "360-Day Pass", "Use ProPTT for 360days", "US$42.38"}};

    /** Clients that finished setup; testPurchase reports to these. */
    private static final List<WeakReference<BillingClient>> connectedClients = new ArrayList<>();
    /** Tokens of purchases made through testPurchase that are not consumed yet. */
    private static final Set<String> ownedTokens = new HashSet<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final boolean pendingPurchasesEnabled;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Builder builder) {
        this.context = builder.context;
        this.listener = builder.listener;
        this.pendingPurchasesEnabled = builder.pendingPurchasesEnabled;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchasesEnabled = true;
            return this;
        }

        /**
         * The real builder refuses to build unless enablePendingPurchases was called; this one
         * only records the flag and never reads it.
         */
        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("context is null");
            }
            if (listener == null) {
                throw new IllegalArgumentException("a PurchasesUpdatedListener is required");
            }
            return new BillingClient(this);
        }
    }

    /** Setup always succeeds; the listener hears OK on the main thread. */
    public void startConnection(BillingClientStateListener stateListener) {
        // Setup here cannot fail, whereas the real client can report a failed setup when the
        // billing service is unavailable.
        mainHandler.post(() -> {
            ready = true;
            synchronized (connectedClients) {
                connectedClients.add(new WeakReference<>(this));
            }
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    /** An OK answer describes the asked products that the catalogue lists; others are left out. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener responseListener) {
        if (params == null) {
            throw new IllegalArgumentException("params is null");
        }
        mainHandler.post(() -> {
            if (!ready) {
                responseListener.onProductDetailsResponse(new BillingResult(SERVICE_DISCONNECTED),
                        new ArrayList<>());
                return;
            }
            List<ProductDetails> details = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                for (String[] item : CATALOGUE) {
                    if (item[0].equals(product.getProductId())) {
                        details.add(new ProductDetails(item[0], item[1], item[2],
                                new ProductDetails.OneTimePurchaseOfferDetails(item[3])));
                    }
                }
            }
            responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
        });
    }

    /**
     * No payment sheet exists, so the flow ends as if the user backed out: the purchases listener
     * hears USER_CANCELED with no purchases, and the same result is returned.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (activity == null || params == null) {
            throw new IllegalArgumentException("activity and params are required");
        }
        // The real client opens its purchase screen and returns OK, leaving the user's outcome to
        // the purchases listener.
        BillingResult result = new BillingResult(ready ? BillingResponseCode.USER_CANCELED : SERVICE_DISCONNECTED);
        mainHandler.post(() -> listener.onPurchasesUpdated(result, null));
        return result;
    }

    /** Consumes a purchase reported by testPurchase; any other token is not owned. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        mainHandler.post(() -> {
            int code;
            if (!ready) {
                code = SERVICE_DISCONNECTED;
            } else {
                synchronized (ownedTokens) {
                    code = ownedTokens.remove(token) ? BillingResponseCode.OK : ITEM_NOT_OWNED;
                }
            }
            responseListener.onConsumeResponse(new BillingResult(code), token);
        });
    }

    /**
     * For tests only; the app's code never calls this. Reports a successful purchase of productId
     * (response OK, one Purchase) to the purchases listener of every client whose setup finished,
     * on the main thread, and returns that purchase. The purchase stays owned until consumed.
     */
    public static Purchase testPurchase(String productId) {
        // The real BillingClient has no testPurchase. Here the purchase token and order id are
        // random UUID strings behind fixed prefixes.
        String token = "test-" + UUID.randomUUID();
        String orderId = "TEST." + UUID.randomUUID();
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", orderId);
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", token);
            json.put("quantity", 1);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Purchase purchase = new Purchase(json.toString(), orderId, token);
        synchronized (ownedTokens) {
            ownedTokens.add(token);
        }

        List<BillingClient> targets = new ArrayList<>();
        synchronized (connectedClients) {
            for (int i = connectedClients.size() - 1; i >= 0; i--) {
                BillingClient client = connectedClients.get(i).get();
                if (client == null) {
                    connectedClients.remove(i);
                } else {
                    targets.add(client);
                }
            }
        }
        BillingResult ok = new BillingResult(BillingResponseCode.OK);
        for (BillingClient client : targets) {
            client.mainHandler.post(() -> client.listener.onPurchasesUpdated(ok,
                    new ArrayList<>(Collections.singletonList(purchase))));
        }
        return purchase;
    }
}
