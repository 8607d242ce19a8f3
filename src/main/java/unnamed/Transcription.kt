/*
 * Defines the events a transcription stream and a recorder produce, and a view model that turns
 * them into screen state. dispatch runs as a suspending body. On a SessionStarted it first
 * switches state to Transcribing with the session's id, then emits the event on events. events
 * replays the last sixteen events, so a collector that subscribes late still receives them. state
 * starts at IdleState, and the three job fields are volatile so a write from one thread is visible
 * to others.
 */
package unnamed

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.coroutines.Continuation
import kotlinx.coroutines.Job

/** What the transcription service streams back. */
sealed class StreamEvent

class StreamStarted(val id: String) : StreamEvent()

class StreamChunk(val text: String) : StreamEvent()

class StreamEnd(val code: Int, val reason: String?, val message: String?) : StreamEvent()

/** What the transcription screen hears. */
class SessionStarted(val id: String)

class TranscriptReady(val text: String, val id: String?)

class EmptyTranscript

class StreamError(val code: Int, val reason: String?, val message: String?)

/** A recorder's signal: 1 the recording is done, any other code it was dropped. */
class RecorderSignal(val code: Int)

object RecorderFinished

object RecorderAborted

object IdleState

/** The transcription runs for the stream [streamId]. */
class Transcribing(val streamId: String)

/** The recorder's control line: [signals] carries its signals, [stop] ends it once it stopped. */
class RecorderControl {
    @JvmField val signals = BufferedChannel()

    fun stop() {
        // Closing the channel ends the signal stream, so collectors of signals stop after draining
        // what was already sent.
        signals.close()
    }
}

/** Voice input: records, streams to the transcription service and hands what it heard to the screen as [events]. */
class TranscriptionViewModel {
    val state = MutableStateFlow<Any?>(IdleState)
    val events = MutableSharedFlow<Any?>(replay = 16)
    val audio = RecorderControl()
    @Volatile var timeoutJob: Job? = null
    @Volatile var recordJob: Job? = null
    @Volatile var streamJob: Job? = null

    fun currentState(): Any? = state.value

    companion object {
        /** Hands [event] to the screen; a started session is what the model then transcribes. */
        @JvmStatic
        fun dispatch(viewModel: TranscriptionViewModel, event: Any, cont: Continuation<Any?>): Any? = suspendBody(cont) {
            // State is set before the emit, so a collector reacting to SessionStarted already
            // reads Transcribing from state.
            if (event is SessionStarted) viewModel.state.value = Transcribing(event.id)
            viewModel.events.emit(event)
        }
    }
}
