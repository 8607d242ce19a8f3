// Stand-in for the library pieces the UI helpers call outside Compose: coroutine delays, raw durations, JSON errors, Ktor's HTTP cache, animation state, layout and drag data, activity results, reflected callers.
package unnamed

import android.view.DragEvent
import io.ktor.utils.io.ByteReadChannel
import java.lang.reflect.Type
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit
import kotlin.coroutines.Continuation

/** [CancellableResume]'s result: its value, or COROUTINE_SUSPENDED while it waits. */
fun CancellableResume.getResult(): Any? = CancellableResume.resultOf(this)

/** A suspend function's frame: it hands its result on to [completion], in whose context it runs. */
class SuspendFrameImpl(@JvmField val completion: Continuation<Any?>) : Continuation<Any?> {
    override val context: CoroutineContext get() = completion.context
    override fun resumeWith(result: Result<Any?>) = completion.resumeWith(result)
}

object ContinuationUtils {
    /** The stdlib intercepts compiled suspend frames only; the project's own frames go through the context's interceptor. */
    fun intercepted(cont: Continuation<Any?>): Continuation<Any?> =
        cont.intercepted().takeIf { it !== cont } ?: cont.context[ContinuationInterceptor]?.interceptContinuation(cont) ?: cont
}

object Preconditions {
    fun reportIllegalArgument(message: String): Nothing = throw IllegalArgumentException(message)
}

object SharedConstants

/** A Duration in its raw Long form, here its nanoseconds. */
object DurationOps {
    /**
     * Treats the raw Long as a plain count of nanoseconds. Kotlin's own Duration instead stores a
     * unit flag in the lowest bit of its raw value, and it switches to milliseconds for very long
     * spans, so this division matches only this stub's own encoding.
     */
    fun inWholeMillis(duration: Long): Long = duration / 1_000_000

    /** The sum, held at Long.MAX_VALUE or Long.MIN_VALUE where it would overflow. */
    fun plus(first: Long, second: Long): Long {
        val sum = first + second
        return if ((first xor sum) and (second xor sum) < 0) (if (first < 0) Long.MIN_VALUE else Long.MAX_VALUE) else sum
    }
}

object RuntimeFns {
    fun durationOf(value: Long, unit: DurationUnit): Long = unit.toTimeUnit().toNanos(value)
}

object ComposeMath

/** A JSON input the decoder cannot read. */
class JsonDecodeError(message: String) : IllegalArgumentException(message)

/** A value the encoder cannot write as JSON. */
class JsonEncodeError(message: String) : IllegalArgumentException(message)

/** A JSON lexer over [source]; [cursor] is the index of the next character it reads. */
class JsonTokenReader(@JvmField val source: CharSequence, @JvmField var cursor: Int = 0) {
    /** Fails at [position] with [message] and, on the next line, [hint]. */
    fun failAt(position: Int, message: String, hint: String): Nothing =
        throw UiHelpers.jsonDecodingErrorAt(position, message + "\n" + hint, source)
}

/** A serializable type's descriptor: its name and its kind (CLASS, LIST, MAP...). */
class SerialDesc(private val name: String, private val kind: String) {
    fun serialName(): String = name
    fun kind(): String = kind
}

/** An HTTP request: the URL it went to. */
class HttpRequestRef(private val url: String) {
    fun getUrl(): String = url
}

/** An HTTP exchange: the request it sent. */
class HttpCallRef(private val request: HttpRequestRef) {
    fun request(): HttpRequestRef = request
}

/** An HTTP response: its call, body, status, headers, protocol version and times in epoch milliseconds. */
interface HttpResp {
    fun call(): HttpCallRef
    fun content(): ByteReadChannel
    fun status(): Int
    fun headers(): Map<String, String>
    fun version(): String
    fun requestTime(): Long
    fun responseTime(): Long
}

/** A response as the HTTP cache keeps it; [expires] is in epoch milliseconds. */
class CachedEntry(
    val url: String,
    val status: Int,
    val requestTime: Long,
    val responseTime: Long,
    val version: String,
    val expires: Long,
    val headers: Map<String, String>,
    val varyKeys: Map<*, *>,
    val body: ByteArray,
)

/** The HTTP cache's storage. */
interface ResponseSaver {
    suspend fun store(url: String, entry: CachedEntry)
}

/** A spring animation spec. */
data class SpringSpec(val dampingRatio: Float, val stiffness: Float, val visibilityThreshold: Any?)

object CommonFns {
    @JvmField val hexDigits: CharArray = "0123456789abcdef".toCharArray()

    /** When [response] stops being fresh: its request time plus Cache-Control max-age, else its Expires date, else its response time. */
    fun cacheExpires(response: HttpResp): Long {
        fun header(name: String) = response.headers().entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
        // Only the max-age directive is read. Ktor's own cacheExpires reads s-maxage instead when
        // it acts as a shared cache.
        val maxAge = header("Cache-Control")?.split(',')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("max-age=") }?.substringAfter('=')?.toLongOrNull()
        if (maxAge != null) return response.requestTime() + maxAge * 1000
        return header("Expires")?.let { runCatching { ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() }.getOrNull() }
            ?: response.responseTime()
    }

    /** spring: bits 1, 2 and 4 of [mask] leave the damping ratio (1), stiffness (1500) and threshold (none) default. */
    fun spring(dampingRatio: Float, stiffness: Float, visibilityThreshold: Any?, mask: Int): SpringSpec = SpringSpec(
        if (mask and 1 != 0) 1f else dampingRatio,
        if (mask and 2 != 0) 1500f else stiffness,
        if (mask and 4 != 0) null else visibilityThreshold,
    )
}

object SupportFns

object SharedUtils

/** A one-dimensional animation vector. */
class FloatVector(val value: Float)

/** Converts a value to its animation vector and back. */
class TwoWayConverter(val toVector: (Any?) -> FloatVector, val fromVector: (FloatVector) -> Any?)

object CommonDefs {
    @JvmField val floatConverter = TwoWayConverter({ FloatVector(it as Float) }, { it.value })
}

/** An animation's state: its value, velocity, last and finishing frame times (nanoseconds) and whether it runs. */
class AnimState(
    val converter: TwoWayConverter,
    value: Float,
    val velocity: FloatVector,
    val lastFrameNanos: Long,
    val finishedNanos: Long,
    val running: Boolean,
) {
    val valueState = MutableState(value)
}

/** A drag-and-drop event as Compose hands it on. */
class DragEventWrapper(val event: DragEvent)

/** A child to measure; [parentData] is what its modifiers leave for the parent's layout. */
fun interface LayoutMeasurable {
    fun parentData(): Any?
}

/** Parent data that names a child for its layout. */
class LayoutIdData(val layoutId: Any)

/** A contract's result given at once, without launching anything. */
class SyncResult(val value: Any?)

/** A function a reflected call goes to; [parameters] are the types of the arguments it takes. */
fun interface CallableRef {
    fun parameters(): List<Type>
}
