/*
 * Shows Android toasts and records each one. Toaster.show is the single path: callers pass a plain
 * string, a ToastText or a LoginToastText, and toString gives the wording. LoginErrorToasts picks
 * a login text from an error code, and ToggleCollector toasts when a Boolean flow changes.
 */
package unnamed

import android.content.Context
import android.widget.Toast
import java.util.Collections
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/** Shows short messages to the user and keeps what it showed, latest last. */
class Toaster(private val context: Context) {
    /**
     * Single adds from several threads are serialized; iterating the list needs the caller to hold
     * its lock.
     */
    val shown: MutableList<Any?> = Collections.synchronizedList(ArrayList())

    companion object {
        /** Shows [text] (a string or a toast text) through [toaster]; [duration] and [mask] are the call's defaults. */
        @JvmStatic
        fun show(toaster: Toaster?, duration: Any?, text: Any?, mask: Int) {
            // A null toaster shows and records nothing.
            toaster ?: return
            toaster.shown.add(text)
            // A null duration becomes LENGTH_SHORT; a non-Int duration throws ClassCastException.
            Toast.makeText(toaster.context, text.toString(), (duration as Int?) ?: Toast.LENGTH_SHORT).show()
        }
    }
}

/** A toast of the chat screens: 9 says that something went wrong. */
data class ToastText(val id: Int) {
    override fun toString() = when (id) {
        9 -> "Something went wrong. Please try again."
        else -> "Message $id"
    }
}

/** A toast of the login screens: 0 cancelled, 1 no network, 2 failed. */
data class LoginToastText(val id: Int) {
    override fun toString() = when (id) {
        0 -> "Sign-in cancelled"
        1 -> "No network connection"
        else -> "Sign-in failed"
    }
}

/**
 * A null code, like any code other than 7, gives Sign-in failed.
 */
object LoginErrorToasts {
    /** Google's NETWORK_ERROR (7) tells of the network; any other code of a failed sign-in. */
    @JvmStatic
    fun show(code: Int?, toaster: Toaster, duration: Any?) = Toaster.show(toaster, duration, LoginToastText(if (code == 7) 1 else 2), 3)
}

/** Toasts when a setting's switch changes: [previous] holds the value last seen. */
class ToggleCollector(case: Int, private val previous: Ref.BooleanRef, private val toaster: Toaster?) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val enabled = value as Boolean
        // Example: previous false, then true, true, false: toasts Turned on, nothing, then Turned
        // off.
        if (enabled != previous.element) {
            previous.element = enabled
            Toaster.show(toaster, null, if (enabled) "Turned on" else "Turned off", 3)
        }
    }
}
