/*
 * Abstract view of a purchase's revenue with non-null getters and a JSON form. A Builder sets the
 * optional title and description, returning itself for chaining, before build.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase's revenue: transaction, product, price and currency, with an optional title and
 * description.
 */
public abstract class MRGSRevenue {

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

    /**
     * Can throw JSONException while the object is assembled, so callers must handle it.
     */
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
