/*
 * Builds a receipt-check request from the three strings a Google purchase provides: product
 * details JSON, purchase data JSON and its signature. toRequest validates them and parses both
 * JSON strings into MRGSMaps. It then derives a transaction id and a price, wraps the signature
 * and data into a receipt JSON, and fills an MRGSRequest.BankCheckReceipt that also carries the
 * raw strings.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

/**
 * Google purchase event.
 */
public final class GooglePurchaseEvent extends MRGSPurchaseEvent {

    public final String skuDetails;
    public final String purchaseData;
    public final String dataSignature;

    /**
     * Returns a GooglePurchaseEvent.
     *
     * @param skuDetails, should not be <code>null</code> or <code>empty</code>.
     * @param purchaseData, should not be <code>null</code> or <code>empty</code>.
     * @param dataSignature, should not be <code>null</code> or <code>empty</code>.
     */
    public GooglePurchaseEvent(String skuDetails, String purchaseData, String dataSignature) {
        super("google", true, null);
        this.skuDetails = skuDetails;
        this.purchaseData = purchaseData;
        this.dataSignature = dataSignature;
    }

    /**
     * @return Request.
     */
    @Override
    public MRGSRequest toRequest() {
        // Validation happens only here. The constructor accepts anything, so an invalid event
        // fails only when converted.
        if (MRGSStringUtils.isEmpty(skuDetails)) {
            throw new IllegalArgumentException("skuDetails - cannot be null or empty");
        }
        if (MRGSStringUtils.isEmpty(purchaseData)) {
            throw new IllegalArgumentException("purchaseData - cannot be null or empty");
        }
        if (MRGSStringUtils.isEmpty(dataSignature)) {
            throw new IllegalArgumentException("dataSignature - cannot be null or empty");
        }

        final MRGSMap purchaseDataMap = MRGSJson.mapWithString(purchaseData);
        final MRGSMap skuDetailsMap = MRGSJson.mapWithString(skuDetails);
        String productSku = (String) skuDetailsMap.get("productId", "");
        String productTitle = (String) skuDetailsMap.get("title", "");
        String productDescription = (String) skuDetailsMap.get("description", "");
        String productType = (String) skuDetailsMap.get("type", "");
        String transactionId;
        // The two test product ids get a new id on each call, built from generateUniqueId plus the
        // Unix time. Without orderId, the id is an MD5 of productId, purchaseTime and
        // purchaseToken concatenated, so the same purchase data always yields the same id.
        if ("android.test.purchased".equals(productSku) || "android.test.reward".equals(productSku)) {
            transactionId = MRGS.generateUniqueId() + MRGS.timeUnix();
        } else if (!purchaseDataMap.containsKey("orderId")) {
            transactionId =  MRGS.md5("" + purchaseDataMap.get("productId") + purchaseDataMap.get("purchaseTime") + purchaseDataMap.get("purchaseToken"));
        } else {
            transactionId = purchaseDataMap.valueForKey("orderId").toString();
        }

        Optional<Double> price;
        final Object priceAmount = skuDetailsMap.get("price_amount_micros");
        if (priceAmount != null) {
            // Converts micros to units: a price_amount_micros of 4990000 gives 4.99. A value that
            // is not numeric makes parseDouble throw NumberFormatException.
            price = Optional.of(Double.parseDouble(priceAmount.toString()) * 0.000001);
        } else {
            price = Optional.empty();
        }

        Optional<String> priceCurrencyCode;
        final Object currencyCode = skuDetailsMap.get("price_currency_code");
        if (currencyCode != null) {
            priceCurrencyCode = Optional.of((String)currencyCode);
        } else {
            priceCurrencyCode = Optional.empty();
        }

        String priceFormatted = (String) skuDetailsMap.get("price", "");
        final String receipt = MRGSJson.stringWithMap(new MRGSMap()
            .addObject("signature", dataSignature)
            .addObject("data", purchaseData));
        // Defaults to 1 when the purchase data has no quantity key.
        Integer quantity = (Integer) purchaseDataMap.get("quantity", 1);

        final MRGSRequest.BankCheckReceipt r = new MRGSRequest.BankCheckReceipt(statOnly, true);
        r.setProductSku(productSku);
        r.setProductDescription(productDescription);
        r.setProductTitle(productTitle);
        r.setProductType(productType);
        r.setUserId(getUserId());
        r.setTransactionId(transactionId);
        r.setTransactionReceipt(receipt);
        r.setBilling(billing);
        // set quantity
        r.setQuantity(quantity);
        // set purchase info
        r.setGooglePurchaseInfo(skuDetails, purchaseData, dataSignature);
        // set price
        if (price.isPresent() && priceCurrencyCode.isPresent()) {
            r.setPrice(price.get(), priceCurrencyCode.get());
        } else {
            r.setPrice(priceFormatted);
        }
        return r;
    }
}
