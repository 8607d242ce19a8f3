/*
 * Small building blocks for a chat message UI driven through a UiComposer. They cover theme locals
 * and a dark-mode check, button text styles and colour sets, and lambdas that render fixed labels
 * or a button body. Restart lambdas call a composable again with the arguments they captured.
 * Composables read shared values by consuming locals from the composer, such as theme colours,
 * typography and the provided ResponseRenderer. That renderer keeps one state flow per message id,
 * and rememberContentState maps its value to a phase each time its lambda runs.
 */
package unnamed

import android.content.res.Configuration
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/** The app's theme mode: 0 follows the system, 1 light, 2 dark. */
class ThemeMode(val mode: Int) {
    companion object {
        /**
         * Because && binds tighter than ||, this reads mode == 2 || (mode == 0 && night). Mode 0
         * takes the Context from LocalContext. A missing context or configuration makes the chain
         * null, and == true turns that into false. Mode 1, or any other number, is light.
         */
        fun isDark(mode: Int, composer: UiComposer): Boolean = mode == 2 || mode == 0 &&
            (composer.consume(LocalContext) as android.content.Context?)?.resources?.configuration?.let {
                it.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
            } == true
    }
}

object AppLocals {
    @JvmField val THEME_MODE = CompositionLocal<Any?> { ThemeMode(0) }
    @JvmField val ENABLED = CompositionLocal<Any?> { true }
}

object DefaultPaddings {
    @JvmField val VALUE = Padding(4f, 4f, 4f, 4f)
}

object Spacing {
    const val SMALL = 8f
}

/** A pressed item's highlight: a rounded box in [color], inset by [padding]. */
class IndicationFactory(val padding: PaddingSpec, val shape: CornerShape, val color: Long, private val case: Int) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, changed: Int) {
        composer.createNode(NodeSetters.nodeFactory)
        composer.currentNode.modifier = BackgroundModifiers.background(PaddingModifiers.paddingValues(BaseModifier.instance, padding), color, shape)
        composer.endGroup(true)
    }
}

/** Where a holder's value comes from. */
fun interface HolderSource {
    fun read(): Any?
}

/** Holds a [source] under a [version]. */
class SourceHolder(val version: Int, val source: HolderSource)

/** The key of the chat list's footer item. */
class FooterKey

/** Three optional values. */
data class NullableTriple(val first: Any?, val second: Any?, val third: Any?)

/** Handles shared between composables, by key. */
class SharedRegistry {
    val handles = java.util.concurrent.ConcurrentHashMap<Any, SharedHandle>()
}

class SharedHandle(val key: Any)

/** What a message action button hands to its listener. */
data class MessageAction(val kind: String, val message: ChatMessage)

/** Which actions the bar under a message shows. */
class ActionConfig(val primaryVisible: Boolean, val secondaryVisible: Boolean, val extraLabel: String?)

/** A message's menu items, and how many versions of an answer there may be. */
class MessageOptions(val menuItems: List<String>?, val versionLimit: Int?)

/** Where an answer is: still streaming, or finished. */
sealed class ResponsePhase

object StreamingPhase : ResponsePhase()

object FinishedPhase : ResponsePhase()

/** Renders answers: for each message, whether its answer is rendered in full (true until a rendering of it starts). */
open class ResponseRenderer {
    /**
     * There is one flow per message id, so two ChatMessage objects with the same id share it.
     * getOrPut on a ConcurrentMap stores a value only when the id is absent, so concurrent first
     * calls still end with one flow, starting at true.
     */
    private val rendered = java.util.concurrent.ConcurrentHashMap<String, MutableStateFlow<Any?>>()

    fun stateFor(message: ChatMessage): Flow<Any?> = rendered.getOrPut(message.id) { MutableStateFlow(true) }
}

/** A renderer that shows answers while they stream. */
class StreamingRenderer : ResponseRenderer()

object SharedHelpers {
    @JvmField val RECTANGLE = Shapes.rectangle

    /** The message's attached files, read when called. */
    fun rememberAttachments(message: ChatMessage, composer: UiComposer): () -> Any? = { message.attachmentsInfo().items.toList() }

    /** The phase of the message's answer when called: streaming while the provided renderer still renders it. */
    fun rememberContentState(message: ChatMessage, composer: UiComposer): () -> Any? {
        // The renderer comes from ResponseModeLocals.LOCAL. When none of type ResponseRenderer is
        // provided, or its flow is not a StateFlow, rendered is null.
        val rendered = (composer.consume(ResponseModeLocals.LOCAL) as? ResponseRenderer)?.stateFor(message) as? kotlinx.coroutines.flow.StateFlow<*>
        // Only an explicit false gives StreamingPhase; null, true or any other value gives
        // FinishedPhase. A freshly created flow holds true, so a message seen for the first time
        // reads as finished. The value is read when the lambda runs, not when it is built.
        return { if (rendered?.value == false) StreamingPhase else FinishedPhase }
    }
}

