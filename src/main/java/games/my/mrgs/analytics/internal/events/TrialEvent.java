/*
 * Builds a record of a subscription trial for an AppsFlyerEvent and exposes it as a sorted
 * parameter map. A deprecated factory reads a nested MRGSMap, and a newer one reads a
 * PaymentCheck.Product; each validates its input before its private constructor runs. Revenue is
 * fixed at zero for every trial, so only the method, transaction id, product id and currency vary
 * between events.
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
public class TrialEvent extends AppsFlyerEvent {

    /**
     * Legacy map keys. billing and transactionId are read at the top level; productIdentifier and
     * localeIdentifier are read inside the nested product map.
     */
    private static final String J_BILLING = "billing";
    private static final String J_PRODUCT = "product";
    private static final String J_SUBSCRIPTION_ID = "productIdentifier";
    private static final String J_TRANSACTION_ID = "transactionId";
    private static final String J_CURRENCY = "localeIdentifier";

    @NonNull private final String method;
    @NonNull private final String transactionId;
    @NonNull private final String subscriptionId;
    @NonNull private final String currencyCode;
    /**
     * Set by its initializer, so neither constructor assigns it and getRevenue always returns 0.
     */
    private final float revenue = 0;

    @Deprecated
    @NonNull
    public static TrialEvent newEvent(MRGSMap postParams) throws IllegalArgumentException {
        // Only null or empty input is rejected. Missing keys leave the matching fields as the ""
        // defaults passed to the lookups.
        if (postParams == null || postParams.isEmpty()) {
            throw new IllegalArgumentException("post params cannot be null or empty");
        }
        return new TrialEvent(postParams);
    }

    @NonNull
    public static TrialEvent newEvent(@NonNull String method, @NonNull String transactionId,
                                      @NonNull PaymentCheck.Product product) {
        // Validates eagerly so the constructor can call product's getters without null checks.
        Preconditions.checkStringNotEmpty(method, "billingName cannot be null or empty.");
        Preconditions.checkStringNotEmpty(transactionId, "transactionId cannot be null or empty.");
        Preconditions.checkNotNull(product, "product cannot be null.");
        return new TrialEvent(method, transactionId, product);
    }

    @Deprecated
    private TrialEvent(@NonNull MRGSMap postParams) {
        method = MapUtils.get(postParams, J_BILLING, "");
        transactionId = MapUtils.get(postParams, J_TRANSACTION_ID, "");

        // An absent product map is replaced by an empty one, so the id and currency lookups fall
        // back to "".
        MRGSMap productParams = MapUtils.get(postParams, J_PRODUCT, new MRGSMap());
        subscriptionId = MapUtils.get(productParams, J_SUBSCRIPTION_ID, "");
        currencyCode = MapUtils.get(productParams, J_CURRENCY, "");
    }

    private TrialEvent(@NonNull String method, @NonNull String transactionId,
                       @NonNull PaymentCheck.Product product) {
        this.method = method;
        this.transactionId = transactionId;
        this.subscriptionId = product.getProductId();
        this.currencyCode = product.getCurrency();
    }

    @Override
    @NonNull
    public Map<String, Object> toMap() {
        // transactionId is written under both trial_method_identifier and af_order_id, and TreeMap
        // iterates the six keys in alphabetical order.
        Map<String, Object> params = new TreeMap<>();
        params.put("trial_method", method);
        params.put("trial_method_identifier", transactionId);
        params.put("af_subscription_id", subscriptionId);
        params.put("af_currency", currencyCode);
        params.put("af_revenue", revenue);
        params.put("af_order_id", transactionId);
        return params;
    }

    @NonNull
    @Override
    public String toString() {
        return "TrialEvent{" +
                "method='" + method + '\'' +
                ", subscriptionId='" + subscriptionId + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", currencyCode='" + currencyCode + '\'' +
                ", revenue=" + revenue +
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
}
