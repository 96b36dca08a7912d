package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.RevenueImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase's revenue: transaction, product, price and currency, with an optional title and
 * description. Built with newBuilder.
 */
public abstract class MRGSRevenue {

    /**
     * build() throws IllegalArgumentException when the transaction id, product id or currency is
     * empty.
     */
    @NonNull
    public static Builder newBuilder(@NonNull String transactionId,
                                     @NonNull String productId,
                                     float price,
                                     @NonNull String priceCurrency) {
        return new RevenueImpl.BuilderImpl(transactionId, productId, price, priceCurrency);
    }

    @NonNull
    public abstract String getDescription();

    public abstract float getPrice();

    @NonNull
    public abstract String getPriceCurrency();

    @NonNull
    public abstract String getProductId();

    @NonNull
    public abstract String getTitle();

    @NonNull
    public abstract String getTransactionId();

    @NonNull
    public abstract JSONObject toJson() throws JSONException;

    public interface Builder {
        @NonNull
        Builder setTitle(@Nullable String title);

        @NonNull
        Builder setDescription(@Nullable String description);

        @NonNull
        MRGSRevenue build();
    }
}