/**
 * The text is fixed when label is called. ContentLambdas always shows "More". ItemLambdas shows
 * "Copy" for case 7 and "Share" for every other case. IconLambdas shows "Like" for case 2 and
 * "Dislike" for every other case.
 */
private fun label(text: String): (UiComposer, Int) -> Unit = { c, _ -> TextComposables.text(text, BaseModifier.instance, 0L, null, 0L, null, 0L, null, 0L, 0, false, 1, 1, null, c, 0, 0, 0) }

/** Fixed pieces of the message UI: 2 the "more" marker. */
class ContentLambdas(private val case: Int) : (UiComposer, Int) -> Unit by label("More")

/** Menu items: 7 copy, 8 share. */
class ItemLambdas(private val case: Int) : (UiComposer, Int) -> Unit by label(if (case == 7) "Copy" else "Share")

/** Feedback icons: 2 like, 3 dislike. */
class IconLambdas(private val case: Int) : (UiComposer, Int) -> Unit by label(if (case == 2) "Like" else "Dislike")

object ChipContents {
    @JvmField val chipLabel = ComposableBlock(label("Continue"), false, 0)
    @JvmField val copyContent = ComposableBlock(label("Copy"), false, 1)
    @JvmField val moreContent = ComposableBlock(label("More"), false, 2)
}

object ButtonStyles {
    /**
     * Copies the body style of the Typography provided through the composer, so the result follows
     * the current theme. size and lineHeight are in sp, and the cast throws if the local holds
     * something other than Typography.
     */
    private fun text(composer: UiComposer, size: Int, lineHeight: Int) = TextStyling.copyWith(
        (composer.consume(TypographyLocals.TYPOGRAPHY) as Typography).body, 0L, TextUnits.sp(size), FontWeightValue.MEDIUM, null, null,
        TextUnits.unspecified(), 3, 0, TextUnits.sp(lineHeight), null, 0, 16613241,
    )

    fun mediumText(composer: UiComposer) = text(composer, 16, 22)
    fun largeText(composer: UiComposer) = text(composer, 17, 24)

    private fun palette(composer: UiComposer) = (composer.consume(ThemeLocals.COLORS) as AppColors).palette

    /** Filled: the primary colour with the on-primary content; [mask] bits 1 and 2 take those defaults. */
    fun filledColors(container: Long, content: Long, composer: UiComposer, mask: Int): ButtonColorSet {
        // Bit 1 of mask replaces container with palette.primary, and bit 2 replaces content with
        // palette.onPrimary. Mask 3 takes both, mask 0 keeps both arguments, and mask 2 keeps
        // container but takes onPrimary.
        val palette = palette(composer)
        val fill = if (mask and 1 != 0) palette.primary else container
        val on = if (mask and 2 != 0) palette.onPrimary else content
        // The last two colours derive from the chosen pair: the fill at 0.12 alpha and the content
        // at 0.38 alpha. A disabled button therefore fades from whichever colours were picked.
        return ButtonColorSet(fill, on, ColorOps.withAlpha(0.12f, fill), ColorOps.withAlpha(0.38f, on))
    }

    fun outlinedColors(container: Long, content: Long, composer: UiComposer, mask: Int): ButtonColorSet {
        val palette = palette(composer)
        // Here bit 2 takes palette.primary, not onPrimary, as content, and bit 1 makes the
        // container transparent. The disabled container is always transparent.
        val on = if (mask and 2 != 0) palette.primary else content
        return ButtonColorSet(if (mask and 1 != 0) ColorOps.TRANSPARENT else container, on, ColorOps.TRANSPARENT, ColorOps.withAlpha(0.38f, on))
    }

    fun tonalColors(composer: UiComposer): ButtonColorSet {
        val palette = palette(composer)
        // Tonal buttons take no overrides: primary at 0.12 alpha behind primary content, primary
        // at 0.06 alpha when disabled, and the palette's textDisabled as disabled content.
        return ButtonColorSet(ColorOps.withAlpha(0.12f, palette.primary), palette.primary, ColorOps.withAlpha(0.06f, palette.primary), palette.textDisabled)
    }

    /**
     * A 1-unit border in the primary stroke set's outline colour; strokes.primary must be a
     * StrokeColors or the cast throws.
     */
    fun border(composer: UiComposer) = BorderSpec(1f, ((composer.consume(ThemeLocals.COLORS) as AppColors).strokes.primary as StrokeColors).outline)
}

/**
 * In colors, a disabledContent of 0L means content at 0.38 alpha is used instead, so a colour
 * whose packed value is 0L cannot be passed as the disabled content. The container is reused as
 * the disabled container.
 */
