/*
 * Holds one billing product entry. Each entry has a product id, and each constructor except the
 * id-only one also sets a title. Each constructor adds its own mix of price, code, quantity,
 * purchase state, order id, token, start and end times, or a Play Billing ProductDetails. Fields a
 * constructor does not take keep Java defaults: null for objects and 0 for ints. Afterward only
 * state, quantity, title and orderId can change.
 */
package app.model2;

public class BillingItem {
    private String productId;
    private String title;
    private String price;
    private int code;

    public void setState(int state) {
        this.state = state;
    }

    private int state;
    private int startTime, endTime;
    private com.android.billingclient.api.ProductDetails details;

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    private int quantity;
    private String token;
    private String orderId;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public int getCode() {
        return code;
    }

    public int getState() {
        return state;
    }

    public String getToken() {
        return token;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public com.android.billingclient.api.ProductDetails getDetails() {
        return details;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Entry with a numeric code, price and quantity; state, token, details, order id and both
     * times stay at their defaults.
     */
    public BillingItem(int code, String productId, String title, String price, int quantity) {
        this.productId = productId;
        this.title = title;
        this.price = price;
        this.quantity = quantity;
        this.code = code;
    }

    public BillingItem(String productId, String title) {
        this.productId = productId;
        this.title = title;
    }

    /**
     * Wraps a ProductDetails object with a token; price, code and quantity stay unset.
     */
    public BillingItem(com.android.billingclient.api.ProductDetails details, String productId, String title, String token) {
        this.details = details;
        this.productId = productId;
        this.title = title;
        this.token = token;
    }

    public BillingItem(String productId, String title, int state) {
        this.productId = productId;
        this.title = title;
        this.state = state;
    }

    public BillingItem(String productId, String title, int state, String orderId) {
        this.productId = productId;
        this.title = title;
        this.state = state;
        this.orderId = orderId;
    }

    public BillingItem(String productId) {
        this.productId = productId;
    }

    /**
     * Time-window entry; startTime and endTime are plain ints with no unit fixed by this class.
     */
    public BillingItem(String productId, String title, int startTime, int endTime) {
        this.productId = productId;
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }
}
