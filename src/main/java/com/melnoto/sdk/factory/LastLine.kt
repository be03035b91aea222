package com.melnoto.sdk.factory

object LastLine {
    /**
     * Splits the text on line breaks, drops trailing empty lines and returns the last entry.
     * Returns the text unchanged when it has no line break, nothing remains, or splitting fails.
     */
    @JvmStatic
    fun lastLine(text: String?): String? {
        return try {
            // A null text makes the non-null assertion throw, and the catch below returns null for
            // it.
            if (text!!.contains("\n")) {
                // When every line is empty the list is empty, so the elvis falls back to the whole
                // text; "a\nb\n" gives "b".
                return text.split("\n").dropLastWhile { it.isEmpty() }.let { list -> if (list.isNotEmpty()) list.subList(0, list.lastIndex + 1) else emptyList() }
                    .takeIf { it.isNotEmpty() }?.let {
                        text.split("\n").dropLastWhile { it.isEmpty() }.let { list -> if (list.isNotEmpty()) list.subList(0, list.lastIndex + 1) else emptyList() }.last()
                    } ?: text
            } else {
                text
            }
        } catch (e: RuntimeException) {
            text
        }
    }
}
