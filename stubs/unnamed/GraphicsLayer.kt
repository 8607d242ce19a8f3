// Stand-in for the Compose UI pieces the share image and action code call: the graphics layer and its capture, snapshot apply, an Int state, IntSize and haptic feedback.
package unnamed

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/** A graphics layer of [width] x [height] pixels that draws [content] moved down by [translationY]. */
class GraphicsLayer(val width: Int, val height: Int, val content: (Canvas) -> Unit) {
    @Volatile var translationY = 0f
}

/** [layer] rendered into a new bitmap, or null when no bitmap of its size can be made. */
fun captureBitmap(layer: GraphicsLayer): Bitmap? = try {
    Bitmap.createBitmap(layer.width, layer.height, Bitmap.Config.ARGB_8888).also {
        layer.content(Canvas(it).apply { translate(0f, layer.translationY) })
    }
} catch (e: IllegalArgumentException) {
    null
} catch (e: OutOfMemoryError) {
    null
}

object Snapshots {
    /** Sends pending snapshot changes: this stand-in's state writes apply at once, so there are none. */
    fun sendApplyNotifications() {}
}

/** An Int state. */
class MutableIntState(var intValue: Int)

/** A size packed in a Long: width in the high 32 bits, height in the low. */
class PackedSize(@JvmField val packed: Long) {
    override fun toString() = format(packed)

    companion object {
        fun format(packed: Long): String = "${(packed shr 32).toInt()} x ${packed.toInt()}"
    }
}

/** Haptic feedback through [view]. */
class FeedbackPerformer(private val view: View) {
    fun perform(type: Int) {
        view.performHapticFeedback(type)
    }
}
