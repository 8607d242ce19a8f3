/*
 * Keeps the signed-in session and drives the login view models. SessionStore loads the token from
 * shared preferences, saves each sign-in and emits it on its event stream. SessionEventCollector
 * forwards those events to a sink while skipping repeats. The rebind and Google login view models
 * update state flows from API results through small task objects chosen by case. Their
 * dependencies default to Koin's GlobalContext, so Koin must be started before they are built.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.koin.core.context.GlobalContext
import org.json.JSONObject
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/** A signed-in user's session: its token as it changes. */
class UserSession(token: String?) {
    /**
     * A StateFlow drops a value equal to the current one, so setting the same token again notifies
     * no collector.
     */
    val tokenState = MutableStateFlow<Any?>(token)

    fun token(): String? = tokenState.value as String?
}

/** A stream of events: [flow] is the flow its collectors read. */
class EventStream {
    /**
     * There is no replay and room for 16 extra values. A collector that joins late misses earlier
     * events, and with no collectors an emit is dropped.
     */
    @JvmField val flow = MutableSharedFlow<Any?>(extraBufferCapacity = 16)
}

/** Keeps the signed-in session in the app's preferences; each new session goes to [events]. */
class SessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE)
    /**
     * Read once when the store is built; null when no token is saved.
     */
    private var current: UserSession? = preferences.getString("token", null)?.let(::UserSession)
    val events = EventStream()

    fun currentSession(): UserSession? = current

    fun save() {
        // commit writes synchronously on the calling thread. Putting a null token removes the key,
        // as SharedPreferences does for a null string.
        preferences.edit().putString("token", current?.token()).commit()
    }

    suspend fun signIn(session: UserSession) {
        // The order is set, save, then emit. Collectors that call currentSession() see the new
        // session, and it is already persisted.
        current = session
        save()
        events.flow.emit(session)
    }
}

/** Where an event goes, with the context it came from. */
fun interface EventSink {
    fun accept(event: SinkEvent)
}

class SinkEvent(val value: Any?, val context: EventContext?)

/** The screen that listens to the events. */
class EventContext(val screen: String)

/** Hands each new session event to [sink]; [last] holds the last one handed on. */
class SessionEventCollector(private val last: Ref.ObjectRef<Any?>, scope: CoroutineScope?, private val sink: EventSink?, private val context: EventContext?) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Compares by identity, not equals. The same object twice is handed on once, while an
        // equal but distinct object is handed on again.
        if (value !== last.element) {
            last.element = value
            sink?.accept(SinkEvent(value, context))
        }
    }
}

class RebindResult(val token: String, val code: String)

class RebindCodeSent(val token: String, val code: String)

object RebindIdle

/** Rebinding the account's mobile number: asks for a code; [waiting] shows while a request is slow. */
class RebindMobileViewModel(
    val api: Lazy<ApiService> = lazy { GlobalContext.get().get<ApiService>() },
    private val store: SessionStore = GlobalContext.get().get(),
    private val toaster: Toaster = GlobalContext.get().get(),
) {
    val state = MutableStateFlow<Any?>(RebindIdle)
    val waiting = MutableStateFlow(false)

    fun sessionStore() = store

    fun toaster() = toaster
}

/** Case 0: [RebindMobileViewModel.waiting] turns on once a request has run for 500 ms, and off when it ends. */
class LaunchedTask(private val viewModel: RebindMobileViewModel, completion: Continuation<Any?>?, case: Int) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? = suspendBody(p2 as Continuation<Any?>) {
        try {
            // Example: a request that ends after 300 ms is cancelled during the delay, so waiting
            // never turns on. One that runs 2 s shows it from 500 ms until cancellation.
            delay(500)
            viewModel.waiting.value = true
            // Suspends until cancelled, so the indicator stays on for as long as the request runs;
            // finally also runs on cancellation, so waiting always ends false.
            awaitCancellation()
        } finally {
            viewModel.waiting.value = false
        }
    }
}

/** Case 3: a rebind request that got no answer tells the user of the network. */
class RebindFailureTask(private val failure: ApiFailure, private val viewModel: RebindMobileViewModel, completion: Continuation<Any?>?, case: Int) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? = Toaster.show(viewModel.toaster(), null, LoginToastText(1), 3)
}

enum class LoginChannel { ONE_TAP, BUTTON }

/** How a credential login was started: the channel and the account hint. */
class LoginOptions(val channel: LoginChannel?, val hint: String?)

fun channelAndHintOf(options: LoginOptions?): Pair<LoginChannel?, String?> = Pair(options?.channel, options?.hint)

class LoginRepository(val api: LoginApi)

