package unnamed

/** Whether more of a list can be loaded: [cd1] more is there, [bd1] all is loaded. */
sealed class ed1

object cd1 : ed1()

object bd1 : ed1()

/** A list's readiness: three flags that must all hold, and the time [c] it was last updated. */
class t26(@JvmField val a: Boolean, @JvmField val b: Boolean, @JvmField val c: Long, @JvmField val d: Boolean)

/** A change of style that carries the new size [c]. */
class a90(@JvmField val c: Float)

/** The inputs a produced flag is computed from: [a]'s current value and the state [d]. */
class rc8(@JvmField val a: Source, @JvmField val d: fk5) {
    fun interface Source {
        fun O0(): Any?
    }
}
