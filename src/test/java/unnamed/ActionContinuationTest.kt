/*
 * Tests ActionContinuation, a suspend block that picks its action by an integer label, with one or
 * more tests per label. Each test builds the receiver and payload the label expects and invokes
 * the block through run. It then checks the side effects on small fakes. Labels that launch, wait
 * on or cancel work are handed a coroutine scope as the call's argument; the others get null.
 * Several labels take dependencies from the Koin global context, and Analytics.events is cleared
 * before every test so recorded events start from empty.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import android.util.LruCache
import android.view.View
import ar.com.hjg.pngj.ImageInfo
import ar.com.hjg.pngj.ImageLineInt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import ar.com.hjg.pngj.PngReader as PngjReader
import ar.com.hjg.pngj.PngWriter as PngjWriter

@RunWith(RobolectricTestRunner::class)
class ActionContinuationTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * GlobalContext.get() is read on each access, so Koin must already be started when a test
     * touches koin.
     */
    private val koin get() = GlobalContext.get()
    private val logged = ArrayList<String>()
    /**
     * The logger records only each event's name, so the logging labels are checked by comparing
     * logged with a list of names.
     */
    private val logger = EventLogger { logged.add(it.name) }

    /**
     * Analytics.events is shared across tests, so assertions such as single() or a size of three
     * would otherwise see events left by earlier tests.
     */
    @Before
    fun setUp() = Analytics.events.clear()

    /**
     * The cast exposes the block as a suspend function of one argument. That argument is the scope
     * the label uses for launching or cancelling work, and stays null when unused.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun run(block: ActionContinuation, scope: Any? = null): Any? = (block as suspend (Any?) -> Any?)(scope)

    /**
     * Shorthand for the four-argument constructor with a null third argument, used by the labels
     * that need no scope.
     */
    private suspend fun run(receiver: Any?, payload: Any?, label: Int): Any? = run(ActionContinuation(receiver, payload, null, label))

    @Test
    fun label0RunsTheTriggerOnlyWhenEnabled() = runBlocking<Unit> {
        var runs = 0
        // Only the ToggleState holding true lets the Trigger run, so two calls give one run.
        run(ToggleState(true), Trigger { runs++ }, 0)
        run(ToggleState(false), Trigger { runs++ }, 0)
        assertEquals(1, runs)
    }

    @Test
    fun label1PerformsTheTickOnlyWhenTheSettingIsOn() = runBlocking<Unit> {
        val on = View(context)
        val off = View(context)
        run(ScreenModel(FeedbackSettings(SettingToggle(true))), FeedbackPerformer(on), 1)
        run(ScreenModel(FeedbackSettings(SettingToggle(false))), FeedbackPerformer(off), 1)
        // A view that never performed haptic feedback reports -1 from the shadow, so the off view
        // proves the tick was skipped.
        assertEquals(27, shadowOf(on).lastHapticFeedbackPerformed())
        assertEquals(-1, shadowOf(off).lastHapticFeedbackPerformed())
    }

    @Test
    fun label2StopsTheOldJobAndStoresTheNewOne() = runBlocking<Unit> {
        var updates = 0
        val updater = SurfaceUpdater { updates++ }
        val old = Job()
        updater.jobRef.set(old)
        // Label 2 cancels the job already in the slot, launches an update in the given scope and
        // stores the new job. It returns true when that store took effect.
        assertEquals(true, run(ActionContinuation(updater, null, 2), this))
        val stored = updater.jobRef.get()!!
        assertNotSame(old, stored)
        // Joining the stored job waits for the update to run, which is why exactly one update is
        // counted afterwards.
        stored.join()
        assertTrue(old.isCancelled)
        assertEquals(1, updates)
    }

    @Test
    fun label2LeavesTheSlotToAJobStoredMeanwhile() = runBlocking<Unit> {
        val other = Job()
        lateinit var updater: SurfaceUpdater
        // The update itself puts other into the slot. Dispatchers.Unconfined runs it at once, so
        // by the time label 2 tries to store its own job the slot has changed; label 2 returns
        // false and leaves other in place.
        updater = SurfaceUpdater { updater.jobRef.set(other) }
        assertEquals(false, run(ActionContinuation(updater, null, 2), CoroutineScope(Dispatchers.Unconfined)))
        assertSame(other, updater.jobRef.get())
    }

    @Test
    fun label3RunsTheTriggerOnlyWhenDone() = runBlocking<Unit> {
        var runs = 0
        run(UiStateDone(), Trigger { runs++ }, 3)
        run(UiState(), Trigger { runs++ }, 3)
        // A null trigger with a done state is accepted without throwing and runs nothing.
        run(UiStateDone(), null, 3)
        assertEquals(1, runs)
    }

    /**
     * Writes a blank ARGB bitmap of the given size in the chosen format at quality 90, which gives
     * label 4 a real decodable file.
     */
    private fun image(name: String, width: Int, height: Int, format: Bitmap.CompressFormat): File =
        File(context.filesDir, name).apply { outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, it) } }

    /**
     * Label 4 reads the size through ImageSizeLoader from a file Uri and returns a PackedSize, or
     * null.
     */
    private suspend fun size(file: File) = run(ImageSizeLoader(context), UriImageSource(Uri.fromFile(file)), 4)

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun label4ReadsTheSizeSwappedForQuarterTurns() = runBlocking<Unit> {
        // A PNG carries no EXIF orientation, so its 30 x 10 comes back unchanged.
        assertEquals("30 x 10", size(image("plain.png", 30, 10, Bitmap.CompressFormat.PNG)).toString())
        for (orientation in 1..8) {
            val photo = image("photo$orientation.jpg", 40, 20, Bitmap.CompressFormat.JPEG)
            // saveAttributes rewrites the JPEG with the new orientation tag, so each loop pass
            // reads a different orientation.
            ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
            val size = size(photo) as PackedSize
            // EXIF orientations 5 to 8 include a quarter turn, so a 40 x 20 photo reports 20 x 40.
            // Orientations 1 to 4 only flip or half-turn it and keep 40 x 20.
            assertEquals(if (orientation >= 5) "20 x 40" else "40 x 20", size.toString())
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun label4GivesNullForAStreamItCannotRead() = runBlocking<Unit> {
        // Text that is not an image and a file that does not exist both yield null rather than an
        // exception.
        assertNull(size(File(context.filesDir, "notes.txt").apply { writeText("not an image") }))
        assertNull(size(File(context.filesDir, "missing.png")))
    }

    @Test
    fun label5GivesTheResourcePathWithoutXml() = runBlocking<Unit> {
        // For a layout, label 5 gives the resource's path, which ends in the entry name with no
        // file extension. For a string resource it gives the string's text.
        val path = run(context, ResourceRef(android.R.layout.simple_list_item_1), 5).toString()
        assertTrue(path, path.endsWith("/simple_list_item_1"))
        assertEquals(context.getString(android.R.string.ok), run(context, ResourceRef(android.R.string.ok), 5).toString())
    }

    @Test
    fun label6ForwardsTheEvent() = runBlocking<Unit> {
        val received = ArrayList<SinkEvent>()
        val event = SinkEvent("tap", EventContext("chat"))
        run(EventSink { received.add(it) }, event, 6)
        // The sink receives the very same event object, not a copy.
        assertSame(event, received.single())
    }

    /**
     * Label 7 waits on the deferred held by DeferredHolder, blocking its thread until the deferred
     * completes.
     */
    private fun waitFor(deferred: CompletableDeferred<Any?>) = ActionContinuation(DeferredHolder(deferred), null, 7)

    @Test
    fun label7WaitsForTheDeferred() = runBlocking<Unit> {
        val deferred = CompletableDeferred<Any?>()
        // The wait blocks a thread, so it runs on Dispatchers.IO. On runBlocking's single thread,
        // the complete call below could never run.
        val waiting = async(Dispatchers.IO) { run(waitFor(deferred), this) }
        // The 50 ms pause lets the IO thread enter its wait before the deferred is completed or
        // the parent is cancelled.
        delay(50)
        deferred.complete("ready")
        assertEquals("ready", waiting.await())
    }

    @Test
    fun label7CancellingTheScopesJobInterruptsTheWait() = runBlocking<Unit> {
        val parent = Job()
        // The scope's job is the parent the wait watches, and runCatching turns the expected
        // failure into a value to inspect.
        val waiting = async(Dispatchers.IO) { runCatching { run(waitFor(CompletableDeferred()), CoroutineScope(parent)) }.exceptionOrNull() }
        delay(50)
        parent.cancel()
        val error = waiting.await()
        assertTrue(error is CancellationException)
        // Cancelling the parent interrupts the blocked thread. The wait surfaces this as a
        // CancellationException with this message, whose cause is the InterruptedException.
        assertEquals("Blocking call was interrupted due to parent cancellation", error!!.message)
        assertTrue(error.cause is InterruptedException)
        // The interrupt lands on the IO thread; the test's own thread is left uninterrupted.
        assertFalse(Thread.currentThread().isInterrupted)
    }

    @Test
    fun label8RegistersTheWatcherOrCancelsBeforeInitialized() = runBlocking<Unit> {
        val created = StateRegistry(LifecycleState.CREATED)
        val watcher = LifecycleWatcher(created)
        val job = Job()
        // When the state is CREATED, label 8 adds the watcher to the registry's observers.
        run(ActionContinuation(watcher, null, 8), CoroutineScope(job))
        assertEquals(listOf<Any>(watcher), created.observers)
        val destroyed = StateRegistry(LifecycleState.DESTROYED)
        // When the registry is already DESTROYED, nothing is registered and the job of the scope
        // passed in is cancelled instead.
        run(ActionContinuation(LifecycleWatcher(destroyed), null, 8), CoroutineScope(job))
        assertTrue(destroyed.observers.isEmpty())
        assertTrue(job.isCancelled)
    }

    @Test
    fun label9LogsThroughTheScreensLogger() = runBlocking<Unit> {
        // The screen holds its logger lazily, and label 9 resolves it to log the payload event.
        run(TrackedScreen(lazy { logger }), LogEvent("screen_show"), 9)
        assertEquals(listOf("screen_show"), logged)
    }

    @Test
    fun label10EndsTheWaitAndReportsATimeout() = runBlocking<Unit> {
        val host = TimeoutHost()
        val reports = HashMap<Any?, LoadReport>()
        // Label 10 stops the host's wait and records a LoadReport marked TIMEOUT, keyed by the
        // target's "avatar" key.
        run(host, TimeoutTarget(reports, "avatar"), 10)
        assertFalse(host.waiting)
        assertEquals(mapOf<Any?, LoadReport>("avatar" to LoadReport(false, false, "TIMEOUT")), reports)
    }

    /**
     * The cache name joins the key's fields with underscores after the fixed 2.2.0 prefix and
     * replaces the last field by its hashCode. Since "x".hashCode() is 120, this key names
     * 2.2.0_a_3_0_b_120.
     */
    private val key = ThumbnailKey("a", 3, 0, "b", "x")
    private val thumbnails = File(context.cacheDir, "thumbnails")

    @Test
    fun label11ReadsTheMemoryCacheFirst() = runBlocking<Unit> {
        val memory = LruCache<String, Bitmap>(4)
        val bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        memory.put("2.2.0_a_3_0_b_${"x".hashCode()}", bitmap)
        // The thumbnail directory must exist: with the same bitmap in memory, a cache whose
        // directory is missing still returns null, as the second lookup shows.
        thumbnails.mkdirs()
        assertSame(bitmap, run(ThumbnailRepository(ThumbnailCache(thumbnails, memory)), key, 11))
        assertNull(run(ThumbnailRepository(ThumbnailCache(File(thumbnails, "none"), memory)), key, 11))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun label12StoresAndLabel11FallsBackToTheFile() = runBlocking<Unit> {
        val memory = LruCache<String, Bitmap>(4)
        val bitmap = Bitmap.createBitmap(6, 3, Bitmap.Config.ARGB_8888)
        // Label 12 puts the bitmap into the memory cache under the derived name and writes it as
        // name.png into the directory.
        run(ThumbnailRepository(ThumbnailCache(thumbnails, memory)), BitmapThumbnailEntry(key, bitmap), 12)
        val name = "2.2.0_a_3_0_b_${"x".hashCode()}"
        assertSame(bitmap, memory.get(name))
        assertTrue(File(thumbnails, "$name.png").isFile)
        // A fresh, empty LruCache forces the lookup to read the PNG from disk, and the 6 x 3 size
        // survives the round trip.
        val fromDisk = run(ThumbnailRepository(ThumbnailCache(thumbnails, LruCache(4))), key, 11) as Bitmap
        assertEquals(6 to 3, fromDisk.width to fromDisk.height)
        // A key that differs only in its second field derives another name, so the disk lookup
        // misses and gives null.
        assertNull(run(ThumbnailRepository(ThumbnailCache(thumbnails, LruCache(4))), ThumbnailKey("a", 4, 0, "b", "x"), 11))
    }

    @Test
    fun label13StopsASessionUnlessClosed() = runBlocking<Unit> {
        val open = SessionHandle(Job())
        val closed = SessionHandle(Job())
        // Label 13 cancels the session's job unless the state is SessionClosed.
        run(SessionState(), open, 13)
        run(SessionClosed(), closed, 13)
        assertTrue(open.job.isCancelled)
        assertFalse(closed.job.isCancelled)
    }

    /**
     * Every sample of row r holds value + r. The gray flag picks grayscale or RGB, so the same
     * width can still give incompatible properties.
     */
    private fun png(name: String, width: Int, height: Int, value: Int, gray: Boolean = false): File {
        val file = File(context.filesDir, name)
        val info = ImageInfo(width, height, 8, false, gray, false)
        PngjWriter(file, info).apply {
            repeat(height) { row -> writeRow(ImageLineInt(info, IntArray(info.samplesPerRow) { value + row })) }
            end()
        }
        return file
    }

    /**
     * Reads the first sample of every row, which is enough to trace which input each output row
     * came from.
     */
    private fun rows(file: File): List<Int> = PngjReader(file).run {
        List(imgInfo.rows) { (readRow() as ImageLineInt).scanline[0] }.also { end() }
    }

    @Test
    fun label14StitchesThePngsVertically() = runBlocking<Unit> {
        val output = File(context.filesDir, "out.png")
        run(listOf(png("top.png", 3, 2, 10), png("bottom.png", 3, 3, 50)), output, 14)
        // Rows are copied top file first: the inputs hold 10, 11 and 50, 51, 52, so the output
        // holds all five in that order, and the width stays 3.
        assertEquals(listOf(10, 11, 50, 51, 52), rows(output))
        assertEquals(3, PngjReader(output).run { imgInfo.cols.also { close() } })
    }

    /**
     * Runs label 14 expecting an IllegalArgumentException and returns its message, so each case
     * compares only the text.
     */
    private suspend fun stitchError(inputs: List<File>, output: File): String? =
        runCatching { run(inputs, output, 14) }.exceptionOrNull().also { assertTrue(it is IllegalArgumentException) }?.message

    @Test
    fun label14RejectsEmptyAndMismatchedInputsAndDropsAnEmptyOutput() = runBlocking<Unit> {
        val output = File(context.filesDir, "stitched.png")
        assertEquals("Input PNG file list cannot be empty.", stitchError(emptyList(), output))
        // An empty input list fails before any output file is created.
        assertFalse(output.exists())
        val top = png("a.png", 3, 2, 0)
        // The output is created beforehand so its removal after the failed stitch can be seen.
        output.createNewFile()
        // The message names the offending file and gives the expected and found widths; here 3 and
        // 4.
        assertEquals("Incompatible width in b.png. Expected 3, found 4.", stitchError(listOf(top, png("b.png", 4, 2, 0)), output))
        assertFalse(output.exists())
        // Same width but grayscale against RGB fails the property check instead of the width
        // check.
        assertEquals(
            "Incompatible image properties in c.png. All images must have the same bit depth, color type, etc.",
            stitchError(listOf(top, png("c.png", 3, 2, 0, gray = true)), output),
        )
    }

    @Test
    fun label15ClosesTheScreenOnlyWhenItsStatusIsClosed() = runBlocking<Unit> {
        val open = ScreenHost()
        val closed = ScreenHost()
        // Label 15 closes the host only when the status inside the state is ScreenStatusClosed.
        run(open, MutableState(ScreenStatus()), 15)
        run(closed, MutableState(ScreenStatusClosed()), 15)
        assertFalse(open.closed)
        assertTrue(closed.closed)
    }

    @Test
    fun label16LogsThroughThePagesLogger() = runBlocking<Unit> {
        // Label 16 resolves the page's lazy logger, as label 9 does for a screen.
        run(TrackedPage(lazy { logger }), LogEvent("page_show"), 16)
        assertEquals(listOf("page_show"), logged)
    }

    private val handled = ArrayList<Pair<Verifier, Any?>>()
    /**
     * The handler records each verifier and data pair, so the tests can check which verifier
     * reached it and with what data.
     */
    private val handler = ActionHandler { verifier, data -> handled.add(verifier to data) }

    @Test
    fun label17ForwardsToTheDelegateWithTheVerifierFromDi() = runBlocking<Unit> {
        // The action's handler is wrapped in ForwardingHandler, and the verifier that reaches the
        // inner handler is the one Koin supplies.
        run(PendingActionImpl(ForwardingHandler(handler), "open"), TrackedPage(lazy { logger }), 17)
        assertEquals(listOf(koin.get<Verifier>() to "open"), handled)
    }

    @Test
    fun label18LogsThroughTheViewsLogger() = runBlocking<Unit> {
        run(TrackedView(lazy { logger }), LogEvent("view_show"), 18)
        assertEquals(listOf("view_show"), logged)
    }

    @Test
    fun label19HandsTheDataOnWithTheGivenVerifier() = runBlocking<Unit> {
        val verifier = Verifier()
        // Label 19 passes the verifier given as payload straight through with the action's data,
        // 7.
        run(PendingActionImpl(handler, 7), verifier, 19)
        assertEquals(listOf<Pair<Verifier, Any?>>(verifier to 7), handled)
    }

    @Test
    fun label20HandsTheDataOnWithTheVerifierFromDi() = runBlocking<Unit> {
        // With a VerifyRequest payload, label 20 takes the verifier from Koin instead.
        run(PendingActionImpl(handler, "pay"), VerifyRequest(), 20)
        assertEquals(listOf(koin.get<Verifier>() to "pay"), handled)
    }

    @Test
    fun label21FindsTheRecordByTheTextsSha256() = runBlocking<Unit> {
        // Lowercase two-digit hex of the SHA-256 digest is the key format the store is built with
        // for this test.
        val hex = MessageDigest.getInstance("SHA-256").digest("hello".toByteArray()).joinToString("") { "%02x".format(it) }
        val record = StoredRecord("greeting")
        val lookup = DigestLookup(DigestStore(mapOf(hex to record)))
        // Label 21 hashes the text, looks the digest up and wraps a hit in RecordMatch; a text
        // with no stored digest gives null.
        assertSame(record, (run(lookup, TextKeySource("hello"), 21) as RecordMatch).record)
        assertNull(run(lookup, TextKeySource("hello!"), 21))
    }

    /**
     * The update strings belong to the app's own package, so they are found by name rather than
     * through android.R.
     */
    private fun string(name: String) = context.getString(context.resources.getIdentifier(name, "string", context.packageName))

    @Test
    fun label22SetsTheDialogOnlyIfNoneShowsAndTracksEachTime() = runBlocking<Unit> {
        // Label 22 must write to this same manager instance for the dialog state read below to
        // reflect it.
        val manager = koin.get<UpdateManager>()
        run(UpdateHost(), UpdateInfo(null, UpdateText("Title", null)), 22)
        // A null version and a null content fall back to manager.defaultVersion() and the
        // force_update_dialog_content string, while the given title is kept.
        val expected = UpdateDialogState("Title", string("force_update_dialog_content"), manager.defaultVersion(), true, "auto")
        assertEquals(expected, manager.dialogState.value)
        // While a dialog state is set, a second update leaves it as it was.
        run(UpdateHost(), UpdateInfo("9.9", UpdateText("Other", "Text")), 22)
        assertEquals(expected, manager.dialogState.value)
        manager.dialogState.value = null
        // With the slot cleared, a null UpdateInfo sets a dialog whose title falls back to the
        // force_update_dialog_title string.
        run(UpdateHost(), null, 22)
        assertEquals(string("force_update_dialog_title"), manager.dialogState.value!!.title)
        // Each of the three calls logs update_window_show with source auto, including the one that
        // did not replace the dialog.
        assertEquals(List(3) { "update_window_show" to "auto" }, Analytics.events.map { it.first to it.second.getString("update_window_source") })
    }

    @Test
    fun label23DropsTheLogoOnlyWhenNothingIsPending() = runBlocking<Unit> {
        val store = ImageStore().apply { entries["logo"] = null; entries["qr"] = null }
        // While the holder still lists a pending image, neither entry is dropped.
        run(ImageHolder(listOf("avatar"), store), HolderEvent(), 23)
        assertEquals(setOf("logo", "qr"), store.entries.keys)
        // With nothing pending, only the logo entry is removed and qr stays.
        run(ImageHolder(emptyList(), store), HolderEvent(), 23)
        assertEquals(setOf("qr"), store.entries.keys)
    }

    @Test
    fun label24LogsThroughTheGivenLogger() = runBlocking<Unit> {
        // Label 24 logs through the logger that is the receiver itself.
        run(logger, LogEvent("share"), 24)
        assertEquals(listOf("share"), logged)
    }

    @Test
    fun label25LogsThroughTheLoggerFromDi() = runBlocking<Unit> {
        // Label 25 logs through the Koin logger, which records into Analytics.events together with
        // the event's parameters.
        run(EventOrigin(), LogEvent("share_done", JSONObject().put("n", 2)), 25)
        assertEquals("share_done" to 2, Analytics.events.single().let { it.first to it.second.getInt("n") })
    }

    @Test
    fun label26StartsBothLoginTasksAndReturnsTheSecond() = runBlocking<Unit> {
        val sessions = koin.get<SessionStore>()
        val data = LoginData(koin.get(), sessions)
        // Label 26 starts two login tasks in the given scope and returns the second as a Job.
        val second = run(ActionContinuation(data, null, 26), this) as Job
        // yield lets the started tasks run until they suspend, by which point the ticket holds a
        // 32-character value.
        yield()
        assertEquals(32, data.ticket.value!!.length)
        assertTrue(second.isActive)
        val session = UserSession("token")
        // The second task stays active until a session is signed in, then completes with that
        // session stored in data.session.
        sessions.signIn(session)
        second.join()
        assertSame(session, data.session.value)
    }

    @Test
    fun defaultLabelReplacesTheStoresValues() = runBlocking<Unit> {
        val store = FloatStore().apply { add(9f) }
        // Label 40 is not a case of its own, so it falls to the default branch, which clears the
        // store and fills it from the array; the old 9f is gone.
        run(ActionContinuation(store, null, 40), floatArrayOf(1f, 2f, 3f))
        assertEquals(listOf(1f, 2f, 3f), store)
    }
}
