// Stand-in for Compose UI, foundation and Material as the app's files call them: modifiers are chains of
// elements, layouts are nodes with a policy, text is a node with its text, style and colour, and the
// composition locals carry the theme. Nothing is measured or drawn.
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import org.koin.core.context.GlobalContext
import org.koin.core.scope.Scope

fun LazyListState.isScrolled(): Boolean = canScrollBackward()

/** A modifier: a chain of elements, outer first. */
interface UiModifier {
    fun then(other: UiModifier): UiModifier = if (other === BaseModifier.instance) this else CombinedModifier(this, other)
    fun elements(): List<UiModifier> = listOf(this)
}

class CombinedModifier(private val outer: UiModifier, private val inner: UiModifier) : UiModifier {
    override fun elements() = outer.elements() + inner.elements()
}

object BaseModifier {
    @JvmField val instance: UiModifier = object : UiModifier {
        override fun then(other: UiModifier) = other
        override fun elements() = emptyList<UiModifier>()
    }
}

/** Window insets: the space that system bars take on each side. */
data class InsetsSpec(val left: Int, val top: Int, val right: Int, val bottom: Int)

data class PaddingElement(val padding: PaddingValueSource) : UiModifier
data class InsetsPaddingElement(val insets: InsetsSpec) : UiModifier
data class InsetsConsumeElement(val insets: InsetsSpec) : UiModifier
data class LayoutIdElement(val layoutId: Any) : UiModifier
data class CallbackElement(val callback: (Any?) -> Any?) : UiModifier
data class AnimateItemElement(val placement: Any?, val fade: Any?, val exit: Any?) : UiModifier
data class ClipElement(val shape: ShapeSpec) : UiModifier
data class ClickableElement(val enabled: Boolean, val interaction: InteractionTracker?, val onClick: () -> Any?) : UiModifier
data class CombinedClickableElement(val label: String?, val onLongClick: (() -> Any?)?, val onClick: () -> Any?) : UiModifier
data class BackgroundElement(val color: Long, val shape: ShapeSpec) : UiModifier
data class SizeElement(val minWidth: Float, val maxWidth: Float, val minHeight: Float, val maxHeight: Float, val fillWidth: Float = 0f, val fillHeight: Float = 0f) : UiModifier {
    /** Compose's order: minimum width and height, then maximum width and height. */
    constructor(minWidth: Float, minHeight: Float, maxWidth: Float, maxHeight: Float, enforceIncoming: Boolean) : this(minWidth, maxWidth, minHeight, maxHeight)
}
data class NestedScrollElement(val connection: Any?) : UiModifier
data class DrawBehindElement(val draw: Any?) : UiModifier

/** Padding on each side, in dp. */
interface PaddingValueSource {
    fun start(): Float
    fun top(): Float
    fun end(): Float
    fun bottom(): Float
}

open class PaddingSpec(private val start: Float, private val top: Float, private val end: Float, private val bottom: Float) : PaddingValueSource {
    override fun start() = start
    override fun top() = top
    override fun end() = end
    override fun bottom() = bottom
    override fun equals(other: Any?) = other is PaddingSpec && listOf(start, top, end, bottom) == listOf(other.start, other.top, other.end, other.bottom)
    override fun hashCode() = listOf(start, top, end, bottom).hashCode()
}

object PaddingModifiers {
    fun paddingValues(modifier: UiModifier, padding: PaddingValueSource) = modifier.then(PaddingElement(padding))
    fun paddingSymmetric(modifier: UiModifier, horizontal: Float, vertical: Float) = paddingValues(modifier, PaddingSpec(horizontal, vertical, horizontal, vertical))
    fun paddingSymmetricDefault(modifier: UiModifier, horizontal: Float, vertical: Float, mask: Int) =
        paddingSymmetric(modifier, if (mask and 1 != 0) 0f else horizontal, if (mask and 2 != 0) 0f else vertical)
    fun paddingSpec(horizontal: Float, vertical: Float, mask: Int): PaddingValueSource {
        val h = if (mask and 1 != 0) 0f else horizontal
        val v = if (mask and 2 != 0) 0f else vertical
        return PaddingSpec(h, v, h, v)
    }
    fun paddingAll(modifier: UiModifier, all: Float) = paddingValues(modifier, PaddingSpec(all, all, all, all))
    fun paddingEdgesDefault(modifier: UiModifier, start: Float, top: Float, end: Float, bottom: Float, mask: Int) = paddingValues(
        modifier,
        PaddingSpec(if (mask and 1 != 0) 0f else start, if (mask and 2 != 0) 0f else top, if (mask and 4 != 0) 0f else end, if (mask and 8 != 0) 0f else bottom),
    )
}

