/*
 * Small holder types the app shares. One is a record of what to log about a response that could
 * not be decoded, one is a two-field JSON builder, and one is a keyed value with its first-value
 * and factory functions. The rest are an empty marker and pool and queue holders that carry only a
 * capacity.
 */
package unnamed

import org.json.JSONObject

/** What the app logs about a response it could not decode: the request path, trace ids, body and server. */
class HttpResponseInfo(
    val path: String?,
    val traceId: String?,
    val cfRayId: String?,
    val hwcRay: String?,
    val clientTraceId: String?,
    val body: String?,
    val servedBy: String?,
)

/**
 * objectOf makes two chained put calls on a fresh JSONObject, so if key2 equals key1 the second
 * value replaces the first.
 */
object JsonUtils {
    /** A JSON object of two fields; a null value leaves its field out. */
    fun objectOf(key1: String, value1: Any?, key2: String, value2: Any?): JSONObject = JSONObject().put(key1, value1).put(key2, value2)
}

/** A value kept under [key]: [initial] gives its first value, [factory] builds one from an input. */
class KeyedEntry(val key: String, val initial: () -> Any?, val factory: (Any?) -> Any?)

/** Marks "no value". */
class EmptyMarker

/** A pool sized for [capacity] objects. */
class PoolHolder(val capacity: Int)

/** A queue sized for [capacity] items. */
class QueueHolder(val capacity: Int)
