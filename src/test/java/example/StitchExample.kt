/*
 * Runs the stitching action end to end. It writes two grayscale PNGs of equal width into the app's
 * cache directory, invokes the label-14 ActionContinuation with the input list and output file,
 * then opens the result and prints its dimensions.
 */
package example

import ar.com.hjg.pngj.ImageInfo
import ar.com.hjg.pngj.ImageLineInt
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.ActionContinuation
import java.io.File

/** The README's example: the app starts (Robolectric creates its Application), then two PNG files are stitched into one. */
@RunWith(RobolectricTestRunner::class)
class StitchExample {
    /**
     * Writes a width-by-height PNG with 8-bit grayscale samples, no alpha and no palette, where
     * every row is the same. It returns the file so the call can sit directly inside a list.
     */
    private fun png(file: File, width: Int, height: Int): File {
        val info = ImageInfo(width, height, 8, false, true, false)
        ar.com.hjg.pngj.PngWriter(file, info).apply {
            repeat(height) { writeRow(ImageLineInt(info, IntArray(width) { x -> x * 40 })) }
            // end() writes the closing chunk and closes the stream, so the file is complete only
            // after it runs.
            end()
        }
        return file
    }

    @Test
    fun stitchTwoPngs() = runBlocking<Unit> {
        // The Robolectric application's cache directory holds both the inputs and the output, so
        // nothing outside the test sandbox is touched.
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val inputs = listOf(png(File(dir, "top.png"), 120, 40), png(File(dir, "bottom.png"), 120, 60))
        val output = File(dir, "stitched.png")
        @Suppress("UNCHECKED_CAST")
        (ActionContinuation(inputs, output, null, 14) as suspend (Any?) -> Any?)(null)
        val reader = ar.com.hjg.pngj.PngReader(output)
        // Stacking keeps the common width and adds the heights, so 40 + 60 rows print as 120 x
        // 100.
        println("Stitched image: ${reader.imgInfo.cols} x ${reader.imgInfo.rows}")
        reader.close()
    }
}
