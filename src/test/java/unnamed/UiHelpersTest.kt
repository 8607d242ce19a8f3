/*
 * Robolectric unit tests for the non-composable helpers in UiHelpers, each feeding small inputs
 * and asserting exact outputs or exception messages. They cover modifier chains, 4x4 float-matrix
 * products, byte and array utilities, drag-position packing, view and node ancestry, delays driven
 * through raw continuations, flow de-duplication, and JSON error text. They also cover picture
 * settings read through MMKV, analytics reports, response caching, animation state and reflection
 * helpers. The only shared state is the global Analytics event list, which its test clears first.
 */
package unnamed

import android.content.Intent
import com.tencent.mmkv.MMKV
import io.ktor.utils.io.ByteReadChannel
import android.view.DragEvent
import android.widget.FrameLayout
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executors
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import android.content.Context

@RunWith(RobolectricTestRunner::class)
class UiHelpersTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun modifiersAppendTheirElementsInOrder() {
        val padding = PaddingSpec(1f, 2f, 3f, 4f)
        val insets = InsetsSpec(0, 24, 0, 48)
        val callback = object : (Any?) -> Any? {
            override fun invoke(p1: Any?): Any? = p1
        }
        // The chain is built inside out, and each wrapper appends its element after those already
        // present. The list therefore follows call order from the innermost layoutId outward.
        val chain = UiHelpers.withCallback(UiHelpers.consumeInsets(UiHelpers.windowInsetsPadding(UiHelpers.withPadding(UiHelpers.layoutId("title"), padding), insets), insets), callback)
        assertEquals(
            listOf(LayoutIdElement("title"), PaddingElement(padding), InsetsPaddingElement(insets), InsetsConsumeElement(insets), CallbackElement(callback)),
            chain.elements(),
        )
        val item = UiHelpers.animateItem(BaseModifier.instance, object : ItemScope {}).elements().single() as AnimateItemElement
        // The single animateItem element uses the same spec for placement and exit, and a
        // different one for fade.
        assertEquals(item.placement, item.exit)
        assertFalse(item.placement == item.fade)
    }

    @Test
    fun matrixProductIsOtherTimesTargetEvenWhenAliased() {
        // Row-major 4x4 matrices: scale has 2, 3, 4, 1 on the diagonal, and move keeps its
        // translation 5, 6, 7 at indices 3, 7 and 11.
        val scale = floatArrayOf(2f, 0f, 0f, 0f, 0f, 3f, 0f, 0f, 0f, 0f, 4f, 0f, 0f, 0f, 0f, 1f)
        val move = floatArrayOf(1f, 0f, 0f, 5f, 0f, 1f, 0f, 6f, 0f, 0f, 1f, 7f, 0f, 0f, 0f, 1f)
        val target = move.copyOf()
        UiHelpers.timesAssign(target, scale)
        // The target becomes other × target: scale × move scales the translation to 2·5 = 10, 3·6
        // = 18 and 4·7 = 28. The reverse order would have left 5, 6, 7.
        assertArrayEquals(floatArrayOf(2f, 0f, 0f, 10f, 0f, 3f, 0f, 18f, 0f, 0f, 4f, 28f, 0f, 0f, 0f, 1f), target, 0f)
        val square = scale.copyOf()
        UiHelpers.timesAssign(square, square)
        // Target and other are the same array here, yet index 5 comes out 3·3 = 9, so no input
        // entry is read after being overwritten.
        assertEquals(9f, square[5])
        // Row 2 of move is [0, 0, 1, 7] and column 3 of the other matrix is [0, 0, 0, 1], giving
        // 7.
        assertEquals(7f, UiHelpers.matrixDot(move, 2, floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f), 3))
    }

    @Test
    fun bytesAndCollectionsHelpers() {
        // Unsigned, lowercase and without leading zeros, so −1 gives ffffffff.
        assertEquals(listOf("0", "1f", "7fffffff", "ffffffff"), listOf(0, 31, Int.MAX_VALUE, -1).map(UiHelpers::toHexString))
        // Compares two bytes from offset 1 of the first array with offset 0 of the second: [1, 2]
        // against [1, 2].
        assertTrue(UiHelpers.rangeEquals(1, 0, 2, byteArrayOf(9, 1, 2), byteArrayOf(1, 2)))
        assertFalse(UiHelpers.rangeEquals(0, 0, 2, byteArrayOf(1, 3), byteArrayOf(1, 2)))
        val items = arrayOf<Any?>("a", "b", "c", "d")
        // The end index is exclusive, so only indices 1 and 2 become null.
        UiHelpers.clearRange(items, 1, 3)
        assertEquals(listOf("a", null, null, "d"), items.toList())
        // An offset of 8 plus 2 bytes exactly reaches size 10 and passes; 8 + 3 overruns and
        // throws with the three values in the message.
        UiHelpers.checkBounds(10, 8, 2)
        val error = runCatching { UiHelpers.checkBounds(10, 8, 3) }.exceptionOrNull()
        assertEquals("size=10 offset=8 byteCount=3", error!!.message)
        assertTrue(runCatching { UiHelpers.checkBounds(10, -1, 0) }.exceptionOrNull() is ArrayIndexOutOfBoundsException)
    }

    @Test
    fun dragPositionPacksBothCoordinates() {
        // obtain() is a hidden method and mX/mY are private fields, so the event is built and
        // filled through reflection.
        val event = DragEvent::class.java.getDeclaredMethod("obtain").apply { isAccessible = true }.invoke(null) as DragEvent
        DragEvent::class.java.getDeclaredField("mX").apply { isAccessible = true }.setFloat(event, 12.5f)
        DragEvent::class.java.getDeclaredField("mY").apply { isAccessible = true }.setFloat(event, -3f)
        val packed = UiHelpers.dragPosition(DragEventWrapper(event))
        // The x bits sit in the high 32 bits of the packed long and the y bits in the low 32.
        assertEquals(12.5f, Float.fromBits((packed ushr 32).toInt()))
        assertEquals(-3f, Float.fromBits(packed.toInt()))
    }

    @Test
    fun viewAndNodeAncestry() {
        val outer = FrameLayout(context)
        val inner = FrameLayout(context).also(outer::addView)
        val leaf = FrameLayout(context).also(inner::addView)
        assertTrue(UiHelpers.isAncestor(outer, leaf))
        // Ancestry is strict: a view is not its own ancestor, and a child is not an ancestor of
        // its parent.
        assertFalse(UiHelpers.isAncestor(leaf, leaf))
        assertFalse(UiHelpers.isAncestor(leaf, outer))
        val parent = UiNode()
        val node = UiNode().apply { this.parent = parent; lookaheadRoot = this }
        // A node that is its own lookahead root, under a parent that is not, counts as having its
        // own lookahead.
        assertTrue(UiHelpers.hasOwnLookahead(node))
        parent.lookaheadRoot = parent
        assertFalse(UiHelpers.hasOwnLookahead(node))
        node.layoutState.detached = true
        // Once the node's layout state is detached, it counts again even though the parent is its
        // own root.
        assertTrue(UiHelpers.hasOwnLookahead(node))
        assertFalse(UiHelpers.hasOwnLookahead(UiNode()))
    }

    @Test
    fun delaysSuspendForTheirTimeAndRoundUp() = runBlocking<Unit> {
        val started = System.nanoTime()
        // delayMillis receives the raw continuation, and the call must return no sooner than 40 ms
        // later.
        suspendCoroutineUninterceptedOrReturn<Any?> { UiHelpers.delayMillis(40, it) }
        assertTrue(System.nanoTime() - started >= 40_000_000)
        // A zero delay returns Unit at once instead of suspending, so the continuation is never
        // resumed.
        assertSame(Unit, UiHelpers.delayMillis(0, Continuation0))
        // Nanoseconds to milliseconds, rounded up, with negatives clamped: 1 ns gives 1, 1.5 ms
        // gives 2, and 2 ms exactly stays 2.
        assertEquals(listOf(0L, 1L, 2L, 2L), listOf(-5L, 1L, 1_500_000L, 2_000_000L).map(UiHelpers::toDelayMillis))
        // Even with a start 770 ms in the past on SystemClock, the wait must still last at least
        // 30 ms.
        val shortly = android.os.SystemClock.elapsedRealtime() - 770
        val before = System.nanoTime()
        suspendCoroutineUninterceptedOrReturn<Any?> { UiHelpers.waitMinimumDuration(shortly, FooterStateEffect(MutableState(null), ElapsedTimer(0), MutableState(null), it)) }
        assertTrue(System.nanoTime() - before >= 30_000_000)
        Executors.newSingleThreadExecutor().asCoroutineDispatcher().use { single ->
            withContext(single) {
                val thread = Thread.currentThread()
                // 40_000_000 ns is 40 ms, and the call must resume on the same single-thread
                // dispatcher.
                suspendCoroutineUninterceptedOrReturn<Any?> { UiHelpers.delayDuration(40_000_000L, SuspendFrameImpl(it)) }
                assertSame(thread, Thread.currentThread())
            }
        }
        val waiting = launch { UiHelpers.awaitForever() }
        yield()
        // awaitForever never completes, so the 30 ms timeout returns null and only the cancel ends
        // the job.
        assertNull(withTimeoutOrNull(30) { waiting.join() })
        waiting.cancel()
        assertTrue(waiting.isCancelled)
    }

    /**
     * A continuation that ignores any result, passed where the call must not suspend.
     */
    private object Continuation0 : kotlin.coroutines.Continuation<Any?> {
        override val context = kotlin.coroutines.EmptyCoroutineContext
        override fun resumeWith(result: Result<Any?>) = Unit
    }

    @Test
    fun distinctByReusesTheSameWrapperAndCollectsThroughState7() = runBlocking<Unit> {
        val firstLetter = object : (Any?) -> Any? {
            override fun invoke(p1: Any?): Any? = (p1 as String).first()
        }
        val same = object : (Any?, Any?) -> Any? {
            override fun invoke(p1: Any?, p2: Any?): Any? = p1 == p2
        }
        val flow = UiHelpers.distinctBy(flowOf("apple", "avocado", "banana", "blueberry", "cherry"), firstLetter, same)
        // Applying the same key and comparison to an already de-duplicated flow returns that flow
        // itself, not a new wrapper.
        assertSame(flow, UiHelpers.distinctBy(flow, firstLetter, same))
        // Consecutive values with the same first letter collapse to the first of their run.
        assertEquals(listOf<Any?>("apple", "banana", "cherry"), flow.toList())
    }

    @Test
    fun jsonErrorsNameTheOffsetAndShortenTheInput() {
        assertEquals("Unexpected JSON token at offset 5: bad", UiHelpers.jsonDecodingError(5, "bad").message)
        // A negative offset leaves only the bare message.
        assertEquals("bad", UiHelpers.jsonDecodingError(-1, "bad").message)
        val long = "x".repeat(100) + "!" + "y".repeat(199)
        // The 300-character input has "!" at index 100. Around offset 100 the 60-character window
        // [70, 130) is kept, with "....." added on both cut sides.
        assertEquals("....." + "x".repeat(30) + "!" + "y".repeat(29) + ".....", UiHelpers.abbreviateAround(long, 100))
        // Offset −1 keeps the last 60 characters, so only the front is marked as cut.
        assertEquals("....." + "y".repeat(60), UiHelpers.abbreviateAround(long, -1))
        assertEquals("short", UiHelpers.abbreviateAround("short", 2))
        val at = UiHelpers.jsonDecodingErrorAt(2, "oops", "[1,]")
        assertEquals("Unexpected JSON token at offset 2: oops\nJSON input: [1,]", at.message)
        assertTrue(UiHelpers.specialFloatDecodeError(Double.NaN, "k", "{}").message!!.startsWith("Unexpected special floating-point value NaN with key k."))
        assertTrue(UiHelpers.specialFloatEncodeError(Float.POSITIVE_INFINITY, "[").message!!.endsWith("Current output: ["))
    }

    @Test
    fun jsonReaderAndKeyErrors() {
        val reader = JsonTokenReader("{\"a\":1,}", 8)
        // The helper throws instead of returning. With the reader positioned at 8, the message
        // reports offset 7.
        val comma = runCatching { UiHelpers.objectTrailingCommaError(reader) }.exceptionOrNull()
        assertTrue(comma!!.message!!.startsWith("Unexpected JSON token at offset 7: Trailing comma before the end of JSON object\nTrailing commas"))
        assertTrue(comma.message!!.endsWith("JSON input: {\"a\":1,}"))
        val key = UiHelpers.invalidKeyKindError(SerialDesc("Point", "CLASS")).message!!
        assertTrue(key.startsWith("Value of type 'Point' can't be used in JSON as a key in the map.") && "its kind is 'CLASS'" in key)
    }

    @Test
    fun pictureSettingsComeFromTheLocalKeyTheCacheOrTheRemoteKey() {
        // A fresh MMKV with no quality key gives the default of 80.
        val settings = AppSettings(MMKV())
        assertEquals(80, UiHelpers.compressQualityPercent(settings))
        settings.kv.encode("kv_settings_picture_compress_quality", 0.85f)
        // The stored fraction 0.85 is read as 85 percent, and NaN falls back to 80.
        assertEquals(85, UiHelpers.compressQualityPercent(settings))
        settings.kv.encode("kv_settings_picture_compress_quality", Float.NaN)
        assertEquals(80, UiHelpers.compressQualityPercent(settings))
        settings.kv.encode("kv_remote_settings_picture_compress_format", "webp")
        settings.kv.encode("kv_remote_settings_id_picture_compress_format", "r-9")
        assertEquals(PictureFormat.WEBP, UiHelpers.pictureCompressFormat(settings))
        // The remote value is cached under the bare key, and the remote id is saved under
        // settingsTag plus the same suffix.
        assertEquals("webp", settings.cache["picture_compress_format"])
        assertEquals("r-9", settings.kv.decodeString(settings.settingsTag + "_picture_compress_format"))
        settings.cache["picture_compress_format"] = "WEBP"
        // The cached value wins over the remote key. "WEBP" in upper case matches no format,
        // giving JPEG.
        assertEquals(PictureFormat.JPEG, UiHelpers.pictureCompressFormat(settings))
        settings.kv.encode("kv_settings_picture_compress_format", "webp")
        // A local key overrides the cached value.
        assertEquals(PictureFormat.WEBP, UiHelpers.pictureCompressFormat(settings))
    }

    @Test
    fun badResponsesAreTrackedWithTheirIds() {
        // Analytics.events is a global list, so it is cleared before the single event is read.
        Analytics.events.clear()
        UiHelpers.reportBadResponse(HttpResponseInfo("/api/chat", "t-1", "cf-2", null, "c-3", "{oops", "edge-4"), "missing field")
        val (name, json) = Analytics.events.single()
        assertEquals("http_bad_response_data", name)
        assertEquals(listOf("/api/chat", "t-1", "cf-2", "c-3", "{oops", "edge-4", "missing field", "decodeError"), listOf(
            "http_request_path", "http_trace_id", "cf_ray_id", "http_client_trace_id", "http_response_body", "http_served_by", "description",
            "http_bad_response_data_type",
        ).map(json::getString))
        // The fourth argument is null, and its hwc_ray key is left out of the JSON.
        assertFalse(json.has("hwc_ray"))
        // A status of 200 appears although the call passes no status.
        assertEquals(200, json.getInt("http_status_code"))
    }

    @Test
    fun saveResponseStoresTheWholeBodyUnderTheRequestUrl() = runBlocking<Unit> {
        val stored = HashMap<String, CachedEntry>()
        val saver = object : ResponseSaver {
            override suspend fun store(url: String, entry: CachedEntry) {
                stored[url] = entry
            }
        }
        val response = object : HttpResp {
            override fun call() = HttpCallRef(HttpRequestRef("https://example.test/models"))
            override fun content() = ByteReadChannel("[\"chat\"]".toByteArray())
            override fun status() = 200
            override fun headers() = mapOf("Cache-Control" to "max-age=60")
            override fun version() = "HTTP/1.1"
            override fun requestTime() = 1_000L
            override fun responseTime() = 1_200L
        }
        val entry = UiHelpers.saveResponse(saver, response, mapOf("lang" to "en"))
        // The returned entry is the very object stored, keyed by the request URL.
        assertSame(entry, stored["https://example.test/models"])
        assertEquals("[\"chat\"]", String(entry.body))
        // 61_000 matches the request time of 1_000 plus the 60-second max-age in milliseconds.
        assertEquals(61_000L, entry.expires)
    }

    @Test
    fun animationStatesAndKeyedEntries() {
        val state = UiHelpers.newAnimState(0.5f, 3f, 0)
        assertEquals(3f, state.velocity.value)
        assertEquals(Long.MIN_VALUE, state.lastFrameNanos)
        // With 2 as the third argument, the given velocity of 3 is not kept and comes out 0.
        assertEquals(0f, UiHelpers.newAnimState(0.5f, 3f, 2).velocity.value)
        val kept = UiHelpers.copyAnimState(state, 9f, 9f, 3)
        // With a third argument of 3, the copy keeps the old value and velocity and ignores the 9s
        // passed in.
        assertEquals(0.5f to 3f, kept.valueState.value to kept.velocity.value)
        val changed = UiHelpers.copyAnimState(state, 9f, 7f, 0)
        assertEquals(9f to 7f, changed.valueState.value to changed.velocity.value)
        val factory = object : (Any?) -> Any? {
            override fun invoke(p1: Any?): Any? = p1
        }
        val first = UiHelpers.createKeyed("draft", factory)
        assertEquals("draft", first.key)
        assertSame(factory, first.factory)
        // Each call builds a new initial object even for the same key and factory.
        assertFalse(first.initial === UiHelpers.createKeyed("draft", factory).initial)
    }

    @Test
    fun argumentCountsListsAndLayoutIds() {
        val twoParameters = CallableRef { listOf(String::class.java, Int::class.java) }
        UiHelpers.checkArgumentCount(twoParameters, arrayOf("a", 1))
        val error = runCatching { UiHelpers.checkArgumentCount(twoParameters, arrayOf("a")) }.exceptionOrNull()
        assertEquals("Callable expects 2 arguments, but 1 were provided.", error!!.message)
        val owner = listOf<Any?>()
        // Three elements from index 1 are printed, and the owner collection itself is shown as
        // "(this Collection)".
        assertEquals("[x, (this Collection), 2]", UiHelpers.collectionToString(arrayOf<Any?>(0, "x", owner, 2), 1, 3, owner))
        assertEquals("title", UiHelpers.layoutIdOf { LayoutIdData("title") })
        // Only LayoutIdData yields an id; any other parent data gives null.
        assertNull(UiHelpers.layoutIdOf { "other data" })
    }

    @Test
    fun resolveAttrResourceReadsTheActivityAnimationStyle() {
        val enter = UiHelpers.resolveAttrResource(context, android.R.attr.activityOpenEnterAnimation)
        assertTrue(enter != -1)
        // An attribute that the activity animation style does not resolve gives −1.
        assertEquals(-1, UiHelpers.resolveAttrResource(context, android.R.attr.textColor))
    }

    @Test
    fun unsupportedAlwaysThrows() {
        assertTrue(runCatching { UiHelpers.unsupported() }.exceptionOrNull() is UnsupportedOperationException)
    }

    @Test
    fun theContractHasNoSynchronousResultByDefault() {
        val contract = object : UiHelpers() {
            override fun createIntent(host: Context, input: Any?) = Intent("pick").putExtra("input", input as String)
            // −1 is Activity.RESULT_OK, so only an OK result returns the extra.
            override fun parseResult(intent: Intent, resultCode: Int): Any? = if (resultCode == -1) intent.getStringExtra("input") else null
        }
        val intent = contract.createIntent(context, "photo")
        assertEquals("photo", contract.parseResult(intent, -1))
        assertNull(contract.parseResult(intent, 0))
        assertNull(contract.getSynchronousResult(context, "photo"))
    }
}
