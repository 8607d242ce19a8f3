// Stand-in names that ActionContinuation and the share image code use for kotlinx.coroutines, the Kotlin stdlib and Android's ExifInterface, handed on to them (runInterruptible's thread state as a small own class).
package unnamed

import android.media.ExifInterface
import kotlinx.coroutines.DisposableHandle
import java.io.InputStream
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.job

object ResultCheck {
    /** Rethrows the failure a block was resumed with. */
    @JvmStatic fun checkResult(result: Any?) {
        if (result is Result<*>) result.getOrThrow()
    }
}

object JobUtils {
    @JvmStatic fun jobOf(context: CoroutineContext): Job = context.job

    /** Calls [handler] when [job] completes, or already when it starts cancelling if [onCancelling]. */
    @JvmStatic fun attachHandler(job: Job, onCancelling: Boolean, handler: (Throwable?) -> Unit): DisposableHandle =
        job.invokeOnCompletion(onCancelling, true, handler)
}

/**
 * runInterruptible's thread state: while the thread that made it works (0), a cancelled parent interrupts
 * that thread (2 interrupting, 3 interrupted); [release] ends the work (1 finished) or clears the interrupt.
 */
class BlockingLoop : (Throwable?) -> Unit {
    private val thread = Thread.currentThread()
    @Volatile @JvmField var state = 0
    @JvmField var parentHandle: DisposableHandle? = null

    override fun invoke(cause: Throwable?) {
        if (STATE.compareAndSet(this, 0, 2)) {
            thread.interrupt()
            state = 3
        }
    }

    fun release() {
        while (true) {
            when (val current = state) {
                0 -> if (STATE.compareAndSet(this, 0, 1)) {
                    parentHandle?.dispose()
                    return
                }
                2 -> Thread.onSpinWait()
                3 -> {
                    Thread.interrupted()
                    return
                }
                else -> illegalState(current)
            }
        }
    }

    companion object {
        @JvmField val STATE: AtomicIntegerFieldUpdater<BlockingLoop> = AtomicIntegerFieldUpdater.newUpdater(BlockingLoop::class.java, "state")

        @JvmStatic fun illegalState(state: Int): Nothing = throw IllegalStateException("Illegal state $state")
    }
}




/** An image's EXIF orientation (1, the normal one, when it has none). */
class ExifReader(stream: InputStream) {
    val orientation: Int = ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
}
