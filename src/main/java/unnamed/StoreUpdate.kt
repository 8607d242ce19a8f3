/*
 * Updates stored values one at a time: ValueStore runs each update under a Mutex, so no two
 * updates interleave their read and write. SetValueUpdate is such an update: it emits its value to
 * a collector and returns it as the new stored value.
 */
package unnamed

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.FlowCollector

/** A key of the value store. */
class StoreKey(val name: String)

/** A value store: [update] runs an update of a key's value, one update at a time. */
class ValueStore {
    private val values = HashMap<StoreKey?, Any?>()
    private val lock = Mutex()

    @Suppress("UNCHECKED_CAST")
    fun update(key: StoreKey?, update: (Any?, Any?) -> Any?, cont: Continuation<Any?>): Any? = suspendBody(cont) {
        // A null key is stored like any other, as HashMap allows it.
        lock.withLock { values[key] = (update as suspend (Any?) -> Any?)(values[key]) }
    }
}

/** Holds the app's value store. */
class StoreHolder(@JvmField val store: ValueStore)

/** An update that sets [value] and hands it to [collector]. */
class SetValueUpdate(private val collector: FlowCollector<Any?>, private val value: String?, completion: Continuation<Any?>?) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? = suspendBody(p2 as Continuation<Any?>) {
        collector.emit(value)
        value
    }
}
