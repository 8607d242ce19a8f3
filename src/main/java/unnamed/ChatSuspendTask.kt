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
                val latest = value as Interaction
                val settings = extra as InteractionScaleNode
                val attachments = payload as ArrayList<Interaction>

                when (latest) {
                    is Press -> attachments.add(latest)
                    is Release -> attachments.removeAll(ScaleInteractionMatch(13))
                    is PressCancel -> attachments.removeAll(ScaleInteractionMatch(14))
                    is HoverEnter -> attachments.add(latest)
                    is HoverExit -> attachments.removeAll(ScaleInteractionMatch(15))
                    is Focus -> attachments.add(latest)
                    is Unfocus -> attachments.removeAll(ScaleInteractionMatch(16))
                }

                // First match wins, so a held Press outranks Focus, which outranks HoverEnter; with an empty
                // list the scale falls back to 1.0f.
                val delayBase = when {
                    (if (attachments.isNotEmpty()) attachments.any { it is Press } else false) -> settings.pressedScale
                    (if (attachments.isNotEmpty()) attachments.any { it is Focus } else false) -> settings.focusedScale
                    (if (attachments.isNotEmpty()) attachments.any { it is HoverEnter } else false) -> settings.hoveredScale
                    else -> 1.0f
                }
                Builders.launch(3, null, scope as CoroutineScope, InteractionAnimation(settings, delayBase, null, 0))
            }
            1 -> {
                val elapsedRef = payload as Ref.ObjectRef<Any?>
                // The job from the previous value is cancelled and joined before a new one is
                // launched, so elapsedRef.element holds at most the latest job.
                val job = elapsedRef.element as Job?
                if (job != null) {
                    job.cancel(ChildCancelledException())
                    job.join()
                }
                val q = scope as CoroutineScope
                elapsedRef.element = Builders.launch(1, null, q, LatestValueBlock(extra as (Any?, Any?) -> Any?, value, q, null, 4))
            }
            2 -> {
                val enabled = value as Boolean
                val snapshot = extra as FlagInputs
                val savedStateFlow = payload as ProduceStateScope
                val configFlow = scope as MutableState

                // When disabled, the config is not read and false is stored.
                val next = if (enabled) {
                    val config = configFlow.value as (Any?, Any?) -> Any?
                    config.invoke(snapshot.source.read(), snapshot.state.value) as Boolean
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
                val buffered = value as ListReadiness
                // Forwarding needs all three flags, c above scope's f(), and extra holding a AllLoaded.
                if (buffered.a && buffered.b && buffered.d && buffered.c > (scope as MutableLongState).longValue && (extra as StateFlow<Any?>).value is AllLoaded) {
                    collector.emit(value)
                }
            }
            6 -> {
                val context = extra as LazyListState
                val collector = payload as FlowCollector<Any?>
                val lastItem = context.layoutInfo().visibleItemsInfo.lastOrNull() as LazyListItemInfo?
                if (lastItem?.index == context.layoutInfo().totalItemsCount - 1) {
                    val pending = (scope as StateFlow<Any?>).value as LoadState
                    val canAppend = pending is MoreToLoad || (pending is AllLoaded && !context.canScrollForward() && !context.canScrollBackward())
                    if (canAppend) {
                        collector.emit(value)
                    }
                }
            }
            7 -> {
                val bodyHolder = extra as Ref.ObjectRef<Any?>
                val collector = payload as DistinctFlow
                val mapped = collector.keySelector.invoke(value)
                val previous = bodyHolder.element

                // FlowInternals.NULL marks that nothing has been emitted, so the first value always passes;
                // after that a value passes only when c.r reports it differs from the last emitted
                // one.
                if (previous === FlowInternals.NULL || !(collector.equivalence.invoke(previous, mapped) as Boolean)) {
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
                current = (scope as suspend (Any?) -> Any?)(value)
                // Values for which the predicate returns true are dropped until the first false.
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
                    FlowAbort.emitAbort(collector, value, originalValue)
                    return
                }
                collector.emit(value)
            }
            10 -> {
                val style = value as StyleChange
                val sizeState = payload as MutableState
                // Nothing happens unless sizeState holds more than one entry.
                if ((sizeState.value as List<*>).size > 1) {
                    (extra as MutableState).value = true
                    (scope as MutableFloatState).floatValue = style.size
                }
            }
            11 -> handleInteraction(value as Interaction)

            12 -> {
                val latest = value as Interaction
                val settings = extra as InteractionOverlayNode
                val attachments = payload as ArrayList<Interaction>

                when (latest) {
                    is Press -> attachments.add(latest)
                    is Release -> attachments.removeAll(BounceInteractionMatch(27))
                    is PressCancel -> attachments.removeAll(BounceInteractionMatch(28))
                    is HoverEnter -> attachments.add(latest)
                    is HoverExit -> attachments.removeAll(BounceInteractionMatch(29))
                    is Focus -> attachments.add(latest)
                    is Unfocus -> attachments.removeAll(BounceFocusMatch(0))
                }

                // Here Press yields full alpha 1.0f and an empty list yields 0.0f.
                val delayBase = when {
                    (if (attachments.isNotEmpty()) attachments.any { it is Press } else false) -> 1.0f
                    (if (attachments.isNotEmpty()) attachments.any { it is Focus } else false) -> settings.focusedAlpha
                    (if (attachments.isNotEmpty()) attachments.any { it is HoverEnter } else false) -> settings.hoveredAlpha
                    else -> 0.0f
                }

                Builders.launch(3, null, scope as CoroutineScope, InteractionAnimation(settings, delayBase, null, 3))
            }
            else -> FlowInternals.withContextUndispatched(payload as CoroutineContext, value, extra, scope as EmitDownstreamBlock)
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
        val shouldLoad = payload as MutableState
        val scrollState = extra as LazyListState

        // These are separate ifs, not else branches; both clear shouldLoad before scrolling.
        if (command is ScrollToItem) {
            val delta = command.target
            shouldLoad.value = false
            // The offset is negated before being passed to l.
            scrollState.requestScrollToItem(delta.index, -delta.offset)
        }

        if (command is ScrollToTop) {
            shouldLoad.value = false
            if (scrollState.canScrollBackward()) {
                // The index passed is clamped to at most 2.
                LazyListState.scrollToItem(kotlin.math.min(scrollState.firstVisibleItemIndex(), 2), scrollState)
                LazyListState.animateScrollToItem(scrollState, 0)
                // The event is tracked only when c() was true.
                val store = (scope as ChatSession).id
                val eventParams = JSONObject()
                eventParams.put("chat_session_id", store)
                Analytics.track("session_scroll_to_top", eventParams)
            }
        }
    }

    suspend fun handleInteraction(interaction: Interaction) {
        val settings = extra as PressBounceNode
        val attachments = payload as ArrayList<Interaction>
        val containsImage: Boolean
        val delayBase: Float

        when (interaction) {
            is Press -> attachments.add(interaction)
            is Release -> attachments.removeAll(OverlayInteractionMatch(15))
            is PressCancel -> attachments.removeAll(OverlayInteractionMatch(16))
            is HoverEnter -> attachments.add(interaction)
            is HoverExit -> attachments.removeAll(OverlayInteractionMatch(17))
            is Focus -> attachments.add(interaction)
            is Unfocus -> attachments.removeAll(OverlayInteractionMatch(18))
        }

        containsImage = if (attachments.isNotEmpty()) attachments.any { it is Press } else false
        delayBase = when {
            // Press presses shrink to 0.96; Focus or HoverEnter give 0.98.
            containsImage -> 0.96f
            (if (attachments.isNotEmpty()) attachments.any { it is Focus } else false) -> 0.98f
            (if (attachments.isNotEmpty()) attachments.any { it is HoverEnter } else false) -> 0.98f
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
        val nextJob = Builders.launch(3, null, scope as CoroutineScope, InteractionAnimation(settings, delayBase, null, 2))
        // Only a job launched while an Press is held is kept; jobs for other targets are launched
        // but not stored.
        if (containsImage) {
            settings.pressJob = nextJob
        }
    }

    /**
     * State 13 has no branch of its own and runs the else path through FlowInternals.withContextUndispatched.
     */
    constructor(downstream: FlowCollector<Any?>, context: CoroutineContext) : this(context, context.fold(0, ThreadContexts.countAll), EmitDownstreamBlock(downstream, null, 7), 13)

    /**
     * State 1 keeps the job reference in payload and the block in extra.
     */
    constructor(jobRef: Ref.ObjectRef<Any?>, launchScope: CoroutineScope, block: (Any?, Any?) -> Any?) : this(jobRef, block, launchScope, 1)
}