data class LoginUiState(
    val errorMessage: String? = null,
    val phoneNumber: String? = null,
    val areaCode: String? = null,
    val verificationCode: String? = null,
    val email: String? = null,
    val password: String? = null,
    val signedInToken: String? = null,
    val loading: Boolean = false,
) {
    /**
     * In copy, each mask bit keeps one field in declaration order: 1 errorMessage, 2 phoneNumber,
     * and so on up to 128 loading. Mask 129 keeps errorMessage and loading and takes the rest from
     * the arguments. A non-String argument for a field whose bit is clear throws on the cast.
     */
    companion object {
        /** copy with defaults: each set bit of [mask] keeps that field of [state]. */
        @JvmStatic
        fun copy(
            state: LoginUiState, errorMessage: Any?, phoneNumber: Any?, areaCode: Any?, verificationCode: Any?, email: Any?,
            password: Any?, signedInToken: Any?, loading: Boolean, mask: Int,
        ) = LoginUiState(
            if (mask and 1 != 0) state.errorMessage else errorMessage as String?,
            if (mask and 2 != 0) state.phoneNumber else phoneNumber as String?,
            if (mask and 4 != 0) state.areaCode else areaCode as String?,
            if (mask and 8 != 0) state.verificationCode else verificationCode as String?,
            if (mask and 16 != 0) state.email else email as String?,
            if (mask and 32 != 0) state.password else password as String?,
            if (mask and 64 != 0) state.signedInToken else signedInToken as String?,
            if (mask and 128 != 0) state.loading else loading,
        )
    }
}

/** Google login: the sign-in, then the service's login with a ticket it issued. */
class GoogleLoginViewModel(
    val repository: Lazy<LoginRepository> = lazy { GlobalContext.get().get<LoginRepository>() },
    private val store: SessionStore = GlobalContext.get().get(),
    private val toaster: Toaster = GlobalContext.get().get(),
) {
    val uiState = MutableStateFlow<Any?>(LoginUiState())

    companion object {
        /** A login ticket from the service, or null when it gives none. */
        @JvmStatic
        fun requestToken(viewModel: GoogleLoginViewModel, cont: Continuation<Any?>): Any? = suspendBody(cont) {
            // The repository is resolved from Koin on first use. The ticket call runs on
            // api.dispatcher, and any result that is not ApiSuccess gives null.
            val api = viewModel.repository.value.api
            (withContext(api.dispatcher) { api.ticket() } as? ApiSuccess)?.data
        }

        /** Signs in with the session a login gave, or shows why it gave none. */
        @JvmStatic
        fun handleLoginResult(viewModel: GoogleLoginViewModel, result: ApiResult, cont: Continuation<Any?>): Any? = suspendBody(cont) {
            // The state is read before signIn suspends, and the copies below are built from that
            // snapshot.
            val state = viewModel.uiState.value as LoginUiState
            when (result) {
                is ApiSuccess -> {
                    val session = result.data as UserSession
                    // The session is stored and emitted before uiState shows the token.
                    viewModel.store.signIn(session)
                    viewModel.uiState.value = state.copy(errorMessage = null, signedInToken = session.token())
                }
                is ApiError -> {
                    result.showIn(viewModel.toaster)
                    viewModel.uiState.value = state.copy(errorMessage = result.message)
                }
                is ApiFailure -> Toaster.show(viewModel.toaster, null, LoginToastText(1), 3)
            }
        }
    }
}

sealed class SignInResult

object SignInCancelled : SignInResult()

class SignInFailed(val errorCode: Int) : SignInResult()

class SignInSucceeded(val idToken: String?) : SignInResult()

/** Case 1: runs the Google sign-in and tells how it ended. */
class SignInTask(private val client: GoogleSignInClient?, completion: Continuation<Any?>?, case: Int) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? = suspendBody(p2 as Continuation<Any?>) {
        try {
            SignInSucceeded(client!!.signIn().idToken)
        } catch (e: ApiException) {
            // One status code counts as cancellation, and any other becomes SignInFailed carrying
            // it. Exceptions other than ApiException are not caught here, nor is the one !! raises
            // on a null client.
            if (e.statusCode == 12501) SignInCancelled else SignInFailed(e.statusCode)
        }
    }
}

/**
 * In result, put returns the same JSONObject, so the calls chain. If typeKey equals flagKey, the
 * flag overwrites the type.
 */
object EventJson {
    /** {[typeKey]: [type], [flagKey]: [flag]}. */
    @JvmStatic
    fun result(typeKey: String, flag: Int, type: String, flagKey: String): JSONObject = JSONObject().put(typeKey, type).put(flagKey, flag)

    /** The failure a block that never returns was resumed with, or the error of its coming back. */
    @JvmStatic
    fun unreachable(result: Any?): Throwable {
        ResultCheck.checkResult(result)
        // The exception is returned, not thrown, and only after checkResult has returned.
        return IllegalStateException("A call that never returns came back")
    }
}
