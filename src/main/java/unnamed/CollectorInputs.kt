package unnamed

/** Whether more of a list can be loaded: [MoreToLoad] more is there, [AllLoaded] all is loaded. */
sealed class LoadState

object MoreToLoad : LoadState()

object AllLoaded : LoadState()

/** A list's readiness: three flags that must all hold, and the time [c] it was last updated. */
class ListReadiness(@JvmField val a: Boolean, @JvmField val b: Boolean, @JvmField val c: Long, @JvmField val d: Boolean)

/** A change of style that carries the new size [c]. */
class StyleChange(@JvmField val c: Float)

/** The inputs a produced flag is computed from: [a]'s current value and the state [d]. */
class FlagInputs(@JvmField val a: Source, @JvmField val d: MutableState) {
    fun interface Source {
        fun O0(): Any?
    }
}
