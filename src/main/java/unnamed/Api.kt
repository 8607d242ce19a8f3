/*
 * Wraps each call to the chat service in an ApiResult. ApiClient.post sends a JSON body with the
 * current session's token and turns the answer into success, service error or failure. UserApi,
 * LoginApi, ChatApi and FileApi build the bodies and read the data fields, and ApiService bundles
 * three of them for DI. The call classes and ChatCalls wrap these calls as blocks or suspend
 * bodies, and the suspend ones move to the IO dispatcher first.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.util.Base64
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** What a call to the chat service gave: data, the service's error, or no answer at all. */
sealed class ApiResult

class ApiSuccess(val data: Any?) : ApiResult()

class ApiError(val code: Int, val message: String) : ApiResult() {
    fun showIn(toaster: Toaster) = Toaster.show(toaster, null, message, 3)
}

class ApiFailure(val cause: IOException) : ApiResult()

/** A part of the chat service's client: posts JSON with the stored session token, on [dispatcher]. */
open class ApiClient(private val server: ChatServer, private val sessions: SessionStore) {
    val dispatcher: CoroutineContext = Dispatchers.IO

    /**
     * Only an IOException becomes ApiFailure; a malformed answer throws JSONException to the
     * caller. A code of 0 means success: for {code:0,data:{ticket:"t"}} read gets the data object,
     * while {code:7,msg:"x"} gives ApiError(7, "x").
     */
    protected fun post(path: String, body: JSONObject, read: (JSONObject) -> Any?): ApiResult = try {
        // With no current session the token is null.
        val answer = server.handle(path, sessions.currentSession()?.token(), body)
        val code = answer.getInt("code")
        if (code == 0) ApiSuccess(read(answer.getJSONObject("data"))) else ApiError(code, answer.getString("msg"))
    } catch (e: IOException) {
        ApiFailure(e)
    }
}

class UserApi(server: ChatServer, sessions: SessionStore) : ApiClient(server, sessions) {
    /** Asks for a code to rebind the mobile number; the account moves to the token that comes back. */
    fun rebindMobileStart(): ApiResult = post("/user/rebind_mobile/start", JSONObject()) {
        // Both fields must be in data, or getString throws JSONException.
        RebindResult(it.getString("token"), it.getString("code"))
    }
}

class LoginApi(server: ChatServer, sessions: SessionStore) : ApiClient(server, sessions) {
    fun ticket(): ApiResult = post("/login/ticket", JSONObject()) { it.getString("ticket") }

    /**
     * org.json's put drops a key whose value is null, so a null ticket, id token, channel or hint
     * is left out of the body rather than sent as null.
     */
    fun googleLogin(ticket: String?, idToken: String?, channel: LoginChannel?, hint: String?): ApiResult = post(
        "/login/google",
        JSONObject().put("ticket", ticket).put("id_token", idToken).put("channel", channel?.name).put("hint", hint),
    ) { UserSession(it.getString("token")) }
}

class ChatApi(server: ChatServer, sessions: SessionStore) : ApiClient(server, sessions) {
    /**
     * Both ids in the body come from request; a null rating, reason or comment is left out of it.
     */
    fun sendFeedback(sessionId: Any?, message: ChatMessage, request: FeedbackRequest, cont: Continuation<Any?>): Any? = suspendBody(cont) {
        withContext(dispatcher) {
            post(
                "/chat/feedback",
                JSONObject().put("chat_session_id", request.sessionId).put("message_id", request.messageId)
                    .put("rating", request.rating?.name).put("reason", request.reason).put("comment", request.comment),
            ) { it.getString("message_id") }
        }
    }

    fun resend(sessionId: String, message: UserMessage, options: ResendOptions?): ApiResult = post(
        "/chat/resend",
        JSONObject().put("chat_session_id", sessionId).put("message_id", message.id).put("content", message.content)
            .put("model", options?.model),
    ) {
        val reply = it.getJSONObject("message")
        // The reply becomes an AssistantMessage in the session the service names, which may differ
        // from sessionId; ConversationViewModel.applyResponse drops a reply for another session.
        ChatResponse(it.getString("chat_session_id"), AssistantMessage(reply.getString("id"), reply.getString("parent_id"), reply.getString("content")))
    }
}

