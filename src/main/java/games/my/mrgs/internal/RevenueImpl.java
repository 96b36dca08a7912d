/*
 * Immutable purchase revenue record created through BuilderImpl. Transaction id, product id, price
 * and currency are passed to the builder's constructor, while title and description are optional
 * setters. build rejects empty required strings with IllegalArgumentException, then RevenueImpl
 * copies the builder's fields. toJson writes all six fields under the J_ keys and writes empty
 * strings for a missing title or description.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSRevenue;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class RevenueImpl extends MRGSRevenue {

    /**
     * Keys used by toJson; the product id is written under "productId".
     */
    private static final String J_TRANSACTION_ID = "transactionId";
    private static final String J_SKU = "productId";
    private static final String J_PRICE = "price";
    private static final String J_PRICE_CURRENCY = "currency";
    private static final String J_TITLE = "title";
    private static final String J_DESCRIPTION = "description";

    @NonNull
    private final String transactionId;
    @NonNull
    private final String productId;
    private final float price;
    @NonNull
    private final String priceCurrency;
    @Nullable
    private final String title;
    @Nullable
    private final String description;


    private RevenueImpl(@NonNull final BuilderImpl builder) {
        transactionId = builder.transactionId;
        productId = builder.productId;
        price = builder.price;
        priceCurrency = builder.priceCurrency;
        title = builder.title;
        description = builder.description;
    }

    @NonNull
    @Override
    public String getDescription() {
        // A null description is reported as an empty string, so neither this getter nor toJson
        // yields null for it.
        if (description == null){
            return "";
        }
        return description;
    }

    @Override
    public float getPrice() {
        return price;
    }

    @NonNull
    @Override
    public String getPriceCurrency() {
        return priceCurrency;
    }

    @NonNull
    @Override
    public String getProductId() {
        return productId;
    }

    @NonNull
    @Override
    public String getTitle() {
        // Same null-to-empty rule as getDescription.
        if (title == null){
            return "";
        }
        return title;
    }

    @NonNull
    @Override
    public String getTransactionId() {
        return transactionId;
    }

    @NonNull
    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put(J_TRANSACTION_ID, transactionId);
        jsonObject.put(J_SKU, productId);
        // The float price widens to double when put into JSONObject, so 0.99f, for example, may
        // serialise with extra digits such as 0.9900000095367432.
        jsonObject.put(J_PRICE, price);
        jsonObject.put(J_PRICE_CURRENCY, priceCurrency);
        // Title and description go through the getters, so null becomes "" in the JSON.
        jsonObject.put(J_TITLE, getTitle());
        jsonObject.put(J_DESCRIPTION, getDescription());
        return jsonObject;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the raw fields, so a missing title or description appears as null here, unlike in
        // toJson; price is shown in quotes.
        return "MRGSRevenue{"
                + "transactionId='" + transactionId + '\''
                + ", productId='" + productId + '\''
                + ", price='" + price + '\''
                + ", priceCurrency='" + priceCurrency + '\''
                + ", title='" + title + '\''
                + ", description='" + description + '\''
                + '}';
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static final class BuilderImpl implements MRGSRevenue.Builder {

        private final String transactionId;
        private final String productId;
        private final float price;
        private final String priceCurrency;
        private String title;
        private String description;

        /**
         * Required values are stored as given and checked only in build; a null one makes build
         * throw NullPointerException when it calls isEmpty.
         */
        public BuilderImpl(@NonNull final String transactionId,
                           @NonNull final String productId,
                           final float price,
                           @NonNull final String priceCurrency) {
            this.transactionId = transactionId;
            this.productId = productId;
            this.price = price;
            this.priceCurrency = priceCurrency;
        }

        @NonNull
        @Override
        public MRGSRevenue.Builder setTitle(final String title) {
            // Can be called any number of times; the last value wins, and null is allowed.
            this.title = title;
            return this;
        }

        @NonNull
        @Override
        public MRGSRevenue.Builder setDescription(final String description) {
            this.description = description;
            return this;
        }

        @NonNull
        @Override
        public MRGSRevenue build() {
            // Each failed check overwrites the message, so only the last failing check is
            // reported: if transactionId and priceCurrency are both empty, the message names
            // priceCurrency.
            String errorMessage = null;
            if (transactionId.isEmpty()) {
                errorMessage = "transactionId is empty,this parameter is required";
            }
            if (productId.isEmpty()) {
                errorMessage = "productId is empty,this parameter is required";
            }
            if (priceCurrency.isEmpty()) {
                errorMessage = "priceCurrency is empty,this parameter is required";
            }
            if (errorMessage != null) {
                throw new IllegalArgumentException(errorMessage);
            }
            return new RevenueImpl(this);
        }
    }
}
