/*
 * Defines the app's theme colours and their defaults. AppColors derives its palette from the text
 * colours, its toggle colours from the palette, and adds a fixed outline stroke, so a caller
 * passing another palette also changes the default toggles. ThemeLocals and ToneLocals provide the
 * defaults as composition locals.
 */
package unnamed

class SurfacePair(val background: Long, val content: Long)
class FooterColors(val palette: Any)
class ColorToken(val color: Long)
class HighlightGroup(val active: Any)
class SelectionColors(val state: Any)
class TextColors(val primary: Long, val secondary: Long, val tertiary: Long)

/** The app's theme colours by role. */
class AppColors(
    val text: TextColors, val footer: FooterColors, val selection: SelectionColors, val accent: ColorToken, val title: ColorToken,
    val palette: Palette = Palette(text.primary, text.secondary, ColorOps.withAlpha(0.38f, text.primary), ColorOps.of(-1), ColorOps.of(0xff4d6bfe.toInt())),
    val toggles: ToggleGroup = ToggleGroup(ToggleColors(palette.primary, palette.onPrimary, palette.textDisabled, palette.onPrimary, 0L, palette.textSecondary)),
    val strokes: StrokeGroup = StrokeGroup(StrokeColors(ColorOps.of(0xffd9dce1.toInt()))),
)

class Palette(val textPrimary: Long, val textSecondary: Long, val textDisabled: Long, val onPrimary: Long, val primary: Long)
class ToggleGroup(val primary: Any)
class StrokeGroup(val primary: Any)
class StrokeColors(val outline: Long)

/** A toggle's colours: checked container and content, disabled ones, unchecked ones. */
class ToggleColors(val contentColor: Long, val checkedContent: Long, val disabledContainer: Long, val disabledContent: Long, val uncheckedContainer: Long, val uncheckedContent: Long)

object ThemeLocals {
    /**
     * The default light colours; these text, footer, selection, accent and title values feed
     * AppColors' derived defaults.
     */
    @JvmField val COLORS = CompositionLocal<Any?> {
        AppColors(
            TextColors(ColorOps.of(0xff1a1a1a.toInt()), ColorOps.of(0xff5c5c5c.toInt()), ColorOps.of(0xff8a8a8a.toInt())),
            FooterColors(SurfacePair(ColorOps.of(0xfff2f4f7.toInt()), ColorOps.of(0xff3d4a5c.toInt()))),
            SelectionColors(HighlightGroup(ColorToken(ColorOps.of(0xffdbe8ff.toInt())))),
            ColorToken(ColorOps.of(0xffeef3ff.toInt())),
            ColorToken(ColorOps.of(0xff101010.toInt())),
        )
    }
    /**
     * Another name for COLORS, the same object.
     */
    @JvmField val colors = COLORS
}

/** A button's colours: container and content, enabled and disabled. */
data class ButtonColorSet(val containerColor: Long, val contentColor: Long, val disabledContainerColor: Long, val disabledContentColor: Long)

/** The chip colours of the theme's tones. */
class ChipColorSet(val containerColor: Long, val contentColor: Long, val disabledContainerColor: Long, val disabledContentColor: Long)

/** The theme's tonal palette: tone n of the primary hue; chip colours made from it are kept. */
class ToneColors(private val tones: LongArray) {
    var cachedChipColors: ChipColorSet? = null
    /**
     * Out-of-range tones are clamped: with 30 tones, -3 gives tone 0 and 40 gives tone 29. An
     * empty array makes coerceIn throw.
     */
    fun tone(n: Int): Long = tones[n.coerceIn(0, tones.size - 1)]
}

/**
 * Tone n has red and green n*8 over full blue: tone 0 is 0xff0000ff, tone 10 is 0xff5050ff, tone
 * 29 is 0xffe8e8ff.
 */
object ToneLocals {
    /** Tones from dark (0) to light (29) of the primary blue; the theme keeps one set. */
    private val tones = ToneColors(LongArray(30) { ColorOps.of(0xff000000.toInt() or ((it * 8) shl 16) or ((it * 8) shl 8) or 0xff) })
    /**
     * Every default read gets the same ToneColors, so chip colours cached on it are shared.
     */
    @JvmField val LOCAL = CompositionLocal<Any?> { tones }
    fun tone(colors: ToneColors, n: Int): Long = colors.tone(n)
}
