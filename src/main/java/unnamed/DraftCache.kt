/*
 * Stores each owner's drafts as one binary file. keyFor names the file, CacheWriteTask fills a
 * ByteChannel through a launched task and writes its bytes out, and read parses them back. Writer
 * and reader must agree on the layout: an int count, then for each item its key and text, each
 * length-prefixed.
 */
package unnamed

import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.toByteArray
import io.ktor.utils.io.writeFully
import io.ktor.utils.io.writeInt
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** A draft kept for later: its key and text. */
class CachedItem(val key: String, val text: String)

/** What drafts belong to: a chat session, say. */
class CacheOwner(val id: String)

/** Keeps each owner's drafts in a file of [folder], written as a count and then each item. */
class DraftCache(private val folder: File) {
    fun file(key: String?) = File(folder, "$key.bin")

    fun read(key: String?, cont: Continuation<Any?>): Any? = suspendBody(cont) {
        val file = file(key)
        // A missing file reads as an empty list, not an error.
        if (!file.exists()) return@suspendBody emptyList<CachedItem>()
        DataInputStream(ByteArrayInputStream(file.readBytes())).use { input ->
            List(input.readInt()) {
                // Each string reads its length and then exactly that many bytes, key before text.
                // readFully throws EOFException if the file ends early.
                CachedItem(String(ByteArray(input.readInt()).also(input::readFully)), String(ByteArray(input.readInt()).also(input::readFully)))
            }
        }
    }

    companion object {
        @JvmStatic
        fun keyFor(owner: CacheOwner?): String? = owner?.let { "draft_" + it.id }

        /** Writes [item] as its key and text, each a length and its UTF-8 bytes. */
        @JvmStatic
        fun writeItem(cache: DraftCache?, channel: ByteChannel, item: CachedItem?, cont: Continuation<Any?>): Any? = suspendBody(cont) {
            // item!! throws on a null item. The key is written before the text, the order read
            // expects.
            for (part in listOf(item!!.key, item.text)) {
                val bytes = part.toByteArray()
                channel.writeInt(bytes.size)
                channel.writeFully(bytes)
            }
        }
    }
}

/** Writes [items] under [key]: LoginFlowTask case 21 writes them to a channel, whose bytes become the file. */
class CacheWriteTask(private val cache: DraftCache, private val key: String?, private val items: List<Any?>, completion: Continuation<Any?>?) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? = suspendBody(p2 as Continuation<Any?>) {
        val channel = ByteChannel()
        Builders.launch(3, null, p1 as CoroutineScope, LoginFlowTask(channel, items, cache, false, null, 21))
        // channel.toByteArray() waits until the channel is closed, so the file is written only
        // after that. mkdirs creates the folder if needed.
        cache.file(key).apply { parentFile?.mkdirs() }.writeBytes(channel.toByteArray())
    }
}
