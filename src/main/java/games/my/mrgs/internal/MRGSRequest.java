package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;

/**
 * A request of the legacy sender, built from its parts: GET (with the "action"), POST, and
 * SENDING_PARAMS, which only steer the sender (SEND_NOW, NOT_STORE, ...) and are not sent.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class MRGSRequest {

    @NonNull
    protected final MRGSMap mGet = new MRGSMap();
    @NonNull
    protected final MRGSMap mPost = new MRGSMap();
    @NonNull
    protected final MRGSMap mSendingParams = new MRGSMap();

    public MRGSRequest() {
    }

    /**
     * The map that MRGSTransferManager.addToSendingBuffer takes. SENDING_PARAMS is left out while
     * empty.
     */
    @NonNull
    public MRGSMap build() {
        MRGSMap request = new MRGSMap();
        request.put("GET", mGet);
        request.put("POST", mPost);
        if (!mSendingParams.isEmpty()) {
            request.put("SENDING_PARAMS", mSendingParams);
        }
        return request;
    }

    /**
     * A purchase receipt for the SDK's server (action "BankCheckReceipt"), made by the purchase
     * events. The POST params:
     * <ul>
     * <li>statOnly: 1 when the receipt is for the statistics only, 0 when it asks for a check;</li>
     * <li>billing: the store ("google", "huawei", "samsung", "amazon");</li>
     * <li>userId: the buyer's MRGS user id (left out without one: the sender then puts the current
     * user's);</li>
     * <li>transactionId, transactionUser (the store account, Amazon), transactionReceipt (the
     * store's receipt), quantity;</li>
     * <li>product: {productIdentifier, type, title, description, price, localeIdentifier}, price
     * being a number in major units with localeIdentifier its ISO 4217 currency code, or else the
     * store's price text without a currency;</li>
     * <li>purchaseInfo: the store's own data: Google {skuDetails, purchaseData, dataSignature};
     * Huawei and Samsung {productId, transaction_id, type, price_amount_micros,
     * price_currency_code};</li>
     * <li>carrierId (Huawei), verifyUrl (Samsung).</li>
     * </ul>
     * With sendNow the sender sends it at once, ahead of the queue.
     */
    public static class BankCheckReceipt extends MRGSRequest {

        @NonNull
        private final MRGSMap product = new MRGSMap();

        public BankCheckReceipt(boolean statOnly, boolean sendNow) {
            mGet.put("action", "BankCheckReceipt");
            mPost.put("statOnly", statOnly ? 1 : 0);
            mPost.put("product", product);
            if (sendNow) {
                mSendingParams.put("SEND_NOW", Boolean.TRUE);
            }
        }

        public void setBilling(@Nullable String billing) {
            put(mPost, "billing", billing);
        }

        public void setCarrierId(@Nullable String carrierId) {
            put(mPost, "carrierId", carrierId);
        }

        public void setGooglePurchaseInfo(@Nullable String skuDetails, @Nullable String purchaseData, @Nullable String dataSignature) {
            MRGSMap info = new MRGSMap();
            put(info, "skuDetails", skuDetails);
            put(info, "purchaseData", purchaseData);
            put(info, "dataSignature", dataSignature);
            mPost.put("purchaseInfo", info);
        }

        public void setHuaweiPurchaseInfo(@Nullable String productId, @Nullable String orderId, @Nullable String productType,
                                          int priceAmountMicros, @Nullable String currency) {
            mPost.put("purchaseInfo", storeInfo(productId, orderId, productType, priceAmountMicros, currency));
        }

        /**
         * The price in major units with its currency code.
         */
        public void setPrice(double price, @Nullable String currency) {
            product.put("price", price);
            put(product, "localeIdentifier", currency);
        }

        /**
         * The store's price text, when it gives no amount with a currency.
         */
        public void setPrice(@Nullable String price) {
            put(product, "price", price);
            product.remove("localeIdentifier");
        }

        public void setProductDescription(@Nullable String description) {
            put(product, "description", description);
        }

        public void setProductSku(@Nullable String sku) {
            put(product, "productIdentifier", sku);
        }

        public void setProductTitle(@Nullable String title) {
            put(product, "title", title);
        }

        public void setProductType(@Nullable String type) {
            put(product, "type", type);
        }

        public void setQuantity(@Nullable Integer quantity) {
            put(mPost, "quantity", quantity);
        }

        public void setSamsungPurchaseInfo(@Nullable String productId, @Nullable String transactionId, @Nullable String productType,
                                           @Nullable String priceAmountMicros, @Nullable String currency) {
            mPost.put("purchaseInfo", storeInfo(productId, transactionId, productType, priceAmountMicros, currency));
        }

        public void setTransactionId(@Nullable String transactionId) {
            put(mPost, "transactionId", transactionId);
        }

        public void setTransactionReceipt(@Nullable String receipt) {
            put(mPost, "transactionReceipt", receipt);
        }

        public void setTransactionUser(@Nullable String user) {
            put(mPost, "transactionUser", user);
        }

        /**
         * An empty id is left out, so that the sender puts the current user's.
         */
        public void setUserId(@Nullable String userId) {
            put(mPost, "userId", userId == null || userId.isEmpty() ? null : userId);
        }

        public void setVerifyUrl(@Nullable String verifyUrl) {
            put(mPost, "verifyUrl", verifyUrl);
        }

        // What the analytics module reads back.

        @Nullable
        public String getBilling() {
            return (String) mPost.get("billing");
        }

        @Nullable
        public String getTransactionId() {
            return (String) mPost.get("transactionId");
        }

        /**
         * 1 when no quantity was set.
         */
        public int getQuantity() {
            Object quantity = mPost.get("quantity");
            return quantity instanceof Integer ? (Integer) quantity : 1;
        }

        /**
         * The product as set: productIdentifier, type, title, description, price, localeIdentifier.
         */
        @NonNull
        public MRGSMap getProduct() {
            return product;
        }

        /**
         * The store's own data (see the class comment), or null when none was set.
         */
        @Nullable
        public MRGSMap getPurchaseInfo() {
            return (MRGSMap) mPost.get("purchaseInfo");
        }

        @NonNull
        private static MRGSMap storeInfo(@Nullable String productId, @Nullable String transactionId, @Nullable String productType,
                                         @Nullable Object priceAmountMicros, @Nullable String currency) {
            MRGSMap info = new MRGSMap();
            put(info, "productId", productId);
            put(info, "transaction_id", transactionId);
            put(info, "type", productType);
            put(info, "price_amount_micros", priceAmountMicros);
            put(info, "price_currency_code", currency);
            return info;
        }

        /**
         * A null value removes the key, so that no "null" text is sent.
         */
        private static void put(@NonNull MRGSMap map, @NonNull String key, @Nullable Object value) {
            if (value == null) {
                map.remove(key);
            } else {
                map.put(key, value);
            }
        }
    }
}
