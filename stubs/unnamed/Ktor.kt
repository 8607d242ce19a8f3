// Ktor's byte-channel writes in the continuation-passing form the app's files call, handed on to ktor-io.
package unnamed

import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.writeInt
import kotlin.coroutines.Continuation

fun ByteChannel.flushAndClose(cont: Continuation<Any?>): Any? = suspendBody(cont) { flushAndClose() }

object ByteWriteChannels {
    fun writeInt(channel: ByteChannel, value: Int, cont: Continuation<Any?>): Any? = suspendBody(cont) { channel.writeInt(value) }
}