object SizeModifiers {
    @JvmField val fillSize: UiModifier = SizeElement(0f, Float.NaN, 0f, Float.NaN, 1f, 1f)
    fun fillWidth(modifier: UiModifier, fraction: Float) = modifier.then(SizeElement(0f, Float.NaN, 0f, Float.NaN, fillWidth = fraction))
    fun height(modifier: UiModifier, height: Float) = modifier.then(SizeElement(0f, Float.NaN, height, height))
    fun heightInDefault(modifier: UiModifier, min: Float, max: Float, mask: Int) =
        modifier.then(SizeElement(0f, Float.NaN, if (mask and 1 != 0) Float.NaN else min, if (mask and 2 != 0) Float.NaN else max))
}

object ClipModifiers {
    fun clip(modifier: UiModifier, shape: ShapeSpec) = modifier.then(ClipElement(shape))
}

/**
 * In clickable, the label and composer are dropped, while Compose's clickable gives onClickLabel
 * to accessibility semantics and draws an indication from the interaction source.
 */
object ClickModifiers {
    /** Bit 0 of [mask] leaves enabled at its default, true. */
    fun clickable(modifier: UiModifier, enabled: Boolean, label: Any?, interaction: InteractionTracker?, onClick: () -> Any?, composer: UiComposer, mask: Int) =
        modifier.then(ClickableElement(mask and 1 != 0 || enabled, interaction, onClick))
}

object BackgroundModifiers {
    fun background(modifier: UiModifier, color: Long, shape: ShapeSpec) = modifier.then(BackgroundElement(color, shape))
}

object NestedScrolls {
    /**
     * The dispatcher is dropped in this stub, unlike Compose, where it lets the node send scroll
     * events to its parents.
     */
    fun nestedScroll(modifier: UiModifier, connection: Any?, dispatcher: Any?) = modifier.then(NestedScrollElement(connection))
}

fun CommonDefs.decorate(modifier: UiModifier, draw: Any?) = modifier.then(DrawBehindElement(draw))

/** How a layout node places its children. */
data class LayoutPolicy(val kind: String, val arrangement: Any?, val alignment: Any?)

object BoxPolicies {
    // propagateMinConstraints is ignored in this stub, unlike Compose, which passes the incoming
    // minimum constraints to the box's children when it is true.
    fun boxPolicy(alignment: Any?, propagateMinConstraints: Boolean) = LayoutPolicy("box", null, alignment)
}

object ColumnPolicies {
    fun columnPolicy(arrangement: Any?, alignment: Any?, composer: UiComposer, changed: Int) = LayoutPolicy("column", arrangement, alignment)
}

object RowPolicies {
    fun rowPolicy(arrangement: Any?, alignment: Any?, composer: UiComposer, changed: Int) = LayoutPolicy("row", arrangement, alignment)
}

object Alignments {
    @JvmField val buttonContent = "center"
    @JvmField val footerBox = "center"
    @JvmField val footerRow = "center-horizontally"
    @JvmField val labelColumn = "center-horizontally"
    @JvmField val menuRow = "center-vertically"
    @JvmField val START = "start"
    @JvmField val END = "end"
    @JvmField val TOP = "top"
    @JvmField val TOP_START = "top-start"
    @JvmField val CENTER = "center"
    @JvmField val CENTER_START = "center-start"
    @JvmField val CENTER_HORIZONTALLY = "center-horizontally"
    @JvmField val CENTER_VERTICALLY = "center-vertically"
    @JvmField val BOTTOM_CENTER = "bottom-center"
}

object Arrangements {
    @JvmField val tipColumn = "center"
    @JvmField val labelColumn = "center"
    @JvmField val menuRow = "start"
}

interface ShapeSpec

data class RoundedShape(val topStart: Float, val topEnd: Float, val bottomEnd: Float, val bottomStart: Float) : ShapeSpec

object Shapes {
    @JvmField val rectangle: ShapeSpec = RoundedShape(0f, 0f, 0f, 0f)
    @JvmField val PILL = RoundedShape(50f, 50f, 50f, 50f)
}

