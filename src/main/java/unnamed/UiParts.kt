/*
 * Holds the chat screen's state holders and the small callable objects its composables pass
 * around: remembered-value factories, click and dismiss handlers, draw and size callbacks,
 * suspending effects and restart lambdas. Effects run as suspend bodies and mostly collect a flow
 * or a snapshot flow until cancelled, writing MutableState values that the composables read.
 * Shared state ties them together: ElapsedTimer marks when loading or dragging last happened,
 * ChatFlags.visible drives the session menu's popup, and the footer state moves from Loading to
 * LoadMore or End. Restart lambdas call their composable again with the saved arguments.
 */
package unnamed

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.Flow
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** A page of a chat's messages as the list shows them: whether it is still loading, whether older ones remain, and the chat it is of. */
class MessageListState(messages: List<ChatMessage>, val loading: Boolean, val hasMore: Boolean, val conversationId: String? = null) {
    /**
     * A list that already is a MessageList is reused, and any other list is wrapped, so messages
     * is always a MessageList.
     */
    val messages = messages as? MessageList ?: MessageList(messages)
}

/** What the end of the chat list shows. */
enum class FooterState { None, Loading, LoadMore, End }

/** How close a chat is to its token limit. */
abstract class TokenLimitState

class TokenLimitExceeded(val count: Int) : TokenLimitState()

private object NewChatSuggested : TokenLimitState()

private object TokensOverSize : TokenLimitState()

object ChatLimitConstants {
    /**
     * Exposes the private singleton so that code elsewhere can compare against it by identity.
     */
    @JvmField val newChatSuggested: TokenLimitState = NewChatSuggested
}

/**
 * Returns the private TokensOverSize singleton through an extension on SharedConstants.
 */
val SharedConstants.tokensOverSize: TokenLimitState get() = TokensOverSize

/** A label's text, or none. */
class LabelValue(val text: String?)

/** When something started (elapsedRealtime), to tell how long ago. */
class ElapsedTimer(@Volatile var startedAt: Long) {
    fun reset() {
        startedAt = SystemClock.elapsedRealtime()
    }
}

/** The input panel's scroll command for its list: where the list goes when the input asks. */
class InputState(val command: MutableState) {
    /**
     * Returns whatever the command holds; InputDerived casts that value to ScrollCommand.
     */
    fun currentInput(): Any? = command.value
}

/** A chat's menu and its tooltip: whether it shows. */
class ChatFlags {
    val visible = MutableStateFlow(false)

    fun isVisible() = visible.value
}

/** A packed size, width in the high 32 bits and height in the low. */
class SizeValue(val packed: Long)

/** Places the menu's popup: it learns the popup's size through [onSize] and is dismissed through [onDismiss]. */
class TooltipPositioner(val onSize: (Long) -> Unit, val onDismiss: () -> Any?) {
    companion object {
        /**
         * Zero packs a width and a height of zero. TooltipEffect sends it through onSize whenever
         * the menu is hidden.
         */
        const val initialSize = 0L
    }
}

/** The list's nested-scroll hook: a scroll the user drags marks the list as scrolled by the user and restarts the timer. */
class ScrollConnection(private val scrolledByUser: MutableState, private val dragging: MutableState, private val timer: ElapsedTimer) {
    fun onPreScroll(delta: Float, byDrag: Boolean) {
        // Only a drag with a nonzero delta counts, so a fling or a zero delta leaves both marks
        // and the timer alone. The timer restarts, so elapsed time is measured from the latest
        // drag.
        if (byDrag && delta != 0f) {
            scrolledByUser.value = true
            dragging.value = true
            timer.reset()
        }
    }
}

/** A lazy list's fling: its friction, whether it snaps, and the overscroll it shows. */
data class FlingConfig(val friction: Float, val snap: Boolean, val overscroll: Any?)

