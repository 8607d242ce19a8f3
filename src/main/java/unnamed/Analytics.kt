/*
 * Keeps every tracked event with its parameters in a synchronized list that any thread can append
 * to.
 */
package unnamed

import org.json.JSONObject

/** The app's event log: each tracked event with its parameters, in order. */
object Analytics {
    val events: MutableList<Pair<String, JSONObject>> = java.util.Collections.synchronizedList(ArrayList())

    @JvmStatic
    fun track(name: String, params: JSONObject) {
        events.add(name to params)
    }
}
