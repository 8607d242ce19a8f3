// Stand-in for Compose foundation and Material pieces that ComposeHelpers calls: buttons, toggles, the
// switch's thumb, indications, shapes, arrangements and layout scopes, recorded as nodes and elements.
package unnamed

typealias Vector1D = FloatVector

data class Vector2D(val v1: Float, val v2: Float)
data class Vector3D(val v1: Float, val v2: Float, val v3: Float)
data class Vector4D(val v1: Float, val v2: Float, val v3: Float, val v4: Float)

object Converters {
    @JvmField val FLOAT_CONVERTER = CommonDefs.floatConverter
}

data class ClickElement(val onClick: (Any?) -> Any?) : UiModifier
data class GraphicsLayerElement(
    val scaleX: Float, val scaleY: Float, val alpha: Float, val elevation: Float, val rotationZ: Float, val transformOrigin: Long, val shape: Shape?,
    val clip: Boolean, val ambientColor: Long, val spotColor: Long,
) : UiModifier
data class AlignElement(val alignment: Any?) : UiModifier
data class WeightElement(val weight: Float, val fill: Boolean) : UiModifier
data class BorderElement(val width: Float, val color: Long, val shape: Shape) : UiModifier
data class IndicationElement(val source: InteractionSource?, val indication: Any?) : UiModifier
data class ToggleableElement(val value: Boolean, val enabled: Boolean, val role: RoleValue, val onValueChange: (Any?) -> Any?) : UiModifier
data class ThumbElement(val source: InteractionSource, val checked: Boolean, val size: Float) : UiModifier

object ShadowDefaults {
    const val COLOR = 0xFF000000L shl 32
}

/** An offset packed in a Long; [CENTER] is the middle of a box (0.5, 0.5). */
class PackedOffset(val packed: Long) {
    companion object {
        @JvmField val CENTER: Long = Offset.pack(0.5f, 0.5f)
    }
}

object ModifierChains {
    fun combine(first: UiModifier, second: UiModifier) = first.then(second)
}

fun ModifierUtils.border(modifier: UiModifier, width: Float, color: Long, shape: Shape) = modifier.then(BorderElement(width, color, shape))

data class ArrangementAlignment(val value: Int)
data class SpacedArrangement(val space: Float, val rtlMirror: Boolean, val alignment: ArrangementAlignment?)

val SharedUtils.CENTERED_ARRANGEMENT: Any get() = "center"
val SharedUtils.START_ARRANGEMENT: Any get() = "start"

/** The folded key hash of the composer's current group. */
fun SharedUtils.currentKeyHash(composer: UiComposer): Int = composer.compoundKeyHash.let { (it xor (it ushr 32)).toInt() }

/** A toggleable: clicking it hands the other value to [onValueChange]. */
fun SharedUtils.toggleable(modifier: UiModifier, value: Boolean, source: InteractionSource?, indication: Any?, enabled: Boolean, role: RoleValue, onValueChange: (Any?) -> Any?) =
    modifier.then(ToggleableElement(value, enabled, role, onValueChange))

fun CommonHelpers.noBranchError(key: Int, composer: UiComposer, unused: Boolean): Throwable {
    composer.startReplaceGroup(key)
    composer.endGroup(false)
    return NoWhenBranchMatchedException()
}

/** Remembers and applies a node's key hash; a new node first takes a slot for it. */
fun CommonHelpers.updateKeyHash(hash: Int, composer: UiComposer, same: Int, setter: (UiNode, Int) -> Unit) {
    if (composer.inserting) composer.rememberedValue()
    composer.updateRememberedValue(hash)
    NodeUpdater.updateKeyHash(composer, hash, setter)
}

fun CommonHelpers.provideColor(color: Long, local: CompositionLocal<Any?>): ProvidedEntry = local.provides(ColorOps(color))

/** A Box's scope: [align] places a child. */
class BoxContext private constructor() {
    fun align(modifier: UiModifier, alignment: Any?) = modifier.then(AlignElement(alignment))

    companion object {
        @JvmField val INSTANCE = BoxContext()
    }
}

/** A Column's scope. */
class ColumnContext private constructor() {
    companion object {
        @JvmField val INSTANCE = ColumnContext()
    }
}

/** The corner radius of a shape, in dp. */
data class CornerShape(val radius: Float) : ShapeSpec

class ShapeSet(val small: CornerShape, val medium: CornerShape, val large: CornerShape)

object ShapeLocals {
    @JvmField val LOCAL = CompositionLocal<Any?> { ShapeSet(CornerShape(8f), CornerShape(12f), CornerShape(16f)) }

    /** A shape token of the theme: 7 is the full pill. */
    fun rememberShape(token: Int, composer: UiComposer): Shape = if (token == 7) Shapes.PILL else (composer.consume(LOCAL) as ShapeSet).medium
}

object ShapeFactory {
    fun rounded(percent: Int): Shape = RoundedShape(percent.toFloat(), percent.toFloat(), percent.toFloat(), percent.toFloat())
}