/** The values the panel's remembered holders start with: 13 no saved anchor, 14 and 15 hidden dialogs, 19 no value. */
class InitialValueFactory(private val case: Int) : () -> Any? {
    /**
     * Each call builds a new holder, so no two remembered slots share state. An unknown case
     * throws.
     */
    override fun invoke(): Any? = when (case) {
        13 -> MutableState(null)
        14, 15 -> MutableState(false)
        19 -> null
        else -> throw IllegalArgumentException("No initial value $case")
    }
}

/** The text action button's label (11); the list's overscroll, which draws nothing here (12). */
class ContentLambda(private val case: Int) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, changed: Int) {
        // Only case 11 draws the label; every other case, 12 included, draws nothing.
        if (case == 11) TextComposables.text("OK", BaseModifier.instance, 0L, null, 0L, null, 0L, null, 0L, 0, true, 1, 1, null, composer, 0, 0, 0)
    }
}

/** Shared composable pieces that these files do not draw themselves. */
class ComposableBodyLambda(private val case: Int) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, changed: Int) {}
}

class ComposableContentLambda(private val case: Int) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, changed: Int) {}
}

class ComposableBlockLambda(private val case: Int) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, changed: Int) {}
}

/** A click that runs [action]. */
class ClickLambda(private val case: Int, private val action: () -> Any?) : () -> Any? {
    override fun invoke(): Any? = action()
}

/** Closes what [state] shows: a dialog (22, 23) or the user-scrolled mark (24). */
class DismissLambda(private val case: Int, private val state: MutableState) : () -> Any? {
    override fun invoke(): Any? {
        // Every case does the same thing, setting the held flag to false.
        state.value = false
        return Unit
    }
}

/** Restarts [timer]. */
class TimerLambda(private val case: Int, private val timer: ElapsedTimer) : () -> Any? {
    override fun invoke(): Any? = timer.reset()
}

/** Tells [onFooterChange] that the list's end shows. */
class CallbackLambda(private val onFooterChange: (Any?) -> Any?, private val case: Int) : () -> Any? {
    /**
     * Always passes true, whatever the case.
     */
    override fun invoke(): Any? = onFooterChange.invoke(true)
}

/** Draws a one-pixel line in [color] along the top of the list once it is scrolled. */
class DrawLambda(private val case: Int, private val color: Long) : (Any?) -> Unit {
    override fun invoke(canvas: Any?) {
        // color is a packed Long whose high 32 bits hold the ARGB int, so shifting right by 32 and
        // truncating recovers it. A new Paint is built on every draw.
        val paint = Paint().apply { this.color = (color ushr 32).toInt() }
        (canvas as Canvas).drawRect(0f, 0f, canvas.width.toFloat(), 1f, paint)
    }
}

/** Keeps the popup's measured size in [size]. */
class SizeLambda(private val case: Int, private val size: MutableState) : (Long) -> Unit {
    override fun invoke(packed: Long) {
        // Wraps the packed width and height so a reader can unpack them as SizeValue describes.
        size.value = SizeValue(packed)
    }
}

/** Hides the menu's popup: from the positioner (2) or a tap outside (3). */
class TooltipLambda(private val flags: ChatFlags, private val case: Int) : () -> Any? {
    override fun invoke(): Any? {
        // Both cases set visible to false. TooltipEffect then sends the initial size through
        // onSize.
        flags.visible.value = false
        return Unit
    }
}

/** The footer's change: the new one fades in as the old one fades out. */
class TransitionSpecLambda(private val case: Int) : (Any?) -> Any? {
    /**
     * Returns the same pair for every input, so each footer change uses one fade in and one fade
     * out.
     */
    override fun invoke(p1: Any?): Any? = "fadeIn" to "fadeOut"
}

