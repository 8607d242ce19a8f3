package unnamed

/** One chat conversation. */
open class ChatSession(val id: String)

/** One message of a chat. */
open class ChatMessage(val id: String, val isReasoning: Boolean = false)
