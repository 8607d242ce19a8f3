/*
 * Drives each branch of LoginFlowTask against the test server, session store and toaster from
 * Koin. Each test builds the task with the arguments its branch needs, and some pass an argument
 * when calling it. run() casts the task to a one-argument suspend function and calls it directly,
 * so the branch runs inside the test's coroutine. The main dispatcher is Unconfined, so work sent
 * to the main thread runs in place. Branches that collect without end are launched, given a yield
 * to subscribe, fed values and then cancelled. Analytics events are cleared before each test and
 * read back by name with tracked().
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.readInt
import io.ktor.utils.io.toByteArray
import io.ktor.utils.io.writeFully
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.IOException
import java.util.function.Consumer
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import io.ktor.utils.io.WriterScope

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class LoginFlowTaskTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Getters resolve on every access, so each test sees the current Koin instances.
     */
    private val koin get() = GlobalContext.get()
    private val server get() = koin.get<ChatServer>()
    private val store get() = koin.get<SessionStore>()
    private val toaster get() = koin.get<Toaster>()

    @Before
    fun setUp() {
        // Cleared so that tracked() sees only the events of the current test.
        Analytics.events.clear()
        Dispatchers.setMain(Dispatchers.Unconfined)
    }

    @After
    fun tearDown() = Dispatchers.resetMain()

    @Suppress("UNCHECKED_CAST")
    private suspend fun run(task: LoginFlowTask, argument: Any? = null): Any? = (task as suspend (Any?) -> Any?)(argument)

    private suspend fun signIn(user: String = "someone@example.com"): UserSession {
        val api = koin.get<LoginRepository>().api
        // Signs in through the repository's API, feeding the data of the first call into the login
        // call. The session is then stored, so later requests are authenticated.
        val session = (api.googleLogin((api.ticket() as ApiSuccess).data as String, user, null, null) as ApiSuccess).data as UserSession
        store.signIn(session)
        return session
    }

    /**
     * Parameter bundles of every event with the given name, in the order they were logged.
     */
    private fun tracked(name: String) = Analytics.events.filter { it.first == name }.map { it.second }

    @Test
    fun case0SendsTheRebindCodeAndStoresTheNewToken() = runBlocking<Unit> {
        val session = signIn()
        val oldToken = session.token()
        val viewModel = RebindMobileViewModel()
        run(LoginFlowTask(viewModel, session, null, 0), this)
        // After success the state must be RebindCodeSent with a six-character code.
        val sent = viewModel.state.value as RebindCodeSent
        assertEquals(6, sent.code.length)
        assertNotEquals(oldToken, sent.token)
        // The new token must replace the old one both in the store and in the "session" shared
        // preferences.
        assertEquals(sent.token, store.currentSession()!!.token())
        assertEquals(sent.token, context.getSharedPreferences("session", 0).getString("token", null))
        assertEquals(1, tracked("login_request_result").single().getInt("is_success"))
        // The waiting flag is expected to be off again once the task returns.
        assertFalse(viewModel.waiting.value)
    }

    @Test
    fun case0ShowsTheServiceErrorOrTheNetworkFailure() = runBlocking<Unit> {
        val viewModel = RebindMobileViewModel()
        // A session without a token gets the service's "Not signed in" error as a toast, and the
        // state returns to idle.
        run(LoginFlowTask(viewModel, UserSession(null), null, 0), this)
        assertEquals(listOf<Any?>("Not signed in"), toaster.shown)
        assertSame(RebindIdle, viewModel.state.value)
        // With the server stopped, the request fails at the network level; the state is set
        // beforehand so the test can see it reset to idle.
        server.running = false
        viewModel.state.value = "sending"
        run(LoginFlowTask(viewModel, UserSession(null), null, 0), this)
        assertEquals(LoginToastText(1), toaster.shown.last())
        assertSame(RebindIdle, viewModel.state.value)
        // Both failures are logged with is_success 0.
        assertEquals(listOf(0, 0), tracked("login_request_result").map { it.getInt("is_success") })
    }

    @Test
    fun case1AnimatesToANewTargetThenCallsTheListener() = runBlocking<Unit> {
        val heard = ArrayList<Any?>()
        val listener = MutableState(object : (Any?) -> Any? {
            override fun invoke(p1: Any?): Any? = heard.add(p1)
        })
        val animatable = Animatable(0f)
        // Animates from 0 to the target 1 with a 64 tween, then hands the target to the listener.
        run(LoginFlowTask(1f, animatable, MutableState(TweenSpec(64)), listener, null))
        assertEquals(1f, animatable.currentValue())
        assertEquals(listOf<Any?>(1f), heard)
        // A second run to the same target must not call the listener again.
        run(LoginFlowTask(1f, animatable, MutableState(TweenSpec(64)), listener, null))
        assertEquals(1, heard.size)
    }

    @Test
    fun case2HandsSessionEventsToTheSink() = runBlocking<Unit> {
        val received = ArrayList<SinkEvent>()
        val screen = EventContext("chat")
        val job = launch { run(LoginFlowTask(store, EventSink { received.add(it) }, screen, null, 2), this) }
        // Lets the launched collector subscribe before signing in, so the new session reaches it.
        yield()
        val session = signIn()
        yield()
        job.cancelAndJoin()
        // The sink gets exactly one event, carrying the signed-in session and the screen context.
        assertSame(session, received.single().value)
        assertSame(screen, received.single().context)
    }

    @Test
    fun case3TurnsTheRecorderSignalIntoFinishedOrAborted() = runBlocking<Unit> {
        suspend fun outcome(send: (RecorderControl) -> Unit): List<Any?> {
            val recorder = RecorderControl()
            send(recorder)
            // The task sends into the producer's channel; toList ends once the task returns and
            // produce closes the channel.
            return produce<Any?> { run(LoginFlowTask(recorder, this, null, 3)) }.toList()
        }
        // Signal 1 must yield RecorderFinished and signal 2 RecorderAborted.
        assertEquals(listOf<Any?>(RecorderFinished), outcome { it.signals.trySend(RecorderSignal(1)) })
        assertEquals(listOf<Any?>(RecorderAborted), outcome { it.signals.trySend(RecorderSignal(2)) })
        // Stopping the recorder yields nothing.
        assertEquals(emptyList<Any?>(), outcome { it.stop() })
    }

    private fun writerBlock(write: suspend (WriterScope) -> Unit) = object : (Any?, Any?) -> Any? {
        // Adapts a suspend lambda to the raw (scope, continuation) form that the writer branch
        // calls.
        override fun invoke(p1: Any?, p2: Any?): Any? = suspendBody(p2 as Continuation<Any?>) { write(p1 as WriterScope) }
    }

    @Test
    fun case4WritesThroughTheWriterAndClosesTheChannel() = runBlocking<Unit> {
        val channel = ByteChannel()
        var writerJob: Job? = null
        run(LoginFlowTask(writerBlock { writerJob = it.coroutineContext[Job]; it.channel.writeFully("chunk".toByteArray()) }, channel, null, 4), this)
        // On success the bytes reach the channel and the writer's Job completes without being
        // cancelled.
        assertEquals("chunk", String(channel.toByteArray()))
        assertTrue(writerJob!!.isCompleted && !writerJob!!.isCancelled)
        val failing = ByteChannel()
        val cause = IOException("disk gone")
        run(LoginFlowTask(writerBlock { writerJob = it.coroutineContext[Job]; throw cause }, failing, null, 4), this)
        // On failure the channel is closed with a cause that wraps the thrown exception, and the
        // writer's Job is cancelled.
        assertSame(cause, failing.closedCause!!.cause)
        assertTrue(writerJob!!.isCancelled)
    }

    @Test
    fun case5UpdatesTheStoreAndEmitsTheValue() = runBlocking<Unit> {
        val values = ValueStore()
        val key = StoreKey("theme")
        val emitted = ArrayList<Any?>()
        val collector = object : FlowCollector<Any?> {
            override suspend fun emit(value: Any?) {
                emitted.add(value)
            }
        }
        // The collector is the argument: the branch stores "dark" under the key and emits it.
        run(LoginFlowTask(StoreHolder(values), key, "dark", null, 5), collector)
        var stored: Any? = null
        val reader = object : (Any?, Any?) -> Any? {
            override fun invoke(p1: Any?, p2: Any?): Any? = p1.also { stored = it }
        }
        // Reads the stored value back through update with a reader that returns its input
        // unchanged, so the value is observed without being changed.
        suspendCoroutineUninterceptedOrReturn<Any?> { values.update(key, reader, it) }
        assertEquals(listOf<Any?>("dark"), emitted)
        assertEquals("dark", stored)
        // The same task also works as a FlowCollector extension inside flow { }, emitting "light".
        val body = LoginFlowTask(StoreHolder(values), key, "light", null, 5) as suspend FlowCollector<Any?>.() -> Unit
        assertEquals(listOf<Any?>("light"), flow(body).toList())
        suspendCoroutineUninterceptedOrReturn<Any?> { values.update(key, reader, it) }
        assertEquals("light", stored)
    }

    /**
     * A chain u1, a1, u2, a2, where each message's second argument is its parent's id.
     */
    private fun tree(): ChatSession {
        val session = ChatSession("s1")
        session.add(UserMessage("u1", null, "hi"), false)
        session.add(AssistantMessage("a1", "u1", "hello"), false)
        session.add(UserMessage("u2", "a1", "how are you"), false)
        session.add(AssistantMessage("a2", "u2", "fine"), false)
        return session
    }

    @Test
    fun case6PlacesAnEditedMessageAndItsNewReply() = runBlocking<Unit> {
        val session = tree()
        val edited = UserMessage("u3", "a1", "how old are you")
        val reply = AssistantMessage("a3", "u3", "young")
        val draft = MessageDraft(session.messages["u2"], null, null)
        // The draft points at u2, so the edit replaces u2 under a1. u3 takes over u2's reply a2
        // and adds the new reply a3.
        run(LoginFlowTask(reply, draft, edited, null, 6), session)
        assertEquals(listOf("u3"), session.messages["a1"]!!.children)
        assertEquals(listOf("a2", "a3"), edited.children)
        assertFalse("u2" in session.messages)
        assertSame(reply, draft.reply)
        // The published list is expected in the order u1, a1, a2, a3, u3.
        assertEquals(listOf("u1", "a1", "a2", "a3", "u3"), session.published.value.map { it.id })
        val next = UserMessage("u4", "a3", "and then?")
        // An empty draft makes the branch attach the new message under a3, with its reply under
        // it.
        run(LoginFlowTask(AssistantMessage("a4", "u4", "then home"), MessageDraft(null, null, null), next, null, 6), session)
        assertEquals(listOf("u4"), session.messages["a3"]!!.children)
        assertEquals(listOf("a4"), next.children)
    }

    @Test
    fun case6SwapsAnEditedReplyInPlaceWithoutSync() = runBlocking<Unit> {
        val session = tree()
        // An extra child of a2, to check that a2's children pass to the new reply.
        session.messages["a2"]!!.children.add("u9")
        val reply = AssistantMessage("a3", "u2", "great")
        val message = UserMessage("u2", "a1", "how are you now")
        // The draft holds both u2 and its reply a2, so both are replaced in place: u2 by the new
        // message and a2 by a3.
        run(LoginFlowTask(reply, MessageDraft(null, session.messages["u2"], session.messages["a2"] as AssistantMessage), message, null, 6), session)
        assertEquals(listOf("a3"), session.messages["u2"]!!.children)
        assertEquals(listOf("u9"), reply.children)
        assertFalse("a2" in session.messages)
        assertSame(message, session.messages["u2"])
        // In this path nothing is published.
        assertTrue(session.published.value.isEmpty())
    }

    @Test
    fun case7CarriesOutScreenEvents() = runBlocking<Unit> {
        val model = ChatScreenModel()
        val routes = ArrayList<String>()
        val job = launch { run(LoginFlowTask(model, ScreenNavigator { routes.add(it) }, context, toaster, null, 7)) }
        yield()
        // OpenScreen must be routed to the navigator and ShowMessage shown as a toast.
        model.events().emit(OpenScreen("settings"))
        model.events().emit(ShowMessage("Copied"))
        yield()
        job.cancelAndJoin()
        assertEquals(listOf("settings"), routes)
        assertEquals(listOf<Any?>("Copied"), toaster.shown)
    }

    @Test
    fun case8TogglesGoodFeedbackAndSendsIt() = runBlocking<Unit> {
        signIn()
        val session = tree()
        val message = session.messages["a2"]!!
        val sender = FeedbackSender(koin.get(), toaster)
        // The first run on a message with no rating marks it GOOD and sends that rating to the
        // server.
        run(LoginFlowTask(message, sender, session, false, null, 8))
        assertEquals(FeedbackRating.GOOD, message.feedbackState().value)
        assertEquals("GOOD", server.feedback["s1/a2"]!!.getString("rating"))
        // A second run clears the rating locally and removes it from the stored feedback.
        run(LoginFlowTask(message, sender, session, false, null, 8))
        assertNull(message.feedbackState().value)
        assertFalse(server.feedback["s1/a2"]!!.has("rating"))
    }

    /**
     * Records progress as "tag:sent/total" strings, and each result with its key.
     */
    private class Listener : UploadListener {
        val progress = ArrayList<String>()
        val results = ArrayList<Pair<String?, ApiResult>>()
        override fun onProgress(tag: String?, sent: Long, total: Long) {
            progress.add("$tag:$sent/$total")
        }

        override fun onResult(key: String?, result: ApiResult) {
            results.add(key to result)
        }
    }

    /**
     * Writes the bytes into the app's files directory and describes the file by its URI and
     * length.
     */
    private fun attachment(name: String, bytes: ByteArray, type: String?): AttachmentFile {
        val file = File(context.filesDir, name).apply { writeBytes(bytes) }
        return AttachmentFile(name, Uri.fromFile(file), file.length(), type)
    }

    @Test
    fun case11UploadsTheFileAndReturnsTheResult() = runBlocking<Unit> {
        signIn()
        val listener = Listener()
        val uploader = AttachmentUploader(koin.get(), UploadSettings(true), ChatSession("s7"))
        // "four bytes" is 10 bytes long, so progress is expected as 0/10 and then 10/10.
        val result = run(LoginFlowTask(uploader, attachment("notes.txt", "four bytes".toByteArray(), "text/plain"), listener, "t1", null, 11))
        val stored = server.files[(result as ApiSuccess).data as String]!!
        assertEquals("notes.txt", stored.getString("file_name"))
        assertEquals("s7", stored.getString("chat_session_id"))
        // UploadSettings(true) is expected to send parse true together with the uploader's session
        // id.
        assertTrue(stored.getBoolean("parse"))
        assertEquals(listOf("t1:0/10", "t1:10/10"), listener.progress)
    }

    @Test
    fun case9RetriesTheKeptUpload() = runBlocking<Unit> {
        signIn()
        val listener = Listener()
        val uploader = AttachmentUploader(koin.get(), UploadSettings(false), null)
        // The upload kept under key k1 is the one the retry branch resends.
        uploader.files["k1"] = attachment("a.txt", byteArrayOf(1, 2, 3), null)
        run(LoginFlowTask(uploader, listener, "k1", "t1", null, 9))
        val (key, result) = listener.results.single()
        assertEquals("k1", key)
        // The server keeps the content Base64-encoded; decoded, it gives back the 3 bytes.
        assertEquals(3, server.files[(result as ApiSuccess).data as String]!!.let { java.util.Base64.getDecoder().decode(it.getString("content")).size })
        server.running = false
        // With the server down, the retry reports an ApiFailure to the listener.
        run(LoginFlowTask(uploader, listener, "k1", "t1", null, 9))
        assertTrue(listener.results.last().second is ApiFailure)
    }

    private fun imageFile(name: String, width: Int, height: Int, format: Bitmap.CompressFormat): File {
        // A bitmap of one solid colour, compressed to a file at quality 90.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff3366cc.toInt()) }
        return File(context.filesDir, name).apply { outputStream().use { bitmap.compress(format, 90, it) } }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun case10ReencodesTheImageInTheGivenFormat() = runBlocking<Unit> {
        val source = imageFile("photo.png", 40, 20, Bitmap.CompressFormat.PNG)
        val file = AttachmentFile("photo.png", Uri.fromFile(source), source.length(), "image/png")
        val result = run(LoginFlowTask(context, file, "jpg", Bitmap.CompressFormat.JPEG, 80, null)) as AttachmentFile
        // The new extension replaces the old one in the display name, while the MIME type is kept.
        assertEquals("photo.jpg", result.displayName)
        assertEquals("image/png", result.type)
        val decoded = BitmapFactory.decodeFile(result.uri.path)
        assertEquals(40 to 20, decoded.width to decoded.height)
        // The reported size must equal the length of the re-encoded file on disk.
        assertEquals(File(result.uri.path!!).length(), result.size)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun case10RotatesBySamplesDownAndKeepsWhatItCannotRead() = runBlocking<Unit> {
        val rotated = imageFile("turned.jpg", 40, 20, Bitmap.CompressFormat.JPEG)
        // In the EXIF standard, orientation 6 means a quarter-turn rotation, so the decoded image
        // must come out with its width and height swapped.
        ExifInterface(rotated.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        val turned = run(LoginFlowTask(context, AttachmentFile("turned.jpg", Uri.fromFile(rotated), 0, null), "png", Bitmap.CompressFormat.PNG, 100, null))
        val decoded = BitmapFactory.decodeFile((turned as AttachmentFile).uri.path)
        assertEquals(20 to 40, decoded.width to decoded.height)
        val big = imageFile("big.png", 2900, 2900, Bitmap.CompressFormat.PNG)
        val sampled = run(LoginFlowTask(context, AttachmentFile("big.png", Uri.fromFile(big), 0, null), "png", Bitmap.CompressFormat.PNG, 100, null))
        // A 2900-pixel square image is expected to be decoded at half size, 1450 pixels wide.
        assertEquals(1450, BitmapFactory.decodeFile((sampled as AttachmentFile).uri.path).width)
        val text = attachment("readme.txt", "not an image".toByteArray(), "text/plain")
        // A file that cannot be decoded as an image is returned as the same object.
        assertSame(text, run(LoginFlowTask(context, text, "png", Bitmap.CompressFormat.PNG, 100, null)))
    }

    @Test
    fun case12RunsScrollCommandsOnTheList() = runBlocking<Unit> {
        val commands = MutableSharedFlow<Any?>()
        val follow = MutableState(true)
        // The list starts at item 9 while following new content.
        val list = LazyListState(9).apply { totalItems = 20; visibleItems = 5 }
        val job = launch { run(LoginFlowTask(commands, follow, list, ChatSession("s1"), null, 12)) }
        yield()
        commands.emit(ScrollToItem(ScrollTarget(4, 12)))
        job.cancelAndJoin()
        assertEquals(4, list.firstIndex)
        assertEquals(-12, list.firstOffset)
        // The scroll command moves to item 4 at offset -12 and stops following.
        assertEquals(false, follow.value)
    }

    @Test
    fun case14RunsTheTranscriptionOnMainUntilTheTranscriptIsReady() = runBlocking<Unit> {
        val viewModel = TranscriptionViewModel()
        // A live recording job, so the test can see the branch cancel it.
        viewModel.recordJob = Job()
        val id = Ref.ObjectRef<Any?>()
        val text = StringBuilder()
        // The id ref and text builder are shared across calls, so the branch keeps state from one
        // stream event to the next.
        suspend fun handle(event: StreamEvent) = run(LoginFlowTask(id, viewModel, text, null, 14), event)
        // A start event sets Transcribing with the stream id and returns true to continue.
        assertEquals(true, handle(StreamStarted("st-1")))
        assertEquals("st-1", (viewModel.currentState() as Transcribing).streamId)
        assertEquals(true, handle(StreamChunk("hello ")))
        assertEquals(true, handle(StreamChunk("world")))
        // The end event returns false, joins the chunks into "hello world" and publishes them with
        // the stream id.
        assertEquals(false, handle(StreamEnd(0, null, null)))
        val ready = viewModel.events.replayCache.last() as TranscriptReady
        assertEquals("hello world" to "st-1", ready.text to ready.id)
        assertSame(IdleState, viewModel.currentState())
        // Ending also cancels the recording and sends signal 1 to the audio channel before closing
        // it.
        assertTrue(viewModel.recordJob!!.isCancelled)
        assertEquals(1, (viewModel.audio.signals.receiveCatching().getOrNull() as RecorderSignal).code)
        assertTrue(viewModel.audio.signals.isClosedForReceive)
    }

    @Test
    fun case13ReportsEmptyTranscriptsAndStreamErrors() = runBlocking<Unit> {
        val viewModel = TranscriptionViewModel()
        // An end event with empty text reports EmptyTranscript.
        assertEquals(false, run(LoginFlowTask(StreamEnd(0, null, null), Ref.ObjectRef<Any?>(), viewModel, StringBuilder(), null, 13)))
        assertTrue(viewModel.events.replayCache.last() is EmptyTranscript)
        // An end event with an error reports its code, reason and message as a StreamError.
        assertEquals(false, run(LoginFlowTask(StreamEnd(4, "quota", "Too long"), Ref.ObjectRef<Any?>(), viewModel, StringBuilder("x"), null, 13)))
        val error = viewModel.events.replayCache.last() as StreamError
        assertEquals(Triple(4, "quota", "Too long"), Triple(error.code, error.reason, error.message))
        // On these paths the audio channel stays open.
        assertFalse(viewModel.audio.signals.isClosedForSend)
    }

    @Test
    fun case15ToastsWhenTheSwitchChanges() = runBlocking<Unit> {
        val setting = MutableStateFlow<Any?>(false)
        // With these states the first run must show no toast.
        run(LoginFlowTask(setting, MutableState(false), MutableState(true), toaster, null, 15))
        val job = launch { run(LoginFlowTask(setting, MutableState(true), MutableState(true), toaster, null, 15)) }
        yield()
        setting.value = true
        yield()
        setting.value = false
        yield()
        job.cancelAndJoin()
        // While collecting, only changes after the current value are toasted: true as "Turned on",
        // false as "Turned off".
        assertEquals(listOf<Any?>("Turned on", "Turned off"), toaster.shown)
    }

    @Test
    fun case16ResendsAndAppliesTheResponse() = runBlocking<Unit> {
        signIn()
        val session = tree()
        val viewModel = ConversationViewModel(koin.get(), session)
        // Resending u2 adds the server's reply as a second child after a2 and asks the list to
        // scroll to index 1.
        run(LoginFlowTask(viewModel, session, session.messages["u2"], ResendOptions(null), null, 16))
        val reply = session.published.value.last() as AssistantMessage
        assertEquals("Re: how are you", reply.content)
        assertEquals(listOf("a2", reply.id), session.messages["u2"]!!.children)
        assertEquals(1, viewModel.refreshes.value!!.scrollTo)
    }

    @Test
    fun case17HandsTheCapturedAreaToTheConsumer() = runBlocking<Unit> {
        var captured: Rect? = null
        run(LoginFlowTask(ScrollCaptureCallback(100, 200), null, Rect(0, 150, 100, 300), Consumer<Rect> { captured = it }, null, 17))
        // The requested area is clipped to the callback's bounds, so its bottom goes from 300 to
        // 200.
        assertEquals(Rect(0, 150, 100, 200), captured)
    }

    @Test
    fun case18CyclesTheSheetSizeAndAnimatesToItsAnchor() = runBlocking<Unit> {
        val anchors = SheetAnchors(mapOf(SheetSize.Min to 800f, SheetSize.Mid to 400f, SheetSize.Max to 0f))
        val controller = SheetController(400f)
        val size = MutableState(SheetSize.Mid)
        val sizes = (1..3).map {
            run(LoginFlowTask(anchors, controller, Offset(0), size, null, 18))
            size.value to controller.offset
        }
        // Each run moves Mid to Max, Max to Min and Min back to Mid, and animates the controller
        // to that size's anchor.
        assertEquals(listOf(SheetSize.Max to 0f, SheetSize.Min to 800f, SheetSize.Mid to 400f), sizes)
    }

    @Test
    fun case19MapsPointerChangesAndDispatchesThem() = runBlocking<Unit> {
        val controller = SheetController(100f)
        val minus = object : (Any?, Any?) -> Any? {
            // Subtracts one packed offset from another.
            override fun invoke(p1: Any?, p2: Any?): Any? = Offset(Offset.minus((p1 as Offset).packedValue, (p2 as Offset).packedValue))
        }
        val origin = Ref.LongRef().apply { element = Offset.pack(10f, 10f) }
        val change = PointerInputChange(1, Offset.pack(30f, 50f), Offset.pack(30f, 40f))
        run(LoginFlowTask(listOf(change), controller, minus, origin, null, 19))
        // The change moves y from 40 to 50, and the controller's offset is expected to rise by the
        // same 10, from 100 to 110.
        assertEquals(110f, controller.offset)
    }

    @Test
    fun case20UpsertsTheItemInTheDraftCache() = runBlocking<Unit> {
        val cache = DraftCache(File(context.cacheDir, "drafts"))
        val owner = CacheOwner("s1")
        run(LoginFlowTask(cache, owner, CachedItem("a", "first"), false, null, 20))
        run(LoginFlowTask(cache, owner, CachedItem("b", "second"), false, null, 20))
        run(LoginFlowTask(cache, owner, CachedItem("a", "again"), false, null, 20))
        val items = suspendCoroutineUninterceptedOrReturn<Any?> { cache.read("draft_s1", it) } as List<*>
        // Stored under "draft_s1": writing key "a" again replaces its text and moves it to the
        // end.
        assertEquals(listOf("b" to "second", "a" to "again"), items.map { (it as CachedItem).key to it.text })
    }

    @Test
    fun case21WritesTheCountThenEachItemAndCloses() = runBlocking<Unit> {
        val channel = ByteChannel()
        run(LoginFlowTask(channel, listOf(CachedItem("k", "v")), null, false, null, 21))
        assertEquals(1, channel.readInt())
        // A big-endian count of 1, then each field as a length-prefixed string: [0,0,0,1,'k'] and
        // [0,0,0,1,'v'].
        assertEquals(listOf<Byte>(0, 0, 0, 1, 'k'.code.toByte(), 0, 0, 0, 1, 'v'.code.toByte()), channel.toByteArray().toList())
        // The channel is closed once everything is written.
        assertTrue(channel.isClosedForRead)
    }

    @Test
    fun case22CollectsWhileTheLifecycleIsStarted() = runBlocking<Unit> {
        val lifecycle = Lifecycle(LifecycleState.STARTED)
        val values = MutableStateFlow<Any?>(1)
        val produced = ProduceStateScope(0)
        val job = launch { run(LoginFlowTask(lifecycle, null, values, null, 22), produced) }
        delay(20)
        // While STARTED, the current value 1 is collected at once.
        assertEquals(1, produced.value)
        lifecycle.states.value = LifecycleState.CREATED
        delay(20)
        values.value = 2
        delay(20)
        // In CREATED, collection stops, so the new value 2 is not taken.
        assertEquals(1, produced.value)
        lifecycle.states.value = LifecycleState.RESUMED
        delay(20)
        // Back at RESUMED, collection starts again and picks up the latest value.
        assertEquals(2, produced.value)
        lifecycle.states.value = LifecycleState.DESTROYED
        // DESTROYED ends the branch, so the launched job completes by itself.
        job.join()
        // On a lifecycle that is already destroyed, the branch returns at once.
        run(LoginFlowTask(Lifecycle(LifecycleState.DESTROYED), null, values, null, 22), produced)
    }

    @Test
    fun case23KeepsTheLatestValueAndEmitsItWhenTheChannelCloses() = runBlocking<Unit> {
        val latest = Ref.ObjectRef<Any?>()
        val emitted = ArrayList<Any?>()
        val downstream = object : FlowCollector<Any?> {
            override suspend fun emit(value: Any?) {
                emitted.add(value)
            }
        }
        run(LoginFlowTask(latest, downstream, null, 23), ReceiveResult("a"))
        run(LoginFlowTask(latest, downstream, null, 23), ReceiveResult(FlowInternals.NULL))
        // On close, the latest value is emitted, with the NULL marker turned back into null, and
        // the ref is set to DONE.
        run(LoginFlowTask(latest, downstream, null, 23), ReceiveResult(ReceiveClosed(null)))
        assertEquals(listOf<Any?>(null), emitted)
        assertSame(FlowInternals.DONE, latest.element)
        val cause = IllegalStateException("upstream failed")
        // A close that carries a cause rethrows that cause.
        val thrown = runCatching { run(LoginFlowTask(Ref.ObjectRef<Any?>(), downstream, null, 23), ReceiveResult(ReceiveClosed(cause))) }.exceptionOrNull()
        assertSame(cause, thrown)
    }

    @Test
    fun case24HandlesEachSharingCommand() = runBlocking<Unit> {
        val shared = MutableSharedFlow<Any?>(replay = 1)
        // START collects the flow into the shared flow, so the replay cache holds the last value,
        // 2.
        run(LoginFlowTask(flowOf(1, 2), shared, SharedFlowMarkers.NO_VALUE, null, 24), SharingCommand.START)
        assertEquals(listOf<Any?>(2), shared.replayCache)
        run(LoginFlowTask(flowOf(3), shared, SharedFlowMarkers.NO_VALUE, null, 24), SharingCommand.STOP)
        assertEquals(listOf<Any?>(2), shared.replayCache)
        // STOP_AND_RESET_REPLAY_CACHE with the NO_VALUE marker clears the cache.
        run(LoginFlowTask(flowOf(3), shared, SharedFlowMarkers.NO_VALUE, null, 24), SharingCommand.STOP_AND_RESET_REPLAY_CACHE)
        assertTrue(shared.replayCache.isEmpty())
        // With an initial value of 0, a reset puts 0 back into the cache.
        run(LoginFlowTask(flowOf(3), shared, 0, null, 24), SharingCommand.STOP_AND_RESET_REPLAY_CACHE)
        assertEquals(listOf<Any?>(0), shared.replayCache)
    }

    @Test
    fun case25SharesEagerlyLazilyAndByCommand() = runBlocking<Unit> {
        val eager = MutableSharedFlow<Any?>(replay = 1)
        // Eagerly shares at once, so "e" is already replayed when the task returns.
        run(LoginFlowTask(SharingStarted.Eagerly, flowOf("e"), eager, null, null))
        assertEquals(listOf<Any?>("e"), eager.replayCache)
        for (started in listOf(SharingStarted.Lazily, SharingStarted.WhileSubscribed())) {
            val shared = MutableSharedFlow<Any?>(replay = 1)
            val job = launch { run(LoginFlowTask(started, flowOf("l"), shared, SharedFlowMarkers.NO_VALUE, null)) }
            delay(20)
            // Lazily and WhileSubscribed wait for a subscriber; first() subscribes and then gets
            // "l".
            assertTrue(shared.replayCache.isEmpty())
            assertEquals("l", shared.first())
            job.cancelAndJoin()
        }
    }

    @Test
    fun case26HandsSharedUrisAndTextToTheComposer() = runBlocking<Unit> {
        val viewModel = ComposerViewModel(context)
        val file = attachment("shared.txt", "12345".toByteArray(), null)
        // The shared file becomes an attachment of 5 bytes. The text has U+FFFC removed and is
        // trimmed, giving "hi there".
        run(LoginFlowTask(file.uri, null, viewModel, "  hi\ufffc there \n", null, 26))
        assertEquals(listOf("shared.txt" to 5L), viewModel.attachments.value.map { it.displayName to it.size })
        assertEquals("hi there", (viewModel.sharedText.replayCache.single() as SharedText).text)
        // With no URI, an empty list and text that is blank once cleaned, nothing new is added.
        run(LoginFlowTask(null, emptyList<Uri>(), viewModel, " \ufffc ", null, 26))
        assertEquals(1, viewModel.sharedText.replayCache.size)
        assertEquals(1, viewModel.attachments.value.size)
    }

    @Test
    fun case27RunsFramesUntilCancelledOrRefusedByThePolicy() = runBlocking<Unit> {
        val transition = InfiniteTransition()
        val job = launch(MotionDurationScale(0.5f)) { run(LoginFlowTask(MutableState(null), transition, null, 27), this) }
        delay(150)
        job.cancelAndJoin()
        // Under a duration scale of 0.5, the play time must exceed the 150 ms of wall time.
        assertTrue(transition.playTimeNanos > 150_000_000)
        val policy = object : InfiniteAnimationPolicy {
            override val key = InfiniteAnimationPolicy
        }
        // A policy element in the context makes the branch end with a CancellationException.
        val refused = runCatching { withContext(policy) { run(LoginFlowTask(MutableState(null), InfiniteTransition(), null, 27), this) } }.exceptionOrNull()
        assertTrue(refused is kotlinx.coroutines.CancellationException)
    }

    @Test
    fun case28LogsInWithGoogleOAuth() = runBlocking<Unit> {
        val client = GoogleSignInClient().apply { next = Result.success(GoogleSignInAccount("google-user")) }
        val viewModel = GoogleLoginViewModel()
        viewModel.uiState.value = LoginUiState(errorMessage = "earlier failure", email = "kept@example.com")
        run(LoginFlowTask(viewModel, client, null, 28))
        val state = viewModel.uiState.value as LoginUiState
        // A successful sign-in clears the earlier error, keeps the entered email and records the
        // stored session's token.
        assertNull(state.errorMessage)
        assertEquals("kept@example.com", state.email)
        assertEquals(store.currentSession()!!.token(), state.signedInToken)
        assertEquals(1, tracked("login_sdk_request_result").single().getInt("is_success"))
        assertEquals("login_google_oauth", tracked("login_request_result").single().getString("login_request_type"))
    }

    @Test
    fun case28ToastsCancelledAndFailedSignIns() = runBlocking<Unit> {
        val viewModel = GoogleLoginViewModel()
        // A client with no result set ends as cancelled and shows toast 0; a failure with code 7
        // shows toast 1 and logs that code.
        run(LoginFlowTask(viewModel, GoogleSignInClient(), null, 28))
        val failing = GoogleSignInClient().apply { next = Result.failure(ApiException(7)) }
        run(LoginFlowTask(viewModel, failing, null, 28))
        assertEquals(listOf<Any?>(LoginToastText(0), LoginToastText(1)), toaster.shown)
        val results = tracked("login_sdk_request_result")
        assertEquals(listOf(0, 0), results.map { it.getInt("is_success") })
        assertEquals(7, results[1].getInt("login_sdk_request_error_code"))
        // Neither attempt leaves a signed-in session.
        assertNull(store.currentSession())
    }

    @Test
    fun case28GivesUpAfterThreeMinutes() = runTest {
        val client = GoogleSignInClient().apply { waits = true }
        run(LoginFlowTask(GoogleLoginViewModel(), client, null, 28))
        // Under runTest's virtual clock, a client that never answers is given up on after 180000
        // ms, with no analytics logged.
        assertEquals(180_000L, testScheduler.currentTime)
        assertTrue(Analytics.events.isEmpty())
    }

    @Test
    fun case29LogsInWithAGoogleCredential() = runBlocking<Unit> {
        val viewModel = GoogleLoginViewModel()
        run(LoginFlowTask(viewModel, GoogleCredential("credential-user"), LoginOptions(LoginChannel.ONE_TAP, "me@example.com"), false, null, 29))
        assertEquals(store.currentSession()!!.token(), (viewModel.uiState.value as LoginUiState).signedInToken)
        val result = tracked("login_request_result").single()
        // The credential login is logged as its own request type with is_success 1.
        assertEquals("login_google" to 1, result.getString("login_request_type") to result.getInt("is_success"))
        server.running = false
        run(LoginFlowTask(viewModel, GoogleCredential("credential-user"), null, false, null, 29))
        // With the server down, the credential login shows toast 1.
        assertEquals(LoginToastText(1), toaster.shown.last())
    }
}