/** The header: the label and the text in a clickable column (1), or TextContent's restart (2). */
class HeaderLambda private constructor(private val values: List<Any?>, private val case: Int) : (UiComposer, Int) -> Unit {
    /**
     * Case 1 keeps modifier, label, text and onClick in this order in values.
     */
    constructor(modifier: UiModifier, label: String?, text: String?, onClick: () -> Any?, case: Int) : this(listOf(modifier, label, text, onClick), case)
    /**
     * Case 2 keeps the label source, text source, click, modifier and changed flags in this order.
     */
    constructor(labelSource: () -> Any?, textSource: () -> Any?, onClick: () -> Any?, modifier: UiModifier, changed: Int, case: Int) :
        this(listOf(labelSource, textSource, onClick, modifier, changed), case)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: UiComposer, changed: Int) {
        if (case == 2) {
            // TextContent is called again with the saved changed flags, their lowest bit set.
            UiHelpers.TextContent(values[0] as () -> Any?, values[1] as () -> Any?, values[2] as () -> Any?, values[3] as UiModifier, composer, values[4] as Int or 1)
            return
        }
        // Builds a column node, gives it a clickable modifier running the stored onClick, emits
        // the label then the text, and closes the group. A null label or null text is skipped.
        composer.createNode(NodeSetters.nodeFactory)
        composer.currentNode.measurePolicy = ColumnPolicies.columnPolicy(null, null, composer, 0)
        composer.currentNode.modifier = ClickModifiers.clickable(values[0] as UiModifier, true, null, null, values[3] as () -> Any?, composer, 0)
        for (line in listOf(values[1], values[2])) {
            if (line != null) TextComposables.text(line as String, BaseModifier.instance, 0L, null, 0L, null, 0L, null, 0L, 0, true, 0, 1, null, composer, 0, 0, 0)
        }
        composer.endGroup(true)
    }
}

/** The menu row's title on its background: bold while selected. */
class MenuRowContent(
    private val interaction: InteractionTracker, private val selected: Boolean, private val flags: ChatFlags, private val background: Long,
    private val titleStyle: TextStyleSpec, private val baseStyle: TextStyleSpec, private val title: MutableState,
) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, changed: Int) {
        composer.createNode(NodeSetters.nodeFactory)
        // The background is a rectangle in the given color. A null title shows as an empty string.
        composer.currentNode.modifier = BackgroundModifiers.background(BaseModifier.instance, background, Shapes.rectangle)
        TextComposables.text(
            (title.value as String?).orEmpty(), BaseModifier.instance, 0L, null, 0L, null, 0L, null, 0L, 2, false, 1, 1,
            if (selected) titleStyle else baseStyle, composer, 0, 0, 0,
        )
        composer.endGroup(true)
    }
}

/** The session menu's items: each closes the menu, shows its dialog and hands its action to [onAction]. */
class TooltipContent(
    private val flags: ChatFlags, private val renameVisible: MutableState, private val session: ChatSession, private val onAction: (Any?) -> Any?,
    private val deleteVisible: MutableState, private val case: Int,
) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, changed: Int) {
        // Each action gets its own clickable text. A click hides the menu, opens the matching
        // dialog, then hands the action name to onAction, in that order.
        for (action in listOf("rename", "delete")) {
            val click: () -> Any? = {
                flags.visible.value = false
                (if (action == "rename") renameVisible else deleteVisible).value = true
                onAction.invoke(action)
            }
            TextComposables.text(
                action, ClickModifiers.clickable(BaseModifier.instance, true, null, null, click, composer, 0),
                0L, null, 0L, null, 0L, null, 0L, 0, false, 1, 1, null, composer, 0, 0, 0,
            )
        }
    }
}

/** Renames [session] to the confirmed title, then tells [onRename]. */
class RenameLambda(private val onRename: (Any?) -> Any?, private val scope: CoroutineScope, private val session: ChatSession, private val title: MutableState, private val case: Int) : (Any?) -> Any? {
    /**
     * The returned value is the launched Job. The name is trimmed, and an empty result or one
     * equal to the current title does nothing: "  Plans " against the title "Plans" changes
     * nothing.
     */
    override fun invoke(p1: Any?): Any? = scope.launch {
        val name = (p1 as String).trim()
        if (name.isNotEmpty() && name != title.value) {
            // titleFlow is set before onRename runs, so the callback already sees the new title in
            // the flow.
            session.titleFlow.value = name
            onRename.invoke(name)
        }
    }
}

