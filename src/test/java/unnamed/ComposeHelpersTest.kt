/*
 * Checks ComposeHelpers' UI helpers by composing each one into a UiComposer under Robolectric and
 * then inspecting the UiNode tree it builds. Each test makes a fresh composer with its own
 * CoroutineScope and calls one helper inside compose. It then walks rootNode's children and their
 * modifier elements to read sizes, colours, text styles and click handlers. The private extensions
 * flatten the tree, find the clickable node that holds a given text and fire its ClickableElement,
 * so a click goes through the same element the helper installed. The last test drives the abstract
 * onError/onSuccess contract through Koin's root scope.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.koin.core.context.GlobalContext

@RunWith(RobolectricTestRunner::class)
class ComposeHelpersTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Default theme colours, cast to AppColors; they are the expected values wherever a helper is
     * expected to fall back to the theme.
     */
    private val colors = ThemeLocals.COLORS.default() as AppColors

    /**
     * Preorder flatten that leaves out the receiver itself: each child comes first, then its whole
     * subtree. For example, a root with children A (holding B) and C gives [A, B, C].
     */
    private fun UiNode.all(): List<UiNode> = children.flatMap { listOf(it) + it.all() }
    private fun UiNode.texts() = all().mapNotNull { it.text }
    /**
     * Each composer gets a fresh Job, so no composition or coroutine state leaks between tests or
     * between composers in one test.
     */
    private fun composer() = UiComposer(context, CoroutineScope(Job()))
    /**
     * Picks the first node in preorder whose own text or a descendant's text matches and that
     * carries a ClickableElement. Because preorder visits ancestors first, the outermost clickable
     * wrapper of the text wins. first throws NoSuchElementException when nothing matches, which
     * fails the test.
     */
    private fun UiNode.clickable(text: String) = all().first { n -> (listOf(n) + n.all()).any { it.text == text } && n.modifier.elements().any { it is ClickableElement } }
    /**
     * single() makes the click fail if the matched node holds zero or several ClickableElements,
     * so a doubled handler is caught.
     */
    private fun UiNode.click(text: String) = clickable(text).modifier.elements().filterIsInstance<ClickableElement>().single().onClick()
    /**
     * Shared button content that renders the text "Send"; the click and lookup helpers find
     * buttons by this text.
     */
    private val label = ComposableBlock({ c: UiComposer, _: Int -> TextComposables.text("Send", BaseModifier.instance, 0L, null, 0L, null, 0L, null, 0L, 0, false, 1, 1, null, c, 0, 0, 0) }, false, 1)

    @Test
    fun modifierHelpersAppendTheirElements() {
        val onClick = object : (Any?) -> Any? {
            override fun invoke(p1: Any?): Any? = p1
        }
        // Compared with last() because applyOnClick appends to whatever the modifier already
        // holds; the equality relies on the very same lambda instance.
        assertEquals(ClickElement(onClick), ComposeHelpers.applyOnClick(BaseModifier.instance, onClick).elements().last())
        // Under this mask the test expects scaleY to come out as 1f although 3f was passed, while
        // scaleX, alpha and rotation keep the given values, clip stays false and the origin is
        // centred.
        val layer = ComposeHelpers.applyGraphicsLayer(BaseModifier.instance, 2f, 3f, 0.5f, 45f, Shapes.PILL, 0x1000 or 2).elements().single() as GraphicsLayerElement
        assertEquals(listOf(2f, 1f, 0.5f, 45f), listOf(layer.scaleX, layer.scaleY, layer.alpha, layer.rotationZ))
        assertEquals(Shapes.PILL, layer.shape)
        assertFalse(layer.clip)
        assertEquals(PackedOffset.CENTER, layer.transformOrigin)
        // With mask 0x1907 every numeric argument and the shape are expected to be replaced by
        // defaults: scale 1, alpha 1, rotation 0, a rectangle and the default shadow colour.
        val defaults = ComposeHelpers.applyGraphicsLayer(BaseModifier.instance, 2f, 3f, 0.5f, 45f, Shapes.PILL, 0x1907).elements().single() as GraphicsLayerElement
        assertEquals(listOf(1f, 1f, 1f, 0f), listOf(defaults.scaleX, defaults.scaleY, defaults.alpha, defaults.rotationZ))
        assertEquals(Shapes.rectangle, defaults.shape)
        assertEquals(ShadowDefaults.COLOR, defaults.spotColor)
    }

    @Test
    fun indicationFactoryFollowsTheThemeAndIsKeptWhileItsInputsHold() {
        val composer = composer()
        var light: Any? = null
        var again: Any? = null
        composer.compose { c, _ -> light = ComposeHelpers.rememberIndicationFactory(c) }
        // The second compose on the same composer must hand back the remembered instance, because
        // nothing it depends on has changed.
        composer.compose { c, _ -> again = ComposeHelpers.rememberIndicationFactory(c) }
        assertSame(light, again)
        // The light theme's indication colour is expected at about 5 percent alpha, within 0.01.
        assertEquals(0.05f, ColorOps.alphaOf((light as IndicationFactory).color), 0.01f)
        var dark: Any? = null
        // A separate composer with ThemeMode(2) provided must produce a new factory whose colour
        // is about 12 percent alpha.
        composer().compose { c, _ -> c.provide(listOf(AppLocals.THEME_MODE.provides(ThemeMode(2)))) { dark = ComposeHelpers.rememberIndicationFactory(c) } }
        assertEquals(0.12f, ColorOps.alphaOf((dark as IndicationFactory).color), 0.01f)
        assertNotSame(light, dark)
    }

    @Test
    fun smallHelpers() {
        val source = HolderSource { "value" }
        // createHolder keeps the very source object it was given, not a copy.
        assertSame(source, ComposeHelpers.createHolder(source).source)
        // isFocusedState is expected to be true for 2 and false for 1.
        assertTrue(ComposeHelpers.isFocusedState(2))
        assertFalse(ComposeHelpers.isFocusedState(1))
        assertEquals(0.25f, ComposeHelpers.createFloatState(0.25f).currentValue())
        // Three items with five visible; the last key is a FooterKey, which is the case that gives
        // a non-zero offset.
        val list = LazyListState(0).apply { totalItems = 3; visibleItems = 5; itemKeys = listOf("a", "b", FooterKey()) }
        // With the FooterKey last, the offset is expected to be 200.
        assertEquals(500 - 300, ComposeHelpers.getLastItemOffset(list))
        list.itemKeys = listOf("a", "b", "c")
        // With only ordinary keys the offset drops to 0.
        assertEquals(0, ComposeHelpers.getLastItemOffset(list))
    }

    @Test
    fun textStyleDefaultsFillUnspecifiedColoursFromCachedTones() {
        var first: ChipColorSet? = null
        var tones: ToneColors? = null
        composer().compose { c, _ ->
            tones = c.consume(ToneLocals.LOCAL) as ToneColors
            first = ComposeHelpers.textStyleDefaults(16L, ColorOps.of(0xff112233.toInt()), c)
        }
        // The unspecified container colour is filled from tone 26 of the local tones.
        assertEquals(tones!!.tone(26), first!!.containerColor)
        assertEquals(ColorOps.of(0xff112233.toInt()), first!!.contentColor)
        // The disabled content colour is expected at about 38 percent alpha.
        assertEquals(0.38f, ColorOps.alphaOf(first!!.disabledContentColor), 0.01f)
        // After the first call the chip colours are cached on the ToneColors object for later
        // calls.
        assertTrue(tones!!.cachedChipColors != null)
    }

    @Test
    fun sizedButtonsTakeTheHeightTextAndPaddingOfTheirSize() {
        var clicks = 0
        // Each size from 1 to 4 gets its own composer. The test clicks the button once and records
        // its minimum height, top padding and label font size.
        val heights = (1..4).map { size ->
            val composer = composer()
            composer.compose { c, _ -> ComposeHelpers.sizedButton({ clicks++ }, null, false, size, null, label, c, 0) }
            // The button renders as exactly one surface node under the root; single() fails
            // otherwise.
            val surface = composer.rootNode.children.single()
            composer.rootNode.click("Send")
            // The padding sits on the surface's only child, the content wrapper, as its sole
            // modifier element.
            val padding = (surface.children.single().modifier.elements().single() as PaddingElement).padding
            Triple((surface.modifier.elements().first() as SizeElement).minHeight, padding.top(), composer.rootNode.all().first { it.text == "Send" }.style!!.fontSize)
        }
        // Heights grow with size: 32, 36, 44 and 48.
        assertEquals(listOf(32f, 36f, 44f, 48f), heights.map { it.first })
        // Top padding per size: 6, 8, 8 and 10.
        assertEquals(listOf(6f, 8f, 8f, 10f), heights.map { it.second })
        // Only the smallest size's font is checked; it is expected to be 14 sp.
        assertEquals(Units.sp(14), heights[0].third)
        // One click per size, so four callbacks in total.
        assertEquals(4, clicks)
    }

    @Test
    fun styledButtonUsesItsColoursAndTheDefaults() {
        // Four packed colours shifted 32 bits apart, so each slot of the colour set is distinct
        // and a mix-up would show.
        val given = ButtonColorSet(1L shl 32, 2L shl 32, 3L shl 32, 4L shl 32)
        // Composes styledButton into a fresh composer and returns its single surface node.
        fun surface(enabled: Boolean, colors: ButtonColorSet?, defaults: Int) = composer().apply {
            compose { c, _ -> ComposeHelpers.styledButton({}, null, enabled, null, colors, null, null, null, null, label, c, 1, defaults) }
        }.rootNode.children.single()
        val enabled = surface(true, given, 0)
        // When enabled, the background uses the given container colour and the label uses the
        // content colour.
        assertEquals(given.containerColor, (enabled.modifier.elements().filterIsInstance<BackgroundElement>().single()).color)
        assertEquals(given.contentColor, enabled.all().first { it.text == "Send" }.color)
        val disabled = surface(false, given, 0)
        assertEquals(given.disabledContainerColor, disabled.modifier.elements().filterIsInstance<BackgroundElement>().single().color)
        // A disabled button still has its ClickableElement, but with enabled false.
        assertFalse(disabled.modifier.elements().filterIsInstance<ClickableElement>().single().enabled)
        // Although false is passed for enabled, mask 0x1fe makes the test expect an enabled button
        // with the theme's primary colour, a pill shape and a 17 sp label.
        val themed = composer().apply { compose { c, _ -> ComposeHelpers.styledButton({}, null, false, null, null, null, null, null, null, label, c, 0, 0x1fe) } }.rootNode.children.single()
        val background = themed.modifier.elements().filterIsInstance<BackgroundElement>().single()
        assertEquals(colors.palette.primary to Shapes.PILL, background.color to background.shape)
        assertTrue(themed.modifier.elements().filterIsInstance<ClickableElement>().single().enabled)
        assertEquals(Units.sp(17), themed.all().first { it.text == "Send" }.style!!.fontSize)
    }

    @Test
    fun fullWidthButtonFillsTheWidthWithThemeColours() {
        var clicked = false
        val composer = composer()
        composer.compose { c, _ -> ComposeHelpers.fullWidthButton({ clicked = true }, BaseModifier.instance, false, null, null, null, null, null, label, c, 0, 0xc) }
        val surface = composer.rootNode.children.single()
        // The surface must stretch to the full width, so a SizeElement with fillWidth 1 is
        // required.
        assertTrue(surface.modifier.elements().any { it is SizeElement && it.fillWidth == 1f })
        assertEquals(colors.palette.onPrimary, surface.all().first { it.text == "Send" }.color)
        composer.rootNode.click("Send")
        assertTrue(clicked)
        // Recomposes with the block of the last recorded scope; exactly one child must remain, so
        // recomposition replaces the button instead of adding a second one.
        composer.compose(composer.lastScope!!.block!!)
        assertEquals(1, composer.rootNode.children.size)
    }

    @Test
    fun outlinedChipIsABorderedPillThatClicks() {
        var clicked = false
        val composer = composer()
        composer.compose { c, _ -> ComposeHelpers.outlinedChip(0, c, { clicked = true }, BaseModifier.instance) }
        val chip = composer.rootNode.children.single()
        // The chip's border is 1 unit wide, uses the theme's outline stroke colour and has a pill
        // shape.
        assertEquals(BorderElement(1f, (colors.strokes.primary as StrokeColors).outline, Shapes.PILL), chip.modifier.elements().filterIsInstance<BorderElement>().single())
        // The chip shows the text "Continue", so that text serves to click it.
        composer.rootNode.click("Continue")
        assertTrue(clicked)
    }

    @Test
    fun messageActionBarShowsWhatItsConfigAsksAndHandsTheMessageOn() {
        val actions = ArrayList<Any?>()
        val onAction = object : (Any?) -> Any? {
            // Records every action object, so both callbacks below can share this one recorder.
            override fun invoke(p1: Any?): Any? = actions.add(p1)
        }
        val message = AssistantMessage("a1", "u1", "Hello")
        val session = ChatSession("s1")
        val composer = composer()
        // The config turns on the continue and regenerate actions and adds an extra action
        // labelled "Explain".
        composer.compose { c, _ ->
            ComposeHelpers.messageActionBar(
                message, session, false, ActionConfig(true, true, "Explain"), onAction, onAction, {}, ResponseRenderer(), BaseModifier.instance,
                MessageOptions(null, null), c, 0,
            )
        }
        val column = composer.rootNode.children.single()
        // The actions are laid out in a column node.
        assertEquals("column", (column.measurePolicy as LayoutPolicy).kind)
        for (text in listOf("Continue", "Regenerate", "Explain")) column.click(text)
        // The label "Explain" maps to the action kind "extra"; clicks come back in the order they
        // were made.
        assertEquals(listOf("continue", "regenerate", "extra"), actions.map { (it as MessageAction).kind })
        // Every action must carry the same message object, not a copy.
        assertTrue(actions.all { (it as MessageAction).message === message })
    }

    @Test
    fun toggleSwitchPaintsItsStateAndTogglesThroughTheCallback() {
        // Sixteen distinct packed colours, (i + 1) shl 32, so each switch slot can be told apart.
        val c = LongArray(16) { (it + 1).toLong() shl 32 }
        val switchColors = SwitchColors(c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7], c[8], c[9], c[10], c[11], c[12], c[13], c[14], c[15])
        val changes = ArrayList<Any?>()
        val onChange = object : (Any?) -> Any? {
            override fun invoke(p1: Any?): Any? = changes.add(p1)
        }
        // Composes a switch and returns its track node; the thumb is the track's only child.
        fun track(checked: Boolean, enabled: Boolean, changed: Int): UiNode = composer().apply {
            compose { c, _ -> ComposeHelpers.toggleSwitch(checked, onChange, BaseModifier.instance, enabled, switchColors, null, c, changed, 0x40) }
        }.rootNode.children.single()
        fun UiNode.background() = modifier.elements().filterIsInstance<BackgroundElement>().single().color
        val on = track(true, true, 0)
        assertEquals(switchColors.checkedTrackColor, on.background())
        assertEquals(switchColors.checkedThumbColor, on.children.single().background())
        assertEquals(switchColors.uncheckedTrackColor, track(false, true, 0).background())
        // A disabled, checked switch paints both the track and the thumb in their disabled checked
        // colours.
        val disabled = track(true, false, 1)
        assertEquals(switchColors.disabledCheckedTrackColor to switchColors.disabledCheckedThumbColor, disabled.background() to disabled.children.single().background())
        assertEquals(switchColors.disabledUncheckedTrackColor, track(false, false, 1).background())
        // Fires the toggle with the negation of its current value; the switch was on, so false is
        // expected to reach onChange.
        on.modifier.elements().filterIsInstance<ToggleableElement>().single().onValueChange.invoke(!on.modifier.elements().filterIsInstance<ToggleableElement>().single().value)
        assertEquals(listOf<Any?>(false), changes)
    }

    @Test
    fun theAbstractContractReportsErrorsAndSuccess() {
        val seen = ArrayList<Any?>()
        // An anonymous subclass that records what each callback receives, in call order.
        val contract = object : ComposeHelpers() {
            override fun onError(error: Throwable) {
                seen.add(error.message)
            }

            override fun onSuccess(provider: ModelProvider) {
                // The provider resolves Toaster through the ScopedFactory bound to the root scope.
                seen.add(provider.get(Toaster::class, "toaster"))
            }
        }
        val scope = GlobalContext.get().scopeRegistry.rootScope
        contract.onSuccess(ModelProvider(ModelStore(), ScopedFactory(Toaster::class, scope, null), emptyMap()))
        contract.onError(IllegalStateException("offline"))
        // The success result must be the root scope's Toaster instance and the error must be
        // reported by its message, in call order.
        assertEquals(listOf<Any?>(scope.get<Toaster>(), "offline"), seen)
    }
}
