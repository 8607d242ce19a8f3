/*
 * Builds the action row under a chat message: copy, a more button, like and dislike, the more menu
 * and a lazily shown presenter. Buttons and menu items wrap their request in a RowAction and pass
 * it to the screen's onAction callback, except copy and share, which go straight to the clipboard
 * and the share sheet. The menu's ChatFlags.visible flag is shared: MoreMessageAction sets it
 * true, and a menu click or MenuDisposer's returned function sets it false. Toasts pass a null
 * duration to Toaster.show, which shows them short.
 */
package unnamed

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

/** The text a message shows: the user's or the reply's content. */
fun ChatMessage.shownText(): String = when (this) {
    is UserMessage -> content
    is AssistantMessage -> content
    else -> ""
}

/** The signed-in account: its reply quota as the service last told it, unlimited until then. */
class AccountStore {
    val quotaFlow = MutableStateFlow(QuotaInfo(Int.MAX_VALUE))
}

/** How many replies the account has left. */
data class QuotaInfo(val remaining: Int)

/** Hands messages on: their text to copy, or a share sheet for them. */
class ShareService(private val context: Context) {
    /**
     * Copy and share both take their text from shownText, so a message that is neither a
     * UserMessage nor an AssistantMessage copies and shares an empty string.
     */
    fun textOf(message: ChatMessage): String = message.shownText()

    /** Opens the share sheet for [message]'s text, titled with [session]'s title. */
    fun share(session: ChatSession, message: ChatMessage) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, textOf(message))
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a Context that is not
        // an Activity; the session's title is read once, when share runs.
        context.startActivity(Intent.createChooser(send, session.titleFlow.value).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** What a message's action row asks of its screen. */
sealed class RowAction(val message: ChatMessage)

/** Rate [message]: [rating], or none to clear it. */
class RateMessage(message: ChatMessage, val rating: FeedbackRating?) : RowAction(message)

/** Run the menu [item] on [message]. */
class RunMenuItem(message: ChatMessage, val item: Any?) : RowAction(message)

/** [message] has as many versions as it may have. */
class VersionLimitReached(message: ChatMessage) : RowAction(message)

/** The copy button: [message]'s text goes to the clipboard under [label], and a toast says so. */
class CopyMessageAction(
    private val message: ChatMessage, private val scope: CoroutineScope, settings: SettingsStore, private val label: String, private val clipboard: ClipboardRef,
    private val toast: ToastHost, private val share: ShareService, private val case: Int,
) : () -> Any? {
    /**
     * Returns the launched Job at once; the copy runs in scope and does not happen if scope is
     * cancelled first.
     */
    override fun invoke(): Any? = scope.launch {
        clipboard.setClipEntry(label, share.textOf(message))
        // The toast comes only after setClipEntry returns, so a clipboard write that throws shows
        // no toast.
        Toaster.show(toast, null, COPIED, 3)
    }

    companion object {
        const val COPIED = "Copied"
    }
}

/**
 * The more button: over the version limit it tells [onAction] so; else it opens the menu when [hasMenu],
 * or shares [message].
 */
class MoreMessageAction(
    private val overLimit: Boolean, private val session: ChatSession, private val message: ChatMessage, private val share: ShareService,
    private val hasMenu: Boolean, private val menu: ChatFlags, private val onAction: (Any?) -> Any?, private val case: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        when {
            // The checks run in order: with overLimit and hasMenu both true, only
            // VersionLimitReached is sent.
            overLimit -> onAction.invoke(VersionLimitReached(message))
            // Setting the shared flag opens the menu; a menu click or MenuDisposer clears it
            // again.
            hasMenu -> menu.visible.value = true
            else -> share.share(session, message)
        }
        return Unit
    }
}

/** Disposes the menu with its row: hidden once the row leaves. */
class MenuDisposer(private val case: Int, private val menu: ChatFlags) : (Any?) -> Any? {
    /**
     * The result is a function; the menu is hidden only when that function is run.
     */
    override fun invoke(p1: Any?): Any? = { menu.visible.value = false }
}

typealias MenuDismiss = TooltipLambda

/** Keeps the popup's offset in [offset]. */
class OffsetCallback(private val case: Int, private val offset: MutableState) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // p1 must be a Long, which PackedOffset wraps; any other type throws ClassCastException.
        offset.value = PackedOffset(p1 as Long)
        return Unit
    }
}

/** The menu's items, one line each: a click hides the menu and hands the item to [onAction]. */
class MessageMenuContent(
    private val message: ChatMessage, session: ChatSession, private val options: MessageOptions, private val onAction: (Any?) -> Any?, private val menu: ChatFlags,
    private val case: Int,
) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, changed: Int) {
        // A null menuItems composes nothing; each item is labelled by its toString.
        options.menuItems?.forEach { item ->
            val click: () -> Any? = {
                menu.visible.value = false
                onAction.invoke(RunMenuItem(message, item))
            }
            // The click hides the menu first and only then hands RunMenuItem(message, item) to
            // onAction.
            TextComposables.text(
                item.toString(), ClickModifiers.clickable(BaseModifier.instance, true, null, null, click, composer, 0), 0L, null, 0L, null, 0L, null, 0L, 0,
                false, 1, 1, null, composer, 0, 0, 0,
            )
        }
    }
}

/**
 * Re-runs ComposeHelpers.messageActions with the captured arguments, passing changed with its
 * lowest bit set.
 */
