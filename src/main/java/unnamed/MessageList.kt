/*
 * Holds a chat's messages and drives the scrolled list that shows them. MessageList counts edits
 * in a revision number, and ChatController publishes connection status and scroll commands. The
 * scroll helpers share one MutableState follow flag: ScrollToBottomAction and FollowScrollEffect
 * set it true, FlagReset and ScrollFeedback set it false, and the two auto-scroll effects move the
 * list only while it is true. trackScroll compares distanceToEnd with a px offset built from
 * bottom padding plus threshold. MessageListContent lays out header, messages and footer in one
 * lazy column.
 */
package unnamed

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.coroutines.Continuation
import org.koin.core.context.GlobalContext

/** A chat's messages, oldest first; each change raises the [revision]. */
class MessageList(messages: List<ChatMessage> = emptyList()) : AbstractMutableList<ChatMessage>() {
    /**
     * A copy of the given list, so later changes to the caller's list do not show here.
     */
    private val items = ArrayList(messages)
    /**
     * Each add, removeAt and set raises it by one; AbstractMutableList routes addAll, clear and
     * remove through these, so an addAll of three messages raises it by three.
     */
    @Volatile private var revision = 0

    fun revision(): Int = revision

    override val size: Int get() = items.size

    override fun get(index: Int): ChatMessage = items[index]

    override fun add(index: Int, element: ChatMessage) {
        items.add(index, element)
        revision++
    }

    /**
     * An out-of-range index throws before the revision changes.
     */
    override fun removeAt(index: Int): ChatMessage = items.removeAt(index).also { revision++ }

    override fun set(index: Int, element: ChatMessage): ChatMessage = items.set(index, element).also { revision++ }
}

/** The message a scroll target points at, to be highlighted. */
class HighlightInfo(val messageId: String)

/** A scroll target at list item [index] that may [highlight] its message. */
class IndexedScrollTarget(index: Int, val highlight: HighlightInfo?) : ScrollTarget(index, 0)

/** Where a chat's connection stands: [IdleStatus] when no reply is under way. */
abstract class NetworkStatus

class IdleStatus private constructor() : NetworkStatus() {
    companion object {
        /**
         * The only instance, since the constructor is private, so idle checks can compare against
         * it.
         */
        @JvmField val INSTANCE = IdleStatus()
    }
}

/** A chat screen's controller: its connection [status] and the scroll [commands] for its list. */
class ChatController {
    val status = MutableStateFlow<NetworkStatus>(IdleStatus.INSTANCE)
    /**
     * With no replay and 16 extra slots, emit suspends only once 16 commands wait for a slow
     * collector; commands emitted while nothing collects are dropped.
     */
    val commands = MutableSharedFlow<Any?>(extraBufferCapacity = 16)

    /**
     * The same flow as status, typed read-only for callers.
     */
    fun networkStatus(): StateFlow<NetworkStatus> = status

    fun scrollEvents(): SharedFlow<Any?> = commands
}

/** A chat screen's model, as its [stateFlow]. */
class ChatModelRef(val stateFlow: StateFlow<Any?>)

typealias ToastHost = Toaster

/**
 * Without a provider, the default looks the Toaster up in Koin's global context, which throws if
 * Koin has not been started.
 */
object ToastLocals {
    /** The toaster a screen shows its toasts with; the app's one unless another is provided. */
    @JvmField val LOCAL = CompositionLocal<Any?> { GlobalContext.get().get<Toaster>() }
}

object ResponseModeLocals {
    /** The renderer the list's replies are drawn with. */
    @JvmField val LOCAL = CompositionLocal<Any?> { null }

    /** Whether a reply counts as rendered before its renderer says: once its [phase] is finished. */
    fun initialFor(phase: Any?): Boolean = phase is FinishedPhase
}

object NetworkLocals {
    /**
     * A screen without a provided status counts as idle.
     */
    @JvmField val LOCAL = CompositionLocal<Any?> { IdleStatus.INSTANCE }
}

/**
 * A LinkedHashSet keeps the ids in the order they were added.
 */
object ShownItemsLocals {
    /** The ids of the list's items that have shown, kept per session. */
    @JvmField val LOCAL = CompositionLocal<Any?> { LinkedHashSet<Any?>() }
}

