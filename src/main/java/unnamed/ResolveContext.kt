package unnamed

/** The context a [Resolver] is handed when it builds a value. */
interface ResolveContext
