/*
 * Starts a redraw through SurfaceUpdater, where each JobBlock cancels and waits out the job it
 * replaces before calling update. Ends a load wait through TaskHelper, which runs SimpleLambda 11
 * to clear TimeoutHost.waiting, and TimeoutReporter, which files a LoadReport in the target's
 * sink. ThumbnailCache writes each entry to memory and then to a PNG named by
 * ThumbnailKey.cacheKey. LoginTask fills LoginData's ticket and session flows for a login screen,
 * and the remaining types are plain holders that the labels read.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.LruCache
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation

// The parts ActionContinuation's labels work on, by label.

/** Label 0: a switch the user turns on or off. */
class ToggleState(@JvmField val enabled: Boolean)

fun interface Trigger {
    fun run()
}

/** Label 1: a screen whose [holder] keeps the haptic-feedback setting. */
class ScreenModel(@JvmField val holder: FeedbackSettings)

class FeedbackSettings(@JvmField val toggle: SettingToggle)

class SettingToggle(val isSet: Boolean)

/** Label 2: redraws a surface with [update]; [jobRef] holds the job that runs the latest redraw. */
class SurfaceUpdater(val update: suspend () -> Unit) {
    @JvmField val jobRef = AtomicReference<Job?>()
}

/** Label 2's job: stops the job it replaces, then runs the update. */
class JobBlock(private val previous: Job?, private val updater: SurfaceUpdater, completion: Continuation<Any?>?, case: Int) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? = suspendBody(p2 as Continuation<Any?>) {
        // cancelAndJoin waits until the replaced job has fully finished, so its redraw cannot
        // overlap this one; with no previous job, update runs at once.
        previous?.cancelAndJoin()
        updater.update()
    }
}

/** Label 3: a screen's state; [UiStateDone] once its work is done. */
open class UiState

class UiStateDone : UiState()

/** Label 4: reads images through [context]'s content resolver. */
class ImageSizeLoader(@JvmField val context: Context)

abstract class ImageSource

class UriImageSource(@JvmField val uri: Uri) : ImageSource()

/** Label 5: a resource by its id. */
class ResourceRef(@JvmField val id: Int)

/** A result a blocked thread waits for: [awaitBlocking] returns it, or throws InterruptedException on an interrupt. */
fun interface Awaitable {
    fun await(): Any?

    companion object {
        @JvmStatic fun awaitBlocking(value: Awaitable): Any? = value.await()
    }
}

/** Label 7: the deferred result to wait for, as a thread waits on it. */
class DeferredHolder(deferred: Deferred<*>) {
    /**
     * runBlocking parks the waiting thread until the deferred completes; if the deferred failed or
     * was cancelled, await rethrows that exception here.
     */
    @JvmField val deferred = Awaitable { runBlocking { deferred.await() } }
}

/** Labels 9, 16, 18, 24 and 25: the app's event log. */
fun interface EventLogger {
    fun log(event: LogEvent)
}

class LogEvent(val name: String, val params: JSONObject = JSONObject())

/** Where a logged event comes from (label 25 does not read it). */
class EventOrigin

class TrackedScreen(@JvmField val loggerLazy: Lazy<EventLogger>)

class TrackedPage(@JvmField val loggerLazy: Lazy<EventLogger>)

class TrackedView(@JvmField val loggerLazy: Lazy<EventLogger>)

/** Label 10: a screen waiting for a load; [waiting] is on until the wait ends. */
class TimeoutHost {
    /**
     * Volatile, so a clear written on one thread, as SimpleLambda 11 does, is seen at once by
     * reads on other threads.
     */
    @Volatile var waiting = true
}

/** The load whose report goes into [sink] under [key]. */
class TimeoutTarget(@JvmField val sink: MutableMap<Any?, LoadReport>, @JvmField val key: Any?)

data class LoadReport(val success: Boolean, val cached: Boolean, val status: String)

/** The app's argument-free lambdas on a host, by [id]: 11 ends the host's wait. */
class SimpleLambda(private val id: Int) : (TimeoutHost) -> Unit {
    /**
     * Only id 11 is defined; any other id throws IllegalArgumentException when the lambda is
     * invoked, not when it is made.
     */
    override fun invoke(host: TimeoutHost) = when (id) {
        11 -> host.waiting = false
        else -> throw IllegalArgumentException("No lambda $id")
    }
}

object TaskHelper {
    /** Runs [block] on [host]. */
    @JvmStatic fun runWith(mask: Int, block: SimpleLambda, host: TimeoutHost, extra: Any?) = block(host)
}

object TimeoutReporter {
    /**
     * Keeps one LoadReport per key: a second report under the same key replaces the first.
     */
    @JvmStatic fun report(sink: MutableMap<Any?, LoadReport>, key: Any?, success: Boolean, cached: Boolean, status: String, mask: Int) {
        sink[key] = LoadReport(success, cached, status)
    }
}