/** Deletes [session] through [onDelete]. */
class ConfirmLambda(private val onDelete: () -> Any?, private val scope: CoroutineScope, private val session: ChatSession, private val case: Int) : () -> Any? {
    /**
     * onDelete runs in a coroutine of scope rather than on the caller's stack. The returned value
     * is the Job.
     */
    override fun invoke(): Any? = scope.launch { onDelete() }
}

/** A dialog's buttons: cancel dismisses; confirm confirms, then dismisses. */
class DialogConfirm(private val onDismiss: () -> Any?, private val onConfirm: () -> Any?, private val case: Int) : (Any?) -> Any? {
    /**
     * p1 must be the composer. Cancel only dismisses, while Confirm runs onConfirm and then
     * onDismiss, so a confirm always also closes the dialog.
     */
    override fun invoke(p1: Any?): Any? {
        val composer = p1 as UiComposer
        val confirm: () -> Any? = {
            onConfirm()
            onDismiss()
        }
        for ((label, click) in listOf("Cancel" to onDismiss, "Confirm" to confirm)) {
            TextComposables.text(label, ClickModifiers.clickable(BaseModifier.instance, true, null, null, click, composer, 0), 0L, null, 0L, null, 0L, null, 0L, 0, false, 1, 1, null, composer, 0, 0, 0)
        }
        return Unit
    }
}

/** The app's dialogs. */
object DialogSlots {
    @JvmField val title: (UiComposer, Int) -> Unit = { c, _ -> TextComposables.text("Delete this chat?", BaseModifier.instance, 0L, null, 0L, null, 0L, null, 0L, 0, true, 1, 1, null, c, 0, 0, 0) }
    @JvmField val text: (UiComposer, Int) -> Unit = { c, _ -> TextComposables.text("It can't be restored.", BaseModifier.instance, 0L, null, 0L, null, 0L, null, 0L, 0, true, 0, 1, null, c, 0, 0, 0) }
}

object DialogParts {
    /**
     * ConfirmDialog takes onConfirm first, so the two callbacks are passed in the reverse of this
     * function's order.
     */
    fun deleteDialog(onDismiss: () -> Any?, onConfirm: () -> Any?, composer: UiComposer, changed: Int) = UiHelpers.ConfirmDialog(onConfirm, onDismiss, composer, changed)

    /** The footer for each state: a line of text, none for None. */
    @JvmField val footerContent: (Any?, UiComposer, Int) -> Unit = { state, c, _ ->
        val line = when (state as FooterState) {
            FooterState.None -> null
            FooterState.Loading -> "Loading…"
            FooterState.LoadMore -> "Load more"
            FooterState.End -> "No more messages"
        }
        if (line != null) TextComposables.text(line, BaseModifier.instance, 0L, null, 0L, null, 0L, null, 0L, 0, true, 1, 1, null, c, 0, 0, 0)
    }
}

object RenameDialogs {
    /** A dialog with a field holding [title]: the field's callback edits it, Save confirms it. */
    fun renameDialog(title: String, onDismiss: () -> Any?, onConfirm: (Any?) -> Any?, composer: UiComposer, changed: Int) {
        // The field is remembered across recompositions. The first composition sees the empty
        // marker and stores a holder seeded with title, and later ones reuse it. A changed title
        // argument therefore does not reset what the user typed.
        var field = composer.rememberedValue()
        if (field === ComposerConsts.empty) {
            field = MutableState(title)
            composer.updateRememberedValue(field)
        }
        val value = field as MutableState
        // Each edit from the field's callback writes the new text into the remembered holder.
        val edit = object : (Any?) -> Any? {
            override fun invoke(p1: Any?): Any? {
                value.value = p1
                return Unit
            }
        }
        composer.createNode(NodeSetters.nodeFactory)
        composer.currentNode.measurePolicy = LayoutPolicy("dialog", null, null)
        TextComposables.text(value.value as String, UiHelpers.withCallback(BaseModifier.instance, edit), 0L, null, 0L, null, 0L, null, 0L, 0, false, 1, 1, null, composer, 0, 0, 0)
        // Confirm passes the field's value as it stands at click time, not at composition time,
        // and the dialog then dismisses itself.
        DialogConfirm(onDismiss, { onConfirm.invoke(value.value) }, 2).invoke(composer)
        composer.endGroup(true)
    }
}

