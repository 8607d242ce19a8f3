/*
 * Plain value holders that list loading and flag computation read: a two-state load marker, a
 * list's readiness flags with their update time, a style size, and a flag's source and mutable
 * state.
 */
package unnamed

/** Whether more of a list can be loaded: [MoreToLoad] more is there, [AllLoaded] all is loaded. */
sealed class LoadState

object MoreToLoad : LoadState()

object AllLoaded : LoadState()

/** A list's readiness: three flags that must all hold, and the time [updatedAt] it was last updated. */
class ListReadiness(@JvmField val a: Boolean, @JvmField val b: Boolean, @JvmField val updatedAt: Long, @JvmField val d: Boolean)

/** A change of style that carries the new [size]. */
class StyleChange(@JvmField val size: Float)

/** The inputs a produced flag is computed from: [source]'s current value and the [state]. */
class FlagInputs(@JvmField val source: Source, @JvmField val state: MutableState) {
    fun interface Source {
        fun read(): Any?
    }
}
