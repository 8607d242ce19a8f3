package unnamed

import android.os.SystemClock
import org.json.JSONObject
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

// One collector class serving several flows; [state] selects which behaviour runs.
class ChatSuspendTask(val payload: Any?, val extra: Any?, val scope: Any?, val state: Int) : FlowCollector<Any?> {
    /**
     * Each branch casts payload, extra and scope to the types its state expects, so a wrong
     * pairing fails with ClassCastException on the first value rather than at construction.
     */
    override suspend fun emit(value: Any?) {
        when (state) {
            0 -> {
                val latest = value as d24
                val settings = extra as InteractionScaleNode
                val attachments = payload as ArrayList<d24>

                when (latest) {
                    is of6 -> attachments.add(latest)
                    is pf6 -> attachments.removeAll(f3(13))
                    is nf6 -> attachments.removeAll(f3(14))
                    is mm3 -> attachments.add(latest)
                    is nm3 -> attachments.removeAll(f3(15))
                    is o23 -> attachments.add(latest)
                    is p23 -> attachments.removeAll(f3(16))
                }

                // First match wins, so a held of6 outranks o23, which outranks mm3; with an empty
                // list the scale falls back to 1.0f.
                val delayBase = when {
                    (if (attachments.isNotEmpty()) attachments.any { it is of6 } else false) -> settings.pressedScale
                    (if (attachments.isNotEmpty()) attachments.any { it is o23 } else false) -> settings.focusedScale
                    (if (attachments.isNotEmpty()) attachments.any { it is mm3 } else false) -> settings.hoveredScale
                    else -> 1.0f
                }
                q82.B(3, null, scope as CoroutineScope, o9(settings, delayBase, null, 0))
            }
            1 -> {
                val elapsedRef = payload as Ref.ObjectRef<Any?>
                // The job from the previous value is cancelled and joined before a new one is
                // launched, so elapsedRef.element holds at most the latest job.
                val job = elapsedRef.element as Job?
                if (job != null) {
                    job.cancel(z9())
                    job.join()
                }
                val q = scope as CoroutineScope
                elapsedRef.element = q82.B(1, null, q, z(extra as hb3, value, q, null, 4))
            }
            2 -> {
                val enabled = value as Boolean
                val snapshot = extra as rc8
                val savedStateFlow = payload as kg6
                val configFlow = scope as fk5

                // When disabled, the config is not read and false is stored.
                val next = if (enabled) {
                    val config = configFlow.value as hb3
                    config.r(snapshot.a.O0(), snapshot.d.value) as Boolean
                } else {
                    false
                }
                savedStateFlow.setValue(next)
            }
            3 -> {
                val result = value as ChatStreamEvent
                val q = scope as CoroutineScope
                val ctx = payload as ChatStreamTracker
                val sentMessageId = ctx.sentMessageId(extra as String)
                val reasoningId = ctx.reasoningId
                val modelName = ctx.startedAt
                val threadId = ctx.mode
                val modelId = ctx.modelId

                // Durations come from elapsedRealtime minus modelName (ctx.startedAt). With
                // startedAt 1000 and a first chunk at 1400 the response logs 400; a completion at
                // 2500 then logs 1100, measured from firstResponseAt.
                if (result is FirstChunkReceived) {
                    // Only the first FirstChunkReceived is logged; later ones see firstResponseAt
                    // already set.
                    if (ctx.firstResponseAt == null) {
                        val now = SystemClock.elapsedRealtime()
                        ctx.firstResponseAt = now
                        ChatMetrics.logResponse(
                            ctx.turnIndex.toInt(),
                            ctx.messageIndex(extra as String),
                            (now - modelName).toInt(),
                            result.message.isReasoning,
                            false,
                            modelId ?: "",
                            sentMessageId,
                            ChatMode.nameOf(threadId),
                            reasoningId,
                            extra as String,
                            ChatStreamTracker.statusLabel(ctx, result),
                            null,
                            ChatStreamTracker.detailLabel(ctx, result),
                            true
                        )
                    }
                } else if (result is ServerBusy) {
                    val now = SystemClock.elapsedRealtime()
                    ChatMetrics.logRequestEnd(
                        ctx.turnIndex.toInt(),
                        ctx.messageIndex(extra as String),
                        (now - (ctx.firstResponseAt ?: modelName)).toInt(),
                        reasoningId in ReasoningModels.ids,
                        false,
                        modelId ?: "",
                        sentMessageId ?: "",
                        ChatMode.nameOf(threadId),
                        reasoningId,
                        ChatStreamTracker.statusLabel(ctx, result),
                        "SERVER_BUSY",
                        ChatStreamTracker.detailLabel(ctx, result),
                        extra as String,
                        false
                    )
                } else if (result is StreamFailed) {
                    val now = SystemClock.elapsedRealtime()
                    // This overwrites firstResponseAt even if a chunk already set it.
                    ctx.firstResponseAt = now
                    ChatMetrics.logResponse(
                        ctx.turnIndex.toInt(),
                        ctx.messageIndex(extra as String),
                        (now - modelName).toInt(),
                        reasoningId in ReasoningModels.ids,
                        result is NetworkFailure,
                        modelId ?: "",
                        sentMessageId,
                        ChatMode.nameOf(threadId),
                        ctx.reasoningId,
                        extra as String,
                        ChatStreamTracker.statusLabel(ctx, result),
                        result.errorCode(),
                        ChatStreamTracker.detailLabel(ctx, result),
                        false
                    )
                    // Failed, stopped and completed streams cancel the scope after logging; ServerBusy
                    // and the request errors do not.
                    q.cancel(null)
                } else if (result is StreamStopped) {
                    val now = SystemClock.elapsedRealtime()
                    ChatMetrics.logRequestEnd(
                        ctx.turnIndex.toInt(),
                        ctx.messageIndex(extra as String),
                        (now - (ctx.firstResponseAt ?: modelName)).toInt(),
                        result.message().isReasoning,
                        false,
                        modelId ?: "",
                        sentMessageId ?: "",
                        ChatMode.nameOf(threadId),
                        ctx.reasoningId,
                        ChatStreamTracker.statusLabel(ctx, result),
                        result.errorCode(),
                        ChatStreamTracker.detailLabel(ctx, result),
                        extra as String,
                        false
                    )
                    q.cancel(null)
                } else if (result is StreamCompleted) {
                    val now = SystemClock.elapsedRealtime()
                    ChatMetrics.logRequestEnd(
                        ctx.turnIndex.toInt(),
                        ctx.messageIndex(extra as String),
                        (now - (ctx.firstResponseAt ?: modelName)).toInt(),
                        result.message.isReasoning,
                        false,
                        modelId ?: "",
                        sentMessageId ?: "",
                        ChatMode.nameOf(threadId),
                        ctx.reasoningId,
                        ChatStreamTracker.statusLabel(ctx, result),
                        null,
                        ChatStreamTracker.detailLabel(ctx, result),
                        extra as String,
                        true
                    )
                    q.cancel(null)
                } else if (result is RequestFailed || result is RequestRejected || result is RequestTimedOut) {
                    val now = SystemClock.elapsedRealtime()
                    bnLogRequestError(ctx, result, now, modelName, reasoningId, modelId, sentMessageId, threadId)
                } else if (result is PartialChunk || result is KeepAlive) {
                    // nothing is recorded for these events
                }
            }
            4 -> handleScrollCommand(value as ScrollCommand)

            5 -> {
                val collector = payload as FlowCollector<Any?>
                val buffered = value as t26
                // Forwarding needs all three flags, c above scope's f(), and extra holding a bd1.
                if (buffered.a && buffered.b && buffered.d && buffered.c > (scope as w36).f() && (extra as StateFlow<Any?>).value is bd1) {
                    collector.emit(value)
                }
            }
            6 -> {
                val context = extra as kq4
                val collector = payload as FlowCollector<Any?>
                val lastItem = context.j().k.lastOrNull() as eq4?
                if (lastItem?.a == context.j().n - 1) {
                    val pending = (scope as StateFlow<Any?>).value as ed1
                    val canAppend = pending is cd1 || (pending is bd1 && !context.d() && !context.c())
                    if (canAppend) {
                        collector.emit(value)
                    }
                }
            }
            7 -> {
                val bodyHolder = extra as Ref.ObjectRef<Any?>
                val collector = payload as DistinctFlow
                val mapped = collector.b.g(value)
                val previous = bodyHolder.element

                // qx5.i marks that nothing has been emitted, so the first value always passes;
                // after that a value passes only when c.r reports it differs from the last emitted
                // one.
                if (previous === qx5.i || !(collector.c.r(previous, mapped) as Boolean)) {
                    // bodyHolder is updated only on emission, so comparisons are always against
                    // the last forwarded value.
                    bodyHolder.element = mapped
                    (scope as FlowCollector<Any?>).emit(value)
                }
            }
            8 -> {
                var current = value
                val skipState = payload as Ref.BooleanRef
                // Once skipState.a is set, every later value is forwarded without calling the
                // predicate.
                if (skipState.element) {
                    (extra as FlowCollector<Any?>).emit(current)
                    return
                }
                current = (scope as u40).r(value)
                // Values for which r returns true are dropped until the first false.
                if (!(current as Boolean)) {
                    skipState.element = true
                    (extra as FlowCollector<Any?>).emit(value)
                }
            }
            9 -> {
                val delayState = payload as Ref.IntRef
                val originalValue = scope
                val collector = extra as FlowCollector<Any?>
                // The counter rises before the check, so line 226 runs only while it is still
                // below 1 after incrementing.
                delayState.element++
                if (delayState.element >= 1) {
                    l35.n(collector, value, originalValue)
                    return
                }
                collector.emit(value)
            }
            10 -> {
                val style = value as a90
                val sizeState = payload as fk5
                // Nothing happens unless sizeState holds more than one entry.
                if ((sizeState.value as List<*>).size > 1) {
                    (extra as fk5).value = true
                    (scope as u36).h(style.c)
                }
            }
            11 -> handleInteraction(value as d24)

            12 -> {
                val latest = value as d24
                val settings = extra as InteractionOverlayNode
                val attachments = payload as ArrayList<d24>

                when (latest) {
                    is of6 -> attachments.add(latest)
                    is pf6 -> attachments.removeAll(dg7(27))
                    is nf6 -> attachments.removeAll(dg7(28))
                    is mm3 -> attachments.add(latest)
                    is nm3 -> attachments.removeAll(dg7(29))
                    is o23 -> attachments.add(latest)
                    is p23 -> attachments.removeAll(kb8(0))
                }

                // Here of6 yields full alpha 1.0f and an empty list yields 0.0f.
                val delayBase = when {
                    (if (attachments.isNotEmpty()) attachments.any { it is of6 } else false) -> 1.0f
                    (if (attachments.isNotEmpty()) attachments.any { it is o23 } else false) -> settings.focusedAlpha
                    (if (attachments.isNotEmpty()) attachments.any { it is mm3 } else false) -> settings.hoveredAlpha
                    else -> 0.0f
                }

                q82.B(3, null, scope as CoroutineScope, o9(settings, delayBase, null, 3))
            }
            else -> qx5.c0(payload as CoroutineContext, value, extra, scope as xr7)
        }
    }

