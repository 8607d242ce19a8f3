// Stand-in for the Compose runtime, foundation and lazy-list pieces the app's files call: interactions,
// state holders and the lazy list's scroll state.
package unnamed

import android.graphics.Rect
import android.view.ScrollCaptureSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.Flow
import kotlin.jvm.internal.Ref

/** An interaction a component sees: press, release, cancel, hover enter and exit, focus and unfocus. */
interface Interaction
/**
 * These interactions carry nothing, unlike Compose's, where a press holds its position and a
 * release, cancel, exit, unfocus or drag stop holds the interaction it ends.
 */
class Press : Interaction
class Release : Interaction
class PressCancel : Interaction
class HoverEnter : Interaction
class HoverExit : Interaction
class Focus : Interaction
class Unfocus : Interaction
class DragStart : Interaction
class DragStop : Interaction

/** The state a produceState block writes. */
class ProduceStateScope(initial: Any?) : MutableState(initial)

/** A Long state. */
class MutableLongState(var longValue: Long)

/** A Float state. */
class MutableFloatState(var floatValue: Float)

/** A lazy list item's place: its [index], its [key], its [offset] from the viewport's top and its [size], in px. */
class LazyListItemInfo(@JvmField val index: Int, val key: Any? = index, val offset: Int = 0, val size: Int = 0)

/** A lazy list's layout: the visible items, the count of all items, the viewport's end and the padding after the content. */
class ListLayoutInfo(@JvmField val visibleItemsInfo: List<LazyListItemInfo>, @JvmField val totalItemsCount: Int, val viewportEndOffset: Int = 0, val afterContentPadding: Int = 0) {
}

/**
 * A lazy list's scroll state: the first visible item and its offset, over [totalItems] items of which
 * [visibleItems] fit the viewport (the list sets both when it lays out).
 */
class LazyListState(var firstIndex: Int = 0, var firstOffset: Int = 0) {
    var totalItems = 0
    var visibleItems = 0
    val interactionSource = InteractionTracker()

    /** The scroll asked for since the last layout; [scrolls] counts them, so that a running scroll stops at a newer one. */
    private var requested: Pair<Int, Int>? = null
    private var scrolls = 0

    /** Scrolls to [index], [offset] pixels into it, as far as the items laid out let it; the next layout places it again. */
    fun requestScrollToItem(index: Int, offset: Int) {
        scrolls++
        requested = index to offset
        place(index, offset)
    }

    /** The list has laid out [totalItems]: the scroll asked for since, else the current one, rests within them. */
    fun laidOut() {
        val (index, offset) = requested ?: (firstIndex to firstOffset)
        requested = null
        place(index, offset)
    }

    /** The last first index: the list never scrolls past the point where its last item sits at the bottom of the viewport. */
    fun endIndex(): Int = maxOf(totalItems - visibleItems, 0)

    private fun place(index: Int, offset: Int) {
        firstIndex = index.coerceIn(0, endIndex())
        firstOffset = if (firstIndex < endIndex() || (index == firstIndex && offset < 0)) offset else 0
    }

    fun canScrollBackward(): Boolean = firstIndex > 0 || firstOffset > 0
    fun canScrollForward(): Boolean = firstIndex + visibleItems < totalItems
    fun firstVisibleItemIndex(): Int = firstIndex
    /** The keys of the items, as the list last laid them out. */
    var itemKeys: List<Any?> = emptyList()

    /** Each item is [ITEM_HEIGHT] px high; the viewport holds [visibleItems] of them. */
    fun layoutInfo(): ListLayoutInfo = ListLayoutInfo(
        (firstIndex until minOf(firstIndex + visibleItems, totalItems)).map {
            LazyListItemInfo(it, itemKeys.getOrElse(it) { _ -> it }, (it - firstIndex) * ITEM_HEIGHT - firstOffset, ITEM_HEIGHT)
        },
        totalItems,
        visibleItems * ITEM_HEIGHT,
    )

    companion object {
        // Every item gets this fixed height here, whereas Compose measures each item.
        const val ITEM_HEIGHT = 100

        suspend fun scrollToItem(index: Int, state: LazyListState) = state.requestScrollToItem(index, 0)

        /** Scrolls item by item, a frame each, until [index] is the first visible item, or as near as the end lets it, or a newer scroll starts; it replaces a scroll still waiting for a layout. */
        suspend fun animateScrollToItem(state: LazyListState, index: Int) {
            val scroll = ++state.scrolls
            state.requested = null
            state.firstOffset = 0
            while (state.scrolls == scroll && state.firstIndex != index.coerceIn(0, state.endIndex())) {
                // The scroll moves one whole item per 16 ms delay, unlike Compose's
                // animateScrollToItem, which scrolls by pixels on animation frames.
                delay(16)
                if (state.scrolls == scroll) state.place(state.firstIndex + if (index > state.firstIndex) 1 else -1, 0)
            }
        }
    }
}