class MessageActionsRestart(
    private val message: ChatMessage, private val session: ChatSession, private val isStreaming: Boolean, private val onAction: (Any?) -> Any?,
    private val onLongAction: (Any?) -> Any?, private val onDismiss: () -> Any?, private val renderer: ResponseRenderer, private val options: MessageOptions,
    private val accountStore: AccountStore?, private val changed: Int,
) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, force: Int) = ComposeHelpers.messageActions(
        message, session, isStreaming, onAction, onLongAction, onDismiss, renderer, options, accountStore, composer, changed or 1,
    )
}

/** Whether the more button shows: once streaming is over, for a message with text ([text]) or a finished reply ([phase]). */
class ActionsVisibility(private val isStreaming: Boolean, private val text: () -> Any?, private val phase: () -> Any?, private val case: Int) : () -> Any? {
    /**
     * Example: streaming gives false whatever the text; not streaming, with empty text and a
     * FinishedPhase, gives true. text() must give a CharSequence or null, or the cast throws.
     */
    override fun invoke(): Any? = !isStreaming && (!(text() as CharSequence?).isNullOrEmpty() || phase() is FinishedPhase)
}

/** A user message's text. */
class MessageTextValue(private val message: UserMessage, private val case: Int) : () -> Any? {
    override fun invoke(): Any? = message.content
}

/** The like button: rates [message] good, or clears the rating when it was [liked]; a new rating is thanked for. */
class LikeClick(private val onAction: (Any?) -> Any?, private val message: ChatMessage, private val liked: Boolean, private val toast: ToastHost) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // An existing like is cleared with null rather than set again, so a second tap toggles it
        // off.
        onAction.invoke(RateMessage(message, if (liked) null else FeedbackRating.GOOD))
        // Only a new GOOD rating is thanked; clearing is silent.
        if (!liked) Toaster.show(toast, null, THANKS, 3)
        return Unit
    }

    companion object {
        const val THANKS = "Thanks for your feedback"
    }
}

/** The dislike button: rates [message] bad, thanked for; when it was [disliked], clears the rating and runs [onDismiss]. */
class DislikeClick(
    private val disliked: Boolean, private val onDismiss: () -> Any?, private val onAction: (Any?) -> Any?, private val message: ChatMessage, private val toast: ToastHost,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        onAction.invoke(RateMessage(message, if (disliked) null else FeedbackRating.BAD))
        // RateMessage has already gone to onAction; clearing then runs onDismiss instead of a
        // toast, and a new BAD rating reuses LikeClick's thanks.
        if (disliked) onDismiss() else Toaster.show(toast, null, LikeClick.THANKS, 3)
        return Unit
    }
}

/** The like (1) or dislike (2) icon, filled when [checked]; its description is its text. */
class ToggleIcon(private val checked: Boolean, private val case: Int) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, changed: Int) {
        // Any case other than 1 counts as dislike.
        val name = if (case == 1) "Like" else "Dislike"
        TextComposables.text(if (checked) name + "d" else name, BaseModifier.instance, 0L, null, 0L, null, 0L, null, 0L, 0, false, 1, 1, null, composer, 0, 0, 0)
    }
}

class RestartBlock(
    private val message: ChatMessage, private val liked: Boolean, private val disliked: Boolean, private val toast: ToastHost, private val onAction: (Any?) -> Any?,
    private val onDismiss: () -> Any?, private val changed: Int,
) : (UiComposer, Int) -> Unit {
    /**
     * Re-runs ComposeHelpers.feedbackButtons with the captured arguments and changed with its
     * lowest bit set.
     */
    override fun invoke(composer: UiComposer, force: Int) = ComposeHelpers.feedbackButtons(message, liked, disliked, toast, onAction, onDismiss, composer, changed or 1)
}

/** Whether a presenter shows its content yet. */
data class PresenterState(val shown: Boolean)

/** How a presenter's text looks. */
data class PresenterStyle(val textStyle: TextStyling, val color: Long)

object Presenters {
    /** A presenter: a node that holds [content]. */
    fun present(content: ComposableBlock, composer: UiComposer, changed: Int) {
        composer.createNode(NodeSetters.FACTORY)
        composer.currentNode.measurePolicy = LayoutPolicy("presenter", null, null)
        // Content composes between createNode and endGroup(true), so what it emits lands inside
        // this node with the presenter measure policy.
        content(composer, changed)
        composer.endGroup(true)
    }
}

/** Once [state] shows, the text that the latest factory ([factory] holds it) makes, in [style]; before, the factory is not run. */
class PresenterContent(private val state: PresenterState, private val modifier: UiModifier, private val style: PresenterStyle, private val factory: MutableState, private val case: Int) :
    (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, changed: Int) {
        // Checked on every composition, so once shown turns true the factory starts being called.
        if (!state.shown) return
        // factory.value is read and called on each composition, so replacing the stored function
        // changes the text on the next pass; a value that is not a () -> Any? makes the cast
        // throw.
        TextComposables.text(
            (factory.value as () -> Any?)().toString(), modifier, style.color, null, 0L, null, 0L, null, 0L, 0, true, 0, 1, style.textStyle, composer, 0, 0, 0,
        )
    }
}

class PresenterRestart(
    private val factory: () -> Any?, private val modifier: UiModifier, private val state: PresenterState, private val style: PresenterStyle, private val changed: Int,
    private val case: Int,
) : (UiComposer, Int) -> Unit {
    /**
     * Re-runs ComposeHelpers.lazyPresenter with the captured arguments and changed with its lowest
     * bit set.
     */
    override fun invoke(composer: UiComposer, force: Int) = ComposeHelpers.lazyPresenter(factory, modifier, state, style, composer, changed or 1)
}