/** Opens the support messenger for [userId]. */
class IntercomClick(private val userId: String?, private val launcher: IntercomLauncher?, private val context: Context?, private val uriLauncher: UriLauncher?, private val case: Int) : () -> Any? {
    /**
     * With a null launcher the click does nothing and returns null.
     */
    override fun invoke(): Any? = launcher?.present(context, userId)
}

/**
 * Wraps a suspend block as a two-argument function whose second argument is the continuation it
 * runs under.
 */
private fun effect(body: suspend () -> Unit) = object : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? = suspendBody(p2 as Continuation<Any?>) { body() }
}

/**
 * The panels' effects: 26 shows the rename or delete dialog that the menu asks for, 27 follows the
 * list's drags, 28 keeps a shown footer in view.
 */
class SuspendEffect(private val first: Any?, private val second: Any?, private val third: Any?, completion: Continuation<Any?>?, private val case: Int) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? = suspendBody(p2 as Continuation<Any?>) {
        when (case) {
            // In case 26, each "rename" or "delete" from the flow opens that dialog, and any other
            // value is ignored.
            26 -> (first as Flow<Any?>).collect {
                when (it) {
                    "rename" -> (second as MutableState).value = true
                    "delete" -> (third as MutableState).value = true
                }
            }
            // In case 27, every interaction writes into second whether it is a DragStart, so any
            // other interaction clears the dragging flag. A drag also sets third, which stays true
            // after the drag ends.
            27 -> (first as LazyListState).interactionSource.interactions.collect {
                val drag = it is DragStart
                (second as MutableState).value = drag
                if (drag) (third as MutableState).value = true
            }
            // In case 28, each footer value other than None or null animates the list to its last
            // item when the list has items; with 20 items it goes to index 19.
            28 -> SnapshotFlows.snapshotFlow { (first as MutableState).value }.collect {
                val list = third as LazyListState
                if (it != FooterState.None && it != null && list.totalItems > 0) LazyListState.animateScrollToItem(list, list.totalItems - 1)
            }
            else -> throw IllegalArgumentException("No effect $case")
        }
    }
}

/** While the menu shows, its popup size is kept; once hidden it starts again from the initial size. */
class TooltipEffect(private val flags: ChatFlags, private val positioner: TooltipPositioner, completion: Continuation<Any?>?, private val case: Int) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? = suspendBody(p2 as Continuation<Any?>) {
        // Collecting a StateFlow first delivers its current value, so a hidden menu resets the
        // size at once. Showing the menu leaves the last measured size in place.
        flags.visible.collect { if (!it) positioner.onSize(TooltipPositioner.initialSize) }
    }
}

/** On a new session ([arg]): the list goes to its saved anchor, else to its end, and [onScrolled] is told. */
class InputScrollEffect(
    private val arg: String, private val input: InputState, private val density: DensityInfo, private val listState: LazyListState,
    private val onScrolled: () -> Any?, private val savedState: MutableState, private val inset: Float, completion: Continuation<Any?>?,
) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? = suspendBody(p2 as Continuation<Any?>) {
        // The saved anchor wins when set, otherwise the last item is used. An empty list gives 0 -
        // 1 = -1, which max clamps to 0. onScrolled runs only after the scroll returns.
        LazyListState.scrollToItem(max((savedState.value as Int?) ?: (listState.totalItems - 1), 0), listState)
        onScrolled()
    }
}