object ButtonColorDefaults {
    /** A text button's colours: [container] (0: none) and [content]; disabled content fades. */
    fun colors(container: Long, content: Long, disabledContent: Long, composer: UiComposer, mask: Int) =
        ButtonColorSet(container, content, container, if (disabledContent != 0L) disabledContent else ColorOps.withAlpha(0.38f, content))
}

/**
 * A button's body: [content] inside [padding] with [style] provided (2); or, when the quota is used up, a
 * button that hands the message to the long action (6).
 */
class ContentBlock private constructor(private val values: List<Any?>, private val case: Int) : (UiComposer, Int) -> Unit {
    /**
     * Packs padding, style and content into values in that order. The padding, style and content
     * getters read these positions and hold only for this layout.
     */
    constructor(padding: PaddingSpec?, style: TextStyling?, content: (UiComposer, Int) -> Unit, case: Int) : this(listOf(padding, style, content), case)
    /**
     * Packs onLongAction, message and colors into the same three positions. Case 6 reads them
     * straight from values rather than through the getters.
     */
    constructor(onLongAction: (Any?) -> Any?, message: ChatMessage, colors: ButtonColorSet, case: Int) : this(listOf(onLongAction, message, colors), case)

    private val padding get() = values[0] as PaddingSpec?
    private val style get() = values[1] as TextStyling?

    @Suppress("UNCHECKED_CAST")
    private val content get() = values[2] as (UiComposer, Int) -> Unit

    override fun invoke(composer: UiComposer, changed: Int) {
        // Case 6 renders the long-action button and returns; every other case takes the row path
        // below.
        if (case == 6) {
            val click: () -> Any? = { (values[0] as (Any?) -> Any?).invoke(values[1]) }
            // A pill-shaped text button, always enabled, with 8 of horizontal and 4 of vertical
            // padding and a fixed label.
            return Widgets.textButton(click, null, true, Shapes.PILL, values[2] as ButtonColorSet, PaddingSpec(8f, 4f, 8f, 4f), null, label("Get more replies"), composer, 0, 0)
        }
        composer.createNode(NodeSetters.nodeFactory)
        composer.currentNode.modifier = PaddingModifiers.paddingValues(BaseModifier.instance, padding ?: PaddingSpec(0f, 0f, 0f, 0f))
        composer.currentNode.measurePolicy = RowPolicies.rowPolicy(Alignments.CENTER, Alignments.CENTER_VERTICALLY, composer, 0)
        // A null style falls back to TextStyleSpec(). content is composed inside the provided
        // style, so its text inherits it.
        TextComposables.provideTextStyle(style ?: TextStyleSpec(), content, composer, 0)
        composer.endGroup(true)
    }
}

/** Hands the message's action to [onAction]: 5 continue, 6 regenerate, 7 the extra label's action. */
class MessageClick(private val onAction: (Any?) -> Any?, private val message: ChatMessage, private val case: Int) : () -> Any? {
    /**
     * The kind comes from a map rebuilt on each click, where 5, 6 and 7 map to continue,
     * regenerate and extra. Any other case gives null, and the !! throws NullPointerException when
     * clicked, not when the object is built.
     */
    override fun invoke(): Any? = onAction.invoke(MessageAction(mapOf(5 to "continue", 6 to "regenerate", 7 to "extra")[case]!!, message))
}

/**
 * actionButton shows "Regenerate" for kind 2 and "Action" otherwise, as clickable text that is
 * always enabled. countFor looks the parent up in settings.messages by parentId and counts its
 * children. A parent with 3 children gives 3, and a missing parent or null children gives 1.
 */
object MessageUi {
    /** A small text button: kind 2 regenerates. */
    fun actionButton(changed: Int, kind: Int, composer: UiComposer, onClick: () -> Any?, modifier: UiModifier?) =
        TextComposables.text(
            if (kind == 2) "Regenerate" else "Action", ClickModifiers.clickable(modifier ?: BaseModifier.instance, true, null, null, onClick, composer, 0),
            0L, null, 0L, null, 0L, null, 0L, 0, false, 1, 1, null, composer, 0, 0, 0,
        )

    /** How many versions of [message]'s turn there are: its parent's children. */
    fun countFor(settings: ChatSession, message: ChatMessage): Int = settings.messages[message.parentId()]?.children?.size ?: 1
}

object LabelChips {
    fun labelChip(changed: Int, composer: UiComposer, onClick: () -> Any?, modifier: UiModifier, label: String) =
        TextComposables.text(label, ClickModifiers.clickable(modifier, true, null, null, onClick, composer, 0), 0L, null, 0L, null, 0L, null, 0L, 0, false, 1, 1, null, composer, 0, 0, 0)
}

