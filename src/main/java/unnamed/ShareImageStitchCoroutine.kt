/*
 * Turns a graphics layer into a share image, reporting a bitmap, a file built from slices, or a
 * failure through resultListener. A single slice is captured directly. If that capture fails, the
 * slice count in sliceCountState is raised and the call returns, so a later call can capture in
 * slices. With several slices, the content layer is shifted for each one and captured, and each
 * bitmap goes to its own SliceRenderTask on the IO dispatcher. The results are then passed to
 * ActionContinuation along with a cache file.
 */
package unnamed

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

/**
 * Captures the share image, in several slices when the slice count is above one,
 * and reports the result to [resultListener]. Does nothing while [mutex] is locked.
 */
suspend fun ShareImageStitchCoroutine(
    mutex: Mutex,
    startTime: Long,
    drawSize: Long, // packed size: width in the high 32 bits, height in the low 32 bits
    contentLayer: GraphicsLayer,
    captureLayer: GraphicsLayer,
    imageHeight: Int,
    resultListener: (Any?) -> Any?,
    imageWidth: Int,
    reuseBitmap: Boolean,
    coroutineScope: CoroutineScope,
    appContext: Context,
    sliceCountState: MutableIntState,
    shareTimer: MutableLongState,
    isLoading: MutableState
) {
    // A call made while another holds the lock returns at once; it does not wait for it.
    if (mutex.isLocked) return

    mutex.withLock {
        val slices = sliceCountState.intValue
        // The timer is reset only while it still equals startTime, so later calls for the same
        // share keep the earlier stamp.
        if (shareTimer.longValue == startTime) {
            shareTimer.longValue = SystemClock.elapsedRealtime()
        }
        AppLog.info("draw adaptive bitmap ${PackedSize.format(drawSize)}")
        // Scrolls the layer back to the top and applies pending snapshot changes before capturing.
        if (slices == 1) {
            contentLayer.translationY = 0f
            Snapshots.sendApplyNotifications()
        }
        val sourceBitmap = captureBitmap(captureLayer)
        if (sourceBitmap == null) {
            // Only a failed single-slice capture leads to a retry; a failure at a higher count is
            // reported as final.
            if (slices != 1) {
                resultListener(ShareImageFailure(imageWidth, imageHeight, "TOO_MANY_RETRIES"))
                return
            }
            // Retry with more slices, doubling until a slice is at most 4096 high
            var sliceCount = slices * 2
            // Example: imageHeight 10000 gives 2 (5000 is over 4096), then 4 (2500), so the count
            // becomes 4.
            while (imageHeight / sliceCount > 4096) sliceCount *= 2
            sliceCountState.intValue = sliceCount
            // No capture happens in this call; a later call reads the new slice count.
            isLoading.setValue(false)
            contentLayer.translationY = 0f
            return
        }
        if (slices == 1) {
            val elapsedRealtime = SystemClock.elapsedRealtime()
            val generateTimeMs = elapsedRealtime - shareTimer.longValue
            // drawSize unpacks as, for example, 0x0000043800000780 giving width 1080 and height
            // 1920.
            resultListener(
                ShareImageBitmap(
                    sourceBitmap,
                    (drawSize shr 32).toInt(),
                    (drawSize and 0xffffffffL).toInt(),
                    elapsedRealtime - startTime,
                    generateTimeMs,
                    reuseBitmap
                )
            )
            return
        }

        AppLog.info("draw bitmap success! slice count: $slices, height: ${imageHeight / slices}")
        val sliceFiles = mutableListOf<Any?>()
        val deferredList = mutableListOf<Deferred<Any?>>()
        for (index in 0 until slices) {
            val sliceHeight = imageHeight / slices
            // Shift the content so the next slice is in view before capturing it
            contentLayer.translationY = -(index * sliceHeight).toFloat()
            Snapshots.sendApplyNotifications()
            val stamp = shareTimer.longValue
            // A failed capture ends the loop early, leaving fewer tasks than slices.
            val sliceBitmap = captureBitmap(captureLayer) ?: break
            deferredList.add(
                coroutineScope.async(
                    Dispatchers.IO,
                    block = SliceRenderTask(appContext, sliceBitmap, stamp, index, null)
                )
            )
        }
        // Null results are dropped, so a null result or an early break both fail the size check
        // below.
        val resultList = deferredList.awaitAll().filterNotNull()
        if (resultList.size != slices) {
            resultListener(ShareImageFailure(imageWidth, imageHeight, "UNKNOWN"))
            AppLog.info("failed to generate $slices slices!")
            return
        }
        sliceFiles.addAll(resultList)
        val elapsedRealtime = SystemClock.elapsedRealtime()
        AppLog.info(
            "generate $slices slices! time used: " + (elapsedRealtime - shareTimer.longValue) +
                " start stitching pngs"
        )
        try {
            val imagesDir = appContext.cacheDir.resolve("images")
            imagesDir.mkdirs()
            val tempFile = imagesDir.resolve("sample_share.png")
            if (tempFile.exists()) {
                tempFile.delete()
            } else {
                tempFile.createNewFile()
            }
            // Runs on at most one IO thread at a time and suspends until done, so the times below
            // include this step.
            withContext(Dispatchers.IO.limitedParallelism(1), ActionContinuation(sliceFiles, tempFile, null, 14) as suspend CoroutineScope.() -> Any?)
            val finishedAt = SystemClock.elapsedRealtime()
            // This time is measured from startTime, while the next one is measured from the share
            // timer.
            val generateImageTimeMs = finishedAt - startTime
            AppLog.info("generate success, time used: $generateImageTimeMs ms")
            val generateListTimeMs = finishedAt - shareTimer.longValue
            resultListener(
                ShareImageFile(
                    tempFile,
                    sliceFiles,
                    imageWidth,
                    imageHeight / slices,
                    (drawSize shr 32).toInt(),
                    (drawSize and 0xffffffffL).toInt(),
                    generateImageTimeMs,
                    generateListTimeMs,
                    reuseBitmap
                )
            )
        } catch (e: Exception) {
            // Any exception while setting up the file or running the continuation is logged and
            // reported as an UNKNOWN failure.
            AppLog.error(e)
            resultListener(ShareImageFailure(imageWidth, imageHeight, "UNKNOWN"))
        }
    }
}
