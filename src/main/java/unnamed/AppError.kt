package unnamed

/** The app's base error: its key is also its message. */
open class AppError(val key: String) : RuntimeException(key)
