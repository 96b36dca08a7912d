package games.my.mrgs.analytics.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * What a purchase's receipt tells AppsFlyer about it: the product with its price and currency,
 * whether it is a subscription (product type "subs") and whether it starts a free trial (Google
 * product details with a free trial period), and whether it was made in the store's sandbox: a
 * Google reserved test product ("android.test.*"), or any purchase on a test device.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class PaymentCheck {

    private static final String SUBSCRIPTION_TYPE = "subs";
    private static final String TEST_PRODUCT_PREFIX = "android.test.";

    @NonNull
    private final String billing;
    @NonNull
    private final String transactionId;
    @Nullable
    private final Product product;
    private final boolean subscription;
    private final boolean trial;
    private final boolean sandbox;

    private PaymentCheck(@NonNull String billing, @NonNull String transactionId, @Nullable Product product,
                         boolean subscription, boolean trial, boolean sandbox) {
        this.billing = billing;
        this.transactionId = transactionId;
        this.product = product;
        this.subscription = subscription;
        this.trial = trial;
        this.sandbox = sandbox;
    }

    /**
     * @param testDevice whether the SDK runs on a test device (MRGServiceParams.setTestDevice)
     */
    @NonNull
    static PaymentCheck of(@NonNull MRGSRequest.BankCheckReceipt receipt, boolean testDevice) {
        MRGSMap productMap = receipt.getProduct();
        String productId = stringOf(productMap.get("productIdentifier"));
        Object price = productMap.get("price");
        String currency = stringOf(productMap.get("localeIdentifier"));
        // Only a price in numbers with its currency makes a product; a store's price text does not.
        Product product = price instanceof Number && MRGSStringUtils.isNotEmpty(productId) && MRGSStringUtils.isNotEmpty(currency)
                ? new Product(productId, currency, ((Number) price).doubleValue())
                : null;
        boolean subscription = SUBSCRIPTION_TYPE.equals(productMap.get("type"));

        boolean trial = false;
        MRGSMap info = receipt.getPurchaseInfo();
        MRGSMap skuDetails = info != null ? MRGSJson.mapWithString(stringOf(info.get("skuDetails"))) : null;
        if (subscription && skuDetails != null) {
            trial = MRGSStringUtils.isNotEmpty(stringOf(skuDetails.get("freeTrialPeriod")));
        }
        boolean sandbox = testDevice || productId.startsWith(TEST_PRODUCT_PREFIX);
        return new PaymentCheck(stringOf(receipt.getBilling()), stringOf(receipt.getTransactionId()),
                product, subscription, trial, sandbox);
    }

    @NonNull
    private static String stringOf(@Nullable Object value) {
        return value == null ? "" : value.toString();
    }

    @NonNull
    public String getBilling() {
        return billing;
    }

    @NonNull
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Null when the receipt has no price in numbers with a currency.
     */
    @Nullable
    public Product getProduct() {
        return product;
    }

    public boolean isSandbox() {
        return sandbox;
    }

    public boolean isSubscription() {
        return subscription;
    }

    public boolean isTrial() {
        return trial;
    }

    /**
     * A product as bought: its id, and its price in major units in its currency (ISO 4217).
     */
    public static final class Product {

        @NonNull
        private final String productId;
        @NonNull
        private final String currency;
        private final double price;

        public Product(@NonNull String productId, @NonNull String currency, double price) {
            this.productId = productId;
            this.currency = currency;
            this.price = price;
        }

        @NonNull
        public String getProductId() {
            return productId;
        }

        @NonNull
        public String getCurrency() {
            return currency;
        }

        public double getPrice() {
            return price;
        }

        @NonNull
        @Override
        public String toString() {
            return "Product{productId='" + productId + "', currency='" + currency + "', price=" + price + '}';
        }
    }
}