/** A message list that grows while the list is at its end follows it to its new end, the rows that came counted, and restarts the timer; else the user's scroll stands. */
class ScrollSyncEffect(
    private val listState: LazyListState, private val onTimer: () -> Any?, private val onUserScroll: () -> Any?, private val source: Flow<Any?>,
    private val timer: ElapsedTimer, private val footer: MutableState, completion: Continuation<Any?>?,
) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? = suspendBody(p2 as Continuation<Any?>) {
        // count starts at 0, so the first emission counts all of its messages as new.
        var count = 0
        source.collect {
            val size = (it as MessageListState?)?.messages?.size ?: 0
            // Only growth acts. At the end of the list (it cannot scroll forward), the list moves
            // ahead by the number of added rows: totalItems 10 with two new rows targets 10 - 1 +
            // 2 = 11. Away from the end, growth only calls onUserScroll.
            if (size > count && !listState.canScrollForward()) {
                LazyListState.scrollToItem(max(listState.totalItems - 1 + size - count, 0), listState)
                onTimer()
            } else if (size > count) {
                onUserScroll()
            }
            // count follows every emission, shrinks and null states included, so later growth is
            // measured from the latest size.
            count = size
        }
    }
}

/** Each frame the list's end shows, the current footer callback runs (case 10). */
class ScrollEffectGroup(
    private val onTimer: () -> Any?, private val timer: ElapsedTimer, private val listState: LazyListState, private val source: Flow<Any?>,
    private val footer: MutableState, completion: Continuation<Any?>?, private val case: Int,
) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? = suspendBody(p2 as Continuation<Any?>) {
        // snapshotFlow emits only when the boolean changes, so the callback runs once each time
        // the end comes into view. An empty list never counts as being at the end.
        SnapshotFlows.snapshotFlow { listState.totalItems > 0 && !listState.canScrollForward() }.collect { atEnd ->
            @Suppress("UNCHECKED_CAST")
            if (atEnd == true) (footer.value as () -> Any?)()
        }
    }
}

/** At each new title, the list runs the input's current scroll command. */
class TitleEffect(private val titleFlow: Flow<Any?>, private val listState: LazyListState, private val command: MutableState, completion: Continuation<Any?>?, private val case: Int) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? = suspendBody(p2 as Continuation<Any?>) {
        titleFlow.collect {
            // The command is read at each title rather than captured once, so the latest one
            // applies. ScrollToItem passes the offset negated, ScrollToTop animates to index 0,
            // and anything else does nothing.
            when (val current = command.value) {
                is ScrollToItem -> listState.requestScrollToItem(current.target.index, -current.target.offset)
                is ScrollToTop -> LazyListState.animateScrollToItem(listState, 0)
            }
        }
    }
}

/**
 * The footer follows the messages: Loading while they load (the timer starts), then, once it has shown
 * at least 800 ms, LoadMore or End.
 */
