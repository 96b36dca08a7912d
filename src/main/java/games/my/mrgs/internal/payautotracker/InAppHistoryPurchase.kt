/*
 * Wraps one Play purchase history record together with its product type, and gives it value
 * equality and a JSON form. It is built either from a record the billing client returned or from a
 * string written by toJson. The three keys toJson writes are the ones the string constructor
 * reads, so saved purchases round-trip through the wrapper's file.
 */
package games.my.mrgs.internal.payautotracker

import com.android.billingclient.api.PurchaseHistoryRecord

import org.json.JSONObject

internal class InAppHistoryPurchase {
    private val record: PurchaseHistoryRecord
    private val type: String

    companion object {
        private const val PURCHASE_TYPE = "type"
        private const val PURCHASE_RECORD_ORIGINAL = "jsonOriginalPurchaseInfo"
        private const val PURCHASE_SIGNATURE = "purchaseSignature"
    }

    constructor(record: PurchaseHistoryRecord, type: String) {
        this.record = record
        this.type = type
    }

    /**
     * Rebuilds a purchase from a toJson object; a missing key throws JSONException, which
     * restoreHistoryPurchaseSet catches for each entry.
     */
    constructor(historyPurchaseString: String) {
        val saved = JSONObject(historyPurchaseString)
        type = saved.getString(PURCHASE_TYPE)
        val recordRestored = PurchaseHistoryRecord(
            saved.getString(PURCHASE_RECORD_ORIGINAL),
            saved.getString(PURCHASE_SIGNATURE)
        )
        record = recordRestored
    }

    val productIds: List<String>
        get() = record.products

    val purchaseType: String
        get() = type

    val purchaseToken: String
        get() = record.purchaseToken

    val developerPayload: String
        get() = record.developerPayload

    val purchaseTime: Long
        get() = record.purchaseTime

    val originalJson: String
        get() = record.originalJson

    val signature: String
        get() = record.signature

    /**
     * Compares product ids, token, time and signature but not the type, and historyPurchasesSet
     * relies on this to recognise known records.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as InAppHistoryPurchase
        return productIds.containsAll(other.productIds)
                && purchaseToken == other.purchaseToken
                && purchaseTime == other.purchaseTime
                && signature == other.signature
    }

    override fun hashCode(): Int = productIds.plus(purchaseToken).plus(purchaseTime).plus(signature).hashCode()

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put(PURCHASE_RECORD_ORIGINAL, originalJson)
        json.put(PURCHASE_SIGNATURE, signature)
        json.put(PURCHASE_TYPE, type)
        return json
    }
}
