/*
 * Drives ComposeHelpers' chat composables through a UiComposer under Robolectric and inspects the
 * resulting UiNode tree in two ways. One is the texts of its nodes; the other is the callbacks
 * held by its modifier elements, found by reflection, which the tests then invoke to act as a user
 * would. Shared collaborators such as Toaster, AppSettings and AccountStore come from Koin's
 * global container, so side effects are read back from there. The usual order is compose, then
 * delay so coroutines launched in the test scope can run, then compose again to see their effect,
 * cancelling the scope at the end.
 */
package unnamed

import android.content.Context
import android.content.Intent
import com.deepseek.chatwk.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComposeHelpersMessagesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Fetched from Koin on every read, so assertions see the same registered Toaster that the
     * composables used.
     */
    private val toaster get() = GlobalContext.get().get<Toaster>()

    /** The list items that fit the screen: the list is as high as the screen, each item [LazyListState.ITEM_HEIGHT] px at density 1. */
    private val inView get() = context.resources.configuration.screenHeightDp / LazyListState.ITEM_HEIGHT

    /**
     * Depth-first with parents before their children; the receiver itself is not included.
     */
    private fun UiNode.all(): List<UiNode> = children.flatMap { listOf(it) + it.all() }
    private fun UiNode.texts() = all().mapNotNull { it.text }
    /**
     * first throws if no node has that text, so a missing label fails the test at this point.
     */
    private fun UiNode.node(text: String) = all().first { it.text == text }

    /** The values the tree's modifier elements hold: the callbacks its buttons were given. */
    private fun UiNode.handlers(): List<Any?> = all().flatMap { node ->
        node.modifier.elements().flatMap { element -> element.javaClass.declaredFields.map { it.isAccessible = true; it.get(element) } }
    }

    /**
     * single demands exactly one such callback, so this also asserts that the button appears once.
     */
    private inline fun <reified T> UiNode.handler(): T = handlers().filterIsInstance<T>().single()

    /**
     * Ids run m0, m1, … and texts run Message 0, Message 1, …, matching what shown expects.
     */
    private fun messages(count: Int) = List(count) { UserMessage("m$it", null, "Message $it") }

    private fun recorder(into: MutableList<Any?>) = object : (Any?) -> Any? {
        // Appends each argument in call order; invoke returns the Boolean from add.
        override fun invoke(p1: Any?): Any? = into.add(p1)
    }

    private class ListScreen(val listState: MessageListState, val target: ScrollTarget, val controller: ChatController = ChatController()) {
        /**
         * The !! requires every test to give the list state a conversation id.
         */
        val session = ChatSession(listState.conversationId!!)
        val model = ChatModelRef(MutableStateFlow(null))
    }

    private fun list(screen: ListScreen, haptics: HapticsRef = HapticsRef()): (UiComposer, Int) -> Unit = { c, _ ->
        c.provide(listOf(UiLocals.HAPTICS.provides(haptics))) {
            // Haptics are provided as a composition local so long presses can be observed. Zero
            // padding keeps item positions dependent only on item height.
            ComposeHelpers.messageList(screen.listState, screen.target, screen.session, screen.controller, screen.model, ResponseRenderer(), PaddingSpec(0f, 0f, 0f, 0f), c, 0)
        }
    }

    /**
     * For example, shown(3, 2) is Message 3 and Message 4.
     */
    private fun shown(first: Int, count: Int) = List(count) { "Message ${first + it}" }

    @Test
    fun messageListShowsTheEndThenFollowsScrollCommandsAndItsButton() = runBlocking<Unit> {
        // The extra Job has no parent, so runBlocking does not wait for the composer's coroutines,
        // and scope.cancel at the end stops them.
        val scope = CoroutineScope(coroutineContext + Job())
        val screen = ListScreen(MessageListState(messages(30), false, false, "c1"), ScrollTarget(0, 0))
        val composer = UiComposer(context, scope)
        val content = list(screen)
        composer.compose(content)
        // The first compose lays out the list and starts the initial scroll to the end. The delay
        // lets that scroll run, and the second compose shows the settled list.
        delay(50)
        composer.compose(content)
        // header, 30 messages, footer: the end shows the last messages over the footer
        assertEquals(shown(31 - inView, inView - 1), composer.rootNode.texts())
        assertTrue(composer.rootNode.handlers().none { it is ScrollToBottomAction })

        // the scroll sync block is LoginFlowTask case 12: a ScrollToItem on the controller moves the list
        screen.controller.commands.emit(ScrollToItem(ScrollTarget(1, 0)))
        delay(50)
        composer.compose(content)
        assertEquals(shown(0, inView), composer.rootNode.texts())

        // scrolled away, the button shows; its click takes the list back to the end
        val button = composer.rootNode.handler<ScrollToBottomAction>()
        // A click is simulated by invoking the captured callback directly; the next compose then
        // shows the end again.
        button()
        composer.compose(content)
        assertEquals(shown(31 - inView, inView - 1), composer.rootNode.texts())
        assertTrue(composer.rootNode.handlers().none { it is ScrollToBottomAction })

        // ScrollToTop ends at the top under the header, and the next layout keeps it there
        screen.controller.commands.emit(ScrollToTop)
        delay(200)
        composer.compose(content)
        // The header takes the first slot, leaving room for inView − 1 messages.
        assertEquals(shown(0, inView - 1), composer.rootNode.texts())
        scope.cancel()
    }

    /** The first message in view after ten new messages arrive while the list follows its end. */
    private suspend fun firstShownAfterTenNew(scope: CoroutineScope): String {
        val screen = ListScreen(MessageListState(messages(30), false, false, "c2"), ScrollTarget(0, 0))
        val composer = UiComposer(context, scope)
        val content = list(screen)
        composer.compose(content)
        delay(50)
        composer.compose(content)
        // Messages m30 to m39 are appended to the same list the composable reads. Two compose
        // passes around a delay then let the auto-scroll react.
        screen.listState.messages.addAll(messages(40).drop(30))
        composer.compose(content)
        delay(50)
        composer.compose(content)
        return composer.rootNode.texts().first()
    }

    @Test
    fun messageListReadsTheAutoScrollSettingFromTheSettingsStore() = runBlocking<Unit> {
        val scope = CoroutineScope(coroutineContext + Job())
        // 42 items: to the bottom, the first in view is item 42 - inView
        assertEquals("Message ${41 - inView}", firstShownAfterTenNew(scope))
        // With this flag in the key-value store, the next run expects Message 31 however many rows
        // fit.
        GlobalContext.get().get<AppSettings>().kv.encode("kv_settings_sse_auto_scroll_one_screen", true)
        // one screen on from item 32 - inView
        assertEquals("Message 31", firstShownAfterTenNew(scope))
        scope.cancel()
    }

    @Test
    fun messageListTakesTheRemoteSettingWhenNoLocalOneIsSet() = runBlocking<Unit> {
        val scope = CoroutineScope(coroutineContext + Job())
        val settings = GlobalContext.get().get<AppSettings>()
        // Only remote values are written here: the remote flag and its remote id.
        settings.kv.encode("kv_remote_settings_sse_auto_scroll_one_screen", true)
        settings.kv.encode("kv_remote_settings_id_sse_auto_scroll_one_screen", "r7")
        assertEquals("Message 31", firstShownAfterTenNew(scope))
        // Reading the setting cached the remote value under the bare key and copied the remote id
        // under settingsTag plus the key suffix.
        assertEquals(true, settings.cache["sse_auto_scroll_one_screen"])
        assertEquals("r7", settings.kv.decodeString(settings.settingsTag + "_sse_auto_scroll_one_screen"))
        scope.cancel()
    }

    @Test
    fun messageListStartsAtAnIndexedTargetHighlightsItAndALongPressGivesFeedback() = runBlocking<Unit> {
        val scope = CoroutineScope(coroutineContext + Job())
        val haptics = HapticsRef()
        // Index 2 is Message 1, whose id m1 the highlight names, so the list opens with Message 1
        // at the top.
        val screen = ListScreen(MessageListState(messages(30), false, false, "c3"), IndexedScrollTarget(2, HighlightInfo("m1")))
        val composer = UiComposer(context, scope)
        val content = list(screen, haptics)
        composer.compose(content)
        delay(50)
        composer.compose(content)
        assertEquals(shown(1, inView), composer.rootNode.texts())
        val highlighted = composer.rootNode.node("Message 1").modifier.elements()
        // Only the highlighted message gets the HIGHLIGHT background; its neighbour has no
        // background element at all.
        assertTrue(BackgroundElement(MessageListContent.HIGHLIGHT, Shapes.rectangle) in highlighted)
        assertTrue(composer.rootNode.node("Message 2").modifier.elements().none { it is BackgroundElement })
        // The long-press callback on the highlighted row must exist, or the !! fails. Calling it
        // performs LONG_PRESS on the provided haptics.
        highlighted.filterIsInstance<CombinedClickableElement>().single().onLongClick!!()
        assertEquals(listOf(ScrollFeedback.LONG_PRESS), haptics.performed)
        scope.cancel()
    }

    @Test
    fun messageListShowsNoScrollButtonWhileAReplyIsUnderWay() = runBlocking<Unit> {
        val scope = CoroutineScope(coroutineContext + Job())
        // An anonymous NetworkStatus and true as the second MessageListState value set up the
        // reply-under-way case this test covers.
        val controller = ChatController().apply { status.value = object : NetworkStatus() {} }
        val screen = ListScreen(MessageListState(messages(30), true, false, "c4"), ScrollTarget(0, 0), controller)
        val composer = UiComposer(context, scope)
        composer.compose(list(screen))
        delay(50)
        // Scrolling to index 0 moves the end out of view, which is the situation that otherwise
        // shows the button.
        controller.commands.emit(ScrollToItem(ScrollTarget(0, 0)))
        delay(50)
        composer.compose(list(screen))
        assertEquals(listOf("Loading…") + shown(0, inView - 1), composer.rootNode.texts())
        assertTrue(composer.rootNode.handlers().none { it is ScrollToBottomAction })
        scope.cancel()
    }

    @Test
    fun paddedColumnScrollsAFullWidthColumnAroundANarrowerOne() {
        val composer = UiComposer(context, CoroutineScope(Job()))
        val padding = PaddingSpec(8f, 4f, 8f, 4f)
        val text: (UiComposer, Int) -> Unit = { c, _ -> TextComposables.text("Body", BaseModifier.instance, 0L, null, 0L, null, 0L, null, 0L, 0, true, 0, 1, null, c, 0, 0, 0) }
        composer.compose { c, _ -> ComposeHelpers.paddedColumn(padding, null, null, ComposableBlock(text, false, 1), c, 0) }
        val outer = composer.rootNode.children.single()
        // The outer node must be a column whose modifiers come in exactly this order: fill width,
        // vertical scroll with a state, then padding.
        assertEquals("column", (outer.measurePolicy as LayoutPolicy).kind)
        val elements = outer.modifier.elements()
        assertEquals(SizeModifiers.FILL_MAX_WIDTH, elements[0])
        assertTrue(elements[1] is VerticalScrollElement && (elements[1] as VerticalScrollElement).state != null)
        assertEquals(PaddingElement(padding), elements[2])
        val inner = outer.children.single()
        // The inner node carries a single SizeElement built around Dimens.MAX_CONTENT_WIDTH and
        // holds the text directly.
        assertEquals(listOf(SizeElement(Float.NaN, Dimens.MAX_CONTENT_WIDTH, 0f, Float.NaN)), inner.modifier.elements())
        assertEquals("Body", inner.children.single().text)
        // Re-running only the last restart scope's block must reproduce the same content.
        composer.compose(composer.lastScope!!.block!!)
        assertEquals(listOf("Body"), composer.rootNode.texts())
    }

    private fun slot(text: String): (UiComposer, Int) -> Unit = { c, _ -> TextComposables.text(text, BaseModifier.instance, 0L, null, 0L, null, 0L, null, 0L, 0, true, 0, 1, null, c, 0, 0, 0) }

    @Test
    fun overlayOrRowStacksBothSlotsOrRowsOne() {
        val composer = UiComposer(context, CoroutineScope(Job()))
        composer.compose { c, _ -> ComposeHelpers.overlayOrRow(BaseModifier.instance, slot("first"), slot("second"), c, 0) }
        val box = composer.rootNode.children.single()
        // With both slots present, the node is a box under the STACKED policy, and the second
        // slot's text comes before the first's in tree order.
        assertEquals(OverlayPolicies.STACKED, box.measurePolicy)
        assertEquals(listOf("second", "first"), box.texts())
        composer.compose(composer.lastScope!!.block!!)
        assertEquals(listOf("second", "first"), composer.rootNode.texts())

        val single = UiComposer(context, CoroutineScope(Job()))
        // A null first slot turns the container into a row that holds only the second slot.
        single.compose { c, _ -> ComposeHelpers.overlayOrRow(BaseModifier.instance, null, slot("second"), c, 0) }
        val row = single.rootNode.children.single()
        assertEquals("row", (row.measurePolicy as LayoutPolicy).kind)
        assertEquals(listOf("second"), row.texts())
    }

    @Test
    fun lazyPresenterRunsTheLatestFactoryOnlyOnceItShows() {
        var made = 0
        val factory: () -> Any? = { made++; "Preview" }
        val style = PresenterStyle(TextStyleSpec(fontSize = Units.sp(13)), ColorOps.of(0xff224466.toInt()))
        val hidden = UiComposer(context, CoroutineScope(Job()))
        hidden.compose { c, _ -> ComposeHelpers.lazyPresenter(factory, BaseModifier.instance, PresenterState(false), style, c, 0) }
        assertEquals("presenter", (hidden.rootNode.children.single().measurePolicy as LayoutPolicy).kind)
        // While hidden, only the presenter layout node is emitted and the factory is never called,
        // so made stays 0.
        assertTrue(hidden.rootNode.texts().isEmpty())
        assertEquals(0, made)

        val composer = UiComposer(context, CoroutineScope(Job()))
        composer.compose { c, _ -> ComposeHelpers.lazyPresenter(factory, BaseModifier.instance, PresenterState(true), style, c, 0) }
        // Once shown, the factory's string becomes a text node that takes its colour and 13 sp
        // font size from the style.
        val text = composer.rootNode.node("Preview")
        assertEquals(style.color, text.color)
        assertEquals(Units.sp(13), text.style!!.fontSize)
        // A new factory on the next compose replaces the earlier text, so the latest factory is
        // used rather than a remembered result.
        composer.compose { c, _ -> ComposeHelpers.lazyPresenter({ "Latest" }, BaseModifier.instance, PresenterState(true), style, c, 0) }
        assertEquals(listOf("Latest"), composer.rootNode.texts())
    }

    @Test
    fun feedbackButtonsRateTheMessageAndThankForANewRating() {
        val message = UserMessage("u1", null, "Hi")
        val actions = ArrayList<Any?>()
        var dismissed = 0
        val composer = UiComposer(context, CoroutineScope(Job()))
        composer.compose { c, _ -> ComposeHelpers.feedbackButtons(message, true, false, toaster, recorder(actions), { dismissed++ }, c, 0) }
        // With liked true and disliked false, the labels read Liked and Dislike.
        assertEquals(listOf("Liked", "Dislike"), composer.rootNode.texts())
        // Pressing Like while liked records a null rating, and the Dislike records BAD. Exactly
        // one thank-you toast follows, none for the cleared rating.
        composer.rootNode.handler<LikeClick>().invoke(false)
        composer.rootNode.handler<DislikeClick>().invoke(true)
        assertEquals(listOf(null, FeedbackRating.BAD), actions.map { (it as RateMessage).rating })
        assertTrue(actions.all { (it as RateMessage).message === message })
        assertEquals(listOf<Any?>(LikeClick.THANKS), toaster.shown)
        assertEquals(0, dismissed)

        composer.compose { c, _ -> ComposeHelpers.feedbackButtons(message, false, true, toaster, recorder(actions), { dismissed++ }, c, 0) }
        assertEquals(listOf("Like", "Disliked"), composer.rootNode.texts())
        // Undoing the dislike records a null rating and calls the dismiss callback once.
        composer.rootNode.handler<DislikeClick>().invoke(false)
        assertNull((actions.last() as RateMessage).rating)
        assertEquals(1, dismissed)
        // Recomposing the last scope still shows Disliked, so the labels follow the arguments
        // rather than the clicks just made.
        composer.compose(composer.lastScope!!.block!!)
        assertEquals(listOf("Like", "Disliked"), composer.rootNode.texts())
    }

    /**
     * Bundles one row's inputs; the session title Trip later becomes the share chooser's title.
     */
    private class Row(val message: ChatMessage, val options: MessageOptions, val isStreaming: Boolean = false) {
        val actions = ArrayList<Any?>()
        val longActions = ArrayList<Any?>()
        val clipboard = ClipboardRef()
        val session = ChatSession("s1").apply { titleFlow.value = "Trip" }
    }

    private fun row(row: Row, renderer: ResponseRenderer = ResponseRenderer()): (UiComposer, Int) -> Unit = { c, _ ->
        c.provide(listOf(UiLocals.CLIPBOARD.provides(row.clipboard), ResponseModeLocals.LOCAL.provides(renderer))) {
            ComposeHelpers.messageActions(
                row.message, row.session, row.isStreaming, recorder(row.actions), recorder(row.longActions), {}, renderer, row.options, null, c, 0,
            )
        }
    }

    @Test
    fun messageActionsCopyToTheClipboardAndRateThroughFeedbackButtons() = runBlocking<Unit> {
        val scope = CoroutineScope(coroutineContext + Job())
        val row = Row(UserMessage("u1", null, "Copy me"), MessageOptions(null, 5))
        val composer = UiComposer(context, scope)
        composer.compose(row(row))
        composer.rootNode.handler<CopyMessageAction>().invoke()
        // The copy completes asynchronously, hence the delay. The clip is the label string paired
        // with the message text.
        delay(50)
        assertEquals(context.getString(R.string.message_copy_label) to "Copy me", row.clipboard.clip)
        assertEquals(listOf<Any?>(CopyMessageAction.COPIED), toaster.shown)
        // LikeClick invoked with true records GOOD.
        composer.rootNode.handler<LikeClick>().invoke(true)
        assertEquals(FeedbackRating.GOOD, (row.actions.single() as RateMessage).rating)
        scope.cancel()
    }

    @Test
    fun messageActionsMoreOpensTheMenuWhoseItemsGoToOnAction() = runBlocking<Unit> {
        val scope = CoroutineScope(coroutineContext + Job())
        val message = UserMessage("u2", null, "Hello")
        val row = Row(message, MessageOptions(listOf("Regenerate", "Share"), 5))
        val composer = UiComposer(context, scope)
        composer.compose(row(row))
        // Menu items are absent until More is invoked and the row is composed again.
        assertFalse("Share" in composer.rootNode.texts())
        composer.rootNode.handler<MoreMessageAction>().invoke()
        composer.compose(row(row))
        assertTrue(composer.rootNode.texts().containsAll(listOf("Regenerate", "Share")))
        // Clicking an item records a RunMenuItem with that item and the message, and the following
        // compose shows the menu closed.
        composer.rootNode.node("Share").modifier.elements().filterIsInstance<ClickableElement>().single().onClick()
        val chosen = row.actions.single() as RunMenuItem
        assertEquals("Share" to message, chosen.item to chosen.message)
        composer.compose(row(row))
        assertFalse("Share" in composer.rootNode.texts())
        scope.cancel()
    }

    @Test
    fun messageActionsMoreSharesWithoutAMenuAndRefusesOverTheVersionLimit() = runBlocking<Unit> {
        val scope = CoroutineScope(coroutineContext + Job())
        val plain = Row(UserMessage("u3", null, "Share me"), MessageOptions(null, 5))
        // With no menu options, More starts a share chooser directly, which is checked through
        // Robolectric's record of started activities.
        UiComposer(context, scope).apply { compose(row(plain)) }.rootNode.handler<MoreMessageAction>().invoke()
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Trip", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        assertEquals("Share me", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))

        val limited = Row(UserMessage("u4", null, "Again"), MessageOptions(listOf("Regenerate"), -1))
        UiComposer(context, scope).apply { compose(row(limited)) }.rootNode.handler<MoreMessageAction>().invoke()
        // With -1 as the second MessageOptions value, More records VersionLimitReached instead of
        // opening the menu.
        assertTrue(limited.actions.single() is VersionLimitReached)
        scope.cancel()
    }

    @Test
    fun messageActionsShowTheQuotaContentOnlyWhenTheQuotaIsUsedUp() = runBlocking<Unit> {
        val scope = CoroutineScope(coroutineContext + Job())
        val message = AssistantMessage("a1", "u1", "Answer")
        // Each call composes a fresh row and counts its nodes, as a coarse measure of what is
        // shown.
        fun rowNodes() = UiComposer(context, scope).apply { compose(row(Row(message, MessageOptions(null, 5)))) }.rootNode.all().size
        val withQuota = rowNodes()
        // Setting the account quota to 0 adds content to the row.
        GlobalContext.get().get<AccountStore>().quotaFlow.value = QuotaInfo(0)
        assertTrue(rowNodes() > withQuota)
        val renderer = ResponseRenderer()
        val rendered = renderer.stateFor(message) as MutableStateFlow<Any?>
        // With the renderer's state for this message set to false, the extra content is held back.
        // The node count stays the same across a delay until the state turns true.
        rendered.value = false
        val composer = UiComposer(context, scope)
        val rendering = row(Row(message, MessageOptions(null, 5)), renderer)
        fun nodes() = composer.apply { compose(rendering) }.rootNode.all().size
        val whileRendering = nodes()
        delay(50)
        assertEquals(whileRendering, nodes())
        rendered.value = true
        delay(50)
        assertTrue(nodes() > withQuota)
        scope.cancel()
    }

    @Test
    fun messageActionsWhileStreamingOfferOnlyTheCopyButton() = runBlocking<Unit> {
        val scope = CoroutineScope(coroutineContext + Job())
        val composer = UiComposer(context, scope)
        composer.compose(row(Row(UserMessage("u5", null, "Typing"), MessageOptions(listOf("Share"), 5), isStreaming = true)))
        val handlers = composer.rootNode.handlers()
        // While streaming, only copy is wired: like, dislike and more handlers are absent even
        // though a Share option is given.
        assertTrue(handlers.any { it is CopyMessageAction })
        assertTrue(handlers.none { it is LikeClick || it is DislikeClick || it is MoreMessageAction })
        scope.cancel()
    }

    @Test
    fun messageActionsRefuseAMessageThatIsNeitherTheUsersNorAReply() {
        val composer = UiComposer(context, CoroutineScope(Job()))
        // A bare ChatMessage matches no branch of the when over message types, and the exception
        // escapes compose.
        val error = runCatching { composer.compose(row(Row(ChatMessage("x"), MessageOptions(null, 5)))) }.exceptionOrNull()
        assertTrue(error is NoWhenBranchMatchedException)
    }
}