object Indications {
    fun indication(modifier: UiModifier, source: InteractionSource?, indication: Any?) = modifier.then(IndicationElement(source, indication))
}

object IndicationDefaults {
    @JvmField val DEFAULT: UiModifier = BaseModifier.instance
}

/** A semantics role: 2 is a switch. */
data class RoleValue(val value: Int)

object ThumbSizes {
    /** A switch thumb's diameter in dp: 2 is the unchecked size. */
    fun thumbSize(token: Int, composer: UiComposer): Float = if (token == 2) 16f else 24f
}

/** A switch's colours: thumb, track, border and icon, for enabled checked, enabled unchecked, disabled checked and disabled unchecked. */
class SwitchColors(
    val checkedThumbColor: Long, val checkedTrackColor: Long, val checkedBorderColor: Long, val checkedIconColor: Long,
    val uncheckedThumbColor: Long, val uncheckedTrackColor: Long, val uncheckedBorderColor: Long, val uncheckedIconColor: Long,
    val disabledCheckedThumbColor: Long, val disabledCheckedTrackColor: Long, val disabledCheckedBorderColor: Long, val disabledCheckedIconColor: Long,
    val disabledUncheckedThumbColor: Long, val disabledUncheckedTrackColor: Long, val disabledUncheckedBorderColor: Long, val disabledUncheckedIconColor: Long,
)

/** A border: its width in dp and colour. */
data class BorderSpec(val width: Float, val color: Long)

object ButtonSurface {
    /** A clickable surface node: its shape, colours, border and the body composed inside with the content colour. */
    fun render(
        onClick: () -> Any?, modifier: UiModifier, enabled: Boolean, shape: Shape?, containerColor: Long, contentColor: Long, elevation: Float,
        border: BorderSpec?, source: InteractionSource?, body: (UiComposer, Int) -> Unit, composer: UiComposer, changed: Int, defaults: Int,
    ) {
        // elevation is not used and nothing is clipped to the shape, unlike Material 3's clickable
        // Surface, which clips to its shape and draws shadow and tonal elevation.
        var surface = BackgroundModifiers.background(modifier, containerColor, shape ?: Shapes.rectangle)
        if (border != null) surface = ModifierUtils.border(surface, border.width, border.color, shape ?: Shapes.rectangle)
        composer.createNode(NodeSetters.nodeFactory)
        composer.currentNode.modifier = ClickModifiers.clickable(surface, enabled, null, source, onClick, composer, 0)
        composer.provide(listOf(ContentColorLocals.current.provides(ColorOps(contentColor)))) { body(composer, 0) }
        composer.endGroup(true)
    }
}

object Widgets {
    fun background(modifier: UiModifier, color: Long, shape: Shape) = BackgroundModifiers.background(modifier, color, shape)

    /** A horizontally scrollable row's modifier. */
    fun scrollableModifier(initial: Float, state: Any?, composer: UiComposer, mask: Int): UiModifier = NestedScrolls.nestedScroll(BaseModifier.instance, "horizontal", null)

    /** A text button: a surface in [colors] with [content] inside [padding]. */
    fun textButton(
        onClick: () -> Any?, modifier: UiModifier?, enabled: Boolean, shape: Shape?, colors: ButtonColorSet, padding: PaddingSpec, source: Any?,
        content: (UiComposer, Int) -> Unit, composer: UiComposer, changed: Int, defaults: Int,
    ) {
        val isEnabled = defaults and 4 != 0 || enabled
        // No minimum size or label text style is applied and the given interaction source is
        // dropped, unlike Material 3's TextButton, which sets a 58 x 40 dp minimum and provides
        // labelLarge to its content.
        ButtonSurface.render(
            onClick, PaddingModifiers.paddingValues(modifier ?: BaseModifier.instance, padding), isEnabled, shape,
            if (isEnabled) colors.containerColor else colors.disabledContainerColor, if (isEnabled) colors.contentColor else colors.disabledContentColor,
            0f, null, null, content, composer, 0, 0,
        )
    }

    /** An icon toggle button: checked or not, in [colors]; a click hands the other value to [onCheckedChange]. */
    fun iconToggleButton(
        checked: Boolean, onCheckedChange: (Any?) -> Any?, modifier: UiModifier?, enabled: Boolean, source: Any?, colors: ToggleColors, padding: PaddingSpec,
        shape: Any?, content: (UiComposer, Int) -> Unit, composer: UiComposer, changed: Int,
    ) {
        composer.createNode(NodeSetters.nodeFactory)
        // The enabled argument is ignored and the toggle always enabled, unlike Material 3's
        // IconToggleButton, which stops clicks and uses the disabled colours when disabled and
        // clips to a 40 dp circle.
        composer.currentNode.modifier = SharedUtils.toggleable(
            PaddingModifiers.paddingValues(modifier ?: BaseModifier.instance, padding), checked, null, null, true, RoleValue(1), onCheckedChange,
        )
        val color = if (checked) colors.checkedContent else colors.uncheckedContent
        composer.provide(listOf(ContentColorLocals.current.provides(ColorOps(color)))) { content(composer, 0) }
        composer.endGroup(true)
    }
}
