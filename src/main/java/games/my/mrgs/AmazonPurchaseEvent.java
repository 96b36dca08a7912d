/*
 * Turns three JSON strings from an Amazon purchase into a receipt-check request. The constructor
 * only stores the strings. toRequest checks that each is non-empty, parses each into an MRGSMap,
 * and copies product, receipt and user fields into an MRGSRequest.BankCheckReceipt, together with
 * the inherited statOnly, billing and user id.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * Amazon purchase event.
 */
public final class AmazonPurchaseEvent extends MRGSPurchaseEvent {

    public final String productJson;

    public final String receiptJson;

    public final String userDataJson;

    /**
     * Returns an AmazonPurchaseEvent.
     *
     * @param productJson, should not be <code>null</code> or <code>empty</code>.
     * @param receiptJson, should not be <code>null</code> or <code>empty</code>.
     * @param userDataJson, should not be <code>null</code> or <code>empty</code>.
     */
    public AmazonPurchaseEvent(String productJson, String receiptJson, String userDataJson) {
        super("amazon", true, null);
        this.productJson = productJson;
        this.receiptJson = receiptJson;
        this.userDataJson = userDataJson;
    }

    @Override
    public MRGSRequest toRequest() {
        // The checks run here rather than in the constructor. An event with empty input can
        // therefore be built, and it fails only when converted, throwing IllegalArgumentException
        // for the first empty string found.
        if (MRGSStringUtils.isEmpty(productJson)) {
            throw new IllegalArgumentException("productJson - cannot be null or empty");
        }
        if (MRGSStringUtils.isEmpty(receiptJson)) {
            throw new IllegalArgumentException("receiptJson - cannot be null or empty");
        }
        if (MRGSStringUtils.isEmpty(userDataJson)) {
            throw new IllegalArgumentException("userDataJson - cannot be null or empty");
        }
        final MRGSRequest.BankCheckReceipt r = new MRGSRequest.BankCheckReceipt(statOnly, true);
        r.setBilling(billing);
        final MRGSMap product = MRGSJson.mapWithString(productJson);
        // Each missing key falls back to an empty string. A value under these keys that is not a
        // String makes the cast throw ClassCastException.
        r.setProductSku((String)product.get("sku", ""));
        r.setProductType((String)product.get("productType", ""));
        r.setProductTitle((String)product.get("title", ""));
        r.setProductDescription((String)product.get("description", ""));
        r.setPrice((String)product.get("price", ""));
        final MRGSMap receipt = MRGSJson.mapWithString(receiptJson);
        r.setTransactionId((String)receipt.get("receiptId", ""));
        final MRGSMap userData = MRGSJson.mapWithString(userDataJson);
        // The request's user id comes from the inherited getUserId, while the userId read from
        // userDataJson goes into the transaction user instead.
        r.setUserId(getUserId());
        r.setTransactionUser((String)userData.get("userId", ""));
        return r;
    }

}