class FileApi(private val context: Context, server: ChatServer, sessions: SessionStore) : ApiClient(server, sessions) {
    /** Uploads [file]'s bytes, reporting them as sent to [callback]; [parse] asks the service to read its text. */
    fun upload(file: AttachmentFile?, parse: Boolean, sessionId: Any?, callback: ProgressCallback, cont: Continuation<Any?>): Any? = suspendBody(cont) {
        withContext(dispatcher) {
            val bytes = try {
                // file must be non-null and the resolver must return a stream, or this throws
                // NullPointerException; only an IOException while opening or reading becomes
                // ApiFailure.
                context.contentResolver.openInputStream(file!!.uri)!!.use { it.readBytes() }
            } catch (e: IOException) {
                return@withContext ApiFailure(e)
            }
            // Progress is reported only at the ends: 0 of n bytes before the post and n of n after
            // it, whatever the post gives. For a 2,048-byte file that is (0, 2048) then (2048,
            // 2048).
            callback.onProgress(0L, bytes.size.toLong())
            // The whole file goes inline as Base64 in the JSON, about four characters for every
            // three bytes.
            post(
                "/file/upload",
                JSONObject().put("file_name", file.displayName).put("type", file.type).put("parse", parse)
                    .put("chat_session_id", sessionId).put("content", Base64.getEncoder().encodeToString(bytes)),
            ) { it.getString("file_id") }.also { callback.onProgress(bytes.size.toLong(), bytes.size.toLong()) }
        }
    }
}

class ApiService(val userApi: UserApi, val chatApi: ChatApi, val fileApi: FileApi)

/** The user API's calls as blocks: case 2 asks for a rebind code. */
class UserApiCall(private val api: UserApi, completion: Continuation<Any?>?, private val case: Int) : (Any?, Any?) -> Any? {
    /**
     * Only case 2 is a call; any other case throws when invoked.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = when (case) {
        2 -> api.rebindMobileStart()
        else -> throw IllegalArgumentException("No call $case")
    }
}

/** A Google OAuth login with the ticket and the sign-in's id token. */
class OAuthLoginCall(private val api: LoginApi, private val ticket: String?, private val idToken: String?, completion: Continuation<Any?>?) : (Any?, Any?) -> Any? {
    /**
     * The OAuth path passes no channel and no hint, so those keys are left out of the body.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = api.googleLogin(ticket, idToken, null, null)
}

/** A Google credential login with the ticket, the credential's id token, the channel and the hint. */
class GoogleLoginCall(
    private val api: LoginApi, private val ticket: String?, private val idToken: String?, private val channel: LoginChannel?,
    private val hint: String?, completion: Continuation<Any?>?,
) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? = api.googleLogin(ticket, idToken, channel, hint)
}

enum class FeedbackRating { GOOD, BAD }

class FeedbackRequest(val sessionId: String, val messageId: String, val rating: FeedbackRating?, val reason: String?, val comment: String?)

/** How a message is sent again: the model to answer it, if another. */
class ResendOptions(val model: String?)

/** The service's answer to a message: the reply in its session. */
class ChatResponse(val sessionId: String, val message: AssistantMessage)

object ChatCalls {
    fun resend(api: ApiService, session: ChatSession?, message: UserMessage?, options: ResendOptions?, cont: Continuation<Any?>): Any? =
        suspendBody(cont) {
            // Runs on the chat client's IO dispatcher; session and message must be non-null. Any
            // result but an ApiSuccess, error or failure alike, yields null.
            val result = withContext(api.chatApi.dispatcher) { api.chatApi.resend(session!!.id, message!!, options) }
            (result as? ApiSuccess)?.data
        }
}
