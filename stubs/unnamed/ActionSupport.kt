// ActionContinuation's helpers for kotlinx.coroutines: the result check and runInterruptible's thread state, as small own classes.
package unnamed

import kotlinx.coroutines.DisposableHandle
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

object ResultCheck {
    /** Rethrows the failure a block was resumed with. */
    @JvmStatic fun checkResult(result: Any?) {
        if (result is Result<*>) result.getOrThrow()
    }
}

/**
 * runInterruptible's thread state: while the thread that made it works (0), a cancelled parent interrupts
 * that thread (2 interrupting, 3 interrupted); [release] ends the work (1 finished) or clears the interrupt.
 */
class BlockingLoop : (Throwable?) -> Unit {
    private val thread = Thread.currentThread()
    @Volatile @JvmField var state = 0
    /**
     * Nothing here installs this object as the job's cancellation handler or fills parentHandle,
     * unlike kotlinx.coroutines' ThreadState, whose setup does both.
     */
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

