/*
 * Animates interaction feedback on nodes: a scale, an overlay alpha and a press bounce.
 * InteractionAnimation picks the node's value by case and animates it to a target over a fixed
 * duration through AnimatedNode.animate, so each node runs one animation at a time. The match
 * classes turn a case number into the interaction class their predicate accepts.
 */
package unnamed

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.Continuation

/** A node whose value one animation at a time writes: as Compose's Animatable does, a new animation stops the one still running. */
open class AnimatedNode {
    private val running = AtomicReference<Job?>()

    suspend fun animate(block: suspend () -> Unit) {
        // The caller's job is swapped in, then the old one is cancelled and joined, so the old
        // animation has stopped writing before block starts. With no earlier job there is nothing
        // to wait for.
        running.getAndSet(coroutineContext.job)?.cancelAndJoin()
        block()
    }
}

/** Scales its content by the interactions it sees: pressed, focused or hovered, else 1. */
class InteractionScaleNode(val pressedScale: Float, val focusedScale: Float, val hoveredScale: Float) : AnimatedNode() {
    /**
     * Volatile, so a write from the animating coroutine is seen by readers on other threads.
     */
    @Volatile var scale = 1f
}

/** Shows an overlay whose alpha follows the interactions it sees: pressed 1, focused, hovered, else 0. */
class InteractionOverlayNode(val focusedAlpha: Float, val hoveredAlpha: Float) : AnimatedNode() {
    @Volatile var alpha = 0f
}

/** Shrinks its content while pressed and bounces back after; [pressJob] is the running press animation. */
class PressBounceNode : AnimatedNode() {
    @Volatile var pressJob: Job? = null
    @Volatile var scale = 1f
}

/** Animates a node's value to [target]: the scale of a scale (case 0) or bounce (case 2) node, the alpha of an overlay (case 3). */
class InteractionAnimation(private val node: Any, private val target: Float, completion: Continuation<Any?>?, private val case: Int) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? = suspendBody(p2 as Continuation<Any?>) {
        (node as AnimatedNode).animate {
            when (case) {
                // Each animation starts from the node's current value, so one that cut off another
                // goes on from where it stopped. Any case other than 0, 2 or 3 throws
                // IllegalArgumentException.
                0 -> (node as InteractionScaleNode).let { n -> animateFloat(n.scale, target, DURATION_MILLIS) { n.scale = it } }
                2 -> (node as PressBounceNode).let { n -> animateFloat(n.scale, target, DURATION_MILLIS) { n.scale = it } }
                3 -> (node as InteractionOverlayNode).let { n -> animateFloat(n.alpha, target, DURATION_MILLIS) { n.alpha = it } }
                else -> throw IllegalArgumentException("No animation $case")
            }
        }
    }

    private companion object {
        const val DURATION_MILLIS = 96
    }
}

/** Matches the interactions of one kind, so that a release, an exit or an unfocus removes them. */
open class InteractionMatch(private val kind: Class<out Interaction>) : (Any?) -> Boolean {
    /**
     * isInstance accepts subclasses of kind and gives false for null.
     */
    override fun invoke(interaction: Any?): Boolean = kind.isInstance(interaction)
}

class ScaleInteractionMatch(case: Int) : InteractionMatch(
    when (case) {
        /**
         * Cases 13 and 14 both match presses. An unlisted case throws when the match is built, not
         * when it is used.
         */
        13, 14 -> Press::class.java
        15 -> HoverEnter::class.java
        16 -> Focus::class.java
        else -> throw IllegalArgumentException("No match $case")
    },
)

class BounceInteractionMatch(case: Int) : InteractionMatch(
    when (case) {
        27, 28 -> Press::class.java
        29 -> HoverEnter::class.java
        else -> throw IllegalArgumentException("No match $case")
    },
)

class BounceFocusMatch(case: Int) : InteractionMatch(if (case == 0) Focus::class.java else throw IllegalArgumentException("No match $case"))

class OverlayInteractionMatch(case: Int) : InteractionMatch(
    when (case) {
        15, 16 -> Press::class.java
        17 -> HoverEnter::class.java
        18 -> Focus::class.java
        else -> throw IllegalArgumentException("No match $case")
    },
)