object RoundedCornerShapes {
    fun rounded(topStart: Float, topEnd: Float, bottomEnd: Float, bottomStart: Float): ShapeSpec = RoundedShape(topStart, topEnd, bottomEnd, bottomStart)
}

/** A colour packed as Compose packs sRGB: ARGB in the high 32 bits; 16 is "unspecified". */
class ColorOps(val packed: Long) {
    companion object {
        const val defaultValue = 16L
        const val UNSPECIFIED = 16L
        const val TRANSPARENT = 0L
        fun of(argb: Int): Long = argb.toLong() shl 32
        fun alphaOf(color: Long): Float = ((color ushr 56) and 0xff) / 255f
        fun withAlpha(alpha: Float, color: Long): Long =
            ((Math.round(alpha.coerceIn(0f, 1f) * 255).toLong() shl 56) or (color and 0x00ffffff_00000000L))
    }
}

/** A font weight, 100 to 900. */
data class FontWeight(val weight: Int) {
    companion object {
        @JvmField val MEDIUM = FontWeight(500)
        @JvmField val BOLD = FontWeight(700)
    }
}

object Weights {
    @JvmField val medium = FontWeight.MEDIUM
    @JvmField val bold = FontWeight.BOLD
}

/** Text sizes packed as Compose packs them: the unit in the high 32 bits (1 for sp), the value's Float bits low; 0 is "unspecified". */
object Units {
    fun sp(value: Int): Long = spOf(value.toDouble())
    fun spOf(value: Double): Long = (1L shl 32) or value.toFloat().toRawBits().toLong()
    fun unspecified(): Long = 0L
}

enum class LineHeightAlign { center }

data class LineHeightSpec(val trim: Int, val mode: Int, val alignment: LineHeightAlign)

data class TextStyleSpec(
    val color: Long = ColorOps.defaultValue,
    val fontSize: Long = 0L,
    val fontWeight: FontWeight? = null,
    val letterSpacing: Long = 0L,
    val textAlign: Int = 0,
    val lineHeight: Long = 0L,
    val lineHeightStyle: LineHeightSpec? = null,
) {
    companion object {
        /** TextStyle.copy with defaults: a set bit of [mask] keeps that field (0 colour, 1 size, 2 weight, 7 letter spacing, 15 alignment, 17 line height, 19 line-height style). */
        fun copy(
            style: TextStyleSpec, color: Long, fontSize: Long, fontWeight: FontWeight?, fontStyle: Any?, fontFamily: Any?, letterSpacing: Long,
            textAlign: Int, textDirection: Int, lineHeight: Long, lineHeightStyle: LineHeightSpec?, hyphens: Int, mask: Int,
        ) = TextStyleSpec(
            if (mask and 1 != 0) style.color else color,
            if (mask and 2 != 0) style.fontSize else fontSize,
            if (mask and 4 != 0) style.fontWeight else fontWeight,
            if (mask and (1 shl 7) != 0) style.letterSpacing else letterSpacing,
            if (mask and (1 shl 15) != 0) style.textAlign else textAlign,
            if (mask and (1 shl 17) != 0) style.lineHeight else lineHeight,
            if (mask and (1 shl 19) != 0) style.lineHeightStyle else lineHeightStyle,
        )

        fun copyWith(
            style: TextStyleSpec, color: Long, fontSize: Long, fontWeight: FontWeight?, fontStyle: Any?, fontFamily: Any?, letterSpacing: Long,
            textAlign: Int, textDirection: Int, lineHeight: Long, lineHeightStyle: LineHeightSpec?, hyphens: Int, mask: Int,
        ) = copy(style, color, fontSize, fontWeight, fontStyle, fontFamily, letterSpacing, textAlign, textDirection, lineHeight, lineHeightStyle, hyphens, mask)
    }
}

/** The theme's text styles. */
data class TextStyleSet(val body: TextStyleSpec, val caption: TextStyleSpec, val title: TextStyleSpec)

/** Screen density: pixels per dp, and the font scale. */
data class DensityInfo(val density: Float, val fontScale: Float) {
    fun toPx(dp: Float): Float = dp * density
    fun roundToPx(dp: Float): Int = Math.round(toPx(dp))
}

/** Opens a URI, in a browser say. */
fun interface UriLauncher {
    fun openUri(uri: String)
}

