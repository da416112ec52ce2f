package app.dorvoro.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString

/**
 * The Terms and Privacy Policy addresses and the notice that names both.
 */
object Legal {
    const val TERMS = "https://legal.example/terms"
    const val PRIVACY = "https://legal.example/privacy"

    const val NOTICE = "By continuing you agree to the Terms and acknowledge the Privacy Policy."

    /**
     * Returns [text] with "Terms" and "Privacy Policy" set as link annotations to their
     * pages, drawn with [style]. A phrase missing from [text] is left unlinked.
     */
    fun linked(text: String, style: SpanStyle): AnnotatedString =
        buildAnnotatedString {
            append(text)
            // Each phrase links only its first occurrence, since indexOf finds the earliest match;
            // a later repeat stays plain text.
            for ((phrase, url) in listOf("Terms" to TERMS, "Privacy Policy" to PRIVACY)) {
                val at = text.indexOf(phrase)
                if (at >= 0) {
                    // The end index is exclusive, so "Terms" at 22 covers 22 until 27.
                    addLink(LinkAnnotation.Url(url, TextLinkStyles(style)), at, at + phrase.length)
                }
            }
        }
}