/** The widest the content of a padded column gets, in dp. */
val Dimens.MAX_CONTENT_WIDTH: Float get() = 720f

/** A threshold in px, saved across recreation. */
class ThresholdState(private val px: Int) {
    /**
     * The px value fixed when DensityCalc built it.
     */
    fun currentValue(): Int = px
}

/** How many px of the list lie below its viewport. */
private fun LazyListState.distanceToEnd(): Int {
    val info = layoutInfo()
    // With no visible item the list counts as at its end.
    val last = info.visibleItemsInfo.lastOrNull() ?: return 0
    // Items past the last visible one are estimated at its size. Example: 20 items, last visible
    // index 17 of size 100 at offset 900, viewport end 950: (20-1-17)*100 + 900 + 100 - 950 = 250.
    // A negative result becomes 0.
    return maxOf((info.totalItemsCount - 1 - last.index) * last.size + last.offset + last.size - info.viewportEndOffset, 0)
}

/**
 * Wraps a suspend body as the two-argument function the effect launchers take, with the
 * continuation as second argument.
 */
private fun effect(body: suspend () -> Unit) = object : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? = suspendBody(p2 as Continuation<Any?>) { body() }
}

/** The threshold state of [density]'s px for [dp] (0), or whether [source], a list, lies more than [dp] px from its end (1). */
class DensityCalc(private val source: Any?, private val dp: Float, private val case: Int) : () -> Any? {
    /**
     * Case 0 needs a DensityRef; every other case treats source as a LazyListState, and a wrong
     * type throws ClassCastException.
     */
    override fun invoke(): Any? = when (case) {
        0 -> ThresholdState((source as DensityRef).roundToPx(dp))
        else -> (source as LazyListState).distanceToEnd() > dp
    }
}

/** The px at the list's bottom that the padding and the threshold keep clear. */
class BottomOffsetCalc(private val density: DensityRef, private val padding: PaddingValueSource, private val threshold: ThresholdState, private val case: Int) : () -> Any? {
    /**
     * Example: if roundToPx gives 32 for the bottom padding and the threshold holds 48, the offset
     * is 80.
     */
    override fun invoke(): Any? = density.roundToPx(padding.bottom()) + threshold.currentValue()
}

/** Whether the list's end shows. */
class AtEndCalc(private val list: LazyListState, private val case: Int) : () -> Any? {
    override fun invoke(): Any? = !list.canScrollForward()
}

class LastMessageCalc(private val messages: List<ChatMessage>, private val case: Int) : () -> Any? {
    /**
     * Null for an empty list, so trackScroll then keys its effect on a null id.
     */
    override fun invoke(): Any? = messages.lastOrNull()
}

/** What [callback] gives, or null without one. */
class CallbackValue(private val case: Int, private val callback: (() -> Any?)?) : () -> Any? {
    override fun invoke(): Any? = callback?.invoke()
}

/** A state's value: a derived one (15), a reply's thinking (4), whether the rating is good (8) or bad (9). */
class StateReader(private val state: Any, private val case: Int) : () -> Any? {
    override fun invoke(): Any? {
        // A MutableState is read directly; anything else must be a DerivedValue, or the cast
        // throws.
        val value = if (state is MutableState) state.value else (state as DerivedValue).value
        return when (case) {
            // Cases 8 and 9 turn the rating into a Boolean, so a null rating reads as false for
            // both.
            8 -> value == FeedbackRating.GOOD
            9 -> value == FeedbackRating.BAD
            else -> value
        }
    }
}

/** Stops the list following its newest content. */
class FlagReset(private val case: Int, private val follow: MutableState) : () -> Any? {
    override fun invoke(): Any? {
        follow.value = false
        return Unit
    }
}

/** The scroll-to-bottom button's click: the list goes to its end and follows it again. */
class ScrollToBottomAction(private val case: Int, private val list: LazyListState, private val follow: MutableState) : () -> Any? {
    override fun invoke(): Any? {
        // follow goes true before the scroll request, so the auto-scroll effects keep the list at
        // its end as more content arrives.
        follow.value = true
        list.requestScrollToItem(list.endIndex(), 0)
        return Unit
    }
}

/** A message's long press: haptic feedback, and the list stops following so that the message stays put. */
class ScrollFeedback(private val follow: MutableState, private val haptics: HapticsRef) : () -> Any? {
    override fun invoke(): Any? {
        follow.value = false
        haptics.performHapticFeedback(LONG_PRESS)
        return Unit
    }

