/*
 * Reads settings from MMKV and records which remote settings were applied, by copying a stored id
 * under a per-setting key.
 */
package unnamed

import com.tencent.mmkv.MMKV
import java.util.concurrent.ConcurrentHashMap

/**
 * The app's settings: local values in [kv] come first, then remote ones, which [cache] keeps once read;
 * applied remote settings are recorded under keys that start with [settingsTag].
 */
class AppSettings(val kv: MMKV) {
    val cache = ConcurrentHashMap<String, Any>()
    val settingsTag = "kv_remote_settings_applied_id"

    /** The picture compress quality, 0 to 1. */
    fun pictureQuality(): Float = kv.decodeFloat("kv_settings_picture_compress_quality", 0.8f)
}

/** The format pictures are compressed to. */
enum class PictureFormat { WEBP, JPEG }

object MmkvUtils {
    /** Records that the remote setting [name] is in use: the id stored under [idKey] goes to "[tag]_[name]". */
    @JvmStatic
    fun recordRemoteSetting(kv: MMKV, idKey: String, tag: String, name: String) {
        // Nothing is written when idKey holds no string; with tag t and name n the id goes under
        // t_n.
        kv.decodeString(idKey)?.let { kv.encode(tag + "_" + name, it) }
    }
}
