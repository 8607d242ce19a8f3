// The short names the app's files use for Ktor's byte channels, handed on to ktor-io.
package unnamed

import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.WriterScope
import io.ktor.utils.io.writeInt
import kotlin.coroutines.Continuation

typealias tj0 = ByteChannel
typealias t09 = WriterScope

fun tj0.e(cause: Throwable?) = cancel(cause)
fun tj0.d(cont: Continuation<Any?>): Any? = suspendBody(cont) { flushAndClose() }
fun tj0.a() = close()

object l89 {
    fun k0(channel: tj0, value: Int, cont: Continuation<Any?>): Any? = suspendBody(cont) { channel.writeInt(value) }
}
