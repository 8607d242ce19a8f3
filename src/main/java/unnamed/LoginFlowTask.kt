/*
 * Packs thirty separate suspend-lambda bodies into one coroutine class. caseIndex picks the body,
 * third and fourth hold captured values, and first and second hold either captures or the argument
 * passed to invoke. invoke calls create to build a fresh instance with the same captures and that
 * argument, then starts it with invokeSuspend(Unit), which branches on caseIndex either inline or
 * into one of the invokeSuspend22…28 methods. Each body is a label-driven state machine: before
 * any call that may return COROUTINE_SUSPENDED it sets the label of its resume point and stores
 * live locals in first or second, and on resume the same branch reads them back after
 * ResultCheck.checkResult. The bodies cover Google and rebind-mobile login, flow sharing,
 * animation loops, byte-channel writing, chat message edits, image recompression, uploads and
 * transcription events.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.net.Uri
import android.os.SystemClock
import android.view.ScrollCaptureSession

import java.io.FileOutputStream
import java.util.Collections
import java.util.function.Consumer
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.job
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref
import org.koin.core.context.GlobalContext
import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.WriterScope

/**
 * Bodies of the nested lambdas. `caseIndex` selects the target; `first…fourth` are the captured
 * enclosing-scope variables.
 */
class LoginFlowTask : SuspendBlock {

    /**
     * Set once by a constructor and passed unchanged by create to every new instance, so a run and
     * all its resumptions stay in one branch of invokeSuspend. Values without their own branch
     * fall to the else arms: create rebuilds them as 29, and invokeSuspend runs the
     * credential-based Google login for them.
     */
    @JvmField val caseIndex: Int
    /**
     * Holds a capture in some cases and a stored local in others (a Job, a Ref, an iterator, a
     * scope, a repository). Several bodies set it to null before a suspension once nothing later
     * reads it, so the run does not keep that object reachable while it waits.
     */
    @JvmField var first: Any? = null
    /**
     * Receives the invocation argument in the cases whose create branch writes task.second = value
     * (0, 2, 5, 6, 14, 22, 23, 24 and 27). Case 4 takes its argument in first instead, and the
     * other cases use second for a capture or a stored local.
     */
    @JvmField var second: Any? = null
    /**
     * third and fourth are val, so they only ever hold captures. Everything that changes during a
     * run is kept in first, second and label.
     */
    @JvmField val third: Any?
    @JvmField val fourth: Any?
    @JvmField var label: Int = 0

    /**
     * Builds the image-recompression body, case 10. first and second hold the Context and the
     * AttachmentFile, third the file extension passed to FileCache.createFile, and fourth the
     * Bitmap.CompressFormat.
     */
    constructor(
        context: Context,
        file: AttachmentFile,
        extension: String,
        format: Bitmap.CompressFormat,
        quality: Int,
        completion: Continuation<Any?>?,
    ) : super(2, completion) {
        caseIndex = 10
        first = context
        second = file
        third = extension
        fourth = format
        // this block never suspends, so label carries the compression quality
        label = quality
    }

    /**
     * Builds the sharing body, case 25. The initial value is stored in second, and case 25 later
     * passes it on as the fourth capture of each case 24 task it creates.
     */
    constructor(started: SharingStarted, upstream: Flow<Any?>, shared: MutableSharedFlow<Any?>, initialValue: Any?, completion: Continuation<Any?>?) : super(2, completion) {
        caseIndex = 25
        first = started
        third = upstream
        fourth = shared
        second = initialValue
    }

    /**
     * Builds the animation body, case 1. second is the target value, first the Animatable, third a
     * state whose value is the TweenSpec, and fourth a state whose value is the optional callback
     * that runs when the animation ends.
     */
    constructor(target: Any?, animatable: Animatable, specState: MutableState, callbackState: MutableState, completion: Continuation<Any?>?) : super(2, completion) {
        caseIndex = 1
        second = target
        first = animatable
        third = specState
        fourth = callbackState
    }

    /**
     * Used by cases that capture only third and fourth. first and second start as null and are
     * later filled by create or by the body itself.
     */
    constructor(capturedThird: Any?, capturedFourth: Any?, completion: Continuation<Any?>?, index: Int) : super(2, completion) {
        caseIndex = index
        third = capturedThird
        fourth = capturedFourth
    }

    /**
     * Used by cases that capture first, third and fourth. second is left for create to fill with
     * the invocation argument, or for the body to use as a spill slot.
     */
    constructor(
        capturedFirst: Any?,
        capturedThird: Any?,
        capturedFourth: Any?,
        completion: Continuation<Any?>?,
        index: Int,
    ) : super(2, completion) {
        caseIndex = index
        first = capturedFirst
        third = capturedThird
        fourth = capturedFourth
    }

    /**
     * Fills all four slots. Cases that take no argument, or that need every slot as a capture, use
     * this constructor.
     */
    constructor(
        capturedFirst: Any?,
        capturedSecond: Any?,
        capturedThird: Any?,
        capturedFourth: Any?,
        completion: Continuation<Any?>?,
        index: Int,
    ) : super(2, completion) {
        caseIndex = index
        first = capturedFirst
        second = capturedSecond
        third = capturedThird
        fourth = capturedFourth
    }

    /**
     * Leaves first as null. Cases 8, 20, 21 and the else case use first only to keep a local
     * across suspension: the rating, the key, the iterator or the repository.
     */
    constructor(
        capturedSecond: Any?,
        capturedThird: Any?,
        capturedFourth: Any?,
        flag: Boolean,
        completion: Continuation<Any?>?,
        index: Int,
    ) : super(2, completion) {
        caseIndex = index
        second = capturedSecond
        third = capturedThird
        fourth = capturedFourth
    }

