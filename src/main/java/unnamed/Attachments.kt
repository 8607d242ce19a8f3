/*
 * Turns picked files into AttachmentFile records and uploads them.
 * ComposerViewModel.addAttachments resolves each Uri's name, size and type on the IO dispatcher
 * and appends the records to attachments. AttachmentUploader keeps files by key so that retry can
 * upload one again and report the result to an UploadListener. ImageOrientation, FileCache and
 * FileProviderUris help prepare images and cached copies.
 */
package unnamed

import android.content.Context
import android.media.ExifInterface
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.Continuation

/** A file attached to a message: its name, where it is, its size in bytes and its MIME type. */
class AttachmentFile(val displayName: String, val uri: Uri, val size: Long, val type: String?)

/** Hears how uploads go: bytes sent under a tag, and each upload's result under its key. */
interface UploadListener {
    fun onProgress(tag: String?, sent: Long, total: Long)
    fun onResult(key: String?, result: ApiResult)
}

/** Reports an upload's progress to [listener] under [tag]. */
class ProgressCallback(private val listener: UploadListener?, private val tag: String?, case: Int) {
    /**
     * Does nothing without a listener; the tag passes through unchanged so the listener can tell
     * uploads apart.
     */
    fun onProgress(sent: Long, total: Long) {
        listener?.onProgress(tag, sent, total)
    }
}

/** Whether uploaded files are read for their text. */
class UploadSettings(private val parseFiles: Boolean) {
    fun isEnabled() = parseFiles
}

/** Uploads a chat's attachments; [files] keeps each one given, by key, for a retry. */
class AttachmentUploader(val api: ApiService, val settings: UploadSettings, private val session: ChatSession?) {
    val files = ConcurrentHashMap<String, AttachmentFile>()

    fun sessionId(): String? = session?.id

    companion object {
        /** Uploads the file kept under [key] again, its progress under [tag], and hands the result to [listener]. */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun retry(uploader: AttachmentUploader?, listener: UploadListener?, key: String?, tag: String?, cont: Continuation<Any?>): Any? = suspendBody(cont) {
            // uploader must be non-null; a key with no kept file passes null on as the file. The
            // block's result must be an ApiResult or the cast throws, and it reaches a listener
            // only if one is given.
            val upload = LoginFlowTask(uploader, uploader!!.files[key], listener, tag, null, 11) as suspend (Any?) -> Any?
            listener?.onResult(key, upload(null) as ApiResult)
        }
    }
}

object ImageOrientation {
    /** The clockwise rotation in degrees that the image's EXIF orientation asks for. */
    @JvmStatic
    fun readRotation(stream: InputStream): Int = when (ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
}

object FileCache {
    /** A new file in the cache's attachments folder, named as [name] with the extension [extension]. */
    @JvmStatic
    fun createFile(context: Context, name: String?, extension: String?): File? {
        val folder = File(context.cacheDir, "attachments")
        // Returns null when the folder neither exists nor can be made.
        if (!folder.isDirectory && !folder.mkdirs()) return null
        // The old extension is cut at the last dot: photo.jpg with extension webp gives
        // photo.webp, a null name gives file.webp, and a null extension gives photo with none.
        val file = File(folder, (name ?: "file").substringBeforeLast('.') + if (extension == null) "" else ".$extension")
        // Deleting first lets createNewFile start an empty file even when one of that name was
        // left behind.
        file.delete()
        return if (file.createNewFile()) file else null
    }
}

object FileProviderUris {
    /** The Uri the app reads its own cached [file] by. */
    @JvmStatic
    fun uriFor(context: Context, file: File): Uri = Uri.fromFile(file)
}

/** A text shared into the app, stamped with when it came, so that the same text twice is two shares. */
data class SharedText(val at: Long, val text: String)

/** The message composer: its [attachments], and [sharedText] that other apps hand in. */
class ComposerViewModel(private val context: Context) {
    val attachments = MutableStateFlow<List<AttachmentFile>>(emptyList())
    val sharedText = MutableSharedFlow<Any?>(replay = 1)

    companion object {
        /** Attaches the files behind [uris], with their names, sizes and types. */
        @JvmStatic
        fun addAttachments(viewModel: ComposerViewModel, uris: List<*>, cont: Continuation<Any?>): Any? = suspendBody(cont) {
            val resolver = viewModel.context.contentResolver
            val files = withContext(Dispatchers.IO) {
                uris.map { item ->
                    val uri = item as Uri
                    // The name falls back from the provider's display name to the last path
                    // segment, then to file.
                    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                        if (it.moveToFirst()) it.getString(0) else null
                    } ?: uri.lastPathSegment ?: "file"
                    // The size is counted by reading the whole stream into a null sink, so it
                    // costs one full read; a stream that cannot be opened gives 0.
                    val size = resolver.openInputStream(uri)?.use { it.copyTo(OutputStream.nullOutputStream()) } ?: 0L
                    AttachmentFile(name, uri, size, resolver.getType(uri))
                }
            }
            // Builds a new list with the new files after the old ones; adding no files gives an
            // equal list, which the StateFlow does not emit.
            viewModel.attachments.value += files
        }
    }
}