class RippleAlpha(val pressedAlpha: Float)
class RippleConfig(val color: Long, val alpha: RippleAlpha)

object TypographyLocals {
    @JvmField val TYPOGRAPHY = CompositionLocal<Any?> {
        TextStyleSet(TextStyleSpec(fontSize = Units.sp(16)), TextStyleSpec(fontSize = Units.sp(12)), TextStyleSpec(fontSize = Units.sp(18)))
    }
    @JvmField val current = TYPOGRAPHY
}

object TextStyleLocals {
    @JvmField val current = CompositionLocal<Any?> { TextStyleSpec() }
}

object UiLocals {
    /**
     * Unlike Compose, where LocalDensity throws when no value is provided, this default gives
     * density 1 and font scale 1.
     */
    @JvmField val DENSITY = CompositionLocal<Any?> { DensityInfo(1f, 1f) }
    @JvmField val density = DENSITY
    /**
     * Unlike Compose, where LocalUriHandler throws when no value is provided, this default gives
     * null.
     */
    @JvmField val uriLauncher = CompositionLocal<Any?> { null }
}

object ContentColorLocals {
    @JvmField val current = CompositionLocal<Any?> { ColorOps(ColorOps.of(0xff000000.toInt())) }
}

object ContentLocals {
    @JvmField val CONTENT_COLOR = ContentColorLocals.current
}

object RippleLocals {
    @JvmField val current = CompositionLocal<Any?> { null }
}

object ScopeLocals {
    @JvmField val current = CompositionLocal<Any?> { null }
}

object LocalProviders {
    fun provide(value: ProvidedValue, content: (UiComposer, Int) -> Unit, composer: UiComposer, changed: Int) =
        composer.provide(listOf(value)) { content(composer, 0) }
}

object TextComposables {
    fun provideTextStyle(style: TextStyleSpec, content: (UiComposer, Int) -> Unit, composer: UiComposer, changed: Int) =
        composer.provide(listOf(TextStyleLocals.current.provides(style))) { content(composer, 0) }

    /** Text: a node with [text], its style (else the provided one) and colour (else the style's, else the content colour). */
    fun text(
        text: String, modifier: UiModifier, color: Long, fontSize: Any?, fontSizeValue: Long, fontStyle: Any?, letterSpacing: Long, decoration: Any?,
        lineHeight: Long, overflow: Int, softWrap: Boolean, maxLines: Int, minLines: Int, style: TextStyleSpec?, composer: UiComposer,
        changed: Int, changed1: Int, defaults: Int,
    ) {
        // Only the text, style, colour, modifier and maxLines reach the node; fontSize, fontStyle,
        // letterSpacing, decoration, lineHeight, overflow, softWrap and minLines are dropped,
        // whereas Compose applies them.
        val used = style ?: composer.consume(TextStyleLocals.current) as TextStyleSpec
        composer.createNode(NodeSetters.nodeFactory)
        composer.currentNode.apply {
            this.text = text
            this.style = used
            // A colour of 0 counts as unset here, while Compose treats only Color.Unspecified,
            // packed as 16, as unset and draws 0 as transparent.
            this.color = when {
                color != 0L -> color
                used.color != ColorOps.defaultValue -> used.color
                else -> (composer.consume(ContentColorLocals.current) as ColorOps).packed
            }
            this.modifier = modifier
            if (maxLines > 0) this.maxLines = maxLines
        }
        composer.endGroup(true)
    }
}

object ContentProviders {
    fun provideColorAndStyle(color: Long, style: TextStyleSpec, content: (UiComposer, Int) -> Unit, composer: UiComposer, changed: Int) =
        composer.provide(listOf(ContentColorLocals.current.provides(ColorOps(color)), TextStyleLocals.current.provides(style))) { content(composer, 0) }
}

object Spacers {
    fun spacer(composer: UiComposer, modifier: UiModifier) {
        composer.createNode(NodeSetters.nodeFactory)
        composer.currentNode.modifier = modifier
        composer.endGroup(true)
    }
}

object Dimens {
    const val footerGap = 6f
}

