/*
 * Robolectric tests that run ShareImageStitchCoroutine to completion and check what it reports
 * through the listener, what it writes under the cache directory and how it updates the timer,
 * loading and phase states. Each test builds a layer with red rows above a split and blue rows
 * below, then calls share, which blocks until the coroutine and its children are done. One slice
 * should come back as a bitmap, and several slices as a stitched PNG file. Failures should come
 * back as a raised slice count or a failure record.
 */
package unnamed

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareImageStitchCoroutineTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The timer starts 500 ms before now, so a capture taken at once should report totalMs 500 and
     * move the timer to now.
     */
    private val now = SystemClock.elapsedRealtime()
    private val start = now - 500
    private val timer = MutableLongState(start)
    private val loading = MutableState(true)
    private val results = ArrayList<Any?>()
    /**
     * Every value the code reports is added to results, so each test can expect exactly one entry
     * or none.
     */
    private val listener = object : (Any?) -> Any? {
        override fun invoke(p1: Any?): Any? = results.add(p1)
    }

    /** A 4-pixel-wide content of [height] rows: red above [split], blue below, seen through a layer [layerHeight] high. */
    private fun layer(layerHeight: Int, split: Int = layerHeight, width: Int = 4) = GraphicsLayer(width, layerHeight) { canvas: Canvas ->
        canvas.drawRect(0f, 0f, 4f, split.toFloat(), Paint().apply { color = Color.RED })
        // The blue rectangle runs down to row 10,000, so any content below the split is blue
        // however far the layer is shifted.
        canvas.drawRect(0f, split.toFloat(), 4f, 10_000f, Paint().apply { color = Color.BLUE })
    }

    /**
     * The Long packs 1080 into the high 32 bits and 1920 into the low ones, and the test expects
     * these back as drawWidth and drawHeight.
     */
    private fun share(layer: GraphicsLayer, imageHeight: Int, phase: MutableIntState, mutex: Mutex = Mutex()) = runBlocking {
        ShareImageStitchCoroutine(
            mutex, start, (1080L shl 32) or 1920L, layer, layer, imageHeight, listener, 4, true, this, context, phase, timer, loading,
        )
    }

    @Test
    fun returnsAtOnceWhileTheMutexIsHeld() {
        // Because the mutex is already held, nothing may be reported and the timer must stay at
        // start.
        val mutex = Mutex(locked = true)
        share(layer(10), 10, MutableIntState(1), mutex)
        assertTrue(results.isEmpty())
        assertEquals(start, timer.longValue)
    }

    @Test
    fun oneSliceReportsTheCapturedBitmap() {
        share(layer(10, split = 5), 10, MutableIntState(1))
        val result = results.single() as ShareImageBitmap
        assertEquals(listOf(1080, 1920, 500, 0), listOf(result.drawWidth, result.drawHeight, result.totalMs.toInt(), result.generateMs.toInt()))
        assertEquals(now, timer.longValue)
        // With the split at 5, row 4 must be red and row 5 blue.
        assertEquals(Color.RED to Color.BLUE, result.bitmap.getPixel(0, 4) to result.bitmap.getPixel(0, 5))
        assertTrue(result.reuseBitmap)
    }

    @Test
    fun aFailedSingleCaptureRaisesTheSliceCountAndStopsLoading() {
        val phase = MutableIntState(1)
        // A width of 0 makes the capture fail, and the shift of -40 must be reset to 0 afterwards.
        val failing = layer(10, width = 0).apply { translationY = -40f }
        share(failing, 20_000, phase)
        // After a failed single capture the slice count grows with the image height: 20,000 rows
        // give 8 slices and 5,000 rows give 2.
        assertEquals(8, phase.intValue)
        assertEquals(false, loading.value)
        assertEquals(0f, failing.translationY)
        share(failing, 5_000, phase.apply { intValue = 1 })
        assertEquals(2, phase.intValue)
        assertTrue(results.isEmpty())
    }

    @Test
    fun severalSlicesAreStitchedIntoTheSampleFile() {
        // Two slices of a 100-row layer cover 200 rows, so the second slice has to show the blue
        // content below row 100.
        share(layer(100, split = 100), 200, MutableIntState(2))
        val result = results.single() as ShareImageFile
        assertEquals(File(context.cacheDir, "images/sample_share.png"), result.file)
        assertEquals(listOf(2, 4, 100), listOf(result.slices.size, result.imageWidth, result.sliceHeight))
        val stitched = BitmapFactory.decodeFile(result.file.path)
        assertEquals(4 to 200, stitched.width to stitched.height)
        assertEquals(listOf(Color.RED, Color.RED, Color.BLUE, Color.BLUE), listOf(0, 99, 100, 199).map { stitched.getPixel(0, it) })
    }

    @Test
    fun aFailedFirstCaptureOfSeveralSlicesIsTooManyRetries() {
        share(layer(100, width = 0), 200, MutableIntState(2))
        assertEquals(ShareImageFailure(4, 200, "TOO_MANY_RETRIES"), results.single())
    }

    @Test
    fun unwrittenSlicesReportUnknown() {
        // A plain file sitting at the folder path stops the slices from being written.
        File(context.cacheDir, "images").writeText("a file where the folder goes")
        share(layer(100), 200, MutableIntState(2))
        assertEquals(ShareImageFailure(4, 200, "UNKNOWN"), results.single())
    }

    @Test
    fun aFailedStitchReportsUnknown() {
        // A directory with a child at the output path stops the PNG from being written, and no
        // regular file may be left there.
        File(context.cacheDir, "images/sample_share.png/kept").apply { parentFile!!.mkdirs() }.writeText("x")
        share(layer(100), 200, MutableIntState(2))
        assertEquals(ShareImageFailure(4, 200, "UNKNOWN"), results.single())
        assertFalse(File(context.cacheDir, "images/sample_share.png").isFile)
    }
}
