/*
 * Picks which consent HTML asset and which localization to show, and checks that an asset exists.
 * findSuitableXmlFile routes on the show reason to one of three per-reason helpers. Each helper
 * returns the configured file name, or a built-in default when that name is null or empty. A PIPA
 * agreement on initial display bypasses that routing. findSuitableLocalization matches the device
 * locale against the given localizations, then falls back to "en" or null. checkAssets reports a
 * missing asset only by throwing, so callers must handle its exceptions.
 */
package games.my.mrgs.gdpr.internal

import android.content.Context
import android.util.Log
import androidx.annotation.VisibleForTesting
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRLocalization
import games.my.mrgs.gdpr.MRGSGDPRRegulation
import games.my.mrgs.gdpr.MRGSGDPRShowParams
import games.my.mrgs.gdpr.MRGSGDPRShowReason
import java.io.File
import java.io.IOException
import java.util.LinkedHashMap
import java.util.Locale

const val DEFAULT_LOCALIZATION_LANGUAGE = "en"

/**
 * Splits the path into folder and name, lists that asset folder, and throws IllegalStateException
 * if the name is absent. A path with no folder lists the asset root.
 */
@Throws(IllegalStateException::class, IOException::class)
internal fun Context.checkAssets(pathname: String) {
    val htmlFile = File(pathname)
    val list = assets.list(htmlFile.parent ?: "") ?: throw IllegalStateException("assets list is null.")
    if (!list.contains(htmlFile.name)) {
        throw IllegalStateException(""" Couldn't find file in assets: $pathname""")
    }
}

internal fun findSuitableLocalization(localizations: List<MRGSGDPRLocalization>): MRGSGDPRLocalization? {
    val localizationsMap = LinkedHashMap<String, MRGSGDPRLocalization>()
    // Later entries with the same language overwrite earlier ones, so the last duplicate wins.
    localizations.forEach { localizationsMap[it.language] = it }

    val defaultLocale = Locale.getDefault()
    val language = defaultLocale.language
    val country = defaultLocale.country
    // For example, a default locale of en_US yields "en-US", which is tried first, then "en".
    val languageCode = "$language-$country"

    // Lookup is an exact string match: the full language-country tag first, then the bare
    // language.
    val localizedContent = localizationsMap[languageCode] ?: localizationsMap[language]

    return if (localizedContent != null) {
        Log.w("MRGSGDPR", "Find localization for locale: $languageCode")
        localizedContent
    } else {
        val defaultContent = localizationsMap[DEFAULT_LOCALIZATION_LANGUAGE]
        if (defaultContent != null) {
            Log.w("MRGSGDPR", "Find localization for default language: $DEFAULT_LOCALIZATION_LANGUAGE")
            defaultContent
        } else {
            Log.w("MRGSGDPR", "Couldn't find localization neither for locale: $languageCode nor for default language: $DEFAULT_LOCALIZATION_LANGUAGE")
            null
        }
    }
}

internal fun findSuitableXmlFile(params: MRGSGDPRShowParams, reason: MRGSGDPRShowReason, agreement: MRGSGDPRAgreement?, isAdvertisingAccepted: Boolean): String? {
    // PIPA on initial display is checked before the general routing, so the advertising flag has
    // no effect there.
    return if (reason == MRGSGDPRShowReason.INITIAL && agreement?.regulation == MRGSGDPRRegulation.PIPA) {
        if (params.pipaInitialAgreementFile.isNullOrEmpty()) {
            "mrgspipa_advertising.html"
        } else {
            params.pipaInitialAgreementFile
        }
    } else when (reason) {
        MRGSGDPRShowReason.INITIAL -> findInitialSuitableXmlFile(params.initialAgreementFile, params.withAdvertising())
        // The advertising variant is chosen only when advertising is enabled and not yet accepted.
        // For example, enabled and already accepted gives mrgsgdpr_update.html.
        MRGSGDPRShowReason.VERSION_UPDATE -> findUpdateSuitableXmlFile(params.updateAgreementFile, withAdvertising = params.withAdvertising() && !isAdvertisingAccepted)
        MRGSGDPRShowReason.PUBLISHER_UPDATE -> findPublisherSuitableXmlFile(params.publisherUpdateFile)
        else -> null
    }
}

@VisibleForTesting
internal fun findInitialSuitableXmlFile(initialFile: String?, withAdvertising: Boolean): String {
    return if (initialFile.isNullOrEmpty()) {
        if (withAdvertising) "mrgsgdpr_advertising.html" else "mrgsgdpr.html"
    } else {
        initialFile
    }
}

@VisibleForTesting
internal fun findUpdateSuitableXmlFile(updateFile: String?, withAdvertising: Boolean): String {
    return if (updateFile.isNullOrEmpty()) {
        if (withAdvertising) "mrgsgdpr_update_advertising.html" else "mrgsgdpr_update.html"
    } else {
        updateFile
    }
}

@VisibleForTesting
internal fun findPublisherSuitableXmlFile(publisherFile: String?): String {
    return if (publisherFile.isNullOrEmpty()) "mrgsgdpr_publisher_update.html" else publisherFile
}