    /**
     * The cast below throws unless result is a RequestError; the only caller passes RequestFailed,
     * RequestRejected or RequestTimedOut.
     */
    private fun bnLogRequestError(
        ctx: ChatStreamTracker,
        result: ChatStreamEvent,
        now: Long,
        modelName: Long,
        reasoningId: String,
        modelId: String?,
        sentMessageId: String?,
        threadId: Int
    ) {
        // toInt truncates the Long interval, so spans beyond Int.MAX_VALUE milliseconds wrap.
        ChatMetrics.logRequestEnd(
            ctx.turnIndex.toInt(),
            ctx.messageIndex(extra as String),
            (now - (ctx.firstResponseAt ?: modelName)).toInt(),
            reasoningId in ReasoningModels.ids,
            result is NetworkFailure,
            modelId ?: "",
            sentMessageId ?: "",
            ChatMode.nameOf(threadId),
            reasoningId,
            ChatStreamTracker.statusLabel(ctx, result),
            (result as RequestError).errorCode(),
            ChatStreamTracker.detailLabel(ctx, result),
            extra as String,
            false
        )
    }

    suspend fun handleScrollCommand(command: ScrollCommand) {
        val shouldLoad = payload as fk5
        val scrollState = extra as kq4

        // These are separate ifs, not else branches; both clear shouldLoad before scrolling.
        if (command is ScrollToItem) {
            val delta = command.target
            shouldLoad.value = false
            // The offset is negated before being passed to l.
            scrollState.l(delta.index, -delta.offset)
        }

        if (command is ScrollToTop) {
            shouldLoad.value = false
            if (scrollState.c()) {
                // The index passed is clamped to at most 2.
                kq4.m(kotlin.math.min(scrollState.h(), 2), scrollState)
                kq4.a(scrollState, 0)
                // The event is tracked only when c() was true.
                val store = (scope as ChatSession).id
                val eventParams = JSONObject()
                eventParams.put("chat_session_id", store)
                Analytics.track("session_scroll_to_top", eventParams)
            }
        }
    }

