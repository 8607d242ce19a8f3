// Stand-in layer over kotlinx.coroutines: the suspend-block base the state machines extend, the calls the
// app's files make with an explicit continuation, handed on to the real library, and small own classes for
// the few library internals they name.
package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref

/** Runs [block] as the body of a suspend call whose caller passed [cont]: its value, or COROUTINE_SUSPENDED. */
fun suspendBody(cont: Continuation<Any?>, block: suspend () -> Any?): Any? = block.startCoroutineUninterceptedOrReturn(cont)

object Builders {
    /** launch: bit 1 of [mask] leaves the context default, bit 2 the start; a start that is not default is UNDISPATCHED. */
    @Suppress("UNCHECKED_CAST")
    fun launch(mask: Int, context: CoroutineContext?, scope: CoroutineScope?, block: (Any?, Any?) -> Any?): Job = scope!!.launch(
        if (mask and 1 != 0) EmptyCoroutineContext else context!!,
        if (mask and 2 != 0) CoroutineStart.DEFAULT else CoroutineStart.UNDISPATCHED,
        block as suspend CoroutineScope.() -> Unit,
    )
}

object CoroutineScopes

/** The cancellation a latest-wins collector hands the job it replaces. */
class ChildCancelledException : CancellationException("Child of the scoped flow was cancelled")

/** Thrown after a flow's last wanted value; [owner] tells whose collect stops. */
class AbortFlowException(@JvmField val owner: Any?) : CancellationException("Flow was aborted, no more elements needed")

object FlowAbort {
    suspend fun emitAbort(collector: FlowCollector<Any?>, value: Any?, owner: Any?) {
        collector.emit(value)
        // Each throw here records a full stack trace, unlike the library's AbortFlowException,
        // which skips filling one in.
        throw AbortFlowException(owner)
    }
}

object ThreadContexts {
    /** Counts a context's thread-context elements. */
    @JvmField val countAll: (Any?, CoroutineContext.Element) -> Any? = { count, element ->
        if (element is ThreadContextElement<*>) count as Int + 1 else count
    }
}

object FlowInternals {
    /** Marks "nothing yet" where null is a value. */
    @JvmField val NULL: Any = SizeMode("NULL", 2)

    /** Marks a finished flow. */
    @JvmField val DONE: Any = SizeMode("DONE", 2)

    /** Runs [block] with [value] in [context] without dispatching, its thread-context elements set while it starts. */
    @Suppress("UNCHECKED_CAST")
    suspend fun withContextUndispatched(context: CoroutineContext, value: Any?, count: Any?, block: (Any?, Any?) -> Any?): Any? = suspendCoroutineUninterceptedOrReturn { cont ->
        val elements = if (count == 0) emptyList() else context.fold(listOf<ThreadContextElement<Any?>>()) { list, element ->
            if (element is ThreadContextElement<*>) list + (element as ThreadContextElement<Any?>) else list
        }
        val states = elements.map { it.updateThreadContext(context) }
        try {
            (block as suspend (Any?) -> Any?).startCoroutineUninterceptedOrReturn(value, object : Continuation<Any?> {
                override val context = context
                override fun resumeWith(result: Result<Any?>) = cont.resumeWith(result)
            })
        } finally {
            elements.indices.reversed().forEach { elements[it].restoreThreadContext(context, states[it]) }
        }
    }
}

/** distinctUntilChangedBy: passes a value on unless [equivalence] finds its key equal to the last passed key. */
class DistinctFlow(@JvmField val upstream: Flow<Any?>, @JvmField val keySelector: (Any?) -> Any?, @JvmField val equivalence: (Any?, Any?) -> Any?) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        val previousKey = Ref.ObjectRef<Any?>().apply { element = FlowInternals.NULL }
        upstream.collect(ChatSuspendTask(this, previousKey, collector, 7))
    }
}

/** The emit-downstream block of an undispatched collector. */
class EmitDownstreamBlock(private val downstream: FlowCollector<Any?>, completion: Continuation<Any?>?, case: Int) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? = suspendBody(p2 as Continuation<Any?>) { downstream.emit(p1) }
}

/** A latest-wins collector's block for one value: runs [block] with [value]. */
class LatestValueBlock(private val block: (Any?, Any?) -> Any?, private val value: Any?, scope: CoroutineScope, completion: Continuation<Any?>?, case: Int) : (Any?, Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? = suspendBody(p2 as Continuation<Any?>) { (block as suspend (Any?) -> Any?)(value) }
}

/**
 * A suspend block written as a state machine: [create] makes a fresh copy for one call, [invokeSuspend] runs it
 * from its label (a failure arrives as a failed Result, which [ResultCheck.checkResult] rethrows), [resumeWith]
 * runs it on and completes [completion] once it no longer suspends; [invoke] starts it with its scope and caller.
 */