/** The node setters a layout applies after it creates or reuses its node. */
object NodeSetters {
    @JvmField val nodeFactory: () -> UiNode = ::UiNode
    @JvmField val applyMeasurePolicy: (UiNode, Any?) -> Unit = { node, value -> node.measurePolicy = value }
    @Suppress("UNCHECKED_CAST")
    @JvmField val applyLocals: (UiNode, Any?) -> Unit = { node, value -> node.locals = value as Map<CompositionLocal<*>, Any?> }
    @JvmField val applyKeyHash: (UiNode, Int) -> Unit = { node, value -> node.keyHash = value }
    @JvmField val onNodeAttached: (UiNode) -> Unit = { it.attached = true }
    @JvmField val applyModifier: (UiNode, Any?) -> Unit = { node, value -> node.modifier = value as UiModifier }
    @JvmField val FACTORY = nodeFactory
    @JvmField val MEASURE_POLICY = applyMeasurePolicy
    @JvmField val LOCAL_MAP = applyLocals
    @JvmField val KEY_HASH = applyKeyHash
    @JvmField val MODIFIER_HOOK = onNodeAttached
    @JvmField val MODIFIER = applyModifier
}

object NodeUpdater {
    fun set(composer: UiComposer, setter: (UiNode, Any?) -> Unit, value: Any?) = setter(composer.currentNode, value)
    fun updateKeyHash(composer: UiComposer, hash: Int, setter: (UiNode, Int) -> Unit) = setter(composer.currentNode, hash)
    fun runHook(composer: UiComposer, hook: (UiNode) -> Unit) = hook(composer.currentNode)
    fun setKeyHash(composer: UiComposer, hash: Int, setter: (UiNode, Int) -> Unit) = updateKeyHash(composer, hash, setter)
}

/** A mutable interaction source: the interactions a component emits. */
class InteractionTracker {
    val interactions = MutableSharedFlow<Any?>(extraBufferCapacity = 16)
}

object ComposeShortcuts {
    /**
     * A new source is made and stored on every call without reading the remembered one, unlike
     * remember { MutableInteractionSource() }, which returns the same instance on each
     * recomposition.
     */
    fun rememberInteractionSource(composer: UiComposer): InteractionTracker = InteractionTracker().also(composer::updateRememberedValue)
    fun newInteractionSource(composer: UiComposer) = rememberInteractionSource(composer)
    fun applyKeyHash(hash: Int, composer: UiComposer, setter: (UiNode, Int) -> Unit, same: UiComposer, hook: (UiNode) -> Unit) =
        setKeyHash(hash, composer, setter, same, hook)

    fun setKeyHash(hash: Int, composer: UiComposer, setter: (UiNode, Int) -> Unit, same: UiComposer, hook: (UiNode) -> Unit) {
        NodeUpdater.updateKeyHash(composer, hash, setter)
        NodeUpdater.runHook(composer, hook)
    }

    /** The DI scope, inside two groups that the caller closes. */
    fun currentScope(composer: UiComposer, outerKey: Int, same: UiComposer, innerKey: Int): Scope {
        composer.startReplaceableGroup(outerKey)
        val scope = GlobalContext.get().scopeRegistry.rootScope
        composer.startReplaceableGroup(innerKey)
        return scope
    }
}

object ComposeUtils {
    /**
     * Returns the modifier unchanged, while Compose's materialize expands composed modifiers into
     * their elements.
     */
    fun materialize(composer: UiComposer, modifier: UiModifier): UiModifier = modifier

    /** LaunchedEffect: launches [block] on the composer's scope, again (cancelling the last) whenever the keys change. */
    private fun launch(composer: UiComposer, block: (Any?, Any?) -> Any?, keysChanged: Boolean) {
        // The job is cancelled only when the keys change, never when the call leaves the
        // composition, unlike LaunchedEffect, which cancels it when forgotten.
        val job = composer.rememberedValue()
        if (keysChanged || job === ComposerConsts.empty) {
            (job as? Job)?.cancel()
            @Suppress("UNCHECKED_CAST")
            composer.updateRememberedValue(composer.scope.launch(block = block as suspend CoroutineScope.() -> Unit))
        }
    }

    fun launchEffect(composer: UiComposer, block: (Any?, Any?) -> Any?, key: Any?) = launch(composer, block, composer.changedValue(key))
    fun launchEffect2(key1: Any?, key2: Any?, block: (Any?, Any?) -> Any?, composer: UiComposer) =
        launch(composer, block, composer.changedValue(key1) or composer.changedValue(key2))
    fun launchEffect3(key1: Any?, key2: Any?, key3: Any?, block: (Any?, Any?) -> Any?, composer: UiComposer) =
        launch(composer, block, composer.changedValue(key1) or composer.changedValue(key2) or composer.changedValue(key3))
}

