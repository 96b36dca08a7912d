/*
 * Builds a receipt-check request from a Huawei purchase's data JSON and signature, plus an
 * optional carrier id. toRequest validates the two required strings and parses the data JSON. It
 * then maps the kind code to a product type, derives the price in two scales, and fills an
 * MRGSRequest.BankCheckReceipt.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

/**
 * Huawei purchase event.
 */
public final class HuaweiPurchaseEvent extends MRGSPurchaseEvent {

    public final String inAppPurchaseData;
    public final String inAppSignature;
    public final String carrierId;

    /**
     * Returns a HuaweiPurchaseEvent.
     *
     * @param inAppPurchaseData, should not be <code>null</code> or <code>empty</code>.
     * @param inAppSignature, should not be <code>null</code> or <code>empty</code>.
     * @param carrierId, could be <code>null</code>.
     */
    public HuaweiPurchaseEvent(String inAppPurchaseData, String inAppSignature, String carrierId) {
        super("huawei", true, null);
        this.inAppPurchaseData = inAppPurchaseData;
        this.inAppSignature = inAppSignature;
        this.carrierId = carrierId;
    }

    @Override
    public MRGSRequest toRequest() {
        if (MRGSStringUtils.isEmpty(inAppPurchaseData)) {
            throw new IllegalArgumentException("inAppPurchaseDataJson - cannot be null or empty");
        }
        if (MRGSStringUtils.isEmpty(inAppSignature)) {
            throw new IllegalArgumentException("inAppSignature - cannot be null or empty");
        }
        final MRGSMap json = MRGSJson.mapWithString(inAppPurchaseData);
        String productId = (String) json.get("productId", "");
        String productName = (String) json.get("productName", "");
        // kind 0, 1 and 2 become cons, noncons and subs. A missing kind defaults to -1, and that
        // or any other code leaves the type as unknown.
        int producType = (Integer) json.get("kind", -1);
        String productType = "unknown";
        switch (producType) {
            case 0:
                productType = "cons";
                break;
            case 1:
                productType = "noncons";
                break;
            case 2:
                productType = "subs";
                break;
        }
        String orderId = (String) json.get("orderId", "");
        Optional<Double> price;
        final Object priceAmount = json.get("price");
        if (priceAmount != null) {
            // The price field is read as hundredths of a unit: 499 gives 4.99.
            price = Optional.of(Double.parseDouble(priceAmount.toString()) * 0.01);
        } else {
            price = Optional.empty();
        }
        String currency = (String) json.get("currency", "");

        String receipt = MRGSJson.stringWithMap(new MRGSMap()
            .addObject("signature", inAppSignature)
            .addObject("data", inAppPurchaseData));

        final MRGSRequest.BankCheckReceipt r = new MRGSRequest.BankCheckReceipt(statOnly, true);
        r.setProductSku(productId);
        r.setProductTitle(productName);
        r.setProductType(productType);
        r.setUserId(getUserId());
        r.setTransactionId(orderId);
        r.setTransactionReceipt(receipt);
        r.setBilling(billing);
        // set huawei purchase info
        Object priceObject = json.get("price");
        Optional<Integer> priceMicrosInt;
        if (priceObject != null) {
            // The same price scaled to micros for the Huawei info: 499 becomes 4990000, and an
            // absent price is passed as 0. Integer.parseInt here rejects a price written with a
            // fraction by throwing NumberFormatException.
            priceMicrosInt = Optional.of(Integer.parseInt(priceObject.toString()) * 10000);
        } else {
            priceMicrosInt = Optional.empty();
        }
        r.setHuaweiPurchaseInfo(productId, orderId, productType, priceMicrosInt.orElse(0), currency);
        // carrierId is optional and is set only when non-empty.
        if (MRGSStringUtils.isNotEmpty(this.carrierId)) {
            r.setCarrierId(carrierId);
        }
        // set price
        if (price.isPresent() && (currency.length() > 0)) {
            r.setPrice(price.get(), currency);
        }
        return r;
    }
}
