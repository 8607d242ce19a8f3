/*
 * Describes commands that move the chat list: to an item at a pixel offset, or to its top.
 */
package unnamed

/** Where the chat list scrolls: an item and the pixels scrolled past its top. */
open class ScrollTarget(val index: Int, val offset: Int)

/** A command to the chat list's scroll position. */
sealed class ScrollCommand

class ScrollToItem(val target: ScrollTarget) : ScrollCommand()

object ScrollToTop : ScrollCommand()
