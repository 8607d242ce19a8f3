/*
 * Keeps a chat's message tree and publishes it to screens. ChatSession stores messages by id,
 * links each to its parent's children through Branches, and copies the map's values into published
 * on add or sync. ConversationViewModel adds service replies to its session and signals a refresh.
 * FeedbackSender turns a rating result into a message's feedback state or a toast, and
 * ScreenEventCollector carries out the events a ChatScreenModel emits.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.FlowCollector

/**
 * One chat conversation: its messages by id, each linked to its parent and its children (the
 * branches of the conversation under it); [published] is the list its screens show, renewed by [sync].
 */
open class ChatSession(val id: String) {
    val titleFlow = MutableStateFlow<String?>("")
    /**
     * A LinkedHashMap, so published lists messages in the order their ids were first added; a
     * message put under an existing id keeps the old one's place.
     */
    val messages: MutableMap<String?, ChatMessage> = LinkedHashMap()
    val published = MutableStateFlow<List<ChatMessage>>(emptyList())

    /** Adds [message] under its parent, with its children already in the tree; [syncNow] publishes at once. */
    fun add(message: ChatMessage, syncNow: Boolean) {
        messages[message.id] = message
        // Links every message, not only the new one, so a child stored before its parent gets
        // linked once the parent arrives.
        linkChildren()
        // Without syncNow the message stays unpublished until a later add with syncNow or a sync.
        if (syncNow) published.value = messages.values.toList()
    }

    /** Lists each message among its parent's children, also one added before its parent or before a message took that parent's place. */
    private fun linkChildren() = messages.values.forEach { messages[it.parentId()]?.branches()?.add(it.id) }

    /** Puts [message] in the place of the message with its id; it keeps that message's children. */
    fun replace(message: UserMessage) {
        // put returns the message that was there, and the new one takes over that message's
        // children list itself, not a copy. With no earlier message it keeps its own empty list.
        // Nothing is published until sync runs.
        messages.put(message.id, message)?.let { message.children = it.children }
    }

    fun sync(cont: Continuation<Any?>): Any? = suspendBody(cont) {
        linkChildren()
        // StateFlow compares lists by content, so a sync that changes neither which messages there
        // are nor their order emits nothing.
        published.value = messages.values.toList()
    }
}

/** The ids of a message's children, in order: each one a branch of the conversation. */
class Branches(private val ids: MutableList<String>) {
    fun replace(old: Any?, new: Any?) {
        val index = ids.indexOf(old)
        // Swaps in place so the branch keeps its position: with [a, b], replace(b, c) gives [a,
        // c], while replace(x, d) appends to give [a, c, d].
        if (index >= 0) ids[index] = new as String else add(new)
    }

    fun add(id: Any?) {
        // Keeping ids unique lets linkChildren run again and again without listing a child twice.
        if (id !in ids) ids.add(id as String)
    }
}

/** One message of a chat, under its parent, with its children, the user's rating, its text as it streams and its attachments. */
open class ChatMessage(val id: String, private val parentId: String? = null, val isReasoning: Boolean = false) {
    var children: MutableList<String> = ArrayList()
    private val rating = MutableStateFlow<Any?>(null)
    /**
     * A MutableState view over rating, so feedbackState and contentFlow read and write one value.
     */
    private val feedback = object : MutableState(null) {
        override fun getValue(): Any? = rating.value

        override fun setValue(value: Any?) {
            rating.value = value
        }
    }
    val attachments = AttachmentsInfo(ArrayList())

    /** The user's rating as it changes; [feedbackState] reads and sets it. */
    fun contentFlow(): MutableStateFlow<Any?> = rating

    fun attachmentsInfo() = attachments

    /** Which version of the turn this is: its place among its parent's children, from 1. */
    var version = 1

    fun version(): Int = version

    fun messageId(): String = id

    fun parentId(): String? = parentId

    /**
     * A new wrapper on each call, but over the same children list, so whatever it adds shows up in
     * children.
     */
    fun branches(): Branches? = Branches(children)

