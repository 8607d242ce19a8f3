/*
 * Moves a sheet's top offset, either by a 300 ms tween whose every frame SheetAnimationCallback
 * writes back, or by adding up drag moves.
 */
package unnamed

import kotlin.coroutines.Continuation

/** The heights a bottom sheet rests at. */
enum class SheetSize { Min, Mid, Max }

/** Where the sheet's top rests for each size, in pixels from the top. */
class SheetAnchors(private val positions: Map<SheetSize, Float>) {
    /**
     * Null for a size with no anchor.
     */
    fun positionOf(size: SheetSize): Number? = positions[size]
}

/** Moves a bottom sheet: its top's [offset] animates to an anchor or follows a drag. */
class SheetController(@Volatile var offset: Float) {
    /** Animates the top to [target]; [velocity] is the fling's packed speed, which a tween does not use. */
    fun animateTo(velocity: Long, target: Float, callback: SheetAnimationCallback, cont: Continuation<Any?>): Any? =
        suspendBody(cont) { animateFloat(offset, target, 300, callback) }

    /** Drags the sheet by the changes' vertical moves. */
    fun dispatchChanges(changes: List<Any?>, cont: Continuation<Any?>): Any? = suspendBody(cont) {
        for (change in changes) {
            val moved = Offset.minus((change as PointerInputChange).position, change.previousPosition)
            // Each change adds its own move, so a batch moves the sheet by the sum of its vertical
            // moves.
            offset += Float.fromBits(moved.toInt())
        }
    }
}

/** Moves [controller]'s sheet to each animated value. */
class SheetAnimationCallback(private val controller: SheetController) : (Float) -> Unit {
    override fun invoke(value: Float) {
        controller.offset = value
    }
}