    companion object {
        const val LONG_PRESS = 0
    }
}

/** Once per saved list ([restored]): the list goes to the target [index], or to its end without one. */
class InitialScroll(private val restored: MutableState, private val conversationId: Any?, completion: Continuation<Any?>?, private val index: Int?, private val list: LazyListState) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? = suspendBody(p2 as Continuation<Any?>) {
        // Once restored is true, later runs of this effect do nothing.
        if (restored.value != true) {
            // Without a target index the list jumps to its last item; with one it requests that
            // index at the list's current first offset.
            if (index == null) LazyListState.scrollToItem(list.endIndex(), list) else list.requestScrollToItem(index, list.firstOffset)
            // Set only after the scroll call returns, so a cancelled jump leaves restored false
            // and a later run tries again.
            restored.value = true
        }
    }
}

/** While the list's end shows, it follows its newest content. */
class FollowScrollEffect(private val atEnd: StateValue, private val content: StateValue, private val follow: MutableState, completion: Continuation<Any?>?, private val case: Int) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? = suspendBody(p2 as Continuation<Any?>) {
        // This effect only turns following on; FlagReset and ScrollFeedback turn it off.
        if (atEnd.value == true) follow.value = true
    }
}

/**
 * Each effect relaunches when its keys change: trackScroll on the newest message's id, the
 * auto-scrolls on the last message, the content and the follow flag.
 */
object ScrollBehaviors {
    /** A new last message goes into view when the list's end showed, or lay within [bottomOffset] px. */
    fun trackScroll(list: LazyListState, bottomOffset: Int, atEnd: StateValue, last: StateValue, composer: UiComposer, changed: Int) =
        ComposeUtils.launchEffect(composer, effect { if (atEnd.value == true || list.distanceToEnd() <= bottomOffset) LazyListState.scrollToItem(list.endIndex(), list) }, (last.value as ChatMessage?)?.id)

    /** While following, each new piece of content moves the list on by at most one screen toward its end. */
    fun autoScrollOneScreen(list: LazyListState, last: StateValue, follow: MutableState, content: StateValue, composer: UiComposer, changed: Int) =
        ComposeUtils.launchEffect3(last.value, content.value, follow.value, effect {
            // Example: first visible index 10 with 4 visible items and end index 30 scrolls to 14;
            // with end index 12 it stops at 12.
            if (follow.value == true) LazyListState.scrollToItem(minOf(list.endIndex(), list.firstIndex + list.visibleItems), list)
        }, composer)

    /** While following, each new piece of content takes the list to its end. */
    fun autoScrollToBottom(list: LazyListState, last: StateValue, follow: MutableState, content: StateValue, composer: UiComposer, changed: Int) =
        ComposeUtils.launchEffect3(last.value, content.value, follow.value, effect { if (follow.value == true) LazyListState.scrollToItem(list.endIndex(), list) }, composer)

    /** A switch to another conversation runs [onSwitch]. */
    fun observeConversation(session: ChatSession, onSwitch: () -> Any?, composer: UiComposer, changed: Int) {
        // The remembered value is the conversation id seen on the previous composition.
        val previous = composer.rememberedValue()
        if (previous != session.id) {
            // ComposerDefaults.EMPTY means nothing was remembered yet, so the first conversation
            // is stored without calling onSwitch.
            if (previous !== ComposerDefaults.EMPTY) onSwitch()
            // Storing the new id makes onSwitch run once per switch, not on every recomposition.
            composer.updateRememberedValue(session.id)
        }
    }
}

object ScrollButtons {
    /** A button that takes the list to its end ([onClick]); it shows while the list is scrolled away ([show]) from its end. */
    fun scrollToBottomButton(
        onClick: () -> Any?, show: Boolean, atEnd: Boolean, modifier: UiModifier, elevation: Int, contentKey: () -> Any?, composer: UiComposer, changed: Int,
        defaults: Int,
    ) {
        // show false or atEnd true is enough to create no node at all.
        if (!show || atEnd) return
        composer.createNode(NodeSetters.FACTORY)
        composer.currentNode.measurePolicy = BoxPolicies.boxPolicy("center", false)
        // The whole box is the enabled click target.
        composer.currentNode.modifier = modifier.then(ClickableElement(true, null, onClick))
        composer.endGroup(true)
    }
}