    fun feedbackState(): MutableState = feedback
}

class UserMessage(id: String, parentId: String?, val content: String) : ChatMessage(id, parentId)

class AssistantMessage(id: String, parentId: String?, val content: String, isReasoning: Boolean = false) : ChatMessage(id, parentId, isReasoning) {
    /** The reasoning shown before the answer, as it streams. */
    val thinkingFlow = MutableStateFlow<Any?>(null)
}

/** A message's attached files. */
class AttachmentsInfo(val items: MutableList<AttachmentFile>)

/**
 * A message being sent: the [original] it replaces or the [editTarget] it edits in place, the
 * [editedReply] whose place its answer takes, and the [reply] that answered it.
 */
class MessageDraft(val original: ChatMessage?, val editTarget: ChatMessage?, val editedReply: AssistantMessage?) {
    var reply: AssistantMessage? = null
}

/** How a screen refreshes after an answer: all of the session again or not, and where it scrolls. */
class RefreshOptions(val reloadAll: Boolean, val scrollTo: Int)

/** A conversation on screen: answers go into its [session]; [refreshes] tells the screen how to refresh. */
class ConversationViewModel(val api: ApiService, val session: ChatSession) {
    val refreshes = MutableStateFlow<RefreshOptions?>(null)

    fun applyResponse(response: ChatResponse?, options: RefreshOptions) {
        // A missing response, or one for another session, is dropped and refreshes is left
        // unchanged.
        if (response == null || response.sessionId != session.id) return
        session.add(response.message, true)
        // RefreshOptions is not a data class, so each new instance is unequal to the last and the
        // StateFlow emits even for the same settings.
        refreshes.value = options
    }
}

/** Sends ratings of messages and applies what the service answered. */
class FeedbackSender(val api: ApiService, private val toaster: Toaster?) {
    companion object {
        /** A stored rating shows on its message; an error is shown to the user. */
        @JvmStatic
        fun onResult(sender: FeedbackSender, session: ChatSession, rating: FeedbackRating?, result: ApiResult) {
            // On success the data is the rated message's id, and an id not in the session is
            // ignored. A service error is shown only when there is a toaster.
            when (result) {
                is ApiSuccess -> session.messages[result.data as String]?.feedbackState()?.value = rating
                is ApiError -> sender.toaster?.let(result::showIn)
                is ApiFailure -> Toaster.show(sender.toaster, null, ToastText(9), 3)
            }
        }
    }
}

/** What a chat screen asks of the app: to open another screen, or to tell the user something. */
sealed class ScreenEvent

class OpenScreen(val route: String) : ScreenEvent()

class ShowMessage(val text: String) : ScreenEvent()

fun interface ScreenNavigator {
    fun navigate(route: String)
}

/** A shared flow of events; [collect] collects one. */
class EventFlow(private val flow: MutableSharedFlow<Any?> = MutableSharedFlow(extraBufferCapacity = 16)) : MutableSharedFlow<Any?> by flow {
    companion object {
        fun collect(flow: EventFlow, collector: FlowCollector<Any?>, cont: Continuation<Any?>): Any? = suspendBody(cont) { flow.collect(collector) }
    }
}

/** A chat screen's model: [events] for the screen to carry out. */
class ChatScreenModel {
    private val events = EventFlow()

    fun events(): EventFlow = events
}

/** Carries out a chat screen's events: screens through [navigator], messages through [toaster]. */
class ScreenEventCollector(
    private val navigator: ScreenNavigator?, context: Context?, private val toaster: Toaster?, model: ChatScreenModel, case: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A value that is not a ScreenEvent throws ClassCastException; without a navigator, an
        // OpenScreen does nothing.
        when (val event = value as ScreenEvent) {
            is OpenScreen -> navigator?.navigate(event.route)
            is ShowMessage -> Toaster.show(toaster, null, event.text, 3)
        }
    }
}
