// Stand-in for the chat service behind the app's API client: an in-process server that keeps its users,
// tokens, codes, feedback and files in memory and computes each answer from the request. Requests and
// answers are JSON, as on the wire: {"code": 0, "data": {...}} or {"code": n, "msg": "..."}.
package unnamed

import org.json.JSONObject
import java.io.IOException
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

class ChatServer {
    /** Whether the server answers; a stopped server refuses every connection. */
    @Volatile var running = true
    private val random = SecureRandom()
    private val users = ConcurrentHashMap<String, String>()
    private val tickets = ConcurrentHashMap.newKeySet<String>()
    private val rebindCodes = ConcurrentHashMap<String, String>()
    val feedback = ConcurrentHashMap<String, JSONObject>()
    val files = ConcurrentHashMap<String, JSONObject>()

    private fun newToken() = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun ok(data: JSONObject) = JSONObject().put("code", 0).put("data", data)

    private fun error(code: Int, message: String) = JSONObject().put("code", code).put("msg", message)

    /** Answers [request] sent to [path] with the session [token] ("" for none). */
    fun handle(path: String, token: String?, request: JSONObject): JSONObject {
        if (!running) throw IOException("Connection refused")
        val user = token?.let { users[it] }
        return when (path) {
            "/login/ticket" -> ok(JSONObject().put("ticket", newToken().also { tickets.add(it) }))
            "/login/google" -> login(request)
            "/user/rebind_mobile/start" -> if (user == null) error(401, "Not signed in") else rebind(token, user)
            "/chat/feedback" -> if (user == null) error(401, "Not signed in") else storeFeedback(request)
            "/file/upload" -> if (user == null) error(401, "Not signed in") else storeFile(request)
            "/chat/resend" -> if (user == null) error(401, "Not signed in") else resend(request)
            else -> error(404, "No such path: $path")
        }
    }

    /** A Google login spends a ticket this server issued and needs an id token; it makes or finds the user. */
    private fun login(request: JSONObject): JSONObject {
        if (!tickets.remove(request.optString("ticket"))) return error(403, "Invalid ticket")
        val idToken = request.optString("id_token")
        if (idToken.isBlank()) return error(400, "Missing id token")
        val token = newToken()
        users[token] = idToken
        return ok(JSONObject().put("token", token).put("user_id", idToken).put("channel", request.optString("channel")))
    }

    /** Sends a rebind code and moves the user to a fresh token. */
    private fun rebind(token: String, user: String): JSONObject {
        val next = newToken()
        users.remove(token)
        users[next] = user
        val code = (random.nextInt(900000) + 100000).toString()
        rebindCodes[next] = code
        return ok(JSONObject().put("token", next).put("code", code))
    }

    private fun storeFeedback(request: JSONObject): JSONObject {
        val key = request.getString("chat_session_id") + "/" + request.getString("message_id")
        feedback[key] = request
        return ok(JSONObject().put("message_id", request.getString("message_id")).put("rating", request.optString("rating", "")))
    }

    /** Keeps an uploaded file (its bytes in Base64) under a new id. */
    private fun storeFile(request: JSONObject): JSONObject {
        val id = newToken()
        files[id] = request
        val size = Base64.getDecoder().decode(request.getString("content")).size
        return ok(JSONObject().put("file_id", id).put("file_name", request.getString("file_name")).put("size", size))
    }

    /** Answers a message again: a new reply, under the message, that quotes it. */
    private fun resend(request: JSONObject): JSONObject {
        val messageId = request.getString("message_id")
        val reply = JSONObject().put("id", "reply-" + newToken().take(8)).put("parent_id", messageId)
            .put("content", "Re: " + request.getString("content"))
        return ok(JSONObject().put("chat_session_id", request.getString("chat_session_id")).put("message", reply))
    }
}