    /**
     * Case 22. second is the ProduceStateScope passed to invoke, first the Lifecycle, third a
     * CoroutineContext and fourth the Flow. It wraps a ProduceStateBlock in a
     * RepeatOnLifecycleBlock and runs that inside CoroutineScopes.coroutineScope. A resume at
     * label 1 returns Unit, and label 0 is the only starting point.
     */
    private fun invokeSuspend22(`$result`: Any?): Any? {
        when (label) {
            0 -> ResultCheck.checkResult(`$result`)
            1 -> {
                ResultCheck.checkResult(`$result`)
                return Unit
            }
            else -> {
                // A label that this body never sets means the instance was resumed without being
                // started through invoke. The same guard appears in every state machine in this
                // class.
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        // These reads run only on the label 0 path. A resume at label 1 has already returned
        // above, so the block is never built twice.
        val producer = second as ProduceStateScope
        val lifecycle = first as Lifecycle
        val block = ProduceStateBlock(third as CoroutineContext?, fourth as Flow<Any?>?, producer, null, 13)
        label = 1
        // A destroyed lifecycle skips the block and returns Unit. label is already 1 but is never
        // resumed in that case.
        if (lifecycle.currentState != LifecycleState.DESTROYED &&
            CoroutineScopes.coroutineScope(RepeatOnLifecycleBlock(lifecycle, block, null, 8), this) === COROUTINE_SUSPENDED
        ) {
            return COROUTINE_SUSPENDED
        }
        return Unit
    }

    /**
     * Case 23 handles one receive result, the invocation argument in second, for an operator that
     * keeps the latest value in the Ref in third and emits to the collector in fourth. A
     * successful receive only records the value. A failed receive rethrows the close cause if
     * there is one; otherwise it emits the pending value once and then marks latest as DONE, so a
     * later failure has nothing pending to emit.
     */
    private fun invokeSuspend23(`$result`: Any?): Any? {
        when (label) {
            0 -> {
                ResultCheck.checkResult(`$result`)
                val value = (second as ReceiveResult).value
                val latest = third as Ref.ObjectRef<Any?>
                // A ReceiveFailure value marks a failed or closed receive. Any other value is stored in latest
                // as the latest one.
                val failed = value is ReceiveFailure
                if (!failed) {
                    latest.element = value
                }
                val collector = fourth as FlowCollector<Any?>
                if (failed) {
                    val closed = value as? ReceiveClosed
                    val cause = closed?.cause
                    if (cause != null) {
                        throw cause
                    }
                    val pending = latest.element
                    if (pending != null) {
                        // FlowInternals.NULL is emitted as null.
                        val toEmit = if (pending !== FlowInternals.NULL) pending else null
                        // The failure value and the latest Ref are stored in second and first
                        // before the emit. Only latest is read back at label 1, because the resume
                        // has to set it to DONE.
                        second = value
                        first = latest
                        label = 1
                        if (suspendBody(this) { collector.emit(toEmit) } === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    // latest is set to FlowInternals.DONE after the final emit, or straight away when there was
                    // nothing to emit.
                    latest.element = FlowInternals.DONE
                }
            }
            1 -> {
                val latest = first as Ref.ObjectRef<Any?>
                ResultCheck.checkResult(`$result`)
                latest.element = FlowInternals.DONE
            }
            else -> {
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        return Unit
    }

    /**
     * Case 24 reacts to one SharingCommand from the command flow that case 25 builds. first is the
     * upstream flow, third the shared flow, fourth the initial value, and second the command
     * received as the invocation argument.
     */
    private fun invokeSuspend24(`$result`: Any?): Any? {
        val shared = third as MutableSharedFlow<Any?>
        when (label) {
            0 -> {
                ResultCheck.checkResult(`$result`)
                // Ordinal 0 collects upstream into shared, ordinal 1 does nothing, and ordinal 2
                // resets shared when the value is SharedFlowMarkers.NO_VALUE and otherwise sets it to that value. Any
                // other ordinal calls throw NoWhenBranchMatchedException().
                when ((second as SharingCommand).ordinal) {
                    0 -> {
                        label = 1
                        if ((first as Flow<Any?>).collect(shared, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> {
                    }
                    2 -> {
                        val initialValue = fourth
                        if (initialValue === SharedFlowMarkers.NO_VALUE) shared.resetReplayCache() else shared.tryEmit(initialValue)
                    }
                    else -> {
                        throw NoWhenBranchMatchedException()
                        return null
                    }
                }
            }
            1 -> ResultCheck.checkResult(`$result`)
            else -> {
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        return Unit
    }

    /**
     * Case 25 starts sharing upstream into shared according to the SharingStarted in first, with
     * the initial value in second. Label 1 is the eager collection, label 2 the wait on the
     * subscription count, label 3 the lazy collection after that wait, and label 4 the
     * command-driven path. A resume at label 1, 3 or 4 returns Unit.
     */
    private fun invokeSuspend25(`$result`: Any?): Any? {
        val upstream = third as Flow<Any?>
        val shared = fourth as MutableSharedFlow<Any?>
        when (label) {
            0 -> {
                ResultCheck.checkResult(`$result`)
                val started = first as SharingStarted
                // SharingStarted.Eagerly collects at once. SharingStarted.Lazily waits until the
                // subscription count passes the predicate, then collects with label 3. Any other value maps the counts through
                // started.command and handles each command with case 24.
                if (started === SharingStarted.Eagerly) {
                    label = 1
                    if (upstream.collect(shared, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    return Unit
                }
                if (started !== SharingStarted.Lazily) {
                    // distinctUntilChanged drops a command that is equal to the one before it, so
                    // a repeated command reaches case 24 only once in a row.
                    val commands = started.command((shared as MutableSharedFlow<Any?>).subscriptionCount).distinctUntilChanged()
                    // The child task gets upstream as first, shared as third and the initial value
                    // as fourth. create then places each command into its second slot.
                    val onCommand = LoginFlowTask(upstream, shared, second, null, 24)
                    label = 4
                    if (FlowOperators.collectLatest(commands, onCommand, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    return Unit
                }
                val subscriptionCount = (shared as MutableSharedFlow<Any?>).subscriptionCount
                val predicate = PositiveCountPredicate(2, null, 1)
                label = 2
                if (FlowOperators.first(subscriptionCount, predicate, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            1 -> {
                ResultCheck.checkResult(`$result`)
                return Unit
            }
            // When the subscription-count wait resumes, control leaves the when and reaches the
            // label 3 collection below, just as the non-suspending Lazily path does.
            2 -> ResultCheck.checkResult(`$result`)
            3, 4 -> {
                ResultCheck.checkResult(`$result`)
                return Unit
            }
            else -> {
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        // Only the Lazily path gets here: either first returned without suspending, or the label 2
        // resume fell through.
        label = 3
        if (upstream.collect(shared, this) === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
        }
        return Unit
    }

    /**
     * Case 26 adds attachments to a ComposerViewModel and then shares text into it. A non-null uri
     * in first takes precedence over the list in second, and the text in fourth is handled only
     * after attachments have been added, or skipped.
     */
    private fun invokeSuspend26(`$result`: Any?): Any? {
        val viewModel = third as ComposerViewModel
        when (label) {
            0 -> {
                ResultCheck.checkResult(`$result`)
                val uri = first as Uri?
                val uris: List<*> = if (uri != null) {
                    Collections.singletonList(uri)
                } else {
                    second as List<*>
                }
                // An empty list skips addAttachments. Control then goes straight to the text step,
                // the same step that a resume at label 1 reaches.
                if (!uris.isEmpty()) {
                    label = 1
                    if (ComposerViewModel.addAttachments(viewModel, uris, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
            }
            1 -> ResultCheck.checkResult(`$result`)
            2 -> {
                ResultCheck.checkResult(`$result`)
                return Unit
            }
            else -> {
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        val text = fourth as String?
        if (text != null) {
            val trimmed = text.replace("\ufffc", "").trim().toString()
            if (trimmed.length > 0) {
                val events = viewModel.sharedText
                val sharedText = SharedText(SystemClock.elapsedRealtime(), trimmed)
                label = 2
                if (events.emit(this, sharedText) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
        }
        return Unit
    }

    /**
     * Case 27 runs an infinite transition frame by frame. second is the scope passed to invoke,
     * third a MutableState and fourth the InfiniteTransition. scale starts at 1 and is handed to
     * every InfiniteTransitionFrame. It is read after each frame, and a value of 0 makes the loop
     * wait on a snapshot flow of DurationScaleReader, until PositiveScalePredicate accepts a
     * value, before it asks for the next frame.
     */
    private fun invokeSuspend27(`$result`: Any?): Any? {
        val scale: Ref.FloatRef
        val scope: CoroutineScope
        when (label) {
            0 -> {
                ResultCheck.checkResult(`$result`)
                scope = second as CoroutineScope
                scale = Ref.FloatRef()
                scale.element = 1.0f
            }
            1 -> {
                scale = first as Ref.FloatRef
                scope = second as CoroutineScope
                ResultCheck.checkResult(`$result`)
                // A resume at label 1 means a frame has just finished. The same zero check that
                // ends each loop pass therefore runs here before the loop starts again.
                if (scale.element == 0.0f) {
                    val scaleFlow = SnapshotFlows.snapshotFlow(DurationScaleReader(14, scope))
                    val predicate = PositiveScalePredicate(2, null)
                    second = scope
                    first = scale
                    label = 2
                    if (FlowOperators.first(scaleFlow, predicate, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
            }
            2 -> {
                scale = first as Ref.FloatRef
                scope = second as CoroutineScope
                ResultCheck.checkResult(`$result`)
            }
            else -> {
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        // The loop exits only by throwing, either from throwDisabled or from the suspending calls.
        // Each pass stores scope and scale so that a resume at label 1 or 2 can rebuild them.
        while (true) {
            val frame = InfiniteTransitionFrame(third as MutableState, fourth as InfiniteTransition, scale, scope, 12)
            second = scope
            first = scale
            label = 1
            // If context holds an InfiniteAnimationPolicy.Key element, the loop stops with
            // InfiniteAnimations.throwDisabled() and returns null.
            if (context.get(InfiniteAnimationPolicy.Key) != null) {
                InfiniteAnimations.throwDisabled()
                return null
            }
            if (MonotonicFrameClocks.frameClockOf(context).withFrameNanos(frame, this) === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
            // wait until animations are enabled again
            if (scale.element == 0.0f) {
                val scaleFlow = SnapshotFlows.snapshotFlow(DurationScaleReader(14, scope))
                val predicate = PositiveScalePredicate(2, null)
                second = scope
                first = scale
                label = 2
                if (FlowOperators.first(scaleFlow, predicate, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
        }
    }

    /**
     * Case 28 runs the Google OAuth sign-in. It waits up to 180000 ms, three minutes, for the
     * sign-in client in fourth and logs the outcome to analytics. On success it requests a token,
     * runs OAuthLoginCall on the API dispatcher and passes the result to handleLoginResult. Labels
     * 1 to 4 mark the sign-in wait, the token request, the login call and the result handling, and
     * third is the GoogleLoginViewModel.
     */
    private fun invokeSuspend28(`$result`: Any?): Any? {
        val viewModel = third as GoogleLoginViewModel
        var signInResult: Any? = null
        lateinit var signIn: SignInSucceeded
        lateinit var repository: LoginRepository
        var token: Any? = null
        var response: Any? = null
        when (label) {
            0 -> {
                ResultCheck.checkResult(`$result`)
                val signInTask = SignInTask(fourth as GoogleSignInClient?, null, 1)
                label = 1
                // A null outcome, which withTimeoutOrNull returns on timeout, reaches the null
                // check below. That check returns Unit with no analytics event and no toast.
                signInResult = Timeouts.withTimeoutOrNull(180000L, signInTask, this)
                if (signInResult === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            1 -> {
                ResultCheck.checkResult(`$result`)
                signInResult = `$result`
            }
            2 -> {
                repository = second as LoginRepository
                signIn = first as SignInSucceeded
                ResultCheck.checkResult(`$result`)
                token = `$result`
            }
            3 -> {
                ResultCheck.checkResult(`$result`)
                response = `$result`
            }
            4 -> {
                ResultCheck.checkResult(`$result`)
                return Unit
            }
            else -> {
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        // Each stage sets label before its call, so a call that returns without suspending falls
        // through to the next stage. For example, label 0 sets 1; a direct sign-in result runs
        // this block, which sets 2; and a direct token then runs the block below. A resume enters
        // at whichever stage matches the label that was stored.
        if (label == 1) {
            val outcome = signInResult as SignInResult?
            if (outcome == SignInCancelled) {
                // A cancelled sign-in is logged with is_success 0 and no error code. It then shows
                // a toast with LoginToastText(0) through the Toaster taken from the Koin root
                // scope, and the run ends.
                val event = EventJson.result("login_sdk_request_type", 0, "google_oauth_signin", "is_success")
                event.put("login_sdk_request_error_code", null)
                event.put("time_elapsed", null)
                Analytics.track("login_sdk_request_result", event)
                Toaster.show(
                    GlobalContext.get().scopeRegistry.rootScope.get(Toaster::class, null, null) as Toaster,
                    null,
                    LoginToastText(0),
                    3,
                )
                return Unit
            }
            if (outcome is SignInFailed) {
                val errorCode = outcome.errorCode
                val event = EventJson.result("login_sdk_request_type", 0, "google_oauth_signin", "is_success")
                event.put("login_sdk_request_error_code", errorCode)
                event.put("time_elapsed", null)
                Analytics.track("login_sdk_request_result", event)
                LoginErrorToasts.show(
                    errorCode,
                    GlobalContext.get().scopeRegistry.rootScope.get(Toaster::class, null, null) as Toaster,
                    null,
                )
                return Unit
            }
            if (outcome !is SignInSucceeded) {
                if (outcome == null) {
                    return Unit
                }
                throw NoWhenBranchMatchedException()
                return null
            }
            val event = EventJson.result("login_sdk_request_type", 1, "google_oauth_signin", "is_success")
            event.put("login_sdk_request_error_code", null)
            event.put("time_elapsed", null)
            Analytics.track("login_sdk_request_result", event)
            val uiState = viewModel.uiState
            // The compareAndSet loop reads uiState again whenever another writer changed it
            // between the read and the write. The copied state is therefore always derived from
            // the value it replaces.
            var current: Any?
            do {
                current = uiState.value
            } while (!uiState.compareAndSet(
                    current,
                    LoginUiState.copy(current as LoginUiState, null, null, null, null, null, null, null, false, 254),
                )
            )
            // outcome and repository are stored in first and second because the label 2 resume
            // needs the idToken from one and the API from the other.
            repository = viewModel.repository.value as LoginRepository
            signIn = outcome
            first = outcome
            second = repository
            label = 2
            token = GoogleLoginViewModel.requestToken(viewModel, this)
            if (token === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
        }
        if (label == 2) {
            val idToken = signIn.idToken
            // Both slots are cleared before the login call, because nothing after it reads them.
            first = null
            second = null
            label = 3
            val api = repository.api
            response = Builders.withContext(api.dispatcher, OAuthLoginCall(api, token as String?, idToken, null), this)
            if (response === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
        }
        // is_success is 1 only for ApiSuccess. Every other ApiResult is logged as 0 but is still
        // passed to handleLoginResult.
        val loginResult = response as ApiResult
        val event = EventJson.result(
            "login_request_type",
            if (loginResult is ApiSuccess) 1 else 0,
            "login_google_oauth",
            "is_success",
        )
        event.put("time_elapsed", null)
        Analytics.track("login_request_result", event)
        first = null
        second = null
        label = 4
        if (GoogleLoginViewModel.handleLoginResult(viewModel, loginResult, this) === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
        }
        return Unit
    }

    /**
     * create copies the captures into a fresh instance, so each call runs with its own label and
     * slots, and this instance stays unchanged as a template. p1 is the argument and p2 the
     * continuation, the reverse of create's parameter order.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val result = (create(p2 as Continuation<Any?>, p1) as LoginFlowTask).invokeSuspend(Unit)
        return when (caseIndex) {
            // these blocks never complete, so the call always reports suspension
            7, 12, 27 -> COROUTINE_SUSPENDED
            else -> result
        }
    }

    /**
     * Each branch rebuilds the same case with the same captured slots, using the constructor that
     * matches the slots that case fills. It places value where the body expects its argument:
     * second in most cases that take one, first in case 4. Branches such as 3, 7 and 28 drop
     * value, because their bodies take no argument.
     */
    override fun create(cont: Continuation<Any?>?, value: Any?): Continuation<Any?> {
        when (caseIndex) {
            0 -> {
                val task = LoginFlowTask(third, fourth, cont, 0)
                task.second = value
                return task
            }
            1 -> return LoginFlowTask(second, first as Animatable, third as MutableState, fourth as MutableState, cont)
            2 -> {
                val task = LoginFlowTask(first, third, fourth, cont, 2)
                task.second = value
                return task
            }
            3 -> return LoginFlowTask(third, fourth, cont, 3)
            4 -> {
                val task = LoginFlowTask(third, fourth, cont, 4)
                task.first = value
                return task
            }
            5 -> {
                val task = LoginFlowTask(first, third, fourth, cont, 5)
                task.second = value
                return task
            }
            6 -> {
                val task = LoginFlowTask(first, third, fourth, cont, 6)
                task.second = value
                return task
            }
            7 -> return LoginFlowTask(first, second, third, fourth, cont, 7)
            8 -> return LoginFlowTask(second, third, fourth, false, cont, 8)
            9 -> return LoginFlowTask(first, second, third, fourth, cont, 9)
            // Case 10 passes label as the quality argument, so the template's compression quality
            // carries over into each new run.
            10 -> return LoginFlowTask(
                first as Context,
                second as AttachmentFile,
                third as String,
                fourth as Bitmap.CompressFormat,
                label,
                cont,
            )
            11 -> return LoginFlowTask(first, second, third, fourth, cont, 11)
            12 -> return LoginFlowTask(first, second, third, fourth, cont, 12)
            13 -> return LoginFlowTask(first, second, third, fourth, cont, 13)
            14 -> {
                val task = LoginFlowTask(first, third, fourth, cont, 14)
                task.second = value
                return task
            }
            15 -> return LoginFlowTask(first, second, third, fourth, cont, 15)
            16 -> return LoginFlowTask(first, second, third, fourth, cont, 16)
            17 -> return LoginFlowTask(first, second, third, fourth, cont, 17)
            18 -> return LoginFlowTask(first, second, third, fourth, cont, 18)
            19 -> return LoginFlowTask(first, second, third, fourth, cont, 19)
            20 -> return LoginFlowTask(second, third, fourth, false, cont, 20)
            21 -> return LoginFlowTask(second, third, fourth, false, cont, 21)
            22 -> {
                val task = LoginFlowTask(first, third, fourth, cont, 22)
                task.second = value
                return task
            }
            23 -> {
                val task = LoginFlowTask(third, fourth, cont, 23)
                task.second = value
                return task
            }
            24 -> {
                val task = LoginFlowTask(first, third, fourth, cont, 24)
                task.second = value
                return task
            }
            // The initial value moves from second into the constructor's initialValue parameter,
            // and that constructor stores it in second again.
            25 -> return LoginFlowTask(first as SharingStarted, third as Flow<Any?>, fourth as MutableSharedFlow<Any?>, second, cont)
            26 -> return LoginFlowTask(first, second, third, fourth, cont, 26)
            27 -> {
                val task = LoginFlowTask(third, fourth, cont, 27)
                task.second = value
                return task
            }
            28 -> return LoginFlowTask(third, fourth, cont, 28)
            else -> return LoginFlowTask(second, third, fourth, false, cont, 29)
        }
    }

    /**
     * Branches on caseIndex. Cases 0 to 21 run inline, cases 22 to 28 run in the invokeSuspendNN
     * methods, and any other index runs the credential-based Google login.
     */
    override fun invokeSuspend(`$result`: Any?): Any? {
        when (caseIndex) {
            // Case 0 starts the rebind-mobile flow. A timer job is launched in the scope passed to
            // invoke while the user API call runs on that API's dispatcher. The job is cancelled
            // as soon as a response arrives, whatever kind of response it is.
            0 -> {
                val viewModel = third as RebindMobileViewModel
                val scope = second as CoroutineScope?
                val idle = RebindIdle
                val timerJob: Job
                val response: Any?
                when (label) {
                    0 -> {
                        ResultCheck.checkResult(`$result`)
                        timerJob = Builders.launch(3, null, scope, LaunchedTask(viewModel, null, 0))
                        val api = viewModel.api.value as ApiService
                        // second is cleared and timerJob is stored in first, so a label 1 resume
                        // can still cancel the timer.
                        second = null
                        first = timerJob
                        label = 1
                        val userApi = api.userApi
                        response = Builders.withContext(userApi.dispatcher, UserApiCall(userApi, null, 2), this)
                        if (response === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> {
                        timerJob = first as Job
                        ResultCheck.checkResult(`$result`)
                        response = `$result`
                    }
                    2 -> {
                        ResultCheck.checkResult(`$result`)
                        viewModel.state.value = idle
                        return Unit
                    }
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                val apiResult = response as ApiResult
                timerJob.cancel(null)
                // success is an Int flag used both as the analytics value and as the branch
                // condition below.
                val success = if (apiResult is ApiSuccess) 1 else 0
                val event = EventJson.result("login_request_type", success, "rebind_mobile_start", "is_success")
                event.put("time_elapsed", null)
                Analytics.track("login_request_result", event)
                if (success != 0) {
                    val rebind = (apiResult as ApiSuccess).data as RebindResult
                    val token = rebind.token
                    val code = rebind.code
                    // The stored session token is rewritten and saved only when it differs from
                    // the returned one and a current session exists. On success the state always
                    // moves to RebindCodeSent with the returned token and code.
                    if ((fourth as UserSession).token() != token) {
                        val store = viewModel.sessionStore()
                        val session = store.currentSession()
                        if (session != null) {
                            session.tokenState.value = token
                            store.save()
                        }
                    }
                    viewModel.state.value = RebindCodeSent(token, code)
                    return Unit
                }
                // For results that are neither ApiSuccess nor ApiFailure: an ApiError shows its
                // own message and leaves the state as it is, and any other result shows
                // ToastText(9) and resets the state to idle.
                if (apiResult !is ApiFailure) {
                    if (apiResult is ApiError) {
                        apiResult.showIn(viewModel.toaster())
                        return Unit
                    }
                    Toaster.show(viewModel.toaster(), null, ToastText(9), 3)
                    viewModel.state.value = idle
                    return Unit
                }
                // Failures are handled on Dispatchers.Main, and state returns to idle afterwards. The label 2
                // resume does the same.
                val onFailure = RebindFailureTask(apiResult, viewModel, null, 3)
                second = null
                first = null
                label = 2
                if (Builders.withContext(Dispatchers.Main, onFailure, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                viewModel.state.value = idle
                return Unit
            }
            // Case 1 animates the Animatable toward the target in second using the TweenSpec read
            // from third. If the target already equals the current target state, it returns at
            // once and the callback in fourth is not called.
            1 -> {
                val animatable = first as Animatable
                when (label) {
                    0 -> {
                        ResultCheck.checkResult(`$result`)
                        if (second == animatable.targetState.getValue()) {
                            return Unit
                        }
                        val spec = (third as MutableState).getValue() as TweenSpec
                        label = 1
                        if (Animatable.animateTo(animatable, second, spec, null, null, this, 12) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> ResultCheck.checkResult(`$result`)
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // The callback is read after the animation, so it sees the latest state value. It
                // gets animatable.currentValue().
                val callback = (fourth as MutableState).getValue() as ((Any?) -> Any?)?
                if (callback != null) {
                    callback.invoke(animatable.currentValue())
                }
                return Unit
            }
            // Case 2 collects session store events into a SessionEventCollector. That collector
            // shares one lastEvent Ref across every event of this run, together with the scope,
            // the sink in third and the context in fourth.
            2 -> {
                val scope = second as CoroutineScope?
                when (label) {
                    0 -> {
                        ResultCheck.checkResult(`$result`)
                        val lastEvent = Ref.ObjectRef<Any?>()
                        // The session events are collected with a fresh Ref.ObjectRef<Any?>, and second is cleared
                        // so the scope isn't held across the suspension.
                        val events = (first as SessionStore).events
                        val collector = SessionEventCollector(lastEvent, scope, third as EventSink?, fourth as EventContext?)
                        second = null
                        label = 1
                        if (events.flow.collect(collector, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> ResultCheck.checkResult(`$result`)
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            // Case 3 waits for one recorder signal from the BufferedChannel of the control in
            // third and forwards it to the producer in fourth. The producer is stored in first
            // during the send, and both send resumes (labels 2 and 3) close its channel before
            // returning.
            3 -> {
                val received: Any?
                when (label) {
                    0 -> {
                        ResultCheck.checkResult(`$result`)
                        val signals = (third as RecorderControl).signals as BufferedChannel
                        label = 1
                        received = BufferedChannel.receiveCatching(signals, this)
                        if (received === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> {
                        ResultCheck.checkResult(`$result`)
                        received = (`$result` as ReceiveResult).value
                    }
                    2, 3 -> {
                        val producer = first as ProducerScope<Any?>
                        ResultCheck.checkResult(`$result`)
                        producer.channel.close(null)
                        return Unit
                    }
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // From here on the producer comes from fourth, not first, because this point is
                // reached only on the label 0 and label 1 paths.
                val producer = fourth as ProducerScope<Any?>
                // A ReceiveFailure value ends the task without signalling the producer.
                if (received is ReceiveFailure) {
                    return Unit
                }
                val code = (received as RecorderSignal).code
                val channel = producer.channel
                // Once the channel is closed for send, nothing more is sent and it is not closed again.
                if (channel.isClosedForSend) {
                    return Unit
                }
                // Code 1 sends RecorderFinished, and every other code sends RecorderAborted.
                // The producer's channel is closed after either send.
                if (code == 1) {
                    second = received
                    first = producer
                    label = 2
                    if (channel.send(this, RecorderFinished) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                } else {
                    second = received
                    first = producer
                    label = 3
                    if (channel.send(this, RecorderAborted) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                producer.channel.close(null)
                return Unit
            }
            // Case 4 runs a writer block (third) against the ByteChannel in fourth, inside a child
            // job of the scope passed as first, and then closes the channel. Label 1 is the block,
            // 2 the join after success, 3 the close after success, 4 the join after a handled
            // failure, 5 the close after that, 6 the join after a failed cancel, and 7 the close
            // before rethrowing.
            4 -> {
                val channel = fourth as ByteChannel
                lateinit var scope: CoroutineScope
                lateinit var writerJob: CompletableJob
                var failure: Throwable? = null
                // 0: block done, 1: block failed, 2: close after success,
                // 3: close after a handled failure, 4: close and rethrow
                var step: Int
                when (label) {
                    0 -> {
                        ResultCheck.checkResult(`$result`)
                        scope = first as CoroutineScope
                        // The writer job is a new CompletableJob built from the scope's job and handed to the
                        // block through the writer scope's context. The writer's completion and
                        // cancellation therefore go through it.
                        writerJob = Job(scope.coroutineContext.job)
                        // The label and both slots are set before the block is invoked with the
                        // writer scope, so a suspension inside the block resumes at label 1 with
                        // scope and writerJob restored.
                        step = try {
                            val block = third as (Any?, Any?) -> Any?
                            val writerScope = WriterScope(channel, scope.coroutineContext.plus(writerJob))
                            first = scope
                            second = writerJob
                            label = 1
                            if (block.invoke(writerScope, this) === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                            0
                        } catch (e: Throwable) {
                            failure = e
                            1
                        }
                    }
                    // A resume at label 1 carries the block's outcome. checkResult rethrows the
                    // block's exception, which is caught into failure exactly as a direct throw
                    // would be.
                    1 -> {
                        writerJob = second as CompletableJob
                        scope = first as CoroutineScope
                        step = try {
                            ResultCheck.checkResult(`$result`)
                            0
                        } catch (e: Throwable) {
                            failure = e
                            1
                        }
                    }
                    2 -> {
                        ResultCheck.checkResult(`$result`)
                        step = 2
                    }
                    3, 5 -> {
                        try {
                            ResultCheck.checkResult(`$result`)
                        } catch (e: Throwable) {
                            // a failed close is ignored
                        }
                        return Unit
                    }
                    4 -> {
                        ResultCheck.checkResult(`$result`)
                        step = 3
                    }
                    6 -> {
                        failure = second as Throwable
                        ResultCheck.checkResult(`$result`)
                        step = 4
                    }
                    7 -> {
                        val pending = first as Throwable
                        try {
                            ResultCheck.checkResult(`$result`)
                        } catch (e: Throwable) {
                            // the original failure is rethrown below
                        }
                        throw pending
                    }
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // step 0: complete the writer job and wait for it. If the scope's job was
                // cancelled meanwhile, its cancellation exception is passed to channel.cancel first.
                if (step == 0) {
                    try {
                        writerJob.complete()
                        if (scope.coroutineContext.job.isCancelled) {
                            channel.cancel(scope.coroutineContext.job.getCancellationException())
                        }
                    } catch (e: Throwable) {
                        failure = e
                        step = 1
                    }
                    // step is still 0 here only if complete and the cancellation check did not
                    // throw. Otherwise the failure path below handles the exception.
                    if (step == 0) {
                        first = scope
                        second = null
                        label = 2
                        if (writerJob.join(this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                        step = 2
                    }
                }
                // step 1 passes the block's exception to writerJob.cancel and channel.cancel. If
                // those calls succeed, the run closes the channel (step 3) and returns Unit
                // without rethrowing. Only an exception from the cancel calls themselves is
                // rethrown, through step 4.
                if (step == 1) {
                    var closeFailure: Throwable? = null
                    try {
                        writerJob.cancel(CancellationException("Exception thrown while writing to channel", failure))
                        channel.cancel(failure)
                    } catch (e: Throwable) {
                        closeFailure = e
                    }
                    if (closeFailure == null) {
                        first = scope
                        second = null
                        label = 4
                        if (writerJob.join(this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                        step = 3
                    } else {
                        failure = closeFailure
                        first = scope
                        second = closeFailure
                        label = 6
                        if (writerJob.join(this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                        step = 4
                    }
                }
                when (step) {
                    2 -> {
                        try {
                            first = null
                            label = 3
                            // After a successful block, a throwing channel.flushAndClose is swallowed and the
                            // call still returns Unit.
                            if (channel.flushAndClose(this) !== COROUTINE_SUSPENDED) {
                                return Unit
                            }
                        } catch (e: Throwable) {
                            return Unit
                        }
                        return COROUTINE_SUSPENDED
                    }
                    // step 3 returns Unit whether or not the close throws, because the block's
                    // failure has already been passed to the cancel calls.
                    3 -> {
                        try {
                            first = null
                            label = 5
                            if (channel.flushAndClose(this) === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                            return Unit
                        } catch (e: Throwable) {
                            return Unit
                        }
                    }
                    else -> {
                        // step 4 stores failure in first before the close, so a label 7 resume can
                        // still rethrow it.
                        try {
                            first = failure
                            second = null
                            label = 7
                            if (channel.flushAndClose(this) === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                        } catch (e: Throwable) {
                            // the original failure is rethrown below
                        }
                        throw failure as Throwable
                    }
                }
            }
            // Case 5 updates the value store held by first, under the key in third, with a
            // SetValueUpdate built from the collector (second, the invocation argument) and the
            // string in fourth. The !! means a null argument throws before the update starts.
            5 -> {
                val collector = second as FlowCollector<Any?>?
                when (label) {
                    0 -> {
                        ResultCheck.checkResult(`$result`)
                        val store = (first as StoreHolder).store as ValueStore
                        val update = SetValueUpdate(collector!!, fourth as String?, null)
                        second = null
                        label = 1
                        if (store.update(third as StoreKey?, update, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> ResultCheck.checkResult(`$result`)
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            // Case 6 merges a finished exchange into the chat session in second. The reply in
            // first and the user message in fourth either join the session as new entries or
            // replace the entries recorded in the draft (third). Only the session.add calls set
            // needsSync, and needsSync is what triggers session.sync.
            6 -> {
                val message = fourth as UserMessage
                val messageId = message.id
                val draft = third as MessageDraft
                val reply = first as AssistantMessage?
                val session = second as ChatSession
                when (label) {
                    0 -> {
                        ResultCheck.checkResult(`$result`)
                        var needsSync: Boolean
                        if (reply != null) {
                            val replyId = reply.id
                            val edited = draft.editedReply
                            if (edited == null) {
                                session.add(reply, false)
                                needsSync = true
                            } else {
                                // When the draft holds an edited reply, the new reply takes over
                                // its children and its place in the parent's branches, and the
                                // messages map swaps the old id for the new one.
                                val editedId = edited.id
                                edited.content == reply.content
                                reply.children = edited.children
                                val parentId = reply.parentId()
                                val messages = session.messages
                                val parent = messages.get(parentId) as ChatMessage?
                                if (parent != null) {
                                    val branches = parent.branches()
                                    if (branches != null) {
                                        branches.replace(editedId, replyId)
                                    }
                                }
                                messages.remove(editedId)
                                messages.put(replyId, reply)
                                needsSync = false
                            }
                        } else {
                            needsSync = false
                        }
                        draft.reply = reply
                        // With an edit target, the message replaces itself in the session.
                        // Otherwise a recorded original is swapped out for the message, and when
                        // there is no original the message is added.
                        if (draft.editTarget != null) {
                            session.replace(message)
                        } else {
                            val original = draft.original
                            if (original != null) {
                                // If the message has the same parent as the original, the branch
                                // entry is replaced in place. If the parent differs, the new id is
                                // appended to the new parent's branches and the old parent's entry
                                // is left alone.
                                val parentId = message.parentId()
                                val messages = session.messages
                                val parent = messages.get(parentId) as ChatMessage?
                                if (original.parentId() == parentId) {
                                    if (parent != null) {
                                        val branches = parent.branches()
                                        if (branches != null) {
                                            branches.replace(original.messageId(), messageId)
                                        }
                                    }
                                } else if (parent != null) {
                                    val branches = parent.branches()
                                    if (branches != null) {
                                        branches.add(messageId)
                                    }
                                }
                                messages.remove(original.messageId())
                                messages.put(messageId, message)
                                message.children = original.children
                            } else {
                                session.add(message, false)
                                needsSync = true
                            }
                        }
                        if (needsSync) {
                            second = null
                            label = 1
                            if (session.sync(this) === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                        }
                    }
                    1 -> ResultCheck.checkResult(`$result`)
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            // Case 7 collects the model's events with a ScreenEventCollector built from the
            // navigator, context and toaster. collect's return value is not checked, and a resume
            // at label 1 throws through EventJson.unreachable.
            7 -> {
                val model = first as ChatScreenModel
                when (label) {
                    0 -> {
                        ResultCheck.checkResult(`$result`)
                        val events = model.events()
                        val collector = ScreenEventCollector(
                            second as ScreenNavigator?,
                            third as Context?,
                            fourth as Toaster?,
                            model,
                            1,
                        )
                        label = 1
                        EventFlow.collect(events as EventFlow, collector, this)
                    }
                    1 -> throw EventJson.unreachable(`$result`)
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return COROUTINE_SUSPENDED
            }
            // Case 8 toggles the GOOD rating on a message in the session in fourth. When the
            // current rating is GOOD it sends null; for any other value, null included, it sends
            // GOOD.
            8 -> {
                val sender = third as FeedbackSender
                val session = fourth as ChatSession
                val message = second as ChatMessage
                val rating: FeedbackRating?
                val response: Any?
                when (label) {
                    0 -> {
                        ResultCheck.checkResult(`$result`)
                        val current = message.feedbackState().getValue()
                        // tapping the same rating again clears it
                        rating = if (current == FeedbackRating.GOOD) null else FeedbackRating.GOOD
                        val api = sender.api
                        val sessionId = session.id
                        val request = FeedbackRequest(session.id, message.messageId(), rating, null, null)
                        // The rating is stored in first, so onResult receives the same value after
                        // a label 1 resume.
                        first = rating
                        label = 1
                        response = api.chatApi.sendFeedback(sessionId, message, request, this)
                        if (response === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> {
                        rating = first as FeedbackRating?
                        ResultCheck.checkResult(`$result`)
                        response = `$result`
                    }
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                FeedbackSender.onResult(sender, session, rating, response as ApiResult)
                return Unit
            }
            // Case 9 runs AttachmentUploader.retry with the four captures and returns Unit,
            // whatever retry produced.
            9 -> {
                when (label) {
                    0 -> {
                        ResultCheck.checkResult(`$result`)
                        label = 1
                        if (AttachmentUploader.retry(
                                first as AttachmentUploader?,
                                second as UploadListener?,
                                third as String?,
                                fourth as String?,
                                this,
                            ) === COROUTINE_SUSPENDED
                        ) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> ResultCheck.checkResult(`$result`)
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            // Case 10 does not suspend. It rotates and downsamples an image attachment, writes it
            // to a new cached file with the given format and quality, and returns a new
            // AttachmentFile for that file. Every early return and every caught exception returns
            // the input file unchanged.
            10 -> {
                val context = first as Context
                var file = second as AttachmentFile
                ResultCheck.checkResult(`$result`)
                try {
                    // The uri is opened three times: once for the orientation, once for the
                    // bounds-only decode, and once for the real decode, because each read uses up
                    // its stream.
                    val uri = file.uri
                    // rotation in degrees, 0 when the image can't be opened
                    val rotation = context.contentResolver.openInputStream(uri)?.use {
                        ImageOrientation.readRotation(it)
                    } ?: 0
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    context.contentResolver.openInputStream(uri)?.use {
                        BitmapFactory.decodeStream(it, null, options)
                    }
                    // Width is widened to Long first, so the product cannot overflow Int. Example:
                    // a 4000 × 3000 image gives 48,000,000 bytes. One pass doubles sampleSize to 2
                    // and cuts bytes to 12,000,000, which is under the 31,457,280 limit, so
                    // inSampleSize is 2.
                    var bytes = options.outWidth.toLong() * options.outHeight * 4L
                    options.inJustDecodeBounds = false
                    // halve the dimensions until the decoded bitmap fits in 30 MiB
                    if (bytes > 31457280L) {
                        var sampleSize = 1
                        while (bytes > 31457280L) {
                            sampleSize *= 2
                            bytes /= 4L
                        }
                        options.inSampleSize = sampleSize
                    }
                    val stream = context.contentResolver.openInputStream(uri) ?: return file
                    val bitmap = stream.use { BitmapFactory.decodeStream(it, null, options) } ?: return file
                    // The source bitmap is recycled separately only when a rotated copy was made.
                    // Without rotation, output and bitmap are the same object and are recycled
                    // once.
                    val output = if (rotation != 0) {
                        val matrix = Matrix()
                        matrix.postRotate(rotation.toFloat())
                        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                    } else {
                        bitmap
                    }
                    val target = FileCache.createFile(context, file.displayName, third as String?) ?: return file
                    val outputStream = FileOutputStream(target)
                    val format = fourth as Bitmap.CompressFormat
                    val quality = label
                    outputStream.use { output.compress(format, quality, it) }
                    output.recycle()
                    if (rotation != 0) {
                        bitmap.recycle()
                    }
                    val targetUri = FileProviderUris.uriFor(context, target)
                    // The new AttachmentFile keeps the original type, and takes the target's name,
                    // its content uri from FileProviderUris and its length in bytes.
                    file = AttachmentFile(target.name, targetUri, target.length(), file.type)
                } catch (e: Exception) {
                    // keep the original file when it can't be processed
                }
                return file
            }
            // Case 11 uploads the file in second through the file API. It passes whether the
            // uploader's setting is enabled, the uploader's session id, and a ProgressCallback
            // built from the listener and the string in third and fourth.
            11 -> {
                val uploader = first as AttachmentUploader
                when (label) {
                    0 -> {
                        ResultCheck.checkResult(`$result`)
                        val api = uploader.api
                        val file = second as AttachmentFile?
                        val parseFiles = uploader.settings.isEnabled()
                        val sessionId = uploader.sessionId()
                        val callback = ProgressCallback(third as UploadListener?, fourth as String?, 2)
                        label = 1
                        // The upload's result, or COROUTINE_SUSPENDED, is returned as it is. A
                        // label 1 resume returns the delivered result the same way.
                        return api.fileApi.upload(file, parseFiles, sessionId, callback, this)
                    }
                    1 -> {
                        ResultCheck.checkResult(`$result`)
                        return `$result`
                    }
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
            }
            // Case 12 collects the shared flow in first with a ChatSuspendTask built from the
            // state, list state and session in the other three slots.
            12 -> {
                when (label) {
                    0 -> {
                        ResultCheck.checkResult(`$result`)
                        val flow: Flow<Any?> = first as SharedFlow<Any?>
                        val collector = ChatSuspendTask(second as MutableState?, third as LazyListState?, fourth as ChatSession?, 4)
                        label = 1
                        if (flow.collect(collector, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> ResultCheck.checkResult(`$result`)
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // Reaching here means the endless collection returned, which is an error.
                error("A call that never returns came back")
                return null
            }
            // Case 13 handles one stream event; case 14 constructs it and runs it on
            // Dispatchers.Main. It returns true after StreamStarted or StreamChunk, and false once
            // a StreamEnd has been dispatched. first is the event, second the Ref holding the
            // stream id, third the view model and fourth the shared transcript buffer.
            13 -> {
                val transcript = fourth as StringBuilder
                val streamId = second as Ref.ObjectRef<Any?>
                val event = first as StreamEvent?
                val viewModel = third as TranscriptionViewModel
                when (label) {
                    0 -> {
                        ResultCheck.checkResult(`$result`)
                        if (event is StreamStarted) {
                            val id = event.id
                            streamId.element = id
                            val started = SessionStarted(id)
                            label = 1
                            if (TranscriptionViewModel.dispatch(viewModel, started, this) === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                            return true
                        }
                        if (event is StreamChunk) {
                            transcript.append(event.text)
                            return true
                        }
                        if (event !is StreamEnd) {
                            throw NoWhenBranchMatchedException()
                            return null
                        }
                        // End code 0 dispatches the collected text, as TranscriptReady with the
                        // stream id when the text is non-empty and as EmptyTranscript when it is
                        // empty. Any other code dispatches a StreamError with the event's code,
                        // reason and message.
                        val code = event.code
                        if (code == 0) {
                            val text = transcript.toString()
                            if (text.length > 0) {
                                val ready = TranscriptReady(text, streamId.element as String?)
                                label = 2
                                if (TranscriptionViewModel.dispatch(viewModel, ready, this) === COROUTINE_SUSPENDED) {
                                    return COROUTINE_SUSPENDED
                                }
                            } else {
                                val empty = EmptyTranscript()
                                label = 3
                                if (TranscriptionViewModel.dispatch(viewModel, empty, this) === COROUTINE_SUSPENDED) {
                                    return COROUTINE_SUSPENDED
                                }
                            }
                        } else {
                            val error = StreamError(code, event.reason, event.message)
                            label = 4
                            if (TranscriptionViewModel.dispatch(viewModel, error, this) === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                        }
                    }
                    1 -> {
                        ResultCheck.checkResult(`$result`)
                        return true
                    }
                    2, 3, 4 -> ResultCheck.checkResult(`$result`)
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // After any end event, a view model that is not idle is fully stopped: the timeout
                // job is cancelled and cleared, the state is set to idle, RecorderSignal(1) is
                // offered to the audio signals, the audio is stopped, and the record and stream
                // jobs are cancelled.
                val state = viewModel.currentState()
                val idle = IdleState
                if (state != idle) {
                    val timeoutJob = viewModel.timeoutJob
                    if (timeoutJob != null) {
                        timeoutJob.cancel(null)
                    }
                    viewModel.timeoutJob = null
                    viewModel.state.value = idle
                    val audio = viewModel.audio
                    (audio.signals as BufferedChannel).trySend(RecorderSignal(1))
                    audio.stop()
                    val recordJob = viewModel.recordJob
                    if (recordJob != null) {
                        recordJob.cancel(null)
                    }
                    val streamJob = viewModel.streamJob
                    if (streamJob != null) {
                        streamJob.cancel(null)
                    }
                }
                return false
            }
            // Case 14 receives each stream event as its argument and runs case 13 for it. The
            // slots shift on the way: this case's first (the stream-id Ref) becomes case 13's
            // second, and the event becomes case 13's first.
            14 -> {
                val event = second as StreamEvent?
                when (label) {
                    0 -> {
                        ResultCheck.checkResult(`$result`)
                        val handler = LoginFlowTask(event, first, third, fourth, null, 13)
                        second = null
                        label = 1
                        // The handler runs on Dispatchers.Main, and its Boolean result is returned unchanged,
                        // both here and on resume.
                        return Builders.withContext(Dispatchers.Main, handler, this)
                    }
                    1 -> {
                        ResultCheck.checkResult(`$result`)
                        return `$result`
                    }
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
            }
            // Case 15 collects the StateFlow in first only when both the State in second and the
            // MutableState in third are true; otherwise it returns Unit at once. The
            // ToggleCollector's previous value starts as the flow's current Boolean.
            15 -> {
                val flow = first as StateFlow<Any?>
                when (label) {
                    0 -> {
                        ResultCheck.checkResult(`$result`)
                        if (!((second as State).getValue() as Boolean) || !((third as MutableState).getValue() as Boolean)) {
                            return Unit
                        }
                        val previous = Ref.BooleanRef()
                        previous.element = flow.value as Boolean
                        val collector = ToggleCollector(4, previous, fourth as Toaster?)
                        label = 1
                        if (flow.collect(collector, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> ResultCheck.checkResult(`$result`)
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                error("A call that never returns came back")
                return null
            }
            // Case 16 resends the user message through ChatCalls.resend with the session and
            // options. It then applies the ChatResponse to the view model with
            // RefreshOptions(false, 1).
            16 -> {
                val viewModel = first as ConversationViewModel
                val response: Any?
                when (label) {
                    0 -> {
                        ResultCheck.checkResult(`$result`)
                        val api = viewModel.api
                        label = 1
                        response = ChatCalls.resend(
                            api,
                            second as ChatSession?,
                            third as UserMessage?,
                            fourth as ResendOptions?,
                            this,
                        )
                        if (response === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> {
                        ResultCheck.checkResult(`$result`)
                        response = `$result`
                    }
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                viewModel.applyResponse(response as ChatResponse?, RefreshOptions(false, 1))
                return Unit
            }
            // Case 17 captures an area through the ScrollCaptureCallback for the session in
            // second. The resulting IntRect, converted by RectConversions.toAndroidRect, goes to
            // the Consumer in fourth.
            17 -> {
                val captured: Any?
                when (label) {
                    0 -> {
                        ResultCheck.checkResult(`$result`)
                        val rect = third as Rect
                        // The Rect is copied edge for edge into IntRect for the capture call.
                        val bounds = IntRect(rect.left, rect.top, rect.right, rect.bottom)
                        label = 1
                        captured = ScrollCaptureCallback.captureArea(first as ScrollCaptureCallback?, second as ScrollCaptureSession?, bounds, this)
                        if (captured === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> {
                        ResultCheck.checkResult(`$result`)
                        captured = `$result`
                    }
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                (fourth as Consumer<Any?>).accept(RectConversions.toAndroidRect(captured as IntRect?))
                return Unit
            }
            // Case 18 moves the sheet size in fourth to the next size, looks up that size's
            // position in the anchors in first, and animates the controller in second to it,
            // passing the Offset from third and a SheetAnimationCallback.
            18 -> {
                val sizeState = fourth as MutableState
                when (label) {
                    0 -> {
                        ResultCheck.checkResult(`$result`)
                        val ordinal = (sizeState.getValue() as SheetSize).ordinal
                        // cycles Max -> Min -> Mid -> Max
                        sizeState.setValue(
                            if (ordinal != 1) {
                                if (ordinal != 2) SheetSize.Mid else SheetSize.Min
                            } else {
                                SheetSize.Max
                            },
                        )
                        val position =
                            ((first as SheetAnchors).positionOf(sizeState.getValue() as SheetSize) as Number).toFloat()
                        val controller = second as SheetController
                        val velocity = (third as Offset).packedValue
                        val callback = SheetAnimationCallback(controller)
                        label = 1
                        if (controller.animateTo(velocity, position, callback, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> ResultCheck.checkResult(`$result`)
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            19 -> {
                val controller = second as SheetController
                when (label) {
                    0 -> {
                        ResultCheck.checkResult(`$result`)
                        val changes = first as List<PointerInputChange>
                        val transform = third as (Any?, Any?) -> Any?
                        val origin = fourth as Ref.LongRef
                        // The list's capacity is taken from the size of changes, with 10 as the
                        // fallback when it has no known size.
                        val mapped = ArrayList<Any?>(CollectionUtils.collectionSizeOrDefault(changes, 10))
                        for (change in changes) {
                            val position = Offset(change.position)
                            // Each change's position is passed through the transform together with
                            // the origin. The copy uses the mapped position and a delta from the
                            // original position.
                            val mappedPosition = (transform.invoke(position, Offset(origin.element)) as Offset).packedValue
                            // Example: a position of (10, 10), a previous position of (8, 10) and
                            // a mapped position of (110, 60) give a new previous position of (108,
                            // 60). The movement delta stays (2, 0), the same as before mapping.
                            mapped.add(
                                PointerInputChange.copy(change, mappedPosition, Offset.minus(Offset.plus(change.previousPosition, mappedPosition), change.position), 475),
                            )
                        }
                        label = 1
                        if (controller.dispatchChanges(mapped, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> ResultCheck.checkResult(`$result`)
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
            // Case 20 inserts or replaces one CachedItem in the list stored under the owner's key.
            // It reads the list, drops the entries that share the item's key, appends the item and
            // writes the result back through CacheWriteTask. The key is stored in first across the
            // read.
            20 -> {
                val item = fourth as CachedItem
                val cache = second as DraftCache
                val key: String?
                val loaded: Any?
                when (label) {
                    0 -> {
                        ResultCheck.checkResult(`$result`)
                        key = DraftCache.keyFor(third as CacheOwner?)
                        first = key
                        label = 1
                        loaded = cache.read(key, this)
                        if (loaded === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> {
                        key = first as String?
                        ResultCheck.checkResult(`$result`)
                        loaded = `$result`
                    }
                    2 -> {
                        ResultCheck.checkResult(`$result`)
                        return Unit
                    }
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // replace any entry with the same key by the new item
                val kept = ArrayList<Any?>()
                for (entry in loaded as Iterable<*>) {
                    if ((entry as CachedItem).key != item.key) {
                        kept.add(entry)
                    }
                }
                // Example: loaded [A(k1), B(k2)] and item C(k1) give [B, C], so a replaced item
                // moves to the end of the list.
                val updated = kept + item
                first = null
                label = 2
                if (CoroutineScopes.coroutineScope(CacheWriteTask(cache, key, updated, null), this) !== COROUTINE_SUSPENDED) {
                    return Unit
                }
                return COROUTINE_SUSPENDED
            }
            // Case 21 writes the item list from third into the ByteChannel in second, one item at
            // a time through DraftCache.writeItem with the cache in fourth. The iterator is stored
            // in first, so a label 2 resume continues with the next item instead of starting over.
            // Three items produce the count 3 followed by three records.
            21 -> {
                val items = third as List<*>
                val channel = second as ByteChannel
                val iterator: Iterator<*>
                when (label) {
                    0 -> {
                        ResultCheck.checkResult(`$result`)
                        val size = items.size
                        label = 1
                        // The item count is written before the items, and channel.close() runs only
                        // after every item has been written.
                        if (ByteWriteChannels.writeInt(channel, size, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                        iterator = items.iterator()
                    }
                    // A label 1 resume follows the count write, so iteration starts from the first
                    // item.
                    1 -> {
                        ResultCheck.checkResult(`$result`)
                        iterator = items.iterator()
                    }
                    2 -> {
                        iterator = first as Iterator<*>
                        ResultCheck.checkResult(`$result`)
                    }
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                while (iterator.hasNext()) {
                    val item = iterator.next() as CachedItem?
                    val cache = fourth as DraftCache?
                    first = iterator
                    label = 2
                    if (DraftCache.writeItem(cache, channel, item, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                channel.close()
                return Unit
            }
            22 -> return invokeSuspend22(`$result`)
            23 -> return invokeSuspend23(`$result`)
            24 -> return invokeSuspend24(`$result`)
            25 -> return invokeSuspend25(`$result`)
            26 -> return invokeSuspend26(`$result`)
            27 -> return invokeSuspend27(`$result`)
            28 -> return invokeSuspend28(`$result`)
            else -> {
                // Any other caseIndex runs the credential-based Google login. second is the view
                // model, third the GoogleCredential and fourth the LoginOptions. It requests a
                // token, runs GoogleLoginCall on the API dispatcher with the channel and hint
                // derived from the options, logs the result and passes it to handleLoginResult.
                // Like case 28, it checks label so that a direct return falls through to the next
                // stage.
                val viewModel = second as GoogleLoginViewModel
                lateinit var repository: LoginRepository
                var token: Any? = null
                var response: Any? = null
                when (label) {
                    0 -> {
                        ResultCheck.checkResult(`$result`)
                        repository = viewModel.repository.value as LoginRepository
                        first = repository
                        label = 1
                        token = GoogleLoginViewModel.requestToken(viewModel, this)
                        if (token === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    1 -> {
                        repository = first as LoginRepository
                        ResultCheck.checkResult(`$result`)
                        token = `$result`
                    }
                    2 -> {
                        ResultCheck.checkResult(`$result`)
                        response = `$result`
                    }
                    3 -> {
                        ResultCheck.checkResult(`$result`)
                        return Unit
                    }
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // repository is stored in first only for the token wait. It is cleared before the
                // login call, because nothing after that call reads it.
                if (label == 1) {
                    val idToken = (third as GoogleCredential).idToken
                    val options = fourth as LoginOptions?
                    first = null
                    label = 2
                    val api = repository.api
                    // channelAndHintOf splits the options into a LoginChannel and a hint string for the login
                    // call.
                    val channelAndHint = channelAndHintOf(options)
                    val channel = channelAndHint.first as LoginChannel?
                    val hint = channelAndHint.second as String?
                    response = Builders.withContext(
                        api.dispatcher,
                        GoogleLoginCall(api, token as String?, idToken, channel, hint, null),
                        this,
                    )
                    if (response === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                // is_success is 1 only for ApiSuccess. This result is logged as login_google,
                // while case 28 logs its result as login_google_oauth.
                val loginResult = response as ApiResult
                val event = EventJson.result(
                    "login_request_type",
                    if (loginResult is ApiSuccess) 1 else 0,
                    "login_google",
                    "is_success",
                )
                event.put("time_elapsed", null)
                Analytics.track("login_request_result", event)
                first = null
                label = 3
                // Label 3 lets a resume return Unit once handleLoginResult completes.
                if (GoogleLoginViewModel.handleLoginResult(viewModel, loginResult, this) !== COROUTINE_SUSPENDED) {
                    return Unit
                }
                return COROUTINE_SUSPENDED
            }
        }
    }
}
