/*
 * Wraps an HTML fragment into a full document with html, head and body tags. It then injects a
 * style block that makes the body fill the page and centers content inside a center element.
 */
package com.melnoto.sdk.internal.helpers

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
object RTBHtmlHelper {

    /**
     * Each check reads the original input, and the replacements match only the exact "<html>",
     * "</head>" and "</html>" tags. For example, "<center>ad</center>" becomes
     * "<html><head></head><body><center>ad</center></body></html>" before the style goes in.
     */
    fun addMissingTags(html: String): String {
        var modifiedHTML = html
        if (!html.contains("<html")) {
            modifiedHTML = "<html>${modifiedHTML}</html>"
        }
        if (!html.contains("<head")) {
            modifiedHTML = modifiedHTML.replace("<html>","<html><head></head>")
        }
        if (!html.contains("<body")) {
            modifiedHTML = modifiedHTML.replace("</head>","</head><body>")
            modifiedHTML = modifiedHTML.replace("</html>","</body></html>")
        }

        modifiedHTML = addGeneralStyle(modifiedHTML)
        return modifiedHTML
    }

    private fun addGeneralStyle(html: String): String {
        var modifiedHTML = html
        val styleString = "<style>body " +
                "{width: 100%; height: 100%; " +
                    "padding:0; " +
                    "margin:0; " +
                    "display: table; " +
                    "scale: 1; " +
                "} " +
                "center {display: table-cell; vertical-align: middle;}" +
                "</style>"
        modifiedHTML = modifiedHTML.replace("</head>","${styleString}</head>")
        return modifiedHTML
    }
}