/** The action bar's row: the message's actions. */
class ActionBarContent(
    private val config: ActionConfig, private val streaming: Boolean, private val onAction: (Any?) -> Any?, private val message: ChatMessage,
    private val settings: ChatSession, private val isStreaming: Boolean, private val onLongAction: (Any?) -> Any?, private val onDismiss: () -> Any?,
    private val renderer: ResponseRenderer, private val options: MessageOptions, private val modifier: UiModifier,
) : (UiComposer, Int) -> Unit {
    /**
     * Delegates to messageActions with a subset of the captured values, null for the slot after
     * options and 0 as the changed flags.
     */
    override fun invoke(composer: UiComposer, changed: Int) =
        ComposeHelpers.messageActions(message, settings, isStreaming, onAction, onLongAction, onDismiss, renderer, options, null, composer, 0)
}

/**
 * Each restart lambda recalls one composable with the arguments captured at its first call. The
 * composer's own flag argument is ignored, and the captured changed flags are passed on with bit 1
 * set.
 */
class SizedButtonRestart(
    private val onClick: () -> Any?, private val modifier: UiModifier?, private val enabled: Boolean, private val size: Int, private val source: InteractionSource?,
    private val content: ComposableBlock, private val changed: Int,
) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, force: Int) = ComposeHelpers.sizedButton(onClick, modifier, enabled, size, source, content, composer, changed or 1)
}

class StyledButtonRestart(
    private val onClick: () -> Any?, private val modifier: UiModifier?, private val enabled: Boolean, private val shape: Shape?, private val colors: ButtonColorSet?,
    private val style: TextStyling?, private val padding: PaddingSpec?, private val border: BorderSpec?, private val source: InteractionSource?,
    private val content: (UiComposer, Int) -> Unit, private val changed: Int, private val defaults: Int,
) : (UiComposer, Int) -> Unit {
    /**
     * defaults is passed through unchanged; only changed gets bit 1 added.
     */
    override fun invoke(composer: UiComposer, force: Int) =
        ComposeHelpers.styledButton(onClick, modifier, enabled, shape, colors, style, padding, border, source, content, composer, changed or 1, defaults)
}

class FullWidthButtonRestart(
    private val onClick: () -> Any?, private val modifier: UiModifier, private val enabled: Boolean, private val shape: Shape?, private val colors: ButtonColorSet?,
    private val style: TextStyling?, private val padding: PaddingSpec?, private val source: InteractionSource?, private val content: ComposableBlock,
    private val changed: Int, private val defaults: Int,
) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, force: Int) =
        ComposeHelpers.fullWidthButton(onClick, modifier, enabled, shape, colors, style, padding, source, content, composer, changed or 1, defaults)
}

class ActionBarRestart(
    private val message: ChatMessage, private val settings: ChatSession, private val isStreaming: Boolean, private val config: ActionConfig,
    private val onAction: (Any?) -> Any?, private val onLongAction: (Any?) -> Any?, private val onDismiss: () -> Any?, private val renderer: ResponseRenderer,
    private val modifier: UiModifier, private val options: MessageOptions, private val changed: Int,
) : (UiComposer, Int) -> Unit {
    /**
     * Recalls messageActionBar with the full argument list, unlike ActionBarContent, which calls
     * messageActions.
     */
    override fun invoke(composer: UiComposer, force: Int) = ComposeHelpers.messageActionBar(
        message, settings, isStreaming, config, onAction, onLongAction, onDismiss, renderer, modifier, options, composer, changed or 1,
    )
}

class ChipRestart(private val onClick: () -> Any?, private val modifier: UiModifier, private val changed: Int, private val case: Int) : (UiComposer, Int) -> Unit {
    /**
     * outlinedChip takes the flags first and the composer second, an order unlike the other
     * restarts.
     */
    override fun invoke(composer: UiComposer, force: Int) = ComposeHelpers.outlinedChip(changed or 1, composer, onClick, modifier)
}

class SwitchRestart(
    private val checked: Boolean, private val onCheckedChange: ((Any?) -> Any?)?, private val modifier: UiModifier, private val enabled: Boolean,
    private val colors: SwitchColors, private val source: InteractionSource?, private val changed: Int, private val defaults: Int,
) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, force: Int) =
        ComposeHelpers.toggleSwitch(checked, onCheckedChange, modifier, enabled, colors, source, composer, changed or 1, defaults)
}

class SwitchTrackRestart(
    private val modifier: UiModifier, private val checked: Boolean, private val enabled: Boolean, private val colors: SwitchColors,
    private val source: InteractionSource, private val thumbShape: Shape, private val changed: Int,
) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, force: Int) = ComposeHelpers.switchTrack(modifier, checked, enabled, colors, source, thumbShape, composer, changed or 1)
}