/** Moves a value from [from] to [to] a frame (16 ms) at a time over [durationMillis]. */
suspend fun animateFloat(from: Float, to: Float, durationMillis: Int, set: (Float) -> Unit) {
    // The steps are linear and each frame is a fixed 16 ms delay, unlike Compose's tween, which
    // eases with FastOutSlowInEasing by default and follows the frame clock.
    val frames = maxOf(1, durationMillis / 16)
    for (frame in 1..frames) {
        delay(16)
        set(if (frame == frames) to else from + (to - from) * frame / frames)
    }
}

/** An animation spec: how long an animation runs. */
class TweenSpec(val durationMillis: Int = 300)

/** A Float animatable: [targetState] holds the target, [currentValue] the current value, [animateTo] animates to a new target. */
class Animatable(initial: Float) {
    /** Animatable(value, converter, visibility threshold, label default mask). */
    constructor(value: Float, converter: Any?, visibilityThreshold: Float, mask: Int) : this(value)

    @JvmField val targetState = MutableState(initial)
    @Volatile private var value = initial

    fun currentValue(): Any? = value

    companion object {
        fun animateTo(animatable: Animatable, target: Any?, spec: TweenSpec?, initialVelocity: Any?, block: Any?, cont: Continuation<Any?>, mask: Int): Any? =
            suspendBody(cont) {
                animatable.targetState.value = target
                // A null spec means a 300 ms linear run, and initialVelocity is ignored; Compose's
                // animateTo defaults to a spring and starts from the given velocity.
                animateFloat(animatable.value, target as Float, (spec ?: TweenSpec()).durationMillis) { animatable.value = it }
                // The end value is returned, where Compose's animateTo returns an AnimationResult.
                animatable.value
            }
    }
}

/** A lifecycle's states, in order. */
enum class LifecycleState { DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED }

/** A lifecycle: [states] as they change, [currentState] the current one. */
class Lifecycle(initial: LifecycleState) {
    val states = MutableStateFlow(initial)
    val currentState: LifecycleState get() = states.value
}

/** repeatOnLifecycle(STARTED): runs [block] while [lifecycle] is started, cancels it below, until destroyed. */
class RepeatOnLifecycleBlock(private val lifecycle: Lifecycle, private val block: (Any?, Any?) -> Any?, completion: Continuation<Any?>?, case: Int) : (Any?, Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? = suspendBody(p2 as Continuation<Any?>) {
        // The block runs on the caller's dispatcher, whereas androidx repeatOnLifecycle switches
        // to Dispatchers.Main.immediate.
        coroutineScope {
            val runs = launch {
                lifecycle.states.map { it >= LifecycleState.STARTED }.distinctUntilChanged().collectLatest { started ->
                    if (started) coroutineScope { (block as suspend CoroutineScope.() -> Any?)(this) }
                }
            }
            lifecycle.states.first { it == LifecycleState.DESTROYED }
            runs.cancel()
        }
    }
}

/** Collects [flow] into [producer]'s value, in [context] when one is given. */
class ProduceStateBlock(private val context: CoroutineContext?, private val flow: Flow<Any?>?, private val producer: ProduceStateScope, completion: Continuation<Any?>?, case: Int) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? = suspendBody(p2 as Continuation<Any?>) {
        if (context == null || context == EmptyCoroutineContext) {
            flow!!.collect { producer.value = it }
        } else {
            withContext(context) { flow!!.collect { producer.value = it } }
        }
    }
}

/** How fast animations run in a context: 0 stops them. */
class MotionDurationScale(@Volatile var scaleFactor: Float) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<MotionDurationScale>
}

/** A context element that disables infinite animations. */
interface InfiniteAnimationPolicy : CoroutineContext.Element {
    companion object Key : CoroutineContext.Key<InfiniteAnimationPolicy>
}

object InfiniteAnimations {
    fun throwDisabled(): Nothing = throw CancellationException("Infinite animations are disabled in this context")
}

