// Stand-in for the Compose runtime, foundation and lazy-list pieces the app's files call: interactions,
// state holders and the lazy list's scroll state.
package unnamed

import kotlinx.coroutines.delay

/** An interaction a component sees: press, release, cancel, hover enter and exit, focus and unfocus. */
interface d24
class of6 : d24
class pf6 : d24
class nf6 : d24
class mm3 : d24
class nm3 : d24
class o23 : d24
class p23 : d24

/** The state a produceState block writes. */
class kg6(initial: Any?) : fk5(initial)

/** A Long state: [f] reads, [h] writes. */
class w36(var value: Long) {
    fun f(): Long = value
    fun h(value: Long) {
        this.value = value
    }
}

/** A Float state: [h] writes. */
class u36(var value: Float) {
    fun h(value: Float) {
        this.value = value
    }
}

/** A lazy list item's place: [a] is its index. */
class eq4(@JvmField val a: Int)

/** A lazy list's layout: [k] the visible items, [n] the count of all items. */
class ListLayoutInfo(@JvmField val k: List<eq4>, @JvmField val n: Int)

/**
 * A lazy list's scroll state: the first visible item and its offset, over [totalItems] items of which
 * [visibleItems] fit the viewport (the list sets both when it lays out).
 */
class kq4(var firstIndex: Int = 0, var firstOffset: Int = 0) {
    var totalItems = 0
    var visibleItems = 0

    /** Scrolls to [index], [offset] pixels into it, on the next layout. */
    fun l(index: Int, offset: Int) {
        firstIndex = index.coerceIn(0, maxOf(totalItems - 1, 0))
        firstOffset = offset
    }

    fun c(): Boolean = firstIndex > 0 || firstOffset > 0
    fun d(): Boolean = firstIndex + visibleItems < totalItems
    fun h(): Int = firstIndex
    fun j(): ListLayoutInfo =
        ListLayoutInfo((firstIndex until minOf(firstIndex + visibleItems, totalItems)).map { eq4(it) }, totalItems)

    companion object {
        suspend fun m(index: Int, state: kq4) = state.l(index, 0)

        /** Scrolls item by item, a frame each, until [index] is the first visible item. */
        suspend fun a(state: kq4, index: Int) {
            val target = index.coerceIn(0, maxOf(state.totalItems - 1, 0))
            state.firstOffset = 0
            while (state.firstIndex != target) {
                delay(16)
                state.l(state.firstIndex + if (target > state.firstIndex) 1 else -1, 0)
            }
        }
    }
}
