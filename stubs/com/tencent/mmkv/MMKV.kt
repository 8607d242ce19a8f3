// Stand-in for Tencent MMKV, a native key-value store: the same calls over an in-memory map.
package com.tencent.mmkv

import java.util.concurrent.ConcurrentHashMap

/** A key-value store; each value keeps the type it was encoded with, and a decode of another type finds nothing. */
class MMKV {
    /**
     * Values live only in this map and are gone with the object, unlike MMKV, which keeps them in
     * a memory-mapped file.
     */
    private val values = ConcurrentHashMap<String, Any>()

    fun contains(key: String): Boolean = values.containsKey(key)

    fun encode(key: String, value: String): Boolean = put(key, value)
    fun encode(key: String, value: Boolean): Boolean = put(key, value)
    fun encode(key: String, value: Float): Boolean = put(key, value)

    fun decodeString(key: String): String? = values[key] as? String
    fun decodeFloat(key: String, default: Float): Float = values[key] as? Float ?: default

    fun decodeString(key: String, default: String): String? = decodeString(key) ?: default
    fun decodeBool(key: String): Boolean = decodeBool(key, false)
    fun decodeBool(key: String, default: Boolean): Boolean = values[key] as? Boolean ?: default

    private fun put(key: String, value: Any): Boolean {
        values[key] = value
        return true
    }
}
