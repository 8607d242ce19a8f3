/*
 * Routes every value a flow emits to one behaviour chosen by the state number fixed at
 * construction, while payload, extra and scope are untyped and get cast differently in each
 * branch. Some branches keep a shared interaction list and start scale or alpha animations. Others
 * cancel and relaunch a job for each value, compute a produced Boolean, log chat-stream timing
 * metrics, or react to scroll commands. The rest filter values before passing them to a downstream
 * collector. Anything that lasts between calls lives in the passed-in lists, Refs and
 * MutableStates, so one set of those must stay with one collector for the flow's whole life.
 */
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
     * Each branch casts its own fields, so a mismatch between state and the constructor values
     * fails with ClassCastException on the first emission rather than at construction.
     */
    override suspend fun emit(value: Any?) {
        when (state) {
            0 -> {
                val latest = value as Interaction
                val scaleNode = extra as InteractionScaleNode
                // The list comes from outside and persists across emissions, so it builds up the
                // interactions that are currently active.
                val interactions = payload as ArrayList<Interaction>

                // The when has no else branch, so any Interaction subtype not listed leaves the
                // list as it is but still recomputes and relaunches the animation.
                when (latest) {
                    is Press -> interactions.add(latest)
                    is Release -> interactions.removeAll(ScaleInteractionMatch(13))
                    is PressCancel -> interactions.removeAll(ScaleInteractionMatch(14))
                    is HoverEnter -> interactions.add(latest)
                    is HoverExit -> interactions.removeAll(ScaleInteractionMatch(15))
                    is Focus -> interactions.add(latest)
                    is Unfocus -> interactions.removeAll(ScaleInteractionMatch(16))
                }

                // First match wins, so a held Press outranks Focus, which outranks HoverEnter; with an empty
                // list the scale falls back to 1.0f.
                val targetScale = when {
                    (if (interactions.isNotEmpty()) interactions.any { it is Press } else false) -> scaleNode.pressedScale
                    (if (interactions.isNotEmpty()) interactions.any { it is Focus } else false) -> scaleNode.focusedScale
                    (if (interactions.isNotEmpty()) interactions.any { it is HoverEnter } else false) -> scaleNode.hoveredScale
                    else -> 1.0f
                }
                // A new animation coroutine is launched for every emitted interaction, even when
                // targetScale is unchanged, and nothing in this branch cancels the one launched
                // before.
                Builders.launch(3, null, scope as CoroutineScope, InteractionAnimation(scaleNode, targetScale, null, 0))
            }
            1 -> {
                // The same ObjectRef is shared by every emission, which is how the job started for
                // one value can be found when the next value arrives.
                val jobRef = payload as Ref.ObjectRef<Any?>
                // The job from the previous value is cancelled and joined before a new one is
                // launched, so jobRef.element holds at most the latest job.
                val job = jobRef.element as Job?
                if (job != null) {
                    job.cancel(ChildCancelledException())
                    // Joining suspends this emit until the cancelled job has actually finished, so
                    // the old block's work cannot overlap the block started for the new value.
                    job.join()
                }
                val launchScope = scope as CoroutineScope
                // LatestValueBlock receives the block from extra, the current value and the same
                // scope used for launching.
                jobRef.element = Builders.launch(1, null, launchScope, LatestValueBlock(extra as (Any?, Any?) -> Any?, value, launchScope, null, 4))
            }
            2 -> {
                // The Boolean value acts as an on or off switch for the predicate in
                // predicateState.
                val enabled = value as Boolean
                val inputs = extra as FlagInputs
                val produceScope = payload as ProduceStateScope
                val predicateState = scope as MutableState

                // When disabled, the predicate is not read and false is stored.
                val next = if (enabled) {
                    // The predicate is read from state on every emission, so replacing it takes
                    // effect with the next value. If enabled is true and it returns true, true is
                    // stored. If enabled is false, false is stored.
                    val predicate = predicateState.value as (Any?, Any?) -> Any?
                    predicate.invoke(inputs.source.read(), inputs.state.value) as Boolean
                } else {
                    false
                }
                // A value is stored on every emission, even when it equals the previous result.
                produceScope.setValue(next)
            }
            3 -> {
                val event = value as ChatStreamEvent
                val streamScope = scope as CoroutineScope
                val tracker = payload as ChatStreamTracker
                // extra is the message key string and is reused below for the message index and as
                // a logged argument.
                val sentMessageId = tracker.sentMessageId(extra as String)
                // reasoningId is captured once here, but some branches below pass
                // tracker.reasoningId instead, read at logging time.
                val reasoningId = tracker.reasoningId
                val startedAt = tracker.startedAt
                val mode = tracker.mode
                val modelId = tracker.modelId

                // Durations come from elapsedRealtime minus startedAt (tracker.startedAt). With
                // startedAt 1000 and a first chunk at 1400 the response logs 400; a completion at
                // 2500 then logs 1100, measured from firstResponseAt.
                if (event is FirstChunkReceived) {
                    // firstResponseAt acts as a once-only guard, so only the first
                    // FirstChunkReceived is logged and later ones are ignored.
                    if (tracker.firstResponseAt == null) {
                        val now = SystemClock.elapsedRealtime()
                        tracker.firstResponseAt = now
                        // Of the two logResponse calls, this one takes its reasoning flag from the
                        // event's message, and it passes true as its last argument.
                        ChatMetrics.logResponse(
                            tracker.turnIndex.toInt(),
                            tracker.messageIndex(extra as String),
                            (now - startedAt).toInt(),
                            event.message.isReasoning,
                            false,
                            modelId ?: "",
                            sentMessageId,
                            ChatMode.nameOf(mode),
                            reasoningId,
                            extra as String,
                            ChatStreamTracker.statusLabel(tracker, event),
                            null,
                            ChatStreamTracker.detailLabel(tracker, event),
                            true
                        )
                    }
                } else if (event is ServerBusy) {
                    // The ServerBusy duration uses firstResponseAt when it is set and otherwise
                    // startedAt. With startedAt 1000, no chunk yet and busy at 1700, it logs 700.
                    val now = SystemClock.elapsedRealtime()
                    // Here the reasoning flag is membership of reasoningId in ReasoningModels.ids,
                    // not a property of the event.
                    ChatMetrics.logRequestEnd(
                        tracker.turnIndex.toInt(),
                        tracker.messageIndex(extra as String),
                        (now - (tracker.firstResponseAt ?: startedAt)).toInt(),
                        reasoningId in ReasoningModels.ids,
                        false,
                        modelId ?: "",
                        sentMessageId ?: "",
                        ChatMode.nameOf(mode),
                        reasoningId,
                        ChatStreamTracker.statusLabel(tracker, event),
                        "SERVER_BUSY",
                        ChatStreamTracker.detailLabel(tracker, event),
                        extra as String,
                        false
                    )
                } else if (event is StreamFailed) {
                    val now = SystemClock.elapsedRealtime()
                    // Unlike the first-chunk branch, this assignment is not guarded, so a failure
                    // overwrites any earlier firstResponseAt.
                    tracker.firstResponseAt = now
                    // The failure flag passed here is true only when the failure is a
                    // NetworkFailure.
                    ChatMetrics.logResponse(
                        tracker.turnIndex.toInt(),
                        tracker.messageIndex(extra as String),
                        (now - startedAt).toInt(),
                        reasoningId in ReasoningModels.ids,
                        event is NetworkFailure,
                        modelId ?: "",
                        sentMessageId,
                        ChatMode.nameOf(mode),
                        tracker.reasoningId,
                        extra as String,
                        ChatStreamTracker.statusLabel(tracker, event),
                        event.errorCode(),
                        ChatStreamTracker.detailLabel(tracker, event),
                        false
                    )
                    // Failed, stopped and completed streams cancel the scope after logging; ServerBusy
                    // and the request errors do not.
                    streamScope.cancel(null)
                } else if (event is StreamStopped) {
                    val now = SystemClock.elapsedRealtime()
                    ChatMetrics.logRequestEnd(
                        tracker.turnIndex.toInt(),
                        tracker.messageIndex(extra as String),
                        (now - (tracker.firstResponseAt ?: startedAt)).toInt(),
                        event.message().isReasoning,
                        false,
                        modelId ?: "",
                        sentMessageId ?: "",
                        ChatMode.nameOf(mode),
                        tracker.reasoningId,
                        ChatStreamTracker.statusLabel(tracker, event),
                        event.errorCode(),
                        ChatStreamTracker.detailLabel(tracker, event),
                        extra as String,
                        false
                    )
                    // Cancelling streamScope ends whatever is collecting in that scope, so no
                    // later events for this stream are handled.
                    streamScope.cancel(null)
                } else if (event is StreamCompleted) {
                    val now = SystemClock.elapsedRealtime()
                    ChatMetrics.logRequestEnd(
                        tracker.turnIndex.toInt(),
                        tracker.messageIndex(extra as String),
                        (now - (tracker.firstResponseAt ?: startedAt)).toInt(),
                        event.message.isReasoning,
                        false,
                        modelId ?: "",
                        sentMessageId ?: "",
                        ChatMode.nameOf(mode),
                        tracker.reasoningId,
                        ChatStreamTracker.statusLabel(tracker, event),
                        null,
                        ChatStreamTracker.detailLabel(tracker, event),
                        extra as String,
                        true
                    )
                    // Completion passes true as the last argument, while the stopped and error
                    // paths pass false.
                    streamScope.cancel(null)
                } else if (event is RequestFailed || event is RequestRejected || event is RequestTimedOut) {
                    val now = SystemClock.elapsedRealtime()
                    // The request-error cases log through a shared helper. They leave streamScope
                    // active, so further events can still arrive.
                    logRequestError(tracker, event, now, startedAt, reasoningId, modelId, sentMessageId, mode)
                } else if (event is PartialChunk || event is KeepAlive) {
                    // nothing is recorded for these events
                }
            }
            // For this state, payload is a MutableState, extra a LazyListState and scope a
            // ChatSession, as handleScrollCommand casts them.
            4 -> handleScrollCommand(value as ScrollCommand)

            5 -> {
                // payload is the downstream collector, and a value that fails the check below is
                // dropped.
                val collector = payload as FlowCollector<Any?>
                val readiness = value as ListReadiness
                // Forwarding needs all three flags, updatedAt above scope's longValue, and extra holding a AllLoaded.
                if (readiness.a && readiness.b && readiness.d && readiness.updatedAt > (scope as MutableLongState).longValue && (extra as StateFlow<Any?>).value is AllLoaded) {
                    // The comparison is strict. With updatedAt 50 and longValue 50, the value is
                    // dropped.
                    collector.emit(value)
                }
            }
            6 -> {
                val listState = extra as LazyListState
                val collector = payload as FlowCollector<Any?>
                // layoutInfo() is read twice, so the visible item and the total count come from
                // separate reads.
                val lastItem = listState.layoutInfo().visibleItemsInfo.lastOrNull() as LazyListItemInfo?
                if (lastItem?.index == listState.layoutInfo().totalItemsCount - 1) {
                    val loadState = (scope as StateFlow<Any?>).value as LoadState
                    // AllLoaded only allows a pass when the list cannot scroll in either
                    // direction. MoreToLoad passes whenever the last item is visible.
                    val canAppend = loadState is MoreToLoad || (loadState is AllLoaded && !listState.canScrollForward() && !listState.canScrollBackward())
                    if (canAppend) {
                        // The value itself is forwarded, not the load state or the item info.
                        collector.emit(value)
                    }
                }
            }
            7 -> {
                val previousKey = extra as Ref.ObjectRef<Any?>
                val distinctFlow = payload as DistinctFlow
                // The key is computed for every value, including those that end up being dropped.
                val key = distinctFlow.keySelector.invoke(value)
                val previous = previousKey.element

                // FlowInternals.NULL marks that nothing has been emitted, so the first value always passes;
                // after that a value passes only when equivalence reports it differs from the last emitted
                // one.
                if (previous === FlowInternals.NULL || !(distinctFlow.equivalence.invoke(previous, key) as Boolean)) {
                    // previousKey is updated only on emission, so comparisons are always against
                    // the last forwarded value.
                    previousKey.element = key
                    (scope as FlowCollector<Any?>).emit(value)
                }
            }
            8 -> {
                var current = value
                val passAll = payload as Ref.BooleanRef
                // Once passAll.element is set, every later value is forwarded without calling the
                // predicate.
                if (passAll.element) {
                    (extra as FlowCollector<Any?>).emit(current)
                    return
                }
                // The predicate is a suspend function that receives the raw value, and current now
                // holds its result. Example with predicate "greater than 3" on 5, 1, 7: 5 is
                // dropped, 1 returns false, sets passAll and is emitted, and 7 is forwarded
                // without a call.
                current = (scope as suspend (Any?) -> Any?)(value)
                // Values for which the predicate returns true are dropped until the first false.
                if (!(current as Boolean)) {
                    passAll.element = true
                    (extra as FlowCollector<Any?>).emit(value)
                }
            }
            9 -> {
                // The counter starts at whatever the IntRef holds. From 0, the first value
                // increments it to 1 and goes to FlowAbort.emitAbort.
                val count = payload as Ref.IntRef
                val owner = scope
                val collector = extra as FlowCollector<Any?>
                // The counter rises before the check, so the plain emit runs only while it is still
                // below 1 after incrementing.
                count.element++
                if (count.element >= 1) {
                    // The same collector, the value and scope as owner are passed to emitAbort.
                    FlowAbort.emitAbort(collector, value, owner)
                    return
                }
                collector.emit(value)
            }
            10 -> {
                // The size is taken from the emitted StyleChange.
                val style = value as StyleChange
                val entriesState = payload as MutableState
                // Nothing happens unless entriesState holds more than one entry.
                if ((entriesState.value as List<*>).size > 1) {
                    (extra as MutableState).value = true
                    (scope as MutableFloatState).floatValue = style.size
                }
            }
            // For this state, payload is the shared interaction list, extra a PressBounceNode and
            // scope the launch scope.
            11 -> handleInteraction(value as Interaction)

            12 -> {
                val latest = value as Interaction
                val overlayNode = extra as InteractionOverlayNode
                // This list persists across emissions, as in state 0, but it is matched with the
                // Bounce predicates.
                val interactions = payload as ArrayList<Interaction>

                when (latest) {
                    is Press -> interactions.add(latest)
                    is Release -> interactions.removeAll(BounceInteractionMatch(27))
                    is PressCancel -> interactions.removeAll(BounceInteractionMatch(28))
                    is HoverEnter -> interactions.add(latest)
                    is HoverExit -> interactions.removeAll(BounceInteractionMatch(29))
                    is Focus -> interactions.add(latest)
                    is Unfocus -> interactions.removeAll(BounceFocusMatch(0))
                }

                // Here Press yields full alpha 1.0f and an empty list yields 0.0f.
                val targetAlpha = when {
                    (if (interactions.isNotEmpty()) interactions.any { it is Press } else false) -> 1.0f
                    (if (interactions.isNotEmpty()) interactions.any { it is Focus } else false) -> overlayNode.focusedAlpha
                    (if (interactions.isNotEmpty()) interactions.any { it is HoverEnter } else false) -> overlayNode.hoveredAlpha
                    else -> 0.0f
                }

                // A new animation is launched for each interaction, with no cancellation of the
                // previous one in this branch.
                Builders.launch(3, null, scope as CoroutineScope, InteractionAnimation(overlayNode, targetAlpha, null, 3))
            }
            else -> FlowInternals.withContextUndispatched(payload as CoroutineContext, value, extra, scope as EmitDownstreamBlock)
        }
    }

    /**
     * The cast below throws unless event is a RequestError; the only caller passes RequestFailed,
     * RequestRejected or RequestTimedOut.
     */
    private fun logRequestError(
        tracker: ChatStreamTracker,
        event: ChatStreamEvent,
        now: Long,
        startedAt: Long,
        reasoningId: String,
        modelId: String?,
        sentMessageId: String?,
        mode: Int
    ) {
        // The error code comes from the RequestError cast, the failure flag is true only for
        // NetworkFailure, and the last argument is false.
        ChatMetrics.logRequestEnd(
            tracker.turnIndex.toInt(),
            tracker.messageIndex(extra as String),
            (now - (tracker.firstResponseAt ?: startedAt)).toInt(),
            reasoningId in ReasoningModels.ids,
            event is NetworkFailure,
            modelId ?: "",
            sentMessageId ?: "",
            ChatMode.nameOf(mode),
            reasoningId,
            ChatStreamTracker.statusLabel(tracker, event),
            (event as RequestError).errorCode(),
            ChatStreamTracker.detailLabel(tracker, event),
            extra as String,
            false
        )
    }

    /**
     * ScrollToItem and ScrollToTop are checked with separate ifs, so a command that is neither
     * does nothing.
     */
    suspend fun handleScrollCommand(command: ScrollCommand) {
        val shouldLoad = payload as MutableState
        val scrollState = extra as LazyListState

        if (command is ScrollToItem) {
            val target = command.target
            // shouldLoad is cleared before the scroll request.
            shouldLoad.value = false
            // The offset is negated before being passed to requestScrollToItem.
            scrollState.requestScrollToItem(target.index, -target.offset)
        }

        if (command is ScrollToTop) {
            shouldLoad.value = false
            if (scrollState.canScrollBackward()) {
                // Jumping first to the smaller of the first visible index and 2 keeps the
                // animation short. From index 40 it jumps to 2 and animates to 0. From index 1 it
                // stays at 1.
                LazyListState.scrollToItem(kotlin.math.min(scrollState.firstVisibleItemIndex(), 2), scrollState)
                LazyListState.animateScrollToItem(scrollState, 0)
                // The event is tracked only when canScrollBackward() was true.
                val sessionId = (scope as ChatSession).id
                // The event payload is a JSONObject with a single chat_session_id entry, taken
                // from scope.
                val eventParams = JSONObject()
                eventParams.put("chat_session_id", sessionId)
                Analytics.track("session_scroll_to_top", eventParams)
            }
        }
    }

    suspend fun handleInteraction(interaction: Interaction) {
        val bounceNode = extra as PressBounceNode
        val interactions = payload as ArrayList<Interaction>
        val isPressed: Boolean
        val targetScale: Float

        when (interaction) {
            is Press -> interactions.add(interaction)
            is Release -> interactions.removeAll(OverlayInteractionMatch(15))
            is PressCancel -> interactions.removeAll(OverlayInteractionMatch(16))
            is HoverEnter -> interactions.add(interaction)
            is HoverExit -> interactions.removeAll(OverlayInteractionMatch(17))
            is Focus -> interactions.add(interaction)
            is Unfocus -> interactions.removeAll(OverlayInteractionMatch(18))
        }

        // isPressed is also used later to decide whether the new job is kept.
        isPressed = if (interactions.isNotEmpty()) interactions.any { it is Press } else false
        targetScale = when {
            // Press presses shrink to 0.96; Focus or HoverEnter give 0.98.
            isPressed -> 0.96f
            (if (interactions.isNotEmpty()) interactions.any { it is Focus } else false) -> 0.98f
            (if (interactions.isNotEmpty()) interactions.any { it is HoverEnter } else false) -> 0.98f
            else -> 1.0f
        }

        // Let a still running press animation show briefly before settling back.
        val activeJob = bounceNode.pressJob
        // pressJob is read here before it is cancelled below, so the wait depends on the job
        // still running.
        if (activeJob != null && activeJob.isActive && targetScale == 1.0f) {
            // The delay happens before the cancel below, so a running press animation gets 60 ms
            // more before the return to 1.0f starts.
            delay(60L)
        }

        // pressJob is cancelled but not cleared unless a Press is held, so it can still refer to a
        // cancelled job afterwards.
        bounceNode.pressJob?.cancel(null)
        val nextJob = Builders.launch(3, null, scope as CoroutineScope, InteractionAnimation(bounceNode, targetScale, null, 2))
        // Only a job launched while an Press is held is kept; jobs for other targets are launched
        // but not stored.
        if (isPressed) {
            // A later emission reads this job to decide on the delay and then cancels it.
            bounceNode.pressJob = nextJob
        }
    }

    /**
     * State 13 has no branch of its own and runs the else path through FlowInternals.withContextUndispatched.
     */
    constructor(downstream: FlowCollector<Any?>, context: CoroutineContext) : this(context, context.fold(0, ThreadContexts.countAll), EmitDownstreamBlock(downstream, null, 7), 13)

    /**
     * This sets up state 1, with the block in extra and launchScope in scope, matching the casts
     * in that branch.
     */
    constructor(jobRef: Ref.ObjectRef<Any?>, launchScope: CoroutineScope, block: (Any?, Any?) -> Any?) : this(jobRef, block, launchScope, 1)
}