/** Labels 11 and 12: thumbnails, in memory and as PNG files in [directory]. */
class ThumbnailCache(@JvmField val directory: File, @JvmField val memoryCache: LruCache<String, Bitmap>) {
    /**
     * Writes to memory first and then to disk, so an exception from the file write leaves the
     * bitmap cached in memory with no PNG behind it.
     */
    fun store(entry: BitmapThumbnailEntry) {
        val name = entry.key.cacheKey()
        memoryCache.put(name, entry.bitmap)
        directory.mkdirs()
        // PNG is lossless, so the quality of 100 has no effect on the output; use closes the
        // stream even when compress throws, and an older file of the same name is overwritten.
        File(directory, "$name.png").outputStream().use { entry.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

class ThumbnailRepository(@JvmField val cache: ThumbnailCache)

/** A thumbnail of page [index] of the file at [path] in [version], named [pathName], at [dimension]. */
class ThumbnailKey(
    @JvmField val path: String,
    @JvmField val version: Int,
    @JvmField val index: Int,
    @JvmField val pathName: String,
    @JvmField val dimension: String,
) {
    /**
     * Only the dimension is hashed; the other parts go in as text after the fixed prefix. For path
     * a, version 3, index 0 and name b the key is the prefix, then a_3_0_b_, then the dimension's
     * hashCode, which may be negative.
     */
    fun cacheKey() = "2.2.0_${path}_${version}_${index}_${pathName}_${dimension.hashCode()}"
}

abstract class ThumbnailEntry(val key: ThumbnailKey)

class BitmapThumbnailEntry(key: ThumbnailKey, val bitmap: Bitmap) : ThumbnailEntry(key)

/** Label 13: a session's state; [SessionClosed] once it is over. */
open class SessionState

class SessionClosed : SessionState()

/** A running session: its [job]. */
class SessionHandle(val job: Job)

object Sessions {
    /**
     * cancel only asks the session's job to stop and returns at once; it does not wait for the job
     * to finish.
     */
    @JvmStatic fun stop(handle: SessionHandle) = handle.job.cancel()
}

/** Label 15: a screen that can be closed. */
class ScreenHost {
    @Volatile var closed = false
}

open class ScreenStatus

class ScreenStatusClosed : ScreenStatus()

object ScreenActions {
    @JvmStatic fun close(host: ScreenHost) {
        host.closed = true
    }
}

/** Labels 17, 19 and 20: an action waiting for a check: [handler] runs it on [data] with a [Verifier]. */
interface PendingAction

class PendingActionImpl(@JvmField val handler: ActionHandler, @JvmField val data: Any?) : PendingAction

fun interface ActionHandler {
    fun handle(verifier: Verifier, data: Any?)
}

/** A handler that hands each action on to [delegate]. */
class ForwardingHandler(@JvmField val delegate: ActionHandler) : ActionHandler {
    /**
     * handle and the static forward end in the same delegate.handle call, so a chain of forwarding
     * handlers passes the verifier and data on unchanged until one that is not a
     * ForwardingHandler.
     */
    override fun handle(verifier: Verifier, data: Any?) = forward(delegate, verifier, data)

    companion object {
        @JvmStatic fun forward(delegate: ActionHandler, verifier: Verifier, data: Any?) = delegate.handle(verifier, data)
    }
}

/** Checks a pending action before it runs. */
class Verifier

/** A request to check an action (label 20 only needs it present). */
class VerifyRequest

/** Label 21: records found by the hex SHA-256 of a text. */
class DigestLookup(@JvmField val store: DigestStore)

abstract class KeySource

class TextKeySource(@JvmField val text: String) : KeySource()

class DigestStore(private val records: Map<String, StoredRecord>) {
    /**
     * An exact map lookup: null when no record is stored under that string, and the letter case
     * must match the stored key.
     */
    fun find(hex: String): StoredRecord? = records[hex]
}

class StoredRecord(val value: Any?)

class RecordMatch(val record: StoredRecord)

/** Label 22: the forced-update dialog; [dialogState] is the one shown, null for none. */
class UpdateManager(private val context: Context) {
    /**
     * A StateFlow of a data class, so setting a state equal to the one already held emits nothing.
     */
    @JvmField val dialogState = MutableStateFlow<UpdateDialogState?>(null)

    /** The version the app runs. */
    fun defaultVersion(): String = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}

data class UpdateDialogState(val title: String, val content: String, val version: String, val force: Boolean, val source: String)

class UpdateInfo(@JvmField val version: String?, @JvmField val text: UpdateText?)

class UpdateText(@JvmField val title: String?, @JvmField val content: String?)

/** What asked for the update (label 22 does not read it). */
class UpdateHost

/** Label 23: the images a share card draws, by name in [store], and the ones still [pending]. */
class ImageHolder(@JvmField val pending: Collection<Any?>, @JvmField val store: ImageStore)

class ImageStore {
    /**
     * A key may map to null, so containsKey and get can disagree about whether an image is there.
     */
    @JvmField val entries = HashMap<String, Bitmap?>()
}

/** What changed in an image holder (label 23 does not read it). */
class HolderEvent

/** Label 26: a login screen's start: the ticket it asks for and the session it waits for. */
class LoginData(val repository: LoginRepository, val sessions: SessionStore) {
    val ticket = MutableStateFlow<String?>(null)
    val session = MutableStateFlow<UserSession?>(null)
}

/** Case 2 asks the service for a login ticket; case 3 waits for the next signed-in session. */
class LoginTask(private val data: LoginData, completion: Continuation<Any?>?, private val case: Int) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? = suspendBody(p2 as Continuation<Any?>) {
        // Case 2 sets ticket; every other case suspends until the session events flow emits once,
        // then casts that first value to UserSession.
        when (case) {
            // Anything but an ApiSuccess leaves the ticket null; a success whose data is not a
            // String throws ClassCastException.
            2 -> data.ticket.value = (data.repository.api.ticket() as? ApiSuccess)?.data as String?
            else -> data.session.value = data.sessions.events.flow.first() as UserSession
        }
    }
}

/** The default label: the Float values a chart draws. */
class FloatStore : ArrayList<Float>()