abstract class SuspendBlock(private val arity: Int, @JvmField val completion: Continuation<Any?>?) : Continuation<Any?>, (Any?, Any?) -> Any? {
    abstract fun create(cont: Continuation<Any?>?, value: Any?): Continuation<Any?>
    abstract fun invokeSuspend(result: Any?): Any?

    override val context: CoroutineContext get() = completion!!.context

    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            val value = invokeSuspend(if (result.isFailure) result else result.getOrNull())
            if (value === COROUTINE_SUSPENDED) return
            Result.success(value)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // A finished block resumes its completion by a nested call. The standard library's
        // BaseContinuationImpl instead walks a chain of such blocks in a loop, so here a long
        // chain of blocks that finish together deepens the stack.
        completion!!.resumeWith(outcome)
    }
}

@JvmName("joinFrom")
fun Job.join(cont: Continuation<Any?>): Any? = suspendBody(cont) { join() }

fun Flow<Any?>.collect(collector: FlowCollector<Any?>, cont: Continuation<Any?>): Any? = suspendBody(cont) { collect(collector) }
fun MutableSharedFlow<Any?>.emit(cont: Continuation<Any?>, value: Any?): Any? = suspendBody(cont) { emit(value) }

object SharedFlowMarkers {
    /** Marks a shared flow with no initial value. */
    @JvmField val NO_VALUE: Any = SizeMode("NO_VALUE", 2)
}

/** The predicate "the count is above zero". */
class PositiveCountPredicate(arity: Int, completion: Continuation<Any?>?, case: Int) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? = (p1 as Int) > 0
}

/** The predicate "the scale is above zero". */
class PositiveScalePredicate(arity: Int, completion: Continuation<Any?>?) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? = (p1 as Float) > 0f
}

object FlowOperators {
    @Suppress("UNCHECKED_CAST")
    fun collectLatest(flow: Flow<Any?>, action: (Any?, Any?) -> Any?, cont: Continuation<Any?>): Any? = suspendBody(cont) { flow.collectLatest(action as suspend (Any?) -> Unit) }

    @Suppress("UNCHECKED_CAST")
    fun first(flow: Flow<Any?>, predicate: (Any?, Any?) -> Any?, cont: Continuation<Any?>): Any? = suspendBody(cont) { flow.first(predicate as suspend (Any?) -> Boolean) }
}

object Timeouts {
    @Suppress("UNCHECKED_CAST")
    fun withTimeoutOrNull(timeMillis: Long, block: (Any?, Any?) -> Any?, cont: Continuation<Any?>): Any? =
        suspendBody(cont) { withTimeoutOrNull(timeMillis, block as suspend CoroutineScope.() -> Any?) }
}

/** A channel's receive result: [value] holds the element or a [ReceiveFailure]. */
class ReceiveResult(@JvmField val value: Any?)

/** A failed receive. */
open class ReceiveFailure

/** A receive from a closed channel, with the cause it was closed with. */
class ReceiveClosed(@JvmField val cause: Throwable?) : ReceiveFailure()

/** A channel; [receiveCatching] receives an element or a [ReceiveFailure] (boxed in a [ReceiveResult] when it had to wait). */
class BufferedChannel(private val channel: Channel<Any?> = Channel(Channel.UNLIMITED)) : Channel<Any?> by channel {
    companion object {
        fun receiveCatching(channel: BufferedChannel, cont: Continuation<Any?>): Any? {
            val result = suspendBody(cont) {
                // This channel defaults to an unlimited buffer, so a send never waits for this
                // receive; the library's BufferedChannel is always built with a capacity it is
                // given.
                val received = channel.receiveCatching()
                ReceiveResult(if (received.isSuccess) received.getOrNull() else ReceiveClosed(received.exceptionOrNull()))
            }
            return if (result === COROUTINE_SUSPENDED) result else (result as ReceiveResult).value
        }
    }
}

fun SendChannel<Any?>.send(cont: Continuation<Any?>, element: Any?): Any? = suspendBody(cont) { send(element) }

fun CoroutineScopes.coroutineScope(block: (Any?, Any?) -> Any?, cont: Continuation<Any?>): Any? =
    @Suppress("UNCHECKED_CAST") suspendBody(cont) { coroutineScope(block as suspend CoroutineScope.() -> Any?) }

@Suppress("UNCHECKED_CAST")
fun Builders.withContext(context: CoroutineContext, block: (Any?, Any?) -> Any?, cont: Continuation<Any?>): Any? =
    suspendBody(cont) { withContext(context, block as suspend CoroutineScope.() -> Any?) }