class FooterStateEffect(private val messages: MutableState, private val timer: ElapsedTimer, private val footerState: MutableState, completion: Continuation<Any?>?) :
    SuspendBlock(2, completion) {
    /**
     * label records the step to resume at: 0 runs the checks from the start, 1 continues after the
     * wait.
     */
    private var label = 0

    /**
     * Each invocation builds a fresh instance, so every run starts at label 0.
     */
    override fun create(cont: Continuation<Any?>?, value: Any?): Continuation<Any?> = FooterStateEffect(messages, timer, footerState, cont)

    override fun invokeSuspend(result: Any?): Any? {
        when (label) {
            0 -> {
                ResultCheck.checkResult(result)
                // Without a message state nothing changes and the run ends.
                val list = messages.value as MessageListState? ?: return Unit
                // While loading, the footer shows Loading and the timer restarts. The run ends
                // here, and only a run after loading has finished reaches the wait.
                if (list.loading) {
                    footerState.value = FooterState.Loading
                    timer.reset()
                    return Unit
                }
                // label is set before the wait so that resuming after a suspension goes straight
                // to the result check.
                label = 1
                // If the wait suspends, control returns now and invokeSuspend is called again
                // later with label 1. Otherwise execution falls through at once.
                if (UiHelpers.waitMinimumDuration(timer.startedAt, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            }
            1 -> ResultCheck.checkResult(result)
        }
        // messages is read again after the wait, so the newest state's hasMore picks LoadMore or
        // End.
        footerState.value = if ((messages.value as MessageListState).hasMore) FooterState.LoadMore else FooterState.End
        return Unit
    }

    /**
     * p2 is the continuation and p1 the value, and the body starts with Unit as its result.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = (create(p2 as Continuation<Any?>, p1) as FooterStateEffect).invokeSuspend(Unit)
}

/** Whether the list is at its top. */
class ScrollDerived(private val listState: LazyListState, private val case: Int) : () -> Any? {
    /**
     * When the list cannot scroll backward, nothing lies above it, so this is true at the top.
     */
    override fun invoke(): Any? = !listState.canScrollBackward()
}

/** Whether the list is at its top, with its first visible item. */
class PairDerived(private val case: Int, private val listState: LazyListState, private val atTop: DerivedValue) : () -> Any? {
    override fun invoke(): Any? = atTop.value to listState.firstVisibleItemIndex()
}

/** The input's scroll command, or to the end when it has none. */
class InputDerived(private val input: InputState, private val case: Int) : () -> Any? {
    /**
     * A null command falls back to ScrollToTop.
     */
    override fun invoke(): Any? = input.currentInput() as ScrollCommand? ?: ScrollToTop
}

/**
 * The chat list's items: a row for each message that [scrollFlow] holds, the load-more row when older
 * messages remain ([onLoadMore] on its click), then the footer, which reports its state to [onFooterChange]
 * and runs [onScrollEnd] when it comes into view.
 */
class ListContent(
    private val onScrollEnd: () -> Any?, private val command: DerivedValue, private val color: Long, private val savedState: MutableState,
    private val atEdge: DerivedValue, private val edgeInfo: DerivedValue, private val scrollFlow: Flow<Any?>, private val onLoadMore: (Any?) -> Any?,
    private val onFooterChange: (Any?) -> Any?, private val footer: FooterState,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val content = p1 as LazyListContent
        // Rows appear only when scrollFlow is a StateFlow holding a MessageListState; any other
        // flow or a null value gives none. Each row is keyed by its message id.
        for (message in ((scrollFlow as? StateFlow<*>)?.value as MessageListState?)?.messages.orEmpty()) {
            content.item(message.id) { c, _ ->
                TextComposables.text(message.shownText(), BaseModifier.instance, 0L, null, 0L, null, 0L, null, 0L, 0, true, 0, 1, null, c, 0, 0, 0)
            }
        }
        // The load-more row appears only in the LoadMore state, and its click passes that footer
        // state to onLoadMore.
        if (footer == FooterState.LoadMore) {
            content.item("load-more") { c, _ ->
                val click: () -> Any? = { onLoadMore.invoke(footer) }
                TextComposables.text("Load more", ClickModifiers.clickable(BaseModifier.instance, true, null, null, click, c, 0), color, null, 0L, null, 0L, null, 0L, 0, false, 1, 1, null, c, 0, 0, 0)
            }
        }
        content.item("footer") { c, _ ->
            if (c.inserting) onScrollEnd()
            onFooterChange.invoke(footer)
            UiHelpers.FooterTransition(BaseModifier.instance, footer, c, 0)
        }
        return Unit
    }
}

class TextButtonRestart(
    private val onClick: () -> Any?, private val modifier: UiModifier, private val enabled: Boolean, private val shape: ShapeSpec, private val color: Long,
    private val style: TextStyleSpec, private val padding: PaddingValueSource, private val interaction: InteractionTracker, private val changed: Int,
) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, force: Int) =
        UiHelpers.TextActionButton(onClick, modifier, enabled, shape, color, style, padding, interaction, composer, changed or 1)
}

