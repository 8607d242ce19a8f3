/*
 * Describes what a chat reply's stream reports and logs its timings. Events split into stream
 * progress, stream ends and request errors, with NetworkFailure marking those the network caused.
 * ChatStreamTracker holds one reply's turn, model, mode and timing and labels an event for the
 * log. ChatMetrics writes a chat_response or chat_request_end entry with the same parameters to
 * Analytics, and ChatMode.nameOf turns a mode number into its name.
 */
package unnamed

import org.json.JSONObject

/** What a chat reply's stream reports while it runs. */
sealed class ChatStreamEvent

/** Marks the events of a failure that the network caused. */
interface NetworkFailure

class FirstChunkReceived(val message: ChatMessage) : ChatStreamEvent()

class PartialChunk(val message: ChatMessage) : ChatStreamEvent()

object KeepAlive : ChatStreamEvent()

object ServerBusy : ChatStreamEvent()

/**
 * A failure after the stream began; only the StreamConnectionLost subclass marks one the network
 * caused.
 */
open class StreamFailed(private val code: String?, val detail: String? = null) : ChatStreamEvent() {
    fun errorCode(): String? = code
}

/** A stream that broke off because the connection failed. */
class StreamConnectionLost(code: String?, detail: String? = null) : StreamFailed(code, detail), NetworkFailure

/**
 * Unlike StreamFailed, a stop carries its message.
 */
class StreamStopped(private val message: ChatMessage, private val code: String?, val detail: String? = null) : ChatStreamEvent() {
    fun message(): ChatMessage = message
    fun errorCode(): String? = code
}

class StreamCompleted(val message: ChatMessage) : ChatStreamEvent()

/** The request for a reply failed before its stream began. */
sealed class RequestError(private val code: String?, val detail: String?) : ChatStreamEvent() {
    fun errorCode(): String? = code
}

class RequestFailed(code: String?, detail: String? = null) : RequestError(code, detail), NetworkFailure

class RequestRejected(code: String?, detail: String? = null) : RequestError(code, detail)

/**
 * Its error code is always TIMEOUT, and it has no detail.
 */
class RequestTimedOut : RequestError("TIMEOUT", null), NetworkFailure

/**
 * One reply's stream as the metrics see it: its turn, the model and mode it runs in, when it started
 * (elapsedRealtime) and when its first response came. [sentMessageIds] maps each reply key of the turn
 * to the id of the message that was sent for it, in the turn's order.
 */
class ChatStreamTracker(
    val turnIndex: Long,
    val reasoningId: String,
    val modelId: String?,
    val mode: Int,
    val startedAt: Long,
    private val sentMessageIds: Map<String, String>,
) {
    /**
     * Null until a first response is recorded; statusLabel reads only this.
     */
    var firstResponseAt: Long? = null

    fun sentMessageId(key: String): String? = sentMessageIds[key]

    /**
     * The key's place in the map's iteration order, from 0, or -1 for an unknown key: with keys k1
     * then k2, k2 gives 1.
     */
    fun messageIndex(key: String): Int = sentMessageIds.keys.indexOf(key)

    companion object {
        /** Whether the reply had begun to answer when [event] came. */
        @JvmStatic
        fun statusLabel(tracker: ChatStreamTracker, event: ChatStreamEvent): String =
            if (tracker.firstResponseAt == null) "waiting" else "responding"

        /** The server's detail of a failure or a stop, if it gave one. */
        @JvmStatic
        fun detailLabel(tracker: ChatStreamTracker, event: ChatStreamEvent): String? = when (event) {
            is StreamFailed -> event.detail
            is StreamStopped -> event.detail
            is RequestError -> event.detail
            else -> null
        }
    }
}

/** The kinds of chat a reply can run in. */
enum class ChatMode {
    CHAT, SEARCH, REASONING;

    companion object {
        /**
         * Maps by ordinal: 0 is CHAT and 2 is REASONING, while a negative or too-large number,
         * such as 5, gives UNKNOWN instead of throwing.
         */
        @JvmStatic
        fun nameOf(mode: Int): String = entries.getOrNull(mode)?.name ?: "UNKNOWN"
    }
}

/** The ids of the models that reason before they answer, as the server's model list names them. */
object ReasoningModels {
    /**
     * A concurrent set, so model lists can be read and written from different threads.
     */
    val ids: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
}

/** Chat-stream timings, logged to the app's event log. */
object ChatMetrics {
    @JvmStatic
    fun logResponse(
        turn: Int, messageIndex: Int, durationMs: Int, isReasoning: Boolean, isNetworkError: Boolean, modelId: String,
        sentMessageId: String?, mode: String, reasoningId: String, key: String, status: String, errorCode: String?,
        detail: String?, success: Boolean,
    ) = log(
        "chat_response", turn, messageIndex, durationMs, isReasoning, isNetworkError, modelId, sentMessageId, mode,
        reasoningId, key, status, errorCode, detail, success,
    )

    /**
     * Mind the order: here sentMessageId is non-null and key comes after detail, while logResponse
     * takes key before status.
     */
    @JvmStatic
    fun logRequestEnd(
        turn: Int, messageIndex: Int, durationMs: Int, isReasoning: Boolean, isNetworkError: Boolean, modelId: String,
        sentMessageId: String, mode: String, reasoningId: String, status: String, errorCode: String?, detail: String?,
        key: String, success: Boolean,
    ) = log(
        "chat_request_end", turn, messageIndex, durationMs, isReasoning, isNetworkError, modelId, sentMessageId, mode,
        reasoningId, key, status, errorCode, detail, success,
    )

    /**
     * org.json leaves out a key whose value is null, so a missing error_code, detail or
     * sent_message_id is absent from the entry, not null.
     */
    private fun log(
        name: String, turn: Int, messageIndex: Int, durationMs: Int, isReasoning: Boolean, isNetworkError: Boolean,
        modelId: String, sentMessageId: String?, mode: String, reasoningId: String, key: String, status: String,
        errorCode: String?, detail: String?, success: Boolean,
    ) = Analytics.track(
        name,
        JSONObject()
            .put("turn", turn).put("message_index", messageIndex).put("duration_ms", durationMs)
            .put("is_reasoning", isReasoning).put("is_network_error", isNetworkError).put("model_id", modelId)
            .put("sent_message_id", sentMessageId).put("mode", mode).put("reasoning_id", reasoningId).put("key", key)
            .put("status", status).put("error_code", errorCode).put("detail", detail).put("success", success),
    )
}
