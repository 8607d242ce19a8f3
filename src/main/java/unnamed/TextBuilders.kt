/*
 * Closes text onto a builder: "(a" with "b" and ')' gives "(ab)".
 */
package unnamed

object TextBuilders {
    /** Appends [text] and the closing [end] to [builder] and returns the whole text. */
    @JvmStatic
    fun appendClosing(builder: StringBuilder, text: String, end: Char): String = builder.append(text).append(end).toString()
}