class FooterRestart(private val state: TokenLimitState, private val modifier: UiModifier, private val changed: Int, private val case: Int) : (UiComposer, Int) -> Unit {
    /**
     * The same flags rule applies here, with the saved state and modifier passed unchanged.
     */
    override fun invoke(composer: UiComposer, force: Int) = UiHelpers.TokenLimitFooter(state, modifier, composer, changed or 1)
}

class SessionMenuRestart(
    private val session: ChatSession, private val menuFlow: Flow<Any?>, private val selected: Boolean, private val onClick: () -> Any?,
    private val onLongClick: () -> Any?, private val flags: ChatFlags, private val onRename: (Any?) -> Any?, private val onDelete: () -> Any?,
    private val onAction: (Any?) -> Any?, private val modifier: UiModifier, private val changed: Int,
) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, force: Int) =
        UiHelpers.SessionMenu(session, menuFlow, selected, onClick, onLongClick, flags, onRename, onDelete, onAction, modifier, composer, changed or 1)
}

class ChatInputRestart(
    private val input: InputState, private val source: Flow<Any?>, private val scrollFlow: Flow<Any?>, private val titleFlow: Flow<Any?>,
    private val onLoadMore: (Any?) -> Any?, private val onFooterChange: (Any?) -> Any?, private val color: Long, private val modifier: UiModifier,
    private val onScrollEnd: () -> Any?, private val arg: String, private val onScrolled: () -> Any?, private val changed: Int,
) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, force: Int) = UiHelpers.ChatInputPanel(
        input, source, scrollFlow, titleFlow, onLoadMore, onFooterChange, color, modifier, onScrollEnd, arg, onScrolled, composer, changed or 1,
    )
}

/** Restarts FooterStateSync (1, after a list state) or FooterTransition (2, after a modifier). */
class FooterSyncRestart(private val first: Any, private val state: FooterState, private val changed: Int, private val case: Int) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, force: Int) =
        if (case == 1) UiHelpers.FooterStateSync(first as LazyListState, state, composer, changed or 1) else UiHelpers.FooterTransition(first as UiModifier, state, composer, changed or 1)
}

class DialogRestart(private val onConfirm: () -> Any?, private val onDismiss: () -> Any?, private val changed: Int, private val case: Int) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, force: Int) = UiHelpers.ConfirmDialog(onConfirm, onDismiss, composer, changed or 1)
}

class IntercomRestart(
    private val modifier: UiModifier, private val color: Long, private val launcher: IntercomLauncher?, private val userId: String?, private val changed: Int,
    private val defaults: Int,
) : (UiComposer, Int) -> Unit {
    /**
     * defaults passes through unchanged, while changed gets its lowest bit set.
     */
    override fun invoke(composer: UiComposer, force: Int) = UiHelpers.IntercomEntry(modifier, color, launcher, userId, composer, changed or 1, defaults)
}

class ScrollSyncRestart(
    private val listState: LazyListState, private val source: Flow<Any?>, private val onTimer: () -> Any?, private val onUserScroll: () -> Any?,
    private val onFooter: () -> Any?, private val changed: Int,
) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, force: Int) = UiHelpers.ScrollSync(listState, source, onTimer, onUserScroll, onFooter, composer, changed or 1)
}

class LabelRestart(private val color: Long, private val text: String, private val modifier: UiModifier, private val changed: Int, private val case: Int) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, force: Int) = UiHelpers.ShowTimestampLabel(color, text, modifier, composer, changed or 1)
}

class TitleSyncRestart(private val changed: Int, private val case: Int, private val listState: LazyListState, private val titleFlow: Flow<Any?>, private val command: ScrollCommand?) :
    (UiComposer, Int) -> Unit {
    /**
     * The constructor takes its arguments in a different order than TitleSync does, so they are
     * reordered here.
     */
    override fun invoke(composer: UiComposer, force: Int) = UiHelpers.TitleSync(listState, titleFlow, command, composer, changed or 1)
}

class HeaderTextRestart(private val text: String, private val modifier: UiModifier, private val changed: Int, private val case: Int) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, force: Int) = UiHelpers.ShowHeaderText(text, modifier, composer, changed or 1)
}