/** A composable lambda kept under [key]. */
class MemoizedComposable(private val block: Any, private val tracked: Boolean, private val key: Int) : (UiComposer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: UiComposer, changed: Int) = (block as (UiComposer, Int) -> Unit)(composer, changed)
}

fun RuntimeFns.composableLambda(key: Int, lambda: Any, composer: UiComposer): (UiComposer, Int) -> Unit = MemoizedComposable(lambda, true, key)

/** collectAsState: a state that holds the flow's latest value, collected by an effect keyed on the flow. */
fun RuntimeFns.collectAsState(flow: Flow<*>?, context: Any?, composer: UiComposer, changed: Int, defaults: Int): MutableState {
    // The context argument is ignored; Compose collects in that context when one is given.
    var state = composer.rememberedValue()
    if (state === ComposerConsts.empty) {
        state = MutableState((flow as? StateFlow<*>)?.value)
        composer.updateRememberedValue(state)
    }
    val holder = state as MutableState
    ComposeUtils.launchEffect(composer, object : (Any?, Any?) -> Any? {
        override fun invoke(p1: Any?, p2: Any?): Any? = suspendBody(p2 as Continuation<Any?>) { flow?.collect { holder.value = it } }
    }, flow)
    return holder
}

object StateFlowFactory {
    fun mutableStateOf(value: Any?): MutableState = MutableState(value)
    fun derivedStateOf(calculation: () -> Any?) = DerivedValue(calculation)

    /** A remembered state that each composition sets to [value]. */
    fun rememberUpdated(value: Any?, composer: UiComposer): MutableState {
        var state = composer.rememberedValue()
        if (state === ComposerConsts.empty) {
            state = MutableState(value)
            composer.updateRememberedValue(state)
        }
        return (state as MutableState).also { it.value = value }
    }
}

/** rememberSaveable: the value [init] makes, kept across compositions. */
fun SharedUtils.rememberSaveable(keys: Array<Any?>, init: () -> Any?, composer: UiComposer, changed: Int): Any? {
    // The keys are ignored and nothing is saved, unlike Compose's rememberSaveable, which makes a
    // new value when a key changes and restores the value after activity or process recreation.
    var value = composer.rememberedValue()
    if (value === ComposerConsts.empty) {
        value = init()
        composer.updateRememberedValue(value)
    }
    return value
}

object ResourceUtils {
    fun string(id: Int, composer: UiComposer): String = context(composer).getString(id)
    fun formatted(id: Int, args: Array<Any?>, composer: UiComposer): String = context(composer).getString(id, *args)
    private fun context(composer: UiComposer) = composer.consume(androidx.compose.ui.platform.LocalContext) as android.content.Context
}

object TextResources {
    fun stringInGroup(composer: UiComposer, key: Int, id: Int, same: UiComposer, unused: Boolean): String {
        composer.startReplaceGroup(key)
        return ResourceUtils.string(id, composer).also { composer.endGroup(false) }
    }
}

object Errors {
    fun unexpectedBranch(key: Int, composer: UiComposer, unused: Boolean): Throwable = IllegalStateException("No branch for group $key")
}

/** Lazy list content: each item or item group the list holds, in order. */
class LazyListContent {
    val items = ArrayList<Pair<Any?, (UiComposer, Int) -> Unit>>()
    fun item(key: Any?, content: (UiComposer, Int) -> Unit) {
        items.add(key to content)
    }
}

object GestureAndLists {
    /**
     * The interaction source and onDoubleClick are dropped, so a double tap is not told apart from
     * taps, unlike Compose.
     */
    fun combinedClickable(
        modifier: UiModifier, interaction: InteractionTracker?, unused: Boolean, label: String?, onLongClick: (() -> Any?)?,
        onDoubleClick: (() -> Any?)?, onClick: () -> Any?, mask: Int,
    ) = modifier.then(CombinedClickableElement(label, onLongClick, onClick))