    suspend fun handleInteraction(interaction: d24) {
        val settings = extra as PressBounceNode
        val attachments = payload as ArrayList<d24>
        val containsImage: Boolean
        val delayBase: Float

        when (interaction) {
            is of6 -> attachments.add(interaction)
            is pf6 -> attachments.removeAll(v17(15))
            is nf6 -> attachments.removeAll(v17(16))
            is mm3 -> attachments.add(interaction)
            is nm3 -> attachments.removeAll(v17(17))
            is o23 -> attachments.add(interaction)
            is p23 -> attachments.removeAll(v17(18))
        }

        containsImage = if (attachments.isNotEmpty()) attachments.any { it is of6 } else false
        delayBase = when {
            // of6 presses shrink to 0.96; o23 or mm3 give 0.98.
            containsImage -> 0.96f
            (if (attachments.isNotEmpty()) attachments.any { it is o23 } else false) -> 0.98f
            (if (attachments.isNotEmpty()) attachments.any { it is mm3 } else false) -> 0.98f
            else -> 1.0f
        }

        // Let a still running press animation show briefly before settling back.
        val activeJob = settings.pressJob
        // pressJob is read here before line 347 hands it null, so the wait depends on the job
        // still running.
        if (activeJob != null && activeJob.isActive && delayBase == 1.0f) {
            delay(60L)
        }

        settings.pressJob?.cancel(null)
        val nextJob = q82.B(3, null, scope as CoroutineScope, o9(settings, delayBase, null, 2))
        // Only a job launched while an of6 is held is kept; jobs for other targets are launched
        // but not stored.
        if (containsImage) {
            settings.pressJob = nextJob
        }
    }

    /**
     * State 13 has no branch of its own and runs the else path through qx5.c0.
     */
    constructor(downstream: FlowCollector<Any?>, context: CoroutineContext) : this(context, context.fold(0, tg8.q), xr7(downstream, null, 7), 13)

    /**
     * State 1 keeps the job reference in payload and the block in extra.
     */
    constructor(jobRef: Ref.ObjectRef<Any?>, launchScope: CoroutineScope, block: hb3) : this(jobRef, block, launchScope, 1)
}
