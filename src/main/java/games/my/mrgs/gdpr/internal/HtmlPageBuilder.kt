/*
 * Builds the final consent page HTML from a template. Each placeholder token found in the template
 * is replaced with the matching localized string. Terms and privacy links then get the project id
 * appended, and if a host is set, default URLs are rewritten to it. With no localization, the
 * template gets only the link rewriting. All inputs come through the constructor, so repeated
 * buildHtml calls give the same result.
 */
package games.my.mrgs.gdpr.internal

import androidx.annotation.RestrictTo
import games.my.mrgs.utils.MRGSStringUtils

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class HtmlPageBuilder(
    private val projectId: String,
    private val publisher: String,
    private val html: String,
    private val host: String? = null,
    private val localization: Localization? = null
) {

    /**
     * Base URLs whose occurrences in the page receive the project id query parameter.
     */
    @Suppress("SpellCheckingInspection")
    private val privacyLinks = listOf(
        "https://legal.example/pub/terms.php",
        "https://legal.example/pub/privacy.php"
    )

    /**
     * Each value is the literal token searched for in the template. The escaped dollar signs stop
     * Kotlin from reading them as string templates.
     */
    enum class PlaceHolder(val placeholder: String) {
        HEADER("\$GDPR_HEADER\$"),
        UPDATE_HEADER("\$GDPR_UPDATE_HEADER\$"),
        TEXT("\$GDPR_TEXT\$"),
        UPDATE_TEXT("\$GDPR_UPDATE_TEXT\$"),
        UPDATE_CHECKBOX("\$GDPR_UPDATE_CHECK_BOX\$"),
        ADVERTISING_TEXT("\$GDPR_ADVERTISING_TEXT\$"),
        ADVERTISING_CHECK_BOX("\$GDPR_ADVERTISING_CHECK_BOX\$"),
        SUBMIT_BUTTON("\$GDPR_SUBMIT_BUTTON\$"),
        CONTINUE_BUTTON("\$GDPR_CONTINUE_BUTTON\$"),
        PUBLISHER_UPDATE_TEXT("\$GDPR_PUBLISHER_UPDATE_TEXT\$")

    }

    private fun findTextByPlaceholder(ph: PlaceHolder, localization: Localization): String {
        return when (ph) {
            PlaceHolder.HEADER -> localization.header
            PlaceHolder.UPDATE_HEADER -> localization.updatedHeader
            PlaceHolder.TEXT -> localization.text
            PlaceHolder.UPDATE_TEXT -> localization.updateText
            PlaceHolder.UPDATE_CHECKBOX -> localization.updateCheckBox
            PlaceHolder.ADVERTISING_TEXT -> localization.advertisingText
            PlaceHolder.ADVERTISING_CHECK_BOX -> localization.advertisingCheckBox
            PlaceHolder.SUBMIT_BUTTON -> localization.submitButton
            PlaceHolder.CONTINUE_BUTTON -> localization.continueButton
            // Publisher text has a nested token, which is filled with the trimmed publisher name.
            PlaceHolder.PUBLISHER_UPDATE_TEXT -> localization.publisherUpdateText
                .replace("\$GDPR_PUBLISHER\$", publisher.trim())
        }
    }

    // Adds the project id to the terms and privacy links and swaps in the custom host, if any.
    private fun modifyTermsLinks(content: String): String {
        // An empty project id skips both the id and the host rewriting and returns the content
        // unchanged.
        return if (projectId.isEmpty() || content.isEmpty()) {
            content
        } else {
            var result = content
            val replaceContent = "appId=$projectId"
            for (link in privacyLinks) {
                // A link that already has a query gets the id put first, so terms.php?x=1 becomes
                // terms.php?appId=ID&x=1. A bare quoted link gets ?appId=ID added inside the
                // quotes.
                if (result.contains("$link?")) {
                    result = result.replace("$link?", "$link?$replaceContent&")
                } else if (result.contains("\"$link\"")) {
                    result = result.replace("\"$link\"", "\"$link?$replaceContent\"")
                }
            }
            val host = this.host
            return if (host.isNullOrEmpty()) {
                result
            } else {
                MRGSStringUtils.replaceDefaultUrls(result, host)
            }
        }
    }

    fun buildHtml(): String {
        var newHtmlContent = html
        val localization = this.localization ?: return modifyTermsLinks(newHtmlContent)

        // Placeholders are replaced in enum order. A token absent from the template is skipped, so
        // its string is never looked up.
        for (ph in PlaceHolder.values()) {
            if (newHtmlContent.contains(ph.placeholder)) {
                var text = findTextByPlaceholder(ph, localization)
                // Text for the "ko" language is wrapped in a paragraph styled with word-break:
                // keep-all and zero margin and padding.
                if (localization.language == "ko") {
                    text = """<p style="word-break: keep-all; margin: 0; padding: 0;">$text</p>"""
                }
                newHtmlContent = newHtmlContent.replace(ph.placeholder, text)
            }
        }

        return modifyTermsLinks(newHtmlContent)
    }
}