    /**
     * A lazy column: a node whose children are the content of the items in its viewport, the screen's height
     * less [padding]; the list state learns how many items there are and how many fit.
     */
    fun lazyColumn(
        modifier: UiModifier, state: LazyListState, padding: Any?, fling: Any?, arrangement: Any?, alignment: Any?, reverse: Boolean,
        flingBehavior: Any?, content: (Any?) -> Any?, composer: UiComposer, changed: Int, defaults: Int,
    ) {
        // Instead of measuring items, this stub composes a fixed count from the screen height over
        // LazyListState.ITEM_HEIGHT and ignores reverse, arrangement, alignment and fling, all of
        // which Compose applies.
        val items = LazyListContent().also { content.invoke(it) }.items
        state.totalItems = items.size
        state.itemKeys = items.map { it.first }
        val density = composer.consume(UiLocals.DENSITY) as DensityInfo
        val height = WindowMetrics.screenHeight(composer) - ((padding as PaddingValueSource?)?.let { it.top() + it.bottom() } ?: 0f)
        state.visibleItems = maxOf(density.roundToPx(height) / LazyListState.ITEM_HEIGHT, 1)
        state.laidOut()
        composer.createNode(NodeSetters.nodeFactory)
        composer.currentNode.modifier = modifier
        composer.currentNode.measurePolicy = LayoutPolicy("lazy-column", null, null)
        for ((key, item) in items.drop(state.firstIndex).take(state.visibleItems)) {
            composer.startReplaceGroup(key.hashCode())
            item(composer, 0)
            composer.endGroup(false)
        }
        composer.endGroup(true)
    }
}

object ListStates {
    fun rememberListState(index: Int, offset: Int, composer: UiComposer, changed: Int, defaults: Int): LazyListState {
        var state = composer.rememberedValue()
        if (state === ComposerConsts.empty) {
            state = LazyListState(if (defaults and 1 != 0) 0 else index, if (defaults and 2 != 0) 0 else offset)
            composer.updateRememberedValue(state)
        }
        return state as LazyListState
    }
}

object InsetHelpers {
    /** The bottom system-bar inset, in px; no window here, so none. */
    fun bottomInset(composer: UiComposer): Float = 0f
}

/** A lazy item's scope. */
interface ItemScope

/** A dropdown popup: while [flags] shows, a node with [content]. */
fun SupportFns.tooltipBox(
    flags: ChatFlags, unused: Any?, onDismiss: () -> Any?, offset: Long, positioner: TooltipPositioner, padding: PaddingValueSource, a: Long, b: Long,
    elevation: Float, c: Any?, d: Any?, content: (UiComposer, Int) -> Unit, composer: UiComposer, changed: Int, changed1: Int, defaults: Int,
) {
    if (!flags.isVisible()) return
    composer.createNode(NodeSetters.nodeFactory)
    composer.currentNode.measurePolicy = LayoutPolicy("popup", offset, positioner)
    composer.currentNode.modifier = PaddingModifiers.paddingValues(BaseModifier.instance, padding)
    content(composer, 0)
    composer.endGroup(true)
}

/** AnimatedContent: a node named [label] that shows [content] for the current [state]. */
fun ComposeMath.animatedContent(
    state: Any?, modifier: UiModifier, transition: (Any?) -> Any?, alignment: Any?, label: String, key: Any?,
    content: (Any?, UiComposer, Int) -> Unit, composer: UiComposer, changed: Int, defaults: Int,
) {
    // No animation runs here: the content for the current state is composed at once and transition
    // is called with null, whereas Compose animates from the old content to the new.
    composer.createNode(NodeSetters.nodeFactory)
    composer.currentNode.measurePolicy = LayoutPolicy(label, transition.invoke(null), alignment)
    composer.currentNode.modifier = modifier
    content(state, composer, 0)
    composer.endGroup(true)
}

object Dialogs {
    /** An alert dialog: a node holding the title, the text and the buttons that [buttons] composes. */
    fun alertDialog(
        onDismiss: () -> Any?, title: (UiComposer, Int) -> Unit, text: (UiComposer, Int) -> Unit, icon: Any?, color: Long, shape: Any?,
        properties: Any?, buttons: (Any?) -> Any?, composer: UiComposer, changed: Int, defaults: Int,
    ) {
        // Neither onDismiss nor icon is used and no window opens, unlike Compose's AlertDialog,
        // which shows in its own dialog window and calls onDismissRequest on back press or an
        // outside tap.
        composer.createNode(NodeSetters.nodeFactory)
        composer.currentNode.measurePolicy = LayoutPolicy("dialog", null, null)
        title(composer, 0)
        text(composer, 0)
        buttons.invoke(composer)
        composer.endGroup(true)
    }
}
