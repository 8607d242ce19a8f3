// Stand-in layer over kotlinx.coroutines and the Kotlin stdlib: the short names the app's files use for
// them, each handed on to the real library; the few that name library internals are small own classes.
package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

typealias pz1 = Continuation<Any?>
typealias q02 = CoroutineScope
typealias i02 = CoroutineContext
typealias j64 = Job
typealias tr7 = StateFlow<Any?>

fun j64.b(cause: CancellationException?) = cancel(cause)
suspend fun j64.W() = join()
fun j64.d(): Boolean = isActive
fun <R> i02.v(operation: (R, CoroutineContext.Element) -> R, initial: R): R = fold(initial, operation)

/** A two-argument function; a suspend block is one whose second argument is its continuation. */
interface hb3 : Function2<Any?, Any?, Any?> {
    fun r(p1: Any?, p2: Any?): Any?
    override fun invoke(p1: Any?, p2: Any?): Any? = r(p1, p2)
}

/** A flow collector whose emit is [a]. */
interface j03 : FlowCollector<Any?> {
    suspend fun a(value: Any?)
    override suspend fun emit(value: Any?) = a(value)
}

/** A suspend predicate. */
fun interface u40 {
    suspend fun r(value: Any?): Any?
}

/** Runs [block] as the body of a suspend call whose caller passed [cont]: its value, or COROUTINE_SUSPENDED. */
fun suspendBody(cont: pz1, block: suspend () -> Any?): Any? = block.startCoroutineUninterceptedOrReturn(cont)

object q82 {
    /** launch: bit 1 of [mask] leaves the context default, bit 2 the start; a start that is not default is UNDISPATCHED. */
    @Suppress("UNCHECKED_CAST")
    fun B(mask: Int, context: i02?, scope: q02, block: hb3): j64 = scope.launch(
        if (mask and 1 != 0) EmptyCoroutineContext else context!!,
        if (mask and 2 != 0) CoroutineStart.DEFAULT else CoroutineStart.UNDISPATCHED,
        block as suspend CoroutineScope.() -> Unit,
    )
}

object u59 {
    fun F(scope: q02, cause: CancellationException?) = scope.cancel(cause)
}

object mc {
    suspend fun F(timeMillis: Long) = delay(timeMillis)
}

/** The cancellation a latest-wins collector hands the job it replaces. */
class z9 : CancellationException("Child of the scoped flow was cancelled")

/** Thrown after a flow's last wanted value; [owner] tells whose collect stops. */
class AbortFlowException(@JvmField val owner: Any?) : CancellationException("Flow was aborted, no more elements needed")

object l35 {
    suspend fun n(collector: j03, value: Any?, owner: Any?) {
        collector.a(value)
        throw AbortFlowException(owner)
    }
}

object tg8 {
    /** Counts a context's thread-context elements. */
    @JvmField val q: (Any?, CoroutineContext.Element) -> Any? = { count, element ->
        if (element is ThreadContextElement<*>) count as Int + 1 else count
    }
}

object qx5 {
    /** Marks "nothing yet" where null is a value. */
    @JvmField val i: Any = SizeMode("NULL", 2)

    /** Runs [block] with [value] in [context] without dispatching, its thread-context elements set while it starts. */
    @Suppress("UNCHECKED_CAST")
    suspend fun c0(context: i02, value: Any?, count: Any?, block: hb3): Any? = suspendCoroutineUninterceptedOrReturn { cont ->
        val elements = if (count == 0) emptyList() else context.fold(listOf<ThreadContextElement<Any?>>()) { list, element ->
            if (element is ThreadContextElement<*>) list + (element as ThreadContextElement<Any?>) else list
        }
        val states = elements.map { it.updateThreadContext(context) }
        try {
            (block as suspend (Any?) -> Any?).startCoroutineUninterceptedOrReturn(value, object : pz1 {
                override val context = context
                override fun resumeWith(result: Result<Any?>) = cont.resumeWith(result)
            })
        } finally {
            elements.indices.reversed().forEach { elements[it].restoreThreadContext(context, states[it]) }
        }
    }
}

class yq6 {
    @JvmField var a: Any? = null
}

class tq6 {
    @JvmField var a: Boolean = false
}

class wq6 {
    @JvmField var a: Int = 0
}

object yn1 {
    fun <T> I0(list: MutableList<T>, predicate: (T) -> Boolean): Boolean = list.removeAll(predicate)
}

object tn1 {
    fun e1(list: List<*>): Any? = list.lastOrNull()
}

typealias i03 = Flow<Any?>
typealias kj2 = DistinctFlow

/** A one-argument function whose call is [g]. */
interface db3 : Function1<Any?, Any?> {
    fun g(p1: Any?): Any?
    override fun invoke(p1: Any?): Any? = g(p1)
}

/** distinctUntilChangedBy: passes a value on unless [equivalence] finds its key equal to the last passed key. */
class DistinctFlow(@JvmField val upstream: i03, @JvmField val keySelector: db3, @JvmField val equivalence: hb3) : i03 {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        val previousKey = yq6().apply { a = qx5.i }
        val downstream = collector as? j03 ?: object : j03 {
            override suspend fun a(value: Any?) = collector.emit(value)
        }
        upstream.collect(ChatSuspendTask(this, previousKey, downstream, 7))
    }
}
val kj2.b: db3 get() = keySelector
val kj2.c: hb3 get() = equivalence

/** The emit-downstream block of an undispatched collector. */
class xr7(private val downstream: j03, completion: pz1?, case: Int) : hb3 {
    override fun r(p1: Any?, p2: Any?): Any? = suspendBody(p2 as pz1) { downstream.a(p1) }
}

/** A latest-wins collector's block for one value: runs [block] with [value]. */
class z(private val block: hb3, private val value: Any?, scope: q02, completion: pz1?, case: Int) : hb3 {
    @Suppress("UNCHECKED_CAST")
    override fun r(p1: Any?, p2: Any?): Any? = suspendBody(p2 as pz1) { (block as suspend (Any?) -> Any?)(value) }
}
