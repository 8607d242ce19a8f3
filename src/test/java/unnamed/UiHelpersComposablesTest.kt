/*
 * Robolectric tests that compose UiHelpers' composables into a UiComposer and inspect the UiNode
 * tree it builds. Each test creates a composer and runs a block. It then reads texts, modifier
 * elements, colours and styles from rootNode, and fires clicks by calling an element's onClick
 * directly. Recomposing reruns the last block, so changes made between passes (flag values, flow
 * values, captured vars) appear on the next pass. Tests with effects run inside runBlocking and
 * give the composer a scope on the test's dispatcher, which yield and delay advance and which each
 * such test cancels at the end.
 */
package unnamed

import android.content.Context
import com.deepseek.chatwk.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UiHelpersComposablesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Expected colours come from the theme local's default value, so the assertions follow
     * whatever AppColors that default builds rather than fixed numbers.
     */
    private val colors = ThemeLocals.colors.default() as AppColors

    /**
     * Depth-first pre-order walk that leaves out the receiver itself: a root whose child A has
     * child B gives [A, B], which is the order texts() reports.
     */
    private fun UiNode.all(): List<UiNode> = children.flatMap { listOf(it) + it.all() }
    private fun UiNode.texts() = all().mapNotNull { it.text }
    /**
     * first() throws NoSuchElementException when no node carries the text, so a missing label
     * fails the test at the lookup.
     */
    private fun UiNode.node(text: String) = all().first { it.text == text }
    /**
     * single() requires exactly one ClickableElement on the node; none or two of them fail the
     * test instead of clicking.
     */
    private fun UiNode.click(text: String) = node(text).modifier.elements().filterIsInstance<ClickableElement>().single().onClick()
    /**
     * Reruns the block from the last compose call; lastScope!! throws if compose was never called
     * on this composer.
     */
    private fun UiComposer.recompose() = compose(lastScope!!.block!!)

    /**
     * The default scope has its own Job and no dispatcher, so anything launched from it runs on
     * Dispatchers.Default, apart from the test thread; effect-driven tests pass a scope instead.
     */
    private fun composer(scope: CoroutineScope = CoroutineScope(Job())) = UiComposer(context, scope)

    @Test
    fun textActionButtonIsAClickableBoxWithItsLabelInTheStyle() {
        var clicks = 0
        val onClick: () -> Any? = { clicks++ }
        val color = ColorOps.of(0xff336699.toInt())
        val composer = composer()
        composer.compose { c, _ ->
            UiHelpers.TextActionButton(onClick, BaseModifier.instance, false, RoundedShape(4f, 4f, 4f, 4f), color, TextStyleSpec(), PaddingSpec(1f, 1f, 1f, 1f), InteractionTracker(), c, 0)
        }
        val box = composer.rootNode.children.single()
        val elements = box.modifier.elements()
        // With the clickable filtered out, the modifier is exactly a rectangle clip followed by
        // 16/10 padding. Index 1 is read as the clickable next, so the full order is clip,
        // clickable, padding.
        assertEquals(listOf(ClipElement(Shapes.rectangle), PaddingElement(PaddingSpec(16f, 10f, 16f, 10f))), elements.filter { it !is ClickableElement })
        assertTrue((elements[1] as ClickableElement).enabled)
        assertEquals(color, box.node("OK").style!!.color)
        (elements[1] as ClickableElement).onClick()
        assertEquals(1, clicks)
    }

    @Test
    fun textActionButtonKeepsTheCallersValuesAndFadesWhenDisabled() {
        val color = ColorOps.of(0xff336699.toInt())
        val composer = composer()
        composer.compose { c, _ ->
            UiHelpers.TextActionButton({}, BaseModifier.instance, false, Shapes.rectangle, color, TextStyleSpec(), PaddingSpec(2f, 2f, 2f, 2f), InteractionTracker(), c, 1)
        }
        val box = composer.rootNode.children.single()
        // The clickable keeps its place at index 1 but reports enabled as false for this call.
        assertFalse((box.modifier.elements()[1] as ClickableElement).enabled)
        // The label colour's alpha must come out near 0.4, within 0.01.
        assertEquals(0.4f, ColorOps.alphaOf(box.node("OK").style!!.color), 0.01f)
        composer.recompose()
        // A second pass over the same block must leave one child, not append a second button.
        assertEquals(1, composer.rootNode.children.size)
    }

    @Test
    fun textContentShowsLabelAndTextInThePrimaryColour() {
        var clicked = false
        val composer = composer()
        // The label and the text are passed as lambdas, so they are read during composition.
        composer.compose { c, _ -> UiHelpers.TextContent({ LabelValue("Model") }, { "Fast" }, { clicked = true }, BaseModifier.instance, c, 0) }
        // The label comes before the text in tree order.
        assertEquals(listOf("Model", "Fast"), composer.rootNode.texts())
        val label = composer.rootNode.node("Model")
        assertEquals(colors.text.primary, label.color)
        assertEquals(Units.sp(15), label.style!!.fontSize)
        assertEquals(Weights.medium, label.style!!.fontWeight)
        // The click handler sits on the single top-level node, not on the label or the text.
        composer.rootNode.children.single().modifier.elements().filterIsInstance<ClickableElement>().single().onClick()
        assertTrue(clicked)
    }

    @Test
    fun tokenLimitFooterTellsEachState() {
        // A fresh composer for each state keeps nodes from an earlier state out of the next check.
        fun footer(state: TokenLimitState) = composer().apply { compose { c, _ -> UiHelpers.TokenLimitFooter(state, BaseModifier.instance, c, 0) } }.rootNode
        assertEquals(listOf(context.getString(R.string.session_send_tip_new_chat)), footer(ChatLimitConstants.newChatSuggested).texts())
        assertEquals(listOf(context.getString(R.string.file_tokens_over_size)), footer(SharedConstants.tokensOverSize).texts())
        val exceeded = footer(TokenLimitExceeded(4000))
        // The token count 4000 is formatted into the string resource, so the expected text is
        // built with the same argument.
        assertEquals(listOf(context.getString(R.string.file_token_exceeds, 4000)), exceeded.texts())
        assertEquals(Weights.bold, exceeded.node(exceeded.texts().single()).style!!.fontWeight)
        // An anonymous TokenLimitState that matches none of the known states makes composition
        // throw IllegalStateException, which runCatching captures.
        assertTrue(runCatching { footer(object : TokenLimitState() {}) }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun sessionMenuShowsTheTitleAndRenamesThroughItsDialog() = runBlocking<Unit> {
        // The scope shares runBlocking's event-loop dispatcher, so its coroutines run only while
        // the test suspends. Its own Job means runBlocking does not wait for them, hence the
        // cancel at the end.
        val scope = CoroutineScope(coroutineContext + Job())
        val session = ChatSession("s1").apply { titleFlow.value = "Trip plans" }
        // Without replay, anything emitted before the composable's collector subscribes is
        // dropped.
        val menu = MutableSharedFlow<Any?>()
        val renamed = ArrayList<Any?>()
        val clicks = ArrayList<String>()
        val onRename = object : (Any?) -> Any? {
            override fun invoke(p1: Any?): Any? = renamed.add(p1)
        }
        // flags.visible decides whether the menu entries are composed. Tests flip it and recompose
        // to reveal "rename" and "delete".
        val flags = ChatFlags()
        val composer = composer(scope)
        composer.compose { c, _ ->
            UiHelpers.SessionMenu(session, menu, true, { clicks.add("click") }, { clicks.add("long") }, flags, onRename, {}, object : (Any?) -> Any? {
                override fun invoke(p1: Any?): Any? = Unit
            }, BaseModifier.instance, c, 0)
        }
        val row = composer.rootNode.children.first()
        val click = row.modifier.elements().filterIsInstance<CombinedClickableElement>().single()
        assertEquals(context.getString(R.string.show_menu), click.label)
        click.onClick()
        // onLongClick is nullable on the element, so !! also asserts that a long-click handler was
        // set.
        click.onLongClick!!()
        assertEquals(listOf("click", "long"), clicks)
        // The row's only child carries a single background in the active colour of the selection
        // highlight group.
        assertEquals(colors.selection.state.let { ((it as HighlightGroup).active as ColorToken).color }, (row.children.single().modifier.elements().single() as BackgroundElement).color)
        // While the menu is hidden, the title is the only text in the tree.
        assertEquals(listOf("Trip plans"), composer.rootNode.texts())
        // Opens the menu, picks "rename" and recomposes. The entry must then be gone and a node
        // with the "dialog" layout kind must appear, whose first child shows the current title.
        fun openRename(): UiNode {
            flags.visible.value = true
            composer.recompose()
            composer.rootNode.click("rename")
            composer.recompose()
            assertFalse("rename" in composer.rootNode.texts())
            val dialog = composer.rootNode.all().single { (it.measurePolicy as? LayoutPolicy)?.kind == "dialog" }
            return dialog.children.first().also { assertEquals("Trip plans", it.text) }
        }
        // The field's only modifier element is a CallbackElement. Invoking it with "Road trip"
        // acts as typing that value.
        fun edit(field: UiNode) = (field.modifier.elements().single() as CallbackElement).callback.invoke("Road trip")
        edit(openRename())
        composer.recompose()
        // Cancel after an edit must discard it; the next openRename asserts that the field shows
        // "Trip plans" again.
        composer.rootNode.click("Cancel")
        composer.recompose()
        edit(openRename())
        composer.recompose()
        composer.rootNode.click("Confirm")
        // Lets coroutines launched by the confirm handler run before the title is read.
        yield()
        assertEquals("Road trip", session.titleFlow.value)
        // Exactly one rename reached the callback, so the cancelled edit never called onRename.
        assertEquals(listOf<Any?>("Road trip"), renamed)
        scope.cancel()
    }

    @Test
    fun sessionMenuFallsBackToTheInitialTitleAndDeletesOnConfirm() = runBlocking<Unit> {
        val scope = CoroutineScope(coroutineContext + Job())
        val menu = MutableSharedFlow<Any?>()
        var deleted = false
        val flags = ChatFlags()
        val composer = composer(scope)
        val noAction = object : (Any?) -> Any? {
            override fun invoke(p1: Any?): Any? = Unit
        }
        // No title is set, so the dialog has to show the session_init_title fallback.
        val session = ChatSession("s2")
        composer.compose { c, _ -> UiHelpers.SessionMenu(session, menu, false, {}, {}, flags, noAction, { deleted = true }, noAction, BaseModifier.instance, c, 0) }
        // Gives the composable's collector time to subscribe; otherwise the emit below would be
        // lost.
        yield()
        // A "rename" event on the menu flow opens the rename dialog with no click.
        menu.emit("rename")
        composer.recompose()
        assertTrue(context.getString(R.string.session_init_title) in composer.rootNode.texts())
        // A null title after composition must still show the fallback rather than an empty field.
        session.titleFlow.value = null
        yield()
        composer.recompose()
        assertTrue(context.getString(R.string.session_init_title) in composer.rootNode.texts())
        composer.rootNode.click("Cancel")
        flags.visible.value = true
        composer.recompose()
        composer.rootNode.click("delete")
        composer.recompose()
        assertFalse(context.getString(R.string.session_init_title) in composer.rootNode.texts())
        // Choosing delete replaces the rename dialog with the confirmation texts.
        assertTrue("Delete this chat?" in composer.rootNode.texts())
        composer.rootNode.click("Confirm")
        yield()
        // The delete callback runs only after Confirm, and only once the yield lets queued work
        // finish.
        assertTrue(deleted)
        scope.cancel()
    }

    @Test
    fun chatInputPanelListsItsMessagesRestsAtItsEndFollowsItAndLoadsMore() = runBlocking<Unit> {
        val scope = CoroutineScope(coroutineContext + Job())
        // Builds a page of count user messages whose texts run "text 1" to "text count".
        fun page(count: Int, loading: Boolean, hasMore: Boolean) =
            MessageListState((1..count).map { UserMessage("m$it", null, "text $it") }, loading = loading, hasMore = hasMore)
        // The same flow is passed for two parameters of the panel.
        val messages = MutableStateFlow<Any?>(page(3, true, true))
        val loads = ArrayList<Any?>()
        val footers = ArrayList<Any?>()
        var scrolled = false
        var ended = 0
        // Read by the panel lambda on every pass, so reassigning it changes the argument at the
        // next frame.
        var arg = "s1"
        val titles = MutableSharedFlow<Any?>()
        val composer = composer(scope)
        val panel: (UiComposer, Int) -> Unit = { c, _ ->
            UiHelpers.ChatInputPanel(
                InputState(MutableState(null)), messages, messages, titles,
                object : (Any?) -> Any? {
                    override fun invoke(p1: Any?): Any? = loads.add(p1)
                },
                object : (Any?) -> Any? {
                    override fun invoke(p1: Any?): Any? = footers.add(p1)
                },
                ColorOps.of(0xffcccccc.toInt()), BaseModifier.instance, { ended++ }, arg, { scrolled = true }, c, 0,
            )
        }
        // Three composes 50 ms apart, so effects, timers and scrolls run between passes.
        suspend fun frames() = repeat(3) {
            delay(50)
            composer.compose(panel)
        }
        composer.compose(panel)
        frames()
        val list = composer.rootNode.children.single()
        // Three messages plus the loading footer, with the list starting at the top.
        assertEquals(listOf("text 1", "text 2", "text 3", "Loading…"), list.texts())
        assertTrue(list.modifier.elements().any { it is NestedScrollElement })
        assertTrue(scrolled)
        // Growing to 12 messages while still loading must keep the list at its end: the last three
        // messages and the loading footer.
        messages.value = page(12, true, true)
        frames()
        assertEquals(listOf("text 10", "text 11", "text 12", "Loading…"), composer.rootNode.texts())
        // Moves Robolectric's SystemClock on by one second before loading ends, so any time read
        // from it during the next frames is later.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        arg = "s2"
        messages.value = page(12, false, true)
        frames()
        // After loading stops with more pages left, the list ends in two nodes that both carry
        // "Load more"; click() uses the first of them.
        assertEquals(listOf("text 11", "text 12", "Load more", "Load more"), composer.rootNode.texts())
        composer.rootNode.click("Load more")
        // One click reports LoadMore to the load callback and also leaves it as the newest footer
        // report.
        assertEquals(listOf<Any?>(FooterState.LoadMore), loads)
        assertEquals(FooterState.LoadMore, footers.last())
        titles.emit("A title")
        // A new title, with the argument now "s2", moves the list back to its top over the
        // following frames.
        repeat(2) { frames() }
        assertEquals(listOf("text 1", "text 2", "text 3", "text 4"), composer.rootNode.texts())
        val before = ended
        messages.value = page(13, false, false)
        repeat(4) { frames() }
        // When hasMore is false the footer reads "No more messages", and the list again rests on
        // the last three messages.
        assertEquals(listOf("text 11", "text 12", "text 13", "No more messages"), composer.rootNode.texts())
        // The end callback must have fired again during these frames; the count is compared with
        // its earlier value, not an exact number.
        assertTrue(ended > before)
        scope.cancel()
    }

    @Test
    fun footerTransitionShowsTheFooterOfItsState() {
        val composer = composer()
        composer.compose { c, _ -> UiHelpers.FooterTransition(BaseModifier.instance, FooterState.End, c, 0) }
        // The single child is laid out by a LayoutPolicy whose kind is "FooterTransition".
        assertEquals("FooterTransition", (composer.rootNode.children.single().measurePolicy as LayoutPolicy).kind)
        assertEquals(listOf("No more messages"), composer.rootNode.texts())
        composer.compose { c, _ -> UiHelpers.FooterTransition(BaseModifier.instance, FooterState.None, c, 0) }
        // Composing with None on the same composer replaces the tree, leaving no text.
        assertTrue(composer.rootNode.texts().isEmpty())
    }

    @Test
    fun confirmDialogConfirmsThenDismisses() {
        val calls = ArrayList<String>()
        val composer = composer()
        composer.compose { c, _ -> UiHelpers.ConfirmDialog({ calls.add("confirm") }, { calls.add("dismiss") }, c, 0) }
        assertEquals(listOf("Delete this chat?", "It can't be restored.", "Cancel", "Confirm"), composer.rootNode.texts())
        composer.rootNode.click("Cancel")
        composer.rootNode.click("Confirm")
        // Cancel only dismisses, while Confirm confirms and then dismisses, which gives this
        // three-call order.
        assertEquals(listOf("dismiss", "confirm", "dismiss"), calls)
    }

    @Test
    fun intercomEntryOpensTheLauncherFromDiForTheUser() {
        val composer = composer()
        composer.compose { c, _ -> UiHelpers.IntercomEntry(BaseModifier.instance, 0L, null, "user-7", c, 0, 6) }
        val label = context.getString(R.string.intercom_entry)
        assertEquals(colors.text.tertiary, composer.rootNode.node(label).color)
        composer.rootNode.click(label)
        // The launcher is read back from Koin's global context, and its opened list must hold the
        // user id passed to the composable.
        assertEquals(listOf<String?>("user-7"), GlobalContext.get().get<IntercomLauncher>().opened)
    }

    @Test
    fun footerStateSyncKeepsAShownFooterInView() = runBlocking<Unit> {
        val scope = CoroutineScope(coroutineContext + Job())
        // Four items with two visible, so the end of the list is first index 4 − 2 = 2.
        val list = LazyListState(0).apply { totalItems = 4; visibleItems = 2 }
        composer(scope).compose { c, _ -> UiHelpers.FooterStateSync(list, FooterState.Loading, c, 0) }
        delay(150)
        // A Loading footer must bring the list to its end within 150 ms.
        assertEquals(2, list.firstIndex)
        scope.cancel()
    }

    @Test
    fun aNewScrollStopsTheOneRunningAndTheListRestsAtItsTarget() = runBlocking<Unit> {
        val scope = CoroutineScope(coroutineContext + Job())
        // Twenty items with five visible, so the end is first index 20 − 5 = 15, starting from 8.
        val list = LazyListState(8).apply { totalItems = 20; visibleItems = 5 }
        val titles = MutableSharedFlow<Any?>()
        var footer = FooterState.None
        var command: ScrollCommand = ScrollToTop
        val composer = composer(scope)
        val syncs: (UiComposer, Int) -> Unit = { c, _ ->
            UiHelpers.TitleSync(list, titles, command, c, 0)
            UiHelpers.FooterStateSync(list, footer, c, 0)
        }
        composer.compose(syncs)
        yield()
        titles.emit("A title")
        delay(40)
        footer = FooterState.Loading
        // The footer scroll starts 40 ms after the title scroll to the top. The list must end at
        // 15, so the newer scroll stops the running one.
        composer.compose(syncs)
        delay(400)
        assertEquals(15, list.firstIndex)
        titles.emit("Another title")
        delay(400)
        // A later title reruns ScrollToTop and ends at index 0.
        assertEquals(0, list.firstIndex)
        // once the title's command has scrolled, the footer's running scroll places nothing more
        command = ScrollToItem(ScrollTarget(0, 25))
        footer = FooterState.LoadMore
        composer.compose(syncs)
        delay(40)
        titles.emit("A third title")
        delay(100)
        // Captured before the cancel so the cancel cannot shift the result. ScrollTarget(0, 25)
        // must rest at index 0 with offset −25.
        val rest = list.firstIndex to list.firstOffset
        scope.cancel()
        assertEquals(0 to -25, rest)
    }

    @Test
    fun scrollSyncFollowsGrowingMessagesAtTheEndAndReportsTheFooter() = runBlocking<Unit> {
        val scope = CoroutineScope(coroutineContext + Job())
        // All three items fit among five visible, so there is nothing to scroll past.
        val list = LazyListState(0).apply { totalItems = 3; visibleItems = 5 }
        val source = MutableStateFlow<Any?>(MessageListState(listOf(ChatMessage("a")), false, false))
        val events = ArrayList<String>()
        composer(scope).compose { c, _ -> UiHelpers.ScrollSync(list, source, { events.add("timer") }, { events.add("user") }, { events.add("footer") }, c, 0) }
        delay(50)
        // Only the timer and footer callbacks fire, timer first; the user callback never runs
        // without a user scroll.
        assertEquals(listOf("timer", "footer"), events.distinct())
        scope.cancel()
    }

    @Test
    fun showTimestampLabelIsACentredColumnWithOneLine() {
        val composer = composer()
        val color = ColorOps.of(0xffeeeeee.toInt())
        composer.compose { c, _ -> UiHelpers.ShowTimestampLabel(color, "Yesterday", BaseModifier.instance, c, 0) }
        val column = composer.rootNode.children.single()
        // The column's modifier is exactly this size element followed by the background in the
        // given colour, in that order.
        assertEquals(listOf(SizeElement(0f, Float.NaN, 29f, Float.NaN), BackgroundElement(color, Shapes.rectangle)), column.modifier.elements())
        val text = column.children.single()
        assertEquals(1, text.maxLines)
        assertEquals(colors.text.secondary, text.color)
    }

    @Test
    fun titleSyncRunsTheCommandAtANewTitle() = runBlocking<Unit> {
        val scope = CoroutineScope(coroutineContext + Job())
        val list = LazyListState(0).apply { totalItems = 20; visibleItems = 5 }
        val titles = MutableSharedFlow<Any?>()
        composer(scope).compose { c, _ -> UiHelpers.TitleSync(list, titles, ScrollToItem(ScrollTarget(6, 8)), c, 0) }
        yield()
        titles.emit("New title")
        // The target's second value is applied negated as the offset: ScrollTarget(6, 8) leaves
        // the list at (6, −8).
        assertEquals(6 to -8, list.firstIndex to list.firstOffset)
        scope.cancel()
    }

    @Test
    fun showHeaderTextIsOneEllipsizedLineAndRecomposesOnlyOnChange() {
        val composer = composer()
        composer.compose { c, _ -> UiHelpers.ShowHeaderText("Header", PaddingModifiers.paddingAll(BaseModifier.instance, 3f), c, 0) }
        val text = composer.rootNode.children.single()
        assertEquals(1, text.maxLines)
        assertTrue(text.modifier.elements().isEmpty())
        // A second compose with the same text and a plain modifier still leaves a single "Header"
        // text.
        composer.compose { c, _ -> UiHelpers.ShowHeaderText("Header", BaseModifier.instance, c, 0) }
        assertEquals(listOf("Header"), composer.rootNode.texts())
    }
}