/**
 * The chat list: a lazy column of a header (a loading line while [listState] loads), the [messages] and a
 * footer [threshold] dp high. As in a lazy list, only the items in the viewport compose. A message's long
 * press runs [feedback]; the [highlight]ed one lies on the highlight colour. The rows show each message's
 * text; the controller, toaster, renderer, haptics, view configuration and session it is handed are left
 * to the message composables.
 */
class MessageListContent(
    isStreamingRenderer: Boolean, controller: ChatController, toastHost: ToastHost, renderer: Any?, haptics: HapticsRef, viewConfig: ViewConfigRef,
    private val padding: PaddingValueSource, private val threshold: Float, private val feedback: ScrollFeedback, private val listState: MessageListState,
    private val lazyState: LazyListState, private val highlight: HighlightInfo?, settings: ChatSession, private val messages: List<ChatMessage>,
) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, changed: Int) {
        // Runs against the LazyListContent the column hands it and adds the rows in order: header,
        // messages, footer.
        val items = object : (Any?) -> Any? {
            override fun invoke(p1: Any?): Any? {
                val content = p1 as LazyListContent
                // The header row always exists under the key header; it only shows text while
                // listState.loading is true.
                content.item("header") { c, _ -> if (listState.loading) line("Loading…", BaseModifier.instance, c) }
                // Message rows are keyed by message id and show shownText, so a message that is
                // neither user nor assistant shows an empty line.
                messages.forEach { message ->
                    content.item(message.id) { c, _ -> line(message.shownText(), itemModifier(message, c), c) }
                }
                content.item("footer") { c, _ -> Spacers.spacer(c, SizeModifiers.height(BaseModifier.instance, threshold)) }
                return Unit
            }
        }
        GestureAndLists.lazyColumn(SizeModifiers.fillSize, lazyState, padding, null, null, null, false, null, items, composer, 0, 0)
    }

    private fun itemModifier(message: ChatMessage, composer: UiComposer): UiModifier {
        // Every row gets the same press handling, with feedback as the long press action.
        val pressable = GestureAndLists.combinedClickable(BaseModifier.instance, null, false, null, feedback, null, {}, 0)
        return if (message.id == highlight?.messageId) BackgroundModifiers.background(pressable, HIGHLIGHT, Shapes.rectangle) else pressable
    }

    private fun line(text: String, modifier: UiModifier, composer: UiComposer) =
        TextComposables.text(text, modifier, 0L, null, 0L, null, 0L, null, 0L, 0, true, 0, 1, null, composer, 0, 0, 0)

    companion object {
        @JvmField val HIGHLIGHT = ColorOps.of(0xfffff3c4.toInt())
    }
}

/**
 * Re-runs ComposeHelpers.messageList with the captured arguments and changed with its lowest bit
 * set.
 */
class MessageListRestart(
    private val listState: MessageListState, private val target: ScrollTarget, private val settings: ChatSession, private val controller: ChatController,
    private val model: ChatModelRef, private val renderer: ResponseRenderer, private val padding: PaddingSpec, private val changed: Int, private val case: Int,
) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, force: Int) =
        ComposeHelpers.messageList(listState, target, settings, controller, model, renderer, padding, composer, changed or 1)
}

/**
 * Re-runs ComposeHelpers.paddedColumn with the captured arguments and changed with its lowest bit
 * set.
 */
class ColumnRestart(
    private val padding: PaddingSpec, private val modifier: UiModifier?, private val scroll: ScrollStateRef?, private val content: ComposableBlock, private val changed: Int,
) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, force: Int) = ComposeHelpers.paddedColumn(padding, modifier, scroll, content, composer, changed or 1)
}

/**
 * Re-runs ComposeHelpers.overlayOrRow with the captured arguments and changed with its lowest bit
 * set.
 */
class OverlayRestart(private val modifier: UiModifier, private val first: ((UiComposer, Int) -> Unit)?, private val second: ((UiComposer, Int) -> Unit)?, private val changed: Int, private val case: Int) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, force: Int) = ComposeHelpers.overlayOrRow(modifier, first, second, composer, changed or 1)
}
