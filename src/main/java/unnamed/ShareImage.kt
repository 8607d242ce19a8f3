/*
 * Logs to Android's log and describes the outcomes of making a share image: a failure with its
 * size and reason, one captured bitmap, or a file stitched from slices. SliceRenderTask writes one
 * slice as a PNG into the app cache.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.io.IOException
import kotlin.coroutines.Continuation

/** The app's log, to android.util.Log. */
object AppLog {
    private const val TAG = "App"

    @JvmStatic fun info(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic fun debug(message: String) {
        Log.d(TAG, message)
    }

    @JvmStatic fun error(error: Throwable) {
        // error.message may be null; the stack trace is logged with it.
        Log.e(TAG, error.message, error)
    }
}

/** What making a share image gave. */
sealed class ShareImageResult

data class ShareImageFailure(val width: Int, val height: Int, val reason: String) : ShareImageResult()

/** One capture of the whole image, drawn at [drawWidth] x [drawHeight]. */
data class ShareImageBitmap(
    val bitmap: Bitmap,
    val drawWidth: Int,
    val drawHeight: Int,
    val totalMs: Long,
    val generateMs: Long,
    val reuseBitmap: Boolean,
) : ShareImageResult()

/** The image stitched from [slices] (PNG files of [sliceHeight] rows) into [file]. */
data class ShareImageFile(
    val file: File,
    val slices: List<Any?>,
    val imageWidth: Int,
    val sliceHeight: Int,
    val drawWidth: Int,
    val drawHeight: Int,
    val generateImageTimeMs: Long,
    val generateListTimeMs: Long,
    val reuseBitmap: Boolean,
) : ShareImageResult()

/** Writes slice [index] of the share image started at [stamp] as a PNG in the cache's images folder; null when it cannot. */
class SliceRenderTask(
    private val context: Context,
    private val bitmap: Bitmap,
    private val stamp: Long,
    private val index: Int,
    completion: Continuation<Any?>?,
) : suspend (CoroutineScope) -> File? {
    override suspend fun invoke(scope: CoroutineScope): File? {
        // Example: stamp 1000 and index 2 give images/slice_1000_2.png, so the slices of one image
        // share a stamp.
        val file = context.cacheDir.resolve("images/slice_${stamp}_$index.png")
        return try {
            // The folder is made first, since opening the output stream cannot create missing
            // directories.
            file.parentFile!!.mkdirs()
            // use closes the stream even when compress throws; compress returning false gives
            // null.
            if (file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }) file else null
        } catch (e: IOException) {
            AppLog.error(e)
            null
        }
    }
}
