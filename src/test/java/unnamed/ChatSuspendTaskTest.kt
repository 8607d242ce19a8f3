/*
 * Tests ChatSuspendTask, a FlowCollector whose behaviour is chosen by the state its constructor
 * gets, together with DistinctFlow. Most tests push values through the collect helper, which
 * builds the task inside a coroutineScope. Any animation or job the task launches therefore
 * finishes before the checks on nodes, states or the downstream received list. Analytics.events is
 * cleared before each test. The state 3 tests advance Robolectric's clock between events so that
 * logged durations come out exact.
 */
package unnamed

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class ChatSuspendTaskTest {
    private val received = ArrayList<Any?>()
    /**
     * Records everything the forwarding states pass on, in order, for the tests to compare.
     */
    private val downstream = object : FlowCollector<Any?> {
        override suspend fun emit(value: Any?) {
            received.add(value)
        }
    }

    @Before
    fun clearLog() = Analytics.events.clear()

    /**
     * coroutineScope returns only after every child launched in it ends, so animated values have
     * reached their end when collect returns.
     */
    private fun collect(vararg values: Any?, task: (CoroutineScope) -> ChatSuspendTask) = runBlocking {
        coroutineScope { flowOf(*values).collect(task(this)) }
    }

    /** Runs [start], then [end] 20 ms later, and tells whether the node's [value] then only moves toward [to] and reaches it. */
    private fun endsWithoutGoingBack(node: Any, state: Int, start: Interaction, end: Interaction, to: Float, value: () -> Float) = runBlocking {
        val task = ChatSuspendTask(ArrayList<Interaction>(), node, this, state)
        task.emit(start)
        // The 20 ms lets the first interaction's animation get under way, so the second one
        // interrupts it mid-way.
        delay(20)
        val seen = ArrayList<Float>()
        val sampler = launch {
            // Sampling stops once the target is reached or after 2000 samples, so a value that
            // never arrives cannot hang the test.
            while (seen.lastOrNull() != to && seen.size < 2000) {
                seen.add(value())
                delay(1)
            }
        }
        task.emit(end)
        sampler.join()
        // A step passes when its sign matches the direction from the first sample to the target.
        // For example, from 0.93 toward 1f, a drop of 0.01 gives -0.01 × 0.07 < 0 and fails.
        seen.zipWithNext().all { (a, b) -> (b - a) * (to - seen.first()) >= 0 } && seen.last() == to
    }

    @Test
    fun state0ScalesByTheStrongestInteraction() {
        // The three values are the scales for press, focus and hover, and the smallest scale among
        // the held interactions wins.
        val node = InteractionScaleNode(0.9f, 0.95f, 0.97f)
        val held = ArrayList<Interaction>()
        // held is shared across the collects, so interactions persist between calls. Hover and
        // focus together give focus's 0.95.
        collect(HoverEnter(), Focus()) { ChatSuspendTask(held, node, it, 0) }
        assertEquals(0.95f, node.scale)
        collect(Press()) { ChatSuspendTask(held, node, it, 0) }
        assertEquals(0.9f, node.scale)
        collect(Release(), Unfocus()) { ChatSuspendTask(held, node, it, 0) }
        // Release and Unfocus remove their counterparts, leaving only hover at 0.97; with nothing
        // held the scale returns to 1.
        assertEquals(0.97f, node.scale)
        collect(HoverExit()) { ChatSuspendTask(held, node, it, 0) }
        assertEquals(1f, node.scale)
        assertTrue(held.isEmpty())
        assertTrue(endsWithoutGoingBack(node, 0, Press(), Release(), 1f) { node.scale })
    }

    @Test
    fun state11BouncesAndKeepsOnlyThePressJob() {
        val node = PressBounceNode()
        val held = ArrayList<Interaction>()
        // State 11 scales a press to 0.96 and keeps the job that runs the press animation in
        // pressJob.
        collect(Press()) { ChatSuspendTask(held, node, it, 11) }
        val pressJob = node.pressJob!!
        assertEquals(0.96f, node.scale)
        // A cancelled press followed by hover gives hover's 0.98 and keeps the same pressJob
        // object.
        collect(PressCancel(), HoverEnter()) { ChatSuspendTask(held, node, it, 11) }
        assertEquals(0.98f, node.scale)
        assertSame(pressJob, node.pressJob)
        // A new press replaces pressJob with a new job.
        collect(Press()) { ChatSuspendTask(held, node, it, 11) }
        assertEquals(0.96f, node.scale)
        assertTrue(pressJob !== node.pressJob)
        assertTrue(endsWithoutGoingBack(node, 11, HoverEnter(), HoverExit(), 1f) { node.scale })
    }

    @Test
    fun state11WaitsForARunningPressBeforeSettling() = runBlocking {
        val node = PressBounceNode()
        val started = System.nanoTime()
        // Release arrives right after Press, yet the collection takes at least 60 ms and leaves
        // the press job cancelled.
        flowOf(Press(), Release()).collect(ChatSuspendTask(ArrayList<Interaction>(), node, this, 11))
        assertTrue(System.nanoTime() - started >= 60_000_000)
        assertTrue(node.pressJob!!.isCancelled)
    }

    @Test
    fun state12SetsTheOverlayAlpha() {
        // Hover alone sets alpha to the second constructor value. With press held alpha is 1, and
        // with nothing held it is 0.
        val node = InteractionOverlayNode(0.3f, 0.1f)
        val held = ArrayList<Interaction>()
        collect(HoverEnter()) { ChatSuspendTask(held, node, it, 12) }
        assertEquals(0.1f, node.alpha)
        collect(Focus(), Press()) { ChatSuspendTask(held, node, it, 12) }
        assertEquals(1f, node.alpha)
        collect(Release(), Unfocus(), HoverExit()) { ChatSuspendTask(held, node, it, 12) }
        assertEquals(0f, node.alpha)
        assertTrue(endsWithoutGoingBack(node, 12, Press(), Release(), 0f) { node.alpha })
    }

    @Test
    fun state1CancelsThePreviousBlockForTheLatestValue() = runBlocking {
        val started = ArrayList<Any?>()
        val finished = ArrayList<Any?>()
        val block = object : (Any?, Any?) -> Any? {
            // The block receives the value and, as its second argument, the continuation it runs
            // under.
            override fun invoke(p1: Any?, p2: Any?): Any? = suspendBody(p2 as Continuation<Any?>) {
                started.add(p1)
                delay(50)
                finished.add(p1)
            }
        }
        val jobRef = Ref.ObjectRef<Any?>()
        // State 1 cancels a still-running block when the next value arrives. Blocks for 1 and 2
        // start but are cut off in their 50 ms delay, so only 3 finishes.
        coroutineScope { flowOf(1, 2, 3).collect(ChatSuspendTask(jobRef, this, block)) }
        assertEquals(listOf(1, 2, 3), started)
        assertEquals(listOf(3), finished)
    }

    @Test
    fun state2ComputesTheFlagOnlyWhenEnabled() {
        var reads = 0
        val same = object : (Any?, Any?) -> Any? {
            override fun invoke(p1: Any?, p2: Any?): Any? = (p1 == p2).also { reads++ }
        }
        val produced = ProduceStateScope(null)
        val inputs = FlagInputs({ "draft" }, MutableState("draft"))
        // With the flag true, state 2 compares the supplier's value with the state through same
        // and stores the result: "draft" against "draft" gives true.
        collect(true) { ChatSuspendTask(produced, inputs, MutableState(same), 2) }
        assertEquals(true, produced.value)
        inputs.state.value = "other"
        collect(true) { ChatSuspendTask(produced, inputs, MutableState(same), 2) }
        assertEquals(false, produced.value)
        produced.value = true
        // A false flag forces false without calling the comparator, which is why reads stays at 2.
        collect(false) { ChatSuspendTask(produced, inputs, MutableState(same), 2) }
        assertEquals(false, produced.value)
        assertEquals(2, reads)
    }

    /**
     * The tracker's start time comes from the shadowed clock at creation. The map value stored
     * under reply, s1, is what gets logged as sent_message_id.
     */
    private fun tracker(modelId: String? = "m1") = ChatStreamTracker(
        4L, "thinker", modelId, 2, android.os.SystemClock.elapsedRealtime(), linkedMapOf("q0" to "s0", "reply" to "s1"),
    )

    /**
     * Each step advances the shadowed SystemClock by its millis before emitting, so durations
     * equal sums of these numbers.
     */
    private fun streamMetrics(tracker: ChatStreamTracker, scope: CoroutineScope, vararg steps: Pair<Long, ChatStreamEvent>) =
        runBlocking {
            flow {
                for ((millis, event) in steps) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(millis))
                    emit(event)
                }
            }.collect(ChatSuspendTask(tracker, "reply", scope, 3))
        }

    @Test
    fun state3LogsTheFirstChunkOnceAndEndsACompletedStream() {
        val scope = CoroutineScope(Job())
        // A model id listed in ReasoningModels.ids makes the log's mode REASONING.
        ReasoningModels.ids.add("thinker")
        streamMetrics(
            tracker(), scope,
            400L to FirstChunkReceived(ChatMessage("a", isReasoning = true)),
            50L to FirstChunkReceived(ChatMessage("a")),
            50L to PartialChunk(ChatMessage("a")),
            600L to StreamCompleted(ChatMessage("a")),
        )
        // The second FirstChunkReceived at 450 ms logs nothing more, and the partial chunk logs
        // nothing.
        assertEquals(listOf("chat_response", "chat_request_end"), Analytics.events.map { it.first })
        val first = Analytics.events[0].second
        assertEquals(400, first.getInt("duration_ms"))
        assertEquals(1, first.getInt("message_index"))
        assertEquals("s1", first.getString("sent_message_id"))
        assertEquals("REASONING", first.getString("mode"))
        assertEquals("responding", first.getString("status"))
        assertTrue(first.getBoolean("is_reasoning") && first.getBoolean("success"))
        val end = Analytics.events[1].second
        // The end's duration runs from the first response, not from the start: completion at 400 +
        // 50 + 50 + 600 = 1100 ms, less 400, gives 700.
        assertEquals(700, end.getInt("duration_ms"))
        assertTrue(end.getBoolean("success"))
        // A completed stream cancels the scope's job.
        assertFalse(scope.isActive)
    }

    @Test
    fun state3LogsBusyAndRequestErrorsWithoutEndingTheStream() {
        val scope = CoroutineScope(Job())
        streamMetrics(
            tracker(modelId = null), scope,
            100L to ServerBusy,
            20L to RequestTimedOut(),
            30L to RequestRejected("429", "slow down"),
        )
        // Each error logs one event of its own, in arrival order.
        val (busy, timeout, rejected) = Analytics.events.map { it.second }
        assertEquals("SERVER_BUSY", busy.getString("error_code"))
        assertEquals("waiting", busy.getString("status"))
        // A null model id is logged as an empty string.
        assertEquals("", busy.getString("model_id"))
        assertEquals(100, busy.getInt("duration_ms"))
        assertEquals("TIMEOUT", timeout.getString("error_code"))
        assertTrue(timeout.getBoolean("is_network_error"))
        // The events arrive at 100, 120 and 150 ms, and each duration is measured from the start.
        assertEquals(150, rejected.getInt("duration_ms"))
        assertEquals("slow down", rejected.getString("detail"))
        assertFalse(rejected.getBoolean("is_network_error"))
        // None of these errors ends the stream, so the scope stays active.
        assertTrue(scope.isActive)
    }

    @Test
    fun state3FailedAndStoppedStreamsEndTheScope() {
        val failedScope = CoroutineScope(Job())
        val failing = tracker()
        streamMetrics(failing, failedScope, 300L to StreamConnectionLost("E1", "reset"))
        assertEquals(300, Analytics.events[0].second.getInt("duration_ms"))
        assertTrue(Analytics.events[0].second.getBoolean("is_network_error"))
        // A lost connection also records its time as firstResponseAt, here start + 300.
        assertEquals(failing.startedAt + 300, failing.firstResponseAt)
        assertFalse(failedScope.isActive)
        val stoppedScope = CoroutineScope(Job())
        // Events[0] still holds the failing stream's event, so the stopped stream's end is read
        // from index 1.
        streamMetrics(tracker(), stoppedScope, 80L to StreamStopped(ChatMessage("b"), "stopped_by_user"))
        val stopped = Analytics.events[1].second
        assertEquals("chat_request_end", Analytics.events[1].first)
        assertEquals(80, stopped.getInt("duration_ms"))
        // With no response yet, the duration runs from the start (80 ms), and the stop reason is
        // logged as the error code.
        assertEquals("stopped_by_user", stopped.getString("error_code"))
        assertFalse(stoppedScope.isActive)
    }

    private fun listState(first: Int, visible: Int, total: Int) =
        LazyListState(first).apply { visibleItems = visible; totalItems = total }

    @Test
    fun state4ScrollsToItemsAndToTheTop() {
        val follow = MutableState(true)
        val list = listState(12, 5, 30)
        // Scrolling to an item turns following off and moves to index 7, storing the target's
        // offset 40 negated.
        collect(ScrollToItem(ScrollTarget(7, 40))) { ChatSuspendTask(follow, list, ChatSession("s-9"), 4) }
        assertEquals(false, follow.value)
        assertEquals(7, list.firstIndex)
        assertEquals(-40, list.firstOffset)
        // at the end an offset that leaves the list before its end stands; one that carries it past is dropped
        val short = listState(0, 3, 10)
        collect(ScrollToItem(ScrollTarget(7, 3))) { ChatSuspendTask(follow, short, ChatSession("s-9"), 4) }
        assertEquals(7 to -3, short.firstIndex to short.firstOffset)
        collect(ScrollToItem(ScrollTarget(7, -3))) { ChatSuspendTask(follow, short, ChatSession("s-9"), 4) }
        assertEquals(7 to 0, short.firstIndex to short.firstOffset)
        follow.value = true
        // Scrolling to the top turns following off, moves to index 0 and logs
        // session_scroll_to_top with the session id.
        collect(ScrollToTop) { ChatSuspendTask(follow, list, ChatSession("s-9"), 4) }
        assertEquals(false, follow.value)
        assertEquals(0, list.firstIndex)
        assertEquals(listOf("session_scroll_to_top"), Analytics.events.map { it.first })
        assertEquals("s-9", Analytics.events[0].second.getString("chat_session_id"))
        // With the list already at index 0, a second scroll to the top adds no event.
        collect(ScrollToTop) { ChatSuspendTask(follow, list, ChatSession("s-9"), 4) }
        assertEquals(1, Analytics.events.size)
    }

    @Test
    fun state5ForwardsOnlyReadyNewerValuesWhenAllIsLoaded() {
        val loaded = MutableStateFlow<Any?>(AllLoaded)
        val shown = MutableLongState(100)
        val ready = ListReadiness(true, true, 150, true)
        // With everything loaded, only a readiness whose flags are all true and whose number
        // exceeds the shown 100 passes: 150 passes, while 100, a false flag, or 200 with a false
        // last flag are dropped.
        collect(ready, ListReadiness(true, true, 100, true), ListReadiness(true, false, 150, true), ListReadiness(true, true, 200, false)) {
            ChatSuspendTask(downstream, loaded, shown, 5)
        }
        assertEquals(listOf<Any?>(ready), received)
        loaded.value = MoreToLoad
        // Once more can load, even the value that passed before is dropped.
        collect(ready) { ChatSuspendTask(downstream, loaded, shown, 5) }
        assertEquals(1, received.size)
    }

    @Test
    fun state6ForwardsAtTheEndOfTheListWhenMoreCanLoad() {
        val more = MutableStateFlow<Any?>(MoreToLoad)
        // While more can load, a value passes only when the list's last visible item is its last
        // item: 15 + 5 = 20 passes, 3 + 5 < 20 does not, and an empty list never does.
        collect("end") { ChatSuspendTask(downstream, listState(15, 5, 20), more, 6) }
        collect("middle") { ChatSuspendTask(downstream, listState(3, 5, 20), more, 6) }
        collect("empty") { ChatSuspendTask(downstream, listState(0, 5, 0), more, 6) }
        more.value = AllLoaded
        // Once everything is loaded the rule flips: a list that scrolls to its end is ignored, but
        // one whose 3 items fit in 5 visible slots passes.
        collect("scrollable") { ChatSuspendTask(downstream, listState(15, 5, 20), more, 6) }
        collect("fits") { ChatSuspendTask(downstream, listState(0, 5, 3), more, 6) }
        assertEquals(listOf<Any?>("end", "fits"), received)
    }

    @Test
    fun state7PassesValuesWhoseKeyChanged() = runBlocking {
        val length = object : (Any?) -> Any? {
            override fun invoke(p1: Any?): Any? = (p1 as String).length
        }
        val equal = object : (Any?, Any?) -> Any? {
            override fun invoke(p1: Any?, p2: Any?): Any? = p1 == p2
        }
        // Keys are compared with the last value that passed: "b" repeats length 1 and "dd" repeats
        // length 2, but "e" differs from the preceding 2 and passes.
        DistinctFlow(flowOf("a", "b", "cc", "dd", "e"), length, equal).collect(downstream)
        assertEquals(listOf<Any?>("a", "cc", "e"), received)
    }

    @Test
    fun state8DropsWhileThePredicateHolds() {
        var asked = 0
        val predicate: suspend (Any?) -> Any? = { asked++; (it as Int) < 3 }
        // The predicate is asked only until it first fails at 3; after that every value, even the
        // 1, passes without asking.
        collect(1, 2, 3, 1, 5) { ChatSuspendTask(Ref.BooleanRef(), downstream, predicate, 8) }
        assertEquals(listOf<Any?>(3, 1, 5), received)
        assertEquals(3, asked)
    }

    @Test
    fun state9EmitsTheFirstValueThenAborts() {
        val owner = Any()
        // State 9 forwards the first value and then throws AbortFlowException carrying the owner.
        // Nothing here catches it, so it escapes collect.
        val abort = runCatching { collect(1, 2, 3) { ChatSuspendTask(Ref.IntRef(), downstream, owner, 9) } }.exceptionOrNull()
        assertSame(owner, (abort as AbortFlowException).owner)
        assertEquals(listOf<Any?>(1), received)
    }

    @Test
    fun state10ReactsOnlyWithMoreThanOneEntry() {
        val changed = MutableState(false)
        val size = MutableFloatState(0f)
        // A single entry in the list leaves both states untouched.
        collect(StyleChange(14f)) { ChatSuspendTask(MutableState(listOf("one")), changed, size, 10) }
        assertEquals(false, changed.value)
        collect(StyleChange(14f)) { ChatSuspendTask(MutableState(listOf("one", "two")), changed, size, 10) }
        // With two entries the change is flagged and the style's 14f is copied into the size.
        assertEquals(true, changed.value)
        assertEquals(14f, size.floatValue)
    }

    @Test
    fun state13CollectsInTheGivenContext() {
        val local = ThreadLocal<String>()
        val seen = ArrayList<String?>()
        val inner = object : FlowCollector<Any?> {
            override suspend fun emit(value: Any?) {
                seen.add("$value:${local.get()}:${currentCoroutineContext()[CoroutineName]?.name}")
            }
        }
        // State 13 emits to the inner collector inside the given context, so the thread-local
        // element and the coroutine name are visible there.
        collect(1, 2) { ChatSuspendTask(inner, local.asContextElement("inside") + CoroutineName("collector")) }
        assertEquals(listOf("1:inside:collector", "2:inside:collector"), seen)
        // After collection the thread local is back to unset on the test's thread.
        assertNull(local.get())
    }
}
