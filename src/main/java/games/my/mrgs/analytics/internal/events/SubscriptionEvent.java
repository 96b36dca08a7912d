/*
 * Builds an immutable record of a subscription purchase for an AppsFlyerEvent and turns it into a
 * flat parameter map. Two factories validate their input and call matching private constructors.
 * One reads a nested MRGSMap of post parameters; the other copies fields from a
 * PaymentCheck.Product. Both paths fill the same six final fields, and mockPrice forces revenue to
 * zero in either path. toMap then writes those fields under fixed keys into a sorted map.
 */
package games.my.mrgs.analytics.internal.events;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.analytics.internal.PaymentCheck;
import games.my.mrgs.internal.MapUtils;
import games.my.mrgs.internal.utils.Preconditions;

import java.util.Map;
import java.util.TreeMap;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SubscriptionEvent extends AppsFlyerEvent {

    /**
     * Keys of the legacy post-parameter map. billing and transactionId sit at the top level, the
     * rest inside the nested product map, and price may sit one level deeper inside offerPrice.
     */
    private static final String J_BILLING = "billing";
    private static final String J_PRODUCT = "product";
    private static final String J_SUBSCRIPTION_ID = "productIdentifier";
    private static final String J_TRANSACTION_ID = "transactionId";
    private static final String J_CURRENCY = "localeIdentifier";
    private static final String J_REVENUE = "price";
    private static final String J_REVENUE_WITH_DISCOUNT = "offerPrice";

    @NonNull private final String method;
    @NonNull private final String transactionId;
    @NonNull private final String subscriptionId;
    @NonNull private final String currencyCode;
    /**
     * Held as a float whatever numeric type the source used; it is 0 when mocked or when no usable
     * price is found.
     */
    private final float revenue;
    private final boolean isNewSubscription;

    @Deprecated
    @NonNull
    public static SubscriptionEvent newEvent(MRGSMap postParams, boolean isNewSubscription, boolean isOfferPrice, boolean mockPrice)
            throws IllegalArgumentException {
        // Only null or an empty map is rejected here. A non-empty map that lacks the expected keys
        // still yields an event, built from the "" defaults passed to each lookup.
        if (postParams == null || postParams.isEmpty()) {
            throw new IllegalArgumentException("post params cannot be null or empty");
        }
        return new SubscriptionEvent(postParams, isNewSubscription, isOfferPrice, mockPrice);
    }

    @NonNull
    public static SubscriptionEvent newEvent(@NonNull String method, @NonNull String transactionId,
                                             @NonNull PaymentCheck.Product product,
                                             boolean isNewSubscription, boolean mockPrice)
            throws IllegalArgumentException {
        // Checks method and transactionId for emptiness and product for null before building, so
        // the private constructor can read product without further checks.
        Preconditions.checkStringNotEmpty(method, "billingName cannot be null or empty.");
        Preconditions.checkStringNotEmpty(transactionId, "transactionId cannot be null or empty.");
        Preconditions.checkNotNull(product, "product cannot be null.");
        return new SubscriptionEvent(
                method, transactionId, product, isNewSubscription, mockPrice
        );
    }

    private SubscriptionEvent(@NonNull MRGSMap postParams, boolean isNewSubscription,
                              boolean isOfferPrice, boolean mockPrice) {
        method = MapUtils.get(postParams, J_BILLING, "");
        transactionId = MapUtils.get(postParams, J_TRANSACTION_ID, "");

        // A missing product map is replaced by an empty one, so the lookups below get their ""
        // defaults instead of reading from null.
        MRGSMap productParams = MapUtils.get(postParams, J_PRODUCT, new MRGSMap());
        subscriptionId = MapUtils.get(productParams, J_SUBSCRIPTION_ID, "");
        currencyCode = MapUtils.get(productParams, J_CURRENCY, "");

        this.isNewSubscription = isNewSubscription;

        if (mockPrice) {
            revenue = 0f;
        } else {
            // With isOfferPrice the price is read from the product's nested offerPrice map,
            // otherwise from the product map itself; a missing offerPrice map leads to revenue 0.
            MRGSMap priceParams = isOfferPrice
                    ? MapUtils.get(productParams, J_REVENUE_WITH_DISCOUNT, new MRGSMap())
                    : productParams;
            Object priceValue = MapUtils.get(priceParams, J_REVENUE, null);
            // The price may arrive as Integer, Float, Double or String, and each is converted to
            // float. For example, 5 gives 5.0f, a Double 4.99 gives 4.99f and "4.99" is parsed to
            // 4.99f. A non-numeric string makes Float.parseFloat throw NumberFormatException out
            // of the constructor; any other type, or no value, gives 0.
            if (priceValue instanceof Integer) {
                revenue = (int) priceValue;
            } else if (priceValue instanceof Float) {
                revenue = (float) priceValue;
            } else if (priceValue instanceof Double) {
                revenue = ((Double) priceValue).floatValue();
            } else if (priceValue instanceof String) {
                revenue = Float.parseFloat((String) priceValue);
            } else {
                revenue = 0;
            }
        }
    }

    private SubscriptionEvent(@NonNull String method, @NonNull String transactionId,
                              @NonNull PaymentCheck.Product product,
                              boolean isNewSubscription, boolean mockPrice) {
        this.method = method;
        this.transactionId = transactionId;
        this.isNewSubscription = isNewSubscription;
        this.subscriptionId = product.getProductId();
        this.currencyCode = product.getCurrency();
        // getPrice is narrowed to float. With mockPrice set, revenue is reported as 0 while the
        // real currency and ids are kept.
        this.revenue = mockPrice ? 0f : (float) product.getPrice();
    }

    @Override
    @NonNull
    public Map<String, Object> toMap() {
        // TreeMap orders keys alphabetically, so iteration gives af_currency, af_order_id,
        // af_revenue, af_subscription_id, new_subscription, subscription_method whatever the
        // insertion order.
        Map<String, Object> params = new TreeMap<>();
        params.put("subscription_method", method);
        params.put("af_subscription_id", subscriptionId);
        // Stored as a Boolean object, and revenue below as a Float, not as strings.
        params.put("new_subscription", isNewSubscription);
        params.put("af_currency", currencyCode);
        params.put("af_revenue", revenue);
        params.put("af_order_id", transactionId);
        return params;
    }

    @NonNull
    @Override
    public String toString() {
        return "SubscriptionEvent{" +
                "method='" + method + '\'' +
                ", subscriptionId='" + subscriptionId + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", currencyCode='" + currencyCode + '\'' +
                ", revenue=" + revenue +
                ", isNewSubscription=" + isNewSubscription +
                '}';
    }

    @NonNull
    public String getCurrencyCode() {
        return currencyCode;
    }

    @NonNull
    public String getMethod() {
        return method;
    }

    public float getRevenue() {
        return revenue;
    }

    @NonNull
    public String getSubscriptionId() {
        return subscriptionId;
    }

    @NonNull
    public String getTransactionId() {
        return transactionId;
    }

    public boolean isNewSubscription() {
        return isNewSubscription;
    }

}
