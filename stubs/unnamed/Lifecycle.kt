// Stand-in for androidx.lifecycle as ActionContinuation calls it: a lifecycle registry that keeps its observers, and the scope that watches it.
package unnamed

object LifecycleStage {
    @JvmField val INITIALIZED = LifecycleState.INITIALIZED
}

/** A lifecycle at [currentState] and the observers added to it. */
class StateRegistry(@JvmField var currentState: LifecycleState) {
    val observers = ArrayList<Any>()

    fun addObserver(observer: Any) {
        // A LifecycleRegistry would send the new observer the events up to the current state; here
        // no event is ever sent.
        observers.add(observer)
    }
}

/** A coroutine scope tied to [registry]: it observes it once registered. */
class LifecycleWatcher(@JvmField val registry: StateRegistry)