/** An infinite transition: its play time runs on with each frame, stretched by the duration scale. */
class InfiniteTransition {
    @Volatile private var startNanos = -1L
    @Volatile var playTimeNanos = 0L

    fun onFrame(frameTimeNanos: Long, durationScale: Float) {
        if (startNanos < 0) startNanos = frameTimeNanos
        if (durationScale > 0f) playTimeNanos = ((frameTimeNanos - startNanos) / durationScale).toLong()
    }
}

/** A frame of an infinite transition: reads the duration scale, then advances the transition (or its tooling override). */
class InfiniteTransitionFrame(private val override: MutableState, private val transition: InfiniteTransition, private val scale: Ref.FloatRef, private val scope: CoroutineScope, case: Int) : (Long) -> Unit {
    override fun invoke(frameTimeNanos: Long) {
        scale.element = scope.coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f
        ((override.value as InfiniteTransition?) ?: transition).onFrame(frameTimeNanos, scale.element)
    }
}

/** The duration scale of [scope]'s context. */
class DurationScaleReader(case: Int, private val scope: CoroutineScope) : () -> Any? {
    override fun invoke(): Any? = scope.coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f
}

/** A frame clock that ticks every 16 ms; [withFrameNanos] waits for the next frame and hands its time to the callback. */
object FrameClock {
    @Suppress("UNCHECKED_CAST")
    fun withFrameNanos(onFrame: Any?, cont: Continuation<Any?>): Any? = suspendBody(cont) {
        // A frame is a 16 ms delay stamped with System.nanoTime(), not a frame of a display-driven
        // clock as in Compose.
        delay(16)
        (onFrame as (Long) -> Any?)(System.nanoTime())
    }
}

object MonotonicFrameClocks {
    /**
     * The context is ignored, unlike Compose's monotonicFrameClock, which takes the clock from the
     * context and throws when it has none.
     */
    fun frameClockOf(context: CoroutineContext): FrameClock = FrameClock
}

object SnapshotFlows {
    /** snapshotFlow: the block's value each frame, when it changes. */
    fun snapshotFlow(block: () -> Any?): Flow<Any?> = flow {
        while (true) {
            // The block is polled every 16 ms, so changes between two polls are lost, unlike
            // Compose's snapshotFlow, which reruns it when the snapshot state it read changes.
            emit(block())
            delay(16)
        }
    }.distinctUntilChanged()
}

/** A rectangle in whole pixels. */
class IntRect(@JvmField val left: Int, @JvmField val top: Int, @JvmField val right: Int, @JvmField val bottom: Int)

object RectConversions {
    fun toAndroidRect(rect: IntRect?): Rect = if (rect == null) Rect() else Rect(rect.left, rect.top, rect.right, rect.bottom)
}

/** Scroll capture of a [width] x [height] content: a request captures the part of the area that the content covers. */
class ScrollCaptureCallback(private val width: Int, private val height: Int) {
    companion object {
        fun captureArea(callback: ScrollCaptureCallback?, session: ScrollCaptureSession?, area: IntRect, cont: Continuation<Any?>): Any? = suspendBody(cont) {
            if (callback == null) return@suspendBody null
            val left = maxOf(area.left, 0)
            val top = maxOf(area.top, 0)
            val right = minOf(area.right, callback.width)
            val bottom = minOf(area.bottom, callback.height)
            if (left < right && top < bottom) IntRect(left, top, right, bottom) else IntRect(0, 0, 0, 0)
        }
    }
}

/** An offset packed in a Long: x in the high 32 bits, y in the low, each a Float. */
class Offset(@JvmField val packedValue: Long) {
    companion object {
        private fun x(packed: Long) = Float.fromBits((packed ushr 32).toInt())
        private fun y(packed: Long) = Float.fromBits(packed.toInt())
        fun pack(x: Float, y: Float): Long = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)
        fun minus(first: Long, second: Long): Long = pack(x(first) - x(second), y(first) - y(second))
        fun plus(first: Long, second: Long): Long = pack(x(first) + x(second), y(first) + y(second))
    }
}

/** A pointer's change: its [position] now, its [previousPosition] before. */
class PointerInputChange(@JvmField val id: Long, @JvmField val position: Long, @JvmField val previousPosition: Long) {
    companion object {
        fun copy(change: PointerInputChange, position: Long, previousPosition: Long, mask: Int): PointerInputChange = PointerInputChange(change.id, position, previousPosition)
    }
}
