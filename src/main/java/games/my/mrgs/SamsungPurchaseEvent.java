/*
 * Turns a pair of JSON strings describing a Samsung in-app product and its purchase into a
 * receipt-check request. The constructor only stores the strings. toRequest does all the work and
 * returns a new request on each call. It validates both strings, then copies product fields (sku,
 * type, title, description, price) and purchase fields (payment id, purchase id, optional verify
 * URL) into the request. Last, it fills a Samsung-specific block with the price in micros.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

public final class SamsungPurchaseEvent extends MRGSPurchaseEvent {

    public final String productJson;
    public final String purchaseJson;

    /**
     * Only stores the two JSON strings; nothing is parsed or checked until toRequest runs, so bad
     * input only surfaces there.
     */
    public SamsungPurchaseEvent(String productJson, String purchaseJson) {
        super("samsung", true, null);
        this.productJson = productJson;
        this.purchaseJson = purchaseJson;
    }

    @Override
    public MRGSRequest toRequest() {
        // Both strings are checked before any request is built, so an empty product or purchase
        // string fails with IllegalArgumentException instead of yielding a partially filled
        // request.
        if (MRGSStringUtils.isEmpty(productJson)) throw new IllegalArgumentException("productVoJson - cannot be null or empty");
        if (MRGSStringUtils.isEmpty(purchaseJson)) throw new IllegalArgumentException("purchaseVoJson - cannot be null or empty");

        // Распарсим данные о продукте
        MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(statOnly, true);

        // Billing, the statOnly flag and the user id come from the parent event rather than from
        // the JSON.
        request.setBilling(billing);
        request.setUserId(getUserId());
        MRGSMap product = MRGSJson.mapWithString(productJson);
        // Each product text field falls back to "" when its key is absent, so a missing sku, type,
        // title or description becomes an empty string.
        String productSku = (String) product.get("mItemId", "");
        request.setProductSku(productSku);
        String productType = (String) product.get("mType", "");
        request.setProductType(productType);
        String productTitle = (String) product.get("mItemName", "");
        request.setProductTitle(productTitle);
        String productDescription = (String) product.get("mItemDesc", "");
        request.setProductDescription(productDescription);
        // Пришли одновременно цена и валюта - выставляем их
        Optional<Double> price = Optional.empty();
        Object itemPriceDouble = product.get("mItemPrice");
        if (itemPriceDouble != null) price = Optional.of((Double) itemPriceDouble);
        Optional<String> productCurrency = Optional.empty();
        Object currency = product.get("mCurrencyCode");
        if (currency != null) productCurrency = Optional.of((String) currency);
        // A numeric price is used only when both mItemPrice and mCurrencyCode are present;
        // otherwise the preformatted mItemPriceString, or "", is sent. For example, a price of
        // 1.99 with no currency code goes out in its string form.
        if (price.isPresent() && productCurrency.isPresent()) {
            request.setPrice(price.get(), productCurrency.get());
        } else {
            String productPrice = (String) product.get("mItemPriceString", "");
            request.setPrice(productPrice);
        }

        // Распарсим данные о транзакции
        MRGSMap purchase = MRGSJson.mapWithString(purchaseJson);
        // The payment id becomes the transaction id, and the purchase id becomes the receipt.
        String transactionId = (String) purchase.get("mPaymentId", "");
        request.setTransactionId(transactionId);
        String transactionReceipt = (String) purchase.get("mPurchaseId", "");
        request.setTransactionReceipt(transactionReceipt);

        // Если пришёл Verify URL - выставляем
        String verifyUrl = (String) purchase.get("mVerifyUrl", "");
        // The verify URL is set only when it is non-empty; otherwise the request keeps its own
        // value.
        if (verifyUrl != null && verifyUrl.length() > 0) request.setVerifyUrl(verifyUrl);

        // Формируем специальное поле Samsung
        Object samsungPrice = product.get("mItemPrice");
        Optional<String> price_amount_micros = Optional.empty();
        if (samsungPrice != null) {
            // Converts the price to whole micros with rounding, so 1.99 becomes "1990000". Without
            // mItemPrice the micros field is "0", and the currency is "" when mCurrencyCode was
            // absent.
            price_amount_micros = Optional.of(String.valueOf(Math.round((Double) samsungPrice * 1000000)));
        }
        String strPrice_amount_micros = price_amount_micros.orElse("0");
        String strPriceCurrencyCode = productCurrency.orElse("");
        request.setSamsungPurchaseInfo(productSku, transactionId, productType, strPrice_amount_micros, strPriceCurrencyCode);

        return request;
    }
}
